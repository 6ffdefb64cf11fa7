/*
 * Screen where the user types a code or scans one with the camera, then hands it back to the
 * activity that started it. A barcode detector reads frames from a camera preview and, on the
 * first non-empty code, returns it as a RESULT_OK intent under scannedCodeKey and finishes. The
 * scanBarCodeKey extra decides whether the search button also returns the typed text or only goes
 * back. The interface uses the language saved in AppPreferences and the app's fonts. Whenever the
 * screen resumes, it checks that automatic time is on.
 */
package com.torvibex.dsc.mytrack.activities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.torvibex.dsc.mytrack.LocaleHelper
import com.torvibex.dsc.mytrack.ViewIds
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.fixFontScale
import com.torvibex.dsc.mytrack.font.isAutoTimeEnabled
import com.torvibex.dsc.mytrack.font.applyFontsToActivity
import com.torvibex.dsc.mytruck.R

class SearchCodeActivity : AppCompatActivity() {

    /**
     * The context is wrapped before any resources load, so every string on this screen comes from
     * the saved language. An empty saved value keeps the system locale.
     */
    override fun attachBaseContext(base: Context) {
        val languageToLoad = AppPreferences.getInstance(base).language
        if (languageToLoad.isNotEmpty()) {
            super.attachBaseContext(LocaleHelper.wrap(base, languageToLoad))
        } else {
            super.attachBaseContext(base)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        fixFontScale(this, newConfig)
        super.onConfigurationChanged(newConfig)
    }

    /**
     * The dialog can't be cancelled, so the user must choose. OK finishes this screen. Change
     * settings opens the system date settings and leaves this screen open, so onResume checks
     * again on return.
     */
    private fun showBadTimeSettingDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle(getText(R.string.bad_time_setting_title))
        builder.setMessage(getText(R.string.bad_time_setting_msg))
        builder.setPositiveButton(getText(R.string.ok), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                finish()
            }
        })
        builder.setNegativeButton(getText(R.string.change_settings), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val intent = Intent(android.provider.Settings.ACTION_DATE_SETTINGS)
                startActivity(intent)
            }
        })
        val alertDialog = builder.create()
        alertDialog.show()
        // The dialog's content view only exists after show(), which is why fonts are applied after
        // it.
        val content = alertDialog.findViewById<View>(android.R.id.content) as ViewGroup
        applyFontsToView(this, content)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the return from the date settings, so the dialog
        // comes back while automatic time stays off.
        if (!isAutoTimeEnabled(this)) showBadTimeSettingDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_code)

        val closeButton = findViewById<Button>(ViewIds.mClose)
        closeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        // The caller sets this extra. When it is missing, the value is false.
        val scanBarCode = intent.getBooleanExtra(scanBarCodeKey, false)

        if (scanBarCode) {
            // In scan mode the button sends back whatever is in the code field, and the result is
            // RESULT_OK with scannedCodeKey.
            val searchButton = findViewById<Button>(ViewIds.mSearch)
            searchButton.setText(getText(R.string.set_bar_code))
            searchButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val result = Intent()
                    val edit = findViewById<EditText>(ViewIds.code_info)
                    result.putExtra(scannedCodeKey, edit.text.toString())
                    setResult(Activity.RESULT_OK, result)
                    finish()
                }
            })
        } else {
            // Otherwise the button works like the close button: it goes back without setting a
            // result.
            val searchButton = findViewById<Button>(ViewIds.mSearch)
            searchButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onBackPressed()
                }
            })
        }

        // The detector is set up in both modes, so a scanned code is always returned as the
        // result, even when scan mode is off.
        val detectorBuilder = BarcodeDetector.Builder(this)
        detectorBuilder.setBarcodeFormats(Barcode.ALL_FORMATS)
        val detector = detectorBuilder.build()
        // The first detected code fills the code field and, if not empty, is returned as the result
        detector.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {}
            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val barcodes = detections.detectedItems
                // receiveDetections runs on the detector's thread, not the UI thread, so the field
                // is only changed inside post().
                if (barcodes.size() != 0) {
                    findViewById<EditText>(ViewIds.code_info).post(object : Runnable {
                        override fun run() {
                            // When a frame holds several codes, only the item at index 0 of the
                            // SparseArray is used.
                            findViewById<EditText>(ViewIds.code_info).setText(barcodes.valueAt(0).displayValue, TextView.BufferType.EDITABLE)
                            val edit = findViewById<EditText>(ViewIds.code_info)
                            // An empty display value stays in the field and does not close the
                            // screen, so scanning carries on.
                            if (edit.text.toString().length > 0) {
                                val result = Intent()
                                result.putExtra(scannedCodeKey, edit.text.toString())
                                setResult(Activity.RESULT_OK, result)
                                finish()
                            }
                        }
                    })

                }
            }
        })

        val cameraSourceBuilder = CameraSource.Builder(this, detector)
        // Asks for a 640x360 preview. CameraSource chooses the supported size closest to this.
        cameraSourceBuilder.setRequestedPreviewSize(640, 360)
        cameraSourceBuilder.setAutoFocusEnabled(true)
        val cameraSource = cameraSourceBuilder.build()

        val cameraView = findViewById<SurfaceView>(ViewIds.mCameraView)

        cameraView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // The holder is passed over only once the surface exists. stop() is paired with the
                // surface's destruction.
                cameraSource.start(findViewById<SurfaceView>(ViewIds.mCameraView).holder)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                cameraSource.stop()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

            }
        })
        applyFontsToActivity(this)
    }

    /**
     * These are intent extra keys and request codes shared with callers. Only the two keys are
     * read in this class.
     */
    companion object {
        val scanBarCodeKey = "scan_bar_code"
        val scannedCodeKey = "scanned_code"
        val requestCodeScan = 1313
        val requestCodeOther = 9898
    }
}
