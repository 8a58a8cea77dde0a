/*
 * Shows a drawable through an image matrix that pinch, double-tap and drag gestures change,
 * keeping the image fitted, centered or inside given bounds. Touches go through onTouchEvent to a
 * scale detector and a gesture detector, which call back into the listener methods here. Those
 * methods build new matrices from getImageMatrix, apply them with setImageMatrix and track the
 * zoom in currentScale. minScale is the fit scale, recomputed on size and drawable changes, and
 * maxScale is set after each layout, so the clamping in onScaleEnd and the double-tap animation
 * need both to be computed. mapDrawableRect and its callers share the matrixValues buffer.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ScalableImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Receives each matrix passed to setImageMatrix, with the view size stored by onSizeChanged
     * (vw, vh) and the drawable's intrinsic size (iw, ih).
     */
    public interface OnMatrixChangeListener {
        void onMatrixChanged(final ScalableImageView view, final Matrix matrix, final int vw, final int vh, final int iw, final int ih);
    }

    /**
     * onScaleStart fires when a pinch begins and when a double tap zooms in, and onDoubleTapScale
     * fires before every double-tap animation. onImageTouch sees every event reaching
     * onTouchEvent. Only onSingleTap is guarded by a null check, so a listener must be set before
     * the view receives touches.
     */
    public interface OnScaleListener {
        void onScaleStart(final ScalableImageView view);

        void onSingleTap(final ScalableImageView view);

        void onDoubleTapScale(final ScalableImageView view, final MotionEvent event);

        void onImageTouch(final ScalableImageView view, final MotionEvent motionEvent);
    }

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    /**
     * False by default; while it is false, touches bypass both detectors and go to ImageView's own
     * handling.
     */
    private boolean canScale;
    private int viewWidth;
    private int viewHeight;
    private int drawableWidth;
    private int drawableHeight;
    /**
     * Scratch buffer for Matrix.getValues, shared by several methods; a value read from it holds
     * only until the next of those calls.
     */
    private float[] matrixValues;
    /**
     * savedMatrix is the content-bounds matrix from setContentBounds. onTouchEvent copies it into
     * activeMatrix, which onScroll uses as a second limit together with the bound and drawable
     * sizes below.
     */
    private Matrix activeMatrix;
    private Matrix savedMatrix;
    private int boundWidth;
    private int boundHeight;
    /**
     * Holds the last pinch focus, used as the pivot when onScaleEnd clamps to maxScale.
     */
    private float focusX;
    private float focusY;
    /**
     * Mirrors MSCALE_X of the image matrix after each change made in this class.
     */
    private float currentScale;
    private float minScale;
    private float maxScale;
    private OnScaleListener scaleListener;
    private OnMatrixChangeListener matrixChangeListener;

    public ScalableImageView(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ScalableImageView(final Context context, final AttributeSet attributeSet, final int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        scaleDetector = new ScaleGestureDetector(context, this);
        gestureDetector = new GestureDetector(context, this);
        resetMatrices();
        matrixValues = new float[9];
        // The view size is still 0 here, so if a drawable is already set, minScale becomes 0 until
        // onSizeChanged runs.
        updateMinScale();
        // MATRIX makes ImageView draw with the matrix set here instead of its own fitting.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Returns the point that stays fixed when the image is scaled from currentScale to base so
     * that an edge moves from start to end; base must differ from currentScale. Example:
     * currentScale 2, base 1, start -100 and end 0 give (0 + 100) / 1 = 100, and halving about 100
     * maps -100 to 0.
     */
    private float computeTranslation(final float base, final float start, final float end) {
        return (((currentScale / base) * end) - start) / ((currentScale / base) - 1);
    }

    /**
     * Sets the scale on an identity matrix, so any pan is discarded before centering.
     */
    private Matrix getMinScaleMatrix() {
        final Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(minScale, minScale);
        centerMatrix(scaleMatrix);
        return scaleMatrix;
    }

    private Matrix getMaxScaleMatrix(final float fx, final float fy) {
        final Matrix scaleMatrix;
        scaleMatrix = createScaleMatrix(maxScale, fx, fy);
        centerMatrix(scaleMatrix);
        return scaleMatrix;
    }

    /**
     * Maps the drawable's bounds by reading only the translation and scale entries, so the result
     * holds only while the matrix has no rotation or skew.
     */
    private RectF mapDrawableRect(final Matrix matrix, final int intrinsicWidth, final int intrinsicHeight) {
        final RectF rectF = new RectF();
        matrix.getValues(matrixValues);
        final float x = rectF.left = matrixValues[Matrix.MTRANS_X];
        final float y = rectF.top = matrixValues[Matrix.MTRANS_Y];
        rectF.right = x + (intrinsicWidth * matrixValues[Matrix.MSCALE_X]);
        rectF.bottom = y + (intrinsicHeight * matrixValues[Matrix.MSCALE_Y]);
        return rectF;
    }

    /**
     * Returns the scale at which the whole drawable fits, the smaller of the two axis ratios. For
     * a 1080x1920 view and a 2000x1000 image this is min(1.92, 0.54) = 0.54.
     */
    private float computeMinScale(final float vw, final float vh, final float intrinsicWidth, final float intrinsicHeight) {
        return Math.min((1F * vh) / intrinsicHeight, (1F * vw) / intrinsicWidth);
    }

    /**
     * Negates the scroll distance to get a translation, since GestureDetector reports the distance
     * moved back. The result is zero when the image is no wider than the bound; otherwise it is
     * cut so that no gap opens at an edge. Example: left -30 and dxi -50 give dx 50, which would
     * put left at 20, so 30 is returned.
     */
    private float clampHorizontal(final float dxi, final int viewWidth, final RectF rectF) {
        float dx = -dxi;
        if (rectF.width() <= viewWidth) {
            dx = 0F;
        } else {
            if (dx > 0F && rectF.left + dx > 0) {
                return -rectF.left;
            }
            if (dx < 0F && (rectF.right + dx < viewWidth)) {
                dx = viewWidth - rectF.right;
            }
        }
        return dx;
    }

    /**
     * Applies the clampHorizontal rule on the vertical axis.
     */
    private float clampVertical(final float dyi, final int viewHeight, final RectF rectF) {
        float dy = -dyi;
        if (rectF.height() <= viewHeight) {
            dy = 0F;
        } else {
            if (dy > 0F && rectF.top + dy > 0) {
                return -rectF.top;
            }
            if (dy < 0F && (rectF.bottom + dy < viewHeight)) {
                dy = viewHeight - rectF.bottom;
            }
        }
        return dy;
    }

    /**
     * 引数に基いて画像を拡大します。
     *
     * @param scale 拡大率
     * @param fxi   拡大の中心 x 座標
     * @param fyi   拡大の中心 y 座標
     * @return ImageView に適用できる matrix
     */
    private Matrix createScaledMatrix(final float scale, final float fxi, final float fyi) {
        final Matrix scaleMatrix = new Matrix(getImageMatrix());
        scaleMatrix.postScale(scale, scale, fxi, fyi);
        return scaleMatrix;
    }

    /**
     * Turns an absolute target scale into the factor applied to the current matrix: a target of 3
     * at currentScale 1.5 gives a factor of 2.
     */
    private Matrix createScaleMatrix(final float scale, final float fxi, final float fyi) {
        final float postScale = scale / currentScale;
        return createScaledMatrix(postScale, fxi, fyi);
    }

    /**
     * On each axis, a drawable smaller than the view is centered; otherwise a gap at one edge is
     * closed by moving that edge to the border. Example: a height of 400 in an 800 view with top
     * 100 gives dy = 200 - 100 = 100.
     */
    private void centerMatrix(final Matrix matrix) {
        final RectF rectF = mapDrawableRect(matrix, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        final float dy;
        if (rectF.height() < getHeight()) {
            dy = (getHeight() - rectF.height()) / 2F - rectF.top;
        } else if (rectF.top > 0F) {
            dy = -rectF.top;
        } else if (rectF.bottom < getHeight()) {
            dy = getHeight() - rectF.bottom;
        } else {
            dy = 0.0f;
        }
        final float dx;
        if (rectF.width() < getWidth()) {
            dx = (getWidth() - rectF.width()) / 2F - rectF.left;
        } else if (rectF.left > 0F) {
            dx = -rectF.left;
        } else if (rectF.right < getWidth()) {
            dx = getWidth() - rectF.right;
        } else {
            dx = 0.0f;
        }
        matrix.postTranslate(dx, dy);
    }

    /**
     * computeMinScale receives the view's height and width in exchanged positions, which yields
     * the fit scale for a box of the rotated view size. maxScale is twice the larger of that value
     * and minScale.
     */
    private void updateMaxScale() {
        final float iw = 1F * getDrawable().getIntrinsicWidth();
        final float ih = 1F * getDrawable().getIntrinsicHeight();
        maxScale = Math.max(minScale, computeMinScale(viewHeight, viewWidth, iw, ih)) * 2F;
    }

    private void setCurrentScale(final float scale) {
        currentScale = scale;
    }

    /**
     * Falls back to 1 when there is no drawable.
     */
    private void updateMinScale() {
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            final float iw = 1F * drawable.getIntrinsicWidth();
            final float ih = 1F * drawable.getIntrinsicHeight();
            final float sy = viewHeight / ih;
            final float sx = viewWidth / iw;
            minScale = Math.min(sx, sy);
        } else {
            minScale = 1f;
        }
    }

    /**
     * A negative direction asks whether content lies beyond the right edge, a positive one whether
     * it lies beyond the left edge. Both need the mapped width, truncated to int, to exceed the
     * view width.
     */
    public boolean canPanHorizontally(final int directionIn) {
        if (getDrawable() == null || getDrawable().getIntrinsicWidth() <= 0 || getDrawable().getIntrinsicHeight() <= 0) {
            return false;
        }
        final RectF rectF = mapDrawableRect(getImageMatrix(), getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        return (int) (rectF.width()) > viewWidth && ((directionIn < 0 && (int) (rectF.right) > viewWidth) || (directionIn > 0 && (int) (rectF.left) < 0));
    }

    /**
     * Clears the content bounds, so onScroll clamps against the view only.
     */
    public void resetMatrices() {
        savedMatrix = null;
        activeMatrix = null;
        boundWidth = 0;
        boundHeight = 0;
        drawableWidth = 0;
        drawableHeight = 0;
    }

    /**
     * Animates over 300 ms: out to the fit scale when zoomed in beyond it, otherwise in to
     * maxScale about the tapped point. A pivot from computeTranslation, based on the start and end
     * left and top edges, stays fixed while the scale is interpolated linearly by wall-clock time.
     * Each frame is posted until the time runs out, so the last frame lands exactly on the target
     * scale.
     */
    public boolean animateDoubleTapZoom(final MotionEvent motionEvent) {
        final float fx = motionEvent.getX();
        final float fy = motionEvent.getY();
        final int maxTime = 300;
        final long startTime = System.currentTimeMillis();
        final float startScale = currentScale;
        final RectF rectF = mapDrawableRect(getImageMatrix(), getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        final Runnable runnable;
        if (currentScale > minScale) {
            final float startMinScale = minScale;
            final float scaleStep = (startMinScale - startScale) / ((float) maxTime);
            final RectF endRectF = mapDrawableRect(getMinScaleMatrix(), getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            final float tx = computeTranslation(startMinScale, rectF.left, endRectF.left);
            final float ty = computeTranslation(startMinScale, rectF.top, endRectF.top);

            runnable = new Runnable() {
                @Override
                public void run() {
                    long currentTime = System.currentTimeMillis() - startTime;
                    float normTime = Math.min((float) maxTime, currentTime);
                    float currentDeltaScale = scaleStep * normTime + startScale;
                    // minScale/startMinScale is 1 unless minScale changes while the animation runs;
                    // then the frames rescale toward the new value.
                    float finalDeltaScale = normTime < (float) maxTime ? currentDeltaScale * minScale / startMinScale : minScale;
                    setImageMatrix(createScaleMatrix(finalDeltaScale, tx, ty));
                    setCurrentScale(finalDeltaScale);
                    if (normTime < (float) maxTime) {
                        post(this);
                    }
                }
            };
        } else {

            scaleListener.onScaleStart(this);
            float startMaxScale = maxScale;
            float scaleStep = (startMaxScale - startScale) / ((float) maxTime);
            // Finds the end rectangle by scaling the current matrix to maxScale about the tap and
            // centering it.
            Matrix matrix = new Matrix(getImageMatrix());
            float scale = currentScale;
            matrix.postScale(startMaxScale / scale, startMaxScale / scale, fx, fy);
            centerMatrix(matrix);
            RectF endRectF = mapDrawableRect(matrix, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            float tx = computeTranslation(startMaxScale, rectF.left, endRectF.left);
            float ty = computeTranslation(startMaxScale, rectF.top, endRectF.top);

            runnable = new Runnable() {
                @Override
                public void run() {
                    long currentTime = System.currentTimeMillis() - startTime;
                    float normTime = Math.min((float) maxTime, (float) currentTime);
                    float currentDeltaScale = scaleStep * normTime + startScale;
                    float finalDeltaScale = normTime < (float) maxTime ? (maxScale * currentDeltaScale) / startMaxScale : maxScale;
                    setImageMatrix(createScaleMatrix(finalDeltaScale, tx, ty));
                    setCurrentScale(finalDeltaScale);
                    if (normTime < (float) maxTime) {
                        post(this);
                    }
                }
            };
        }
        post(runnable);
        return true;
    }

    @Override
    public boolean onDoubleTap(final MotionEvent motionEvent) {
        scaleListener.onDoubleTapScale(this, motionEvent);
        return animateDoubleTapZoom(motionEvent);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    /**
     * Returning true on down lets onTouchInternal report the gesture as handled, so the view keeps
     * receiving its later events.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
        return false;
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // maxScale depends on the view size, so it is refreshed after every layout.
        super.onLayout(changed, left, top, right, bottom);
        if (getDrawable() != null) {
            updateMaxScale();
        }
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        if (scaleDetector.isInProgress()) {
            Matrix matrix = new Matrix(getImageMatrix());
            matrix.postScale(scaleGestureDetector.getScaleFactor(), scaleGestureDetector.getScaleFactor(), scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY());
            setImageMatrix(matrix);
            matrix.getValues(matrixValues);
            setCurrentScale(matrixValues[Matrix.MSCALE_X]);
            focusX = scaleGestureDetector.getFocusX();
            focusY = scaleGestureDetector.getFocusY();
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        scaleListener.onScaleStart(this);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        Matrix m;
        if (currentScale <= minScale) {
            m = getMinScaleMatrix();
            setCurrentScale(minScale);
        } else if (currentScale > maxScale) {
            m = getMaxScaleMatrix(focusX, focusY);
            setCurrentScale(maxScale);
        } else {
            m = new Matrix(getImageMatrix());
            centerMatrix(m);
        }
        setImageMatrix(m);
    }

    @Override
    public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float dxi, float dyi) {
        RectF rectF = mapDrawableRect(getImageMatrix(), getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        float dx = clampHorizontal(dxi, viewWidth, rectF);
        float dy = clampVertical(dyi, viewHeight, rectF);
        if (!(activeMatrix == null || (dx == 0F && dy == 0F))) {
            RectF boundsRectF = mapDrawableRect(activeMatrix, drawableWidth, drawableHeight);
            float tempDx = clampHorizontal(dxi, boundWidth, boundsRectF);
            float tempDy = clampVertical(dyi, boundHeight, boundsRectF);
            if (Math.abs(tempDx) < Math.abs(dx)) {
                dx = tempDx;
            }
            if (Math.abs(tempDy) < Math.abs(dy)) {
                dy = tempDy;
            }
        }
        Matrix matrix = new Matrix(getImageMatrix());
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        if (scaleListener != null) {
            scaleListener.onSingleTap(this);
        }
        return scaleListener != null;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        viewWidth = width;
        viewHeight = height;
        if (getDrawable() != null) {
            updateMinScale();
            // oldMinScale is the fit scale for the old size. A drawable at the old fit, or between
            // the old and new fits, is refitted to the new size. For example, old fit 0.5, new fit
            // 0.8 and a current scale of 0.6 refit to 0.8.
            float oldMinScale = computeMinScale(oldWidth, oldHeight, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            if (currentScale == oldMinScale || (currentScale > oldMinScale && currentScale < minScale)) {
                setImageMatrix(getMinScaleMatrix());
                setCurrentScale(minScale);
                return;
            }
            // A scale below the previous fitting scale leaves the matrix untouched
            if (!(currentScale > oldMinScale)) {
                return;
            }
            // At this point currentScale is at or above both fits, so the zoom is kept and only
            // gaps at the edges are closed.
            Matrix matrix = new Matrix(getImageMatrix());
            centerMatrix(matrix);
            setImageMatrix(matrix);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        activeMatrix = savedMatrix;
        scaleListener.onImageTouch(this, event);
        final boolean handled = onTouchInternal(event, true);
        activeMatrix = savedMatrix;
        return handled;
    }

    public boolean onTouchInternal(final MotionEvent motionEvent, final boolean fromOnTouchEvent) {
        // A false fromOnTouchEvent means this was called from outside onTouchEvent, so the bounds
        // are refreshed here instead.
        if (!fromOnTouchEvent) {
            activeMatrix = savedMatrix;
        }
        if (!canScale) {
            return ScalableImageView.super.onTouchEvent(motionEvent);
        }
        // The scale detector sees every event. While a pinch is in progress the gesture detector
        // gets none, so no scroll or tap fires mid-pinch.
        scaleDetector.onTouchEvent(motionEvent);
        return scaleDetector.isInProgress() ? true : gestureDetector.onTouchEvent(motionEvent);
    }

    /**
     * Recomputes the fit and returns to it, centered; does nothing without a drawable.
     */
    public void resetScale() {
        if (getDrawable() != null) {
            updateMinScale();
            setImageMatrix(getMinScaleMatrix());
            setCurrentScale(minScale);
        }
    }

    public void setCanScale(final boolean canScale) {
        this.canScale = canScale;
    }

    @Override
    public void setImageMatrix(final Matrix matrix) {
        super.setImageMatrix(matrix);
        if (matrixChangeListener != null) {
            final float[] array = new float[9];
            matrix.getValues(array);
            matrixChangeListener.onMatrixChanged(this, matrix, viewWidth, viewHeight, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        }
    }

    public void setOnMatrixChangeListener(final OnMatrixChangeListener onMatrixChangeListener) {
        matrixChangeListener = onMatrixChangeListener;
    }

    public void setOnScaleListener(final OnScaleListener onScaleListener) {
        scaleListener = onScaleListener;
    }

    public void setBitmapDrawable(final BitmapDrawable bitmapDrawable, final boolean fitToView) {
        // This local shadows the field. Both branches assign it, and setCurrentScale copies it to
        // the field at the end.
        final float currentScale;
        // With fitToView true, or at minScale, the new drawable is simply fitted. Otherwise the zoom and
        // pan are kept and the scale is multiplied by the old intrinsic size over the new bitmap
        // size. For example, 1000 over 4000 turns MSCALE 2 into 0.5, so the on-screen size stays
        // the same.
        if (!fitToView && this.currentScale != minScale) {
            final Matrix matrix = new Matrix(getImageMatrix());
            matrix.getValues(matrixValues);
            final Bitmap bitmap = bitmapDrawable.getBitmap();
            final float sx = 1F * getDrawable().getIntrinsicWidth() / bitmap.getWidth();
            final float sy = 1F * getDrawable().getIntrinsicHeight() / bitmap.getHeight();
            final float scale = Math.min(sx, sy);
            matrixValues[Matrix.MSCALE_X] *= scale;
            matrixValues[Matrix.MSCALE_Y] *= scale;
            matrix.setValues(matrixValues);
            setImageDrawable(bitmapDrawable);
            updateMinScale();
            setImageMatrix(matrix);
            currentScale = matrixValues[Matrix.MSCALE_X];
        } else {
            setImageDrawable(bitmapDrawable);
            updateMinScale();
            setImageMatrix(getMinScaleMatrix());
            currentScale = minScale;
        }
        setCurrentScale(currentScale);
    }

    /**
     * Keeps the given matrix object itself rather than a copy. It and the sizes become the second
     * limit in onScroll from the next touch on.
     */
    public void setContentBounds(final Matrix matrix, final int boundWidth, final int boundHeight, final int drawableWidth, final int drawableHeight) {
        final float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        savedMatrix = matrix;
        this.boundWidth = boundWidth;
        this.boundHeight = boundHeight;
        this.drawableWidth = drawableWidth;
        this.drawableHeight = drawableHeight;
    }
}
