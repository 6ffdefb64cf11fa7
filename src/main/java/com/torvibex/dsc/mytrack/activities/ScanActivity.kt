/*
 * Shows a live camera preview on a surface and saves each shot as a JPEG in a directory derived
 * from the dash-separated "order" extra. The surface callbacks own the camera: surfaceCreated
 * opens and configures it, surfaceChanged and each finished shot restart the preview, and
 * surfaceDestroyed releases it. A shutter tap calls takePicture, whose JPEG callback writes the
 * bytes to the next free numbered file and shows a snackbar. It then rotates the saved file on a
 * background thread by the display orientation. The takingPicture flag keeps shots from
 * overlapping, and onResume checks the automatic-time setting and the app lock.
 */
package com.torvibex.dsc.mytrack.activities

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.percent.PercentRelativeLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.torvibex.dsc.mytrack.LocaleHelper
import com.torvibex.dsc.mytrack.ViewIds
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.applyFontsToActivity
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.defineDirFromIds
import com.torvibex.dsc.mytrack.font.fixFontScale
import com.torvibex.dsc.mytrack.font.isAutoTimeEnabled
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytruck.R
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class ScanActivity: AppCompatActivity(), SurfaceHolder.Callback {

    lateinit var mSurfaceHolder: SurfaceHolder
    lateinit var mJpegCallback: Camera.PictureCallback
    /**
     * Opened in surfaceCreated and released in surfaceDestroyed, so it is only usable while the
     * preview surface exists.
     */
    lateinit var mCamera: Camera
    /**
     * Camera index passed to both Camera.open and Camera.getCameraInfo; nothing shown here changes
     * it from 0.
     */
    private var cameraId = 0
    private var order: String? = null
    // Set from the shutter until the camera hands over the picture.
    private var takingPicture = false
    /**
     * Parts of the order split on "-"; the picture callback uses ids[3] as the file name prefix,
     * so the order needs at least four parts.
     */
    lateinit var ids: List<String>

    /**
     * Overwrites the file at filePath with a copy rotated by degree. A degree of 0 leaves the file
     * untouched. Exceptions are printed and swallowed, so the caller never learns of a failure.
     */
    fun rotateImage(filePath: String, degree: Int) {
        if (degree == 0) {
            return
        }
        try {
            val options = BitmapFactory.Options()
            // A bounds-only decode fills outWidth and outHeight without allocating pixels; those
            // sizes then serve as the crop rectangle for the full decode of the same file.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(filePath, options)
            val matrix = Matrix()
            val bmp = BitmapFactory.decodeFile(filePath, BitmapFactory.Options())
            // Rotating about the centre with createBitmap yields the bounding box of the turned
            // image, e.g. a 4000x3000 picture rotated by 90 comes out as 3000x4000.
            matrix.postRotate(degree.toFloat(), bmp.width / 2.toFloat(), bmp.height / 2.toFloat())
            val rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, options.outWidth, options.outHeight, matrix, true)
            // Opening the stream on the same path truncates the original before compress writes
            // the rotated JPEG at quality 100.
            val stream = FileOutputStream(filePath)
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            stream.flush()
            stream.close()
        } catch (e:Exception) {
            System.err.println(e)
        }
    }

    // Picks the smallest supported picture size that has at least minPixels pixels
    fun chooseBestPictureSize(mCamera: Camera, minPixels: Int) {
        // The getter returns a copy, so the chosen size only takes effect when the copy is
        // assigned back below.
        val parameters = mCamera.parameters
        var result: Camera.Size? = null
        // Example with minPixels 1228800: sizes 640x480 (307200), 1280x960 (1228800) and 1920x1080
        // (2073600) give 1280x960, the smallest one not below the limit.
        for (pictureSize in parameters.supportedPictureSizes) {
            pictureSize?.let { pix ->
                writeLog("Camera setting", "Available resolution: ${pix.width} ${pix.height}")
                val pixels = pix.width * pix.height
                if (pixels >= minPixels) {
                    val best = result
                    if (best == null || pixels < best.width * best.height) {
                        result = pix
                    }
                }
            }
        }
        writeLog("Camera setting", "Chosen resolution: ${result?.width} ${result?.height}")
        // If no size reaches minPixels, the camera keeps its current picture size.
        result?.let {
            parameters.setPictureSize(it.width, it.height)
            mCamera.parameters = parameters
        }
    }

    override fun attachBaseContext(base: Context) {
        val langCode = AppPreferences.getInstance(base).language

        // A non-empty stored language wraps the context so resources resolve in that locale; an
        // empty preference keeps the device locale.
        if (langCode.isNotEmpty())
            super.attachBaseContext(LocaleHelper.wrap(base, langCode))
        else
            super.attachBaseContext(base)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        fixFontScale(this, newConfig)
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_scan)

        order = intent?.getStringExtra("order")
        // Without an "order" extra, ids is never assigned and the picture callback cannot build a
        // file name.
        order?.let {
            ids = it.split("-")
        }

        val mSurface = findViewById<SurfaceView>(ViewIds.mSurface)
        mSurfaceHolder = mSurface.holder
        // Registering this activity lets the surface lifecycle drive opening and releasing the
        // camera.
        mSurfaceHolder.addCallback(this)

        mJpegCallback = object: Camera.PictureCallback {
            override fun onPictureTaken(data: ByteArray?, camera: Camera?) {
                // Cleared first so the shutter works again even if saving fails.
                takingPicture = false
                data?.let {
                    var outputStream: FileOutputStream? = null
                    try {
                        var photoFile: File
                        var fileId = 1
                        // File numbering starts at the count of directory entries, which includes
                        // .nomedia. Example: a directory holding .nomedia and X-1.jpg gives 2, so
                        // X-2.jpg is used if free. A new directory starts at 1.
                        val dir = this@ScanActivity.defineDirFromIds(ids)
                        if(dir.exists()) {
                            fileId = dir.listFiles().size
                        } else {
                            // mkdirs creates any missing parent directories too.
                            dir.mkdirs()
                            // Keeps the photos out of the media scanner
                            val noMediaFile = File(dir, ".nomedia")
                            val out = FileOutputStream(noMediaFile)
                            try {
                                out.write(1)
                            } catch (e: Exception) {
                                writeLog("nomedia", "failed")
                                e.printStackTrace()
                            } finally {
                                out.close()
                                out.flush()
                            }
                        }
                        // A number already taken, also by a sent "_saved" picture, moves on to the
                        // next free one.
                        while (File(dir, "${ids[3]}-$fileId.jpg").exists() || File(dir, "${ids[3]}-${fileId}_saved.jpg").exists()) fileId++
                        photoFile = File(dir, "${ids[3]}-$fileId.jpg")

                        outputStream = FileOutputStream(photoFile)
                        outputStream.write(it)
                        // Orientation is read from the display rotation at the moment the picture
                        // arrives.
                        val orientation = getDisplayOrientation(null)
                        writeLog("Log", "onPictureTaken - wrote bytes: ${it.size}")

                        val photoView = findViewById<PercentRelativeLayout>(ViewIds.activity_scan)
                        val pictureSnackbar = Snackbar.make(
                                photoView,
                                "Picture ${ids[3]}-$fileId.jpg has been saved.",
                                Snackbar.LENGTH_LONG)
                        pictureSnackbar.show()
                        applyFontsToView(this@ScanActivity, pictureSnackbar.view as ViewGroup)
                        outputStream.close()
                        outputStream.flush()
                        val path = photoFile.absolutePath
                        // The rotation runs on a new thread and its result is delivered on the
                        // main thread. The subscriber only logs, and the callback returns before
                        // the file has been rotated.
                        rotateImageAsync(path, orientation)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.newThread())
                                .subscribe(ImageRotationSubscriber())
                    } catch (e: FileNotFoundException) {
                        writeLog("Log", "onPictureTaken - file exc: ${it.size}", getLogError())
                        e.printStackTrace()
                    } catch (e: IOException) {
                        writeLog("Log", "onPictureTaken - io exc: ${it.size}", getLogError())
                        e.printStackTrace()
                    } finally {
                        if (outputStream != null) {
                            outputStream?.close()
                            outputStream?.flush()
                        }
                        writeLog("Log", "onPictureTaken - finally: ${it.size}")
                        // The camera stops its preview after a shot, so it is restarted here
                        // whether or not saving succeeded.
                        startPreview()
                    }
                }
            }
        }

        val shooter = findViewById<ImageView>(ViewIds.mShooter)

        shooter.setOnClickListener {
            // The camera throws on a new shot before the last picture has been handed over.
            if (takingPicture) return@setOnClickListener
            takingPicture = true
            takePicture()
        }

        applyFontsToActivity(this)
    }

    override fun onResume() {
        super.onResume()

        // With automatic time off, a dialog asks the user to fix it; its OK button closes this
        // screen.
        if (!isAutoTimeEnabled(this))
            showDateSettingsDialog()

        // A locked app hands the original intent to LockActivity as "callIntent" and closes this
        // screen.
        if (AppPreferences.getInstance(this).isLocked) {
            val lockIntent = Intent(this, LockActivity::class.java)
            lockIntent.putExtra("callIntent", intent)
            startActivity(lockIntent)
            finish()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Restarts the preview whenever the surface size or format changes.
        startPreview()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        mCamera.stopPreview()
        // Releasing frees the camera for other apps; mCamera must not be used again until
        // surfaceCreated reopens it.
        mCamera.release()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        mCamera = Camera.open(cameraId)
        // A shot still pending on the released camera never calls back.
        takingPicture = false


        val parameters = mCamera.parameters
        // Continuous picture focus is set only when the camera lists it; the list may be null.
        if(parameters.supportedFocusModes != null && parameters.supportedFocusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        mCamera.parameters = parameters
        // 1200 * 1024 is 1,228,800 pixels.
        chooseBestPictureSize(mCamera, 1200 * 1024) // at least about 1.2 Mpix

        try {
            mCamera.setPreviewDisplay(mSurfaceHolder)
            val orientation = getDisplayOrientation(null)
            // Turns the preview to match the current display rotation.
            mCamera.setDisplayOrientation(orientation)
            mCamera.parameters.setRotation(orientation)
            mCamera.startPreview()
        } catch (e: Exception) {
            System.err.println(e)
        }
    }

    /**
     * defer runs rotateImage only on subscription, so it runs on the thread chosen by subscribeOn.
     * The stream emits one value and completes.
     */
    fun rotateImageAsync(path: String, degree: Int): Observable<Int> =
            Observable.defer({
                try {
                    rotateImage(path, degree)
                    Observable.just(-1)
                } catch (e: Throwable) {
                    writeLog("Image rotation error", e.message)
                    Observable.just(-1)
                }
            })

    /**
     * Returns the clockwise rotation that makes the camera image upright on the current display. A
     * null info queries cameraId itself.
     */
    fun getDisplayOrientation(info: Camera.CameraInfo?): Int {
        var cameraInfo = info
        if (cameraInfo == null) {
            cameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(cameraId, cameraInfo)
        }
        if (cameraInfo == null) {
            return 0
        }
        val display = windowManager.defaultDisplay
        val rotation = display.rotation
        var degrees = 0
        // Any other rotation value keeps 0 degrees.
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }
        var result: Int
        // Example: a back camera with orientation 90 gives 90 at ROTATION_0 and (90 - 90 + 360) %
        // 360 = 0 at ROTATION_90. A front camera with orientation 270 at ROTATION_0 gives 270,
        // mirrored to (360 - 270) % 360 = 90.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degrees) % 360
            result = (360 - result) % 360
        } else {
            result = (cameraInfo.orientation - degrees + 360) % 360
        }
        return result
    }

    /**
     * Restarts the preview on the current surface; without a surface it does nothing.
     */
    private fun startPreview() {
        if (mSurfaceHolder.surface == null) {
            // Preview surface does not exist
            return
        }
        try {
            // Stopping may fail when no preview is running, so errors are ignored before
            // restarting.
            mCamera.stopPreview()
        } catch (e: Exception) {}
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder)
            mCamera.startPreview()
        } catch (e: Exception) {
        }
    }

    private fun showDateSettingsDialog() {
        val builder = AlertDialog.Builder(this)
        // Not cancelable, so the user must choose one of the two buttons.
        builder.setCancelable(false)
        builder.setTitle(getText(R.string.bad_time_setting_title))
        builder.setMessage(getText(R.string.bad_time_setting_msg))
        builder.setPositiveButton(getText(R.string.ok), { dialog, which -> finish()})
        // Opens the system date settings and keeps this screen, so onResume checks the setting
        // again on return.
        builder.setNegativeButton(getText(R.string.change_settings), { dialog, which ->
            val callDateSettings = Intent(android.provider.Settings.ACTION_DATE_SETTINGS)
            startActivity(callDateSettings)
        })
        val alert = builder.create()
        alert.show()
        // Fonts are applied after show, once the dialog's content view exists.
        applyFontsToView(this, alert.findViewById<View>(android.R.id.content) as ViewGroup)
    }

    /**
     * Only the JPEG callback is passed; the shutter and raw callbacks are null.
     */
    private fun takePicture() { mCamera.takePicture(null, null, mJpegCallback) }
}
