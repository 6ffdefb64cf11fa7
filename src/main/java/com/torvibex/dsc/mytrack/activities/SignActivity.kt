/*
 * Captures a finger-drawn signature together with a typed name. The signature is saved as a PNG in
 * app-private storage, named from the "id" intent extra, and the name is stored in AppPreferences;
 * then the screen closes. DrawingView holds the stroke in progress in path and commits each
 * finished stroke to an offscreen bitmap through canvas. onDraw layers that bitmap, the live
 * stroke and a circle marking the finger. Reset swaps in a blank bitmap. Each resume checks that
 * automatic time is on and that the app is not locked.
 */
package com.torvibex.dsc.mytrack.activities

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.torvibex.dsc.mytrack.LocaleHelper
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.applyFontsToActivity
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.fixFontScale
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.isAutoTimeEnabled
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytruck.R

import java.io.ByteArrayOutputStream

class SignActivity : AppCompatActivity() {

    /**
     * Created in onCreate; saveSignature renders it, so the view's current width and height set
     * the saved image's size.
     */
    lateinit var drawingView: DrawingView
    private lateinit var bitmapPaint: Paint
    private lateinit var circlePaint: Paint
    private lateinit var path: Path
    private lateinit var circlePath: Path
    /**
     * Offscreen layer holding committed strokes. canvas draws into it, and onSizeChanged replaces
     * both with blank ones.
     */
    private var bitmap: Bitmap? = null
    private var canvas: Canvas? = null
    /**
     * Base of the saved file name, taken from the "id" intent extra.
     */
    private var signName : String? = null

    /**
     * Green, 12-pixel, round-ended stroke used both for the live path and for committing it.
     * onDraw and touchUp dereference it with !!, so it must be set before the view draws or gets
     * touches.
     */
    private var strokePaint: Paint? = null

    private fun isNameValid(): Boolean {
        val editTextName = findViewById<TextInputEditText>(R.id.editTextName)
        var nameValidity = false

        // True only for three or more characters: "Al" fails, "Ann" passes; null text counts as
        // length 0.
        if ((editTextName.text?.length ?: 0) > 2) {
            nameValidity = true
        }
        return nameValidity
    }

    private fun saveSignature(): Boolean {
        // Renders the whole view, including any stroke in progress and the finger circle, into a
        // fresh ARGB_4444 bitmap. PNG is lossless, so the quality value 100 has no effect.
        val signatureBitmap = Bitmap.createBitmap(drawingView.width,drawingView.height,
                Bitmap.Config.ARGB_4444)
        val signatureCanvas = Canvas(signatureBitmap)
        drawingView.draw(signatureCanvas)
        val bytes = ByteArrayOutputStream()
        signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)
        val pngBytes = bytes.toByteArray()

        // A failed write leaves no file and no stored name, and the screen stays open.
        try {
            // MODE_PRIVATE replaces any existing file of the same name.
            val fos = openFileOutput(signName + ".png", Context.MODE_PRIVATE)
            fos.use { it.write(pngBytes) }
        } catch (e: Exception) {
            writeLog("write","error saving signature", getLogError())
            deleteFile(signName + ".png")
            Snackbar.make(findViewById<LinearLayout>(R.id.mSignActivity), getString(R.string.Error), Snackbar.LENGTH_LONG).show()
            return false
        }

