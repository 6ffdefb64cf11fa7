/*
 * Draws freehand strokes by touch. A touch down starts the path, and each move big enough extends
 * it with a smoothed curve and puts a circle cursor on the finger. Lifting the finger paints the
 * finished path onto an offscreen bitmap and clears it. The touch handlers share the last point
 * (mX, mY) and mPath. onDraw shows the bitmap, the stroke in progress and the cursor.
 * onSizeChanged must run before touchUp or onDraw, because both use the lateinit bitmap and
 * canvas.
 */
package com.torvibex.dsc.mytrack.extendedViews

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.support.v4.content.ContextCompat
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * View for freehand drawing on canvas.
 */
class DrawingView(context: Context) : View(context) {
    lateinit var mBitmap: Bitmap
    lateinit var mCanvas: Canvas
    var mX: Float = 0.0f
    var mY: Float = 0.0f
    var mWidth: Int = 0
    var mHeight: Int = 0
    lateinit var mContext: Context
    var mPath: Path = Path()
    var mPaint: Paint = Paint()
    var mBitmapPaint: Paint = Paint(Paint.DITHER_FLAG)
    var circlePaint: Paint = Paint()
    var circlePath: Path = Path()
    /**
     * Moves under 4 px on both axes are dropped, so jitter adds no tiny segments.
     */
    val TOUCH_TOLERANCE = 4f;

    init {
        this.mContext = context;
        circlePaint.isAntiAlias = true
        circlePaint.color = ContextCompat.getColor(mContext, android.R.color.holo_blue_bright);
        circlePaint.style = Paint.Style.STROKE
        circlePaint.strokeJoin = Paint.Join.MITER
        circlePaint.strokeWidth = 4f;
    }

    fun touchMove(x: Float, y: Float) {
        var dx: Float = abs(x - mX);
        var dy: Float = abs(y - mY);

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The curve uses the previous point as its control point and ends halfway to the new
            // one. For example, going from (10,10) to (20,14) ends at (15,12), which keeps joins
            // smooth.
            mPath.quadTo(mX, mY, (x + mX) / 2f, (y + mY) / 2f);
            mX = x;
            mY = y;
            circlePath.reset();
            circlePath.addCircle(mX, mY, 30f, Path.Direction.CW);
        }
    }

    fun touchStart(x: Float, y: Float) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    fun touchUp() {
        // Carries the stroke from the last midpoint to the last accepted point before it is
        // committed.
        mPath.lineTo(mX, mY);
        // commit the path to our offscreen
        circlePath.reset();
        mCanvas.drawPath(mPath, mPaint);
        // kill this so we don't double draw
        mPath.reset();
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The committed bitmap goes under the live stroke and the cursor, so new ink and the
        // circle show on top.
        canvas.drawBitmap(mBitmap, 0f, 0f, mBitmapPaint)
        canvas.drawPath(mPath, mPaint)
        canvas.drawPath(circlePath, circlePaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A new bitmap is made on every resize, so strokes drawn at the old size are lost.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        mCanvas = Canvas(mBitmap)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStart(x, y);
                invalidate();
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
        // Returning true for every event, including the down, keeps the move and up events coming
        // to this view.
        return true
    }
}
