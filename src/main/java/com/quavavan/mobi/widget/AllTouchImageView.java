package com.quavavan.mobi.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user can zoom with two fingers and move by dragging. Zoom 1 fits the whole
 * image in the view, centred; the user can zoom between 1 and MAX_ZOOM. A tap still counts as a
 * click, so setOnClickListener works as usual.
 */
public class AllTouchImageView extends ImageView {

    private static final float MAX_ZOOM = 5f;

    private Matrix mMatrix = new Matrix();
    private float mZoom = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public AllTouchImageView(Context context) {
        this(context, null);
    }

    public AllTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
                factor = zoom / mZoom;
                mZoom = zoom;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * Sets the zoom, relative to the size that fits the view, and centres the image.
     */
    public void setZoom(float zoom) {
        mZoom = zoom;
        Drawable d = getDrawable();
        if (mMatrix == null || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
                || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float fit = Math.min((float) getWidth() / d.getIntrinsicWidth(),
                (float) getHeight() / d.getIntrinsicHeight());
        float scale = fit * zoom;
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2f,
                (getHeight() - d.getIntrinsicHeight() * scale) / 2f);
        setImageMatrix(mMatrix);
    }

    // A new image or a new view size starts again from the current zoom, centred. The constructor
    // of ImageView may set a drawable before the fields above exist, hence the null check.
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mMatrix != null) setZoom(mZoom);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        setZoom(mZoom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setZoom(mZoom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event: the focus point of a pinch also moves the image, and a
        // second finger cancels the tap.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Keeps the image inside the view: a side smaller than the view is centred, a larger side
     * may not leave a gap at its edges.
     */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d == null) return;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(r);
        float dx = fixShift(r.left, r.right, getWidth());
        float dy = fixShift(r.top, r.bottom, getHeight());
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    private float fixShift(float start, float end, float viewSize) {
        if (end - start <= viewSize) return (viewSize - end - start) / 2f;
        if (start > 0) return -start;
        if (end < viewSize) return viewSize - end;
        return 0;
    }

}