        // The name is stored only once the file write has succeeded.
        val appPreferences = AppPreferences.getInstance(this)
        val editTextName = findViewById<TextInputEditText>(R.id.editTextName)
        appPreferences.setSigName(editTextName.text.toString())
        return true
    }

    private fun showDateErrorDialog() {
        // bad time setting detected

        val builder = AlertDialog.Builder(this)
        // The dialog can't be dismissed with back or an outside tap. OK finishes the activity; the
        // other button opens the system date settings and leaves this screen underneath.
        builder.setCancelable(false)
        builder.setTitle(this.getText(R.string.bad_time_setting_title))
        builder.setMessage((this.getText(R.string.bad_time_setting_msg)))
        builder.setPositiveButton(this.getText(R.string.ok), { _, _ ->
            this.finish()
        })
        builder.setNegativeButton(this.getText(R.string.change_settings), { _, _ ->
            val intent = Intent(android.provider.Settings.ACTION_DATE_SETTINGS)
            startActivity(intent)
        })
        val alert = builder.create()
        alert.show()
        applyFontsToView(this, alert.findViewById<View>(android.R.id.content) as ViewGroup)
    }

    override fun attachBaseContext(base: Context) {
        val preferenceData = AppPreferences.getInstance(base)
        val lang = preferenceData.language

        // An empty saved language keeps the system locale; otherwise the context is wrapped before
        // any resources load, so strings follow the app language.
        if (lang.isNotEmpty()) {
            super.attachBaseContext(LocaleHelper.wrap(base, lang))
        }
        else {
            super.attachBaseContext(base) // default locale
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        fixFontScale(this, newConfig)
        super.onConfigurationChanged(newConfig)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        signName = this.intent.getStringExtra("id")
        setContentView(R.layout.activity_sign)
        // Constructing DrawingView initializes the outer lateinit paths and paints, so nothing may
        // use path, circlePath or the paints before this line.
        drawingView =  DrawingView(this)
        val signView = findViewById<FrameLayout>(R.id.mSignView)
        signView.addView(drawingView)


        strokePaint = Paint()
        strokePaint!!.apply {
            isAntiAlias = true
            isDither = true
            color = Color.GREEN
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            strokeWidth = 12f
        }
        findViewById<Button>(R.id.mReset).setOnClickListener {
            drawingView.clearDrawing()
        }

        findViewById<Button>(R.id.mSave).apply {
            // Save starts disabled. touchMove enables it after the first move past the tolerance,
            // and clearDrawing disables it again.
            isEnabled = false
            setOnClickListener {
                // check if name is valid
                if (isNameValid() ) {
                    // Closes the screen only after a successful save; on failure it stays open and
                    // saveSignature shows the error.
                    if (saveSignature()) onBackPressed()
                }
                else {
                    // print warning message
                    val editName = this@SignActivity.findViewById<LinearLayout>(R.id.mSignActivity)

                    val showMessageBar = Snackbar
                            .make(editName, getString(R.string.please_enter_name_char), Snackbar.LENGTH_LONG)
                    showMessageBar.show()
                    applyFontsToView(this@SignActivity, showMessageBar.view as ViewGroup)
                }
            }
        }

        applyFontsToActivity(this)
    }

    /*
     *  Run time check for a bad date time setting and for the lock state
     */
    override fun onResume() {
        super.onResume()

        // This runs on every resume, so returning from date settings with automatic time still off
        // shows the dialog again.
        if (!isAutoTimeEnabled(this)) {
            showDateErrorDialog()
        }

        val appPreference = AppPreferences.getInstance(this)
        // The original intent is passed as "callIntent" to LockActivity and this screen finishes,
        // which discards any unsaved signature.
        if (appPreference.isLocked) {
            val lockIntent = Intent(this, LockActivity::class.java)
            lockIntent.putExtra("callIntent", intent)
            startActivity(lockIntent)
            this.finish()
        }
    }

    inner class DrawingView(internal var context: Context) : View(context) {

        private var lastX: Float = 0f
        private var lastY: Float = 0f
        /**
         * Minimum move, in pixels on either axis, before a point is added to the stroke.
         */
        val TOUCH_TOLERANCE: Float = 4f

        init {
            circlePath = Path()
            path = Path()
            bitmapPaint = Paint(Paint.DITHER_FLAG)
            circlePaint = Paint()
            circlePaint.apply {
                isAntiAlias = true
                color = Color.BLUE
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.MITER
                strokeWidth = 4f
            }
        }

        private fun touchDown(xPos: Float, yPos: Float) {
            // Starts a new stroke at the touch point; resetting drops any stroke that was never
            // committed.
            path.reset()
            path.moveTo(xPos, yPos)
            lastX = xPos
            lastY = yPos
        }

        private fun touchMove(xPos: Float, yPos: Float) {
            val dx = Math.abs(xPos - lastX)
            val dy = Math.abs(yPos - lastY)
            // Example: last point (10,10), touch at (13,15): dx 3, dy 5, so the point is accepted.
            // The curve uses (10,10) as its control point and ends at the midpoint (11.5,12.5).
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                this@SignActivity.findViewById<Button>(R.id.mSave).isEnabled = true
                path.quadTo(lastX, lastY, (xPos + lastX) / 2, (yPos + lastY) / 2)
                lastX = xPos
                lastY = yPos

                circlePath.reset()
                // A 30-pixel circle follows the finger; touchUp clears it.
                circlePath.addCircle(lastX, lastY, 30f, Path.Direction.CW)
            }
        }

        private fun touchUp() {
            path.lineTo(lastX, lastY)
            // commit the path to our offscreen
            circlePath.reset()
            // Commits the stroke to the offscreen bitmap. This needs canvas, which exists only
            // after onSizeChanged has run.
            canvas!!.drawPath(path, strokePaint!!)
            // kill this so we don't double draw
            path.reset()
        }

        fun clearDrawing() {
            this@SignActivity.findViewById<Button>(R.id.mSave).isEnabled = false
            isDrawingCacheEnabled = false
            // recreate the backing bitmap to clear the drawing
            onSizeChanged(width, height, width, height)
            invalidate()
            isDrawingCacheEnabled = true
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)

            // Layer order: committed strokes first, then the live stroke, then the finger circle
            // on top.
            canvas.drawBitmap(bitmap!!, 0f, 0f, bitmapPaint)

            canvas.drawPath(path, strokePaint!!)
            canvas.drawPath(circlePath, circlePaint)
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)

            // your Canvas will draw onto the defined bitmap
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            canvas = Canvas(bitmap!!)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            val x = event.x
            val y = event.y

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchDown(x, y)
                    invalidate()
                }
                MotionEvent.ACTION_MOVE -> {
                    touchMove(x, y)
                    invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    touchUp()
                    invalidate()
                }
            }
            // Returning true for every event keeps MOVE and UP events coming after DOWN; other
            // actions, such as cancel, are ignored.
            return true
        }
    }
}
