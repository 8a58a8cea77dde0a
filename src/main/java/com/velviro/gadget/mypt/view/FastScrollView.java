package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Fast scroll overlay of a SectionListView. It covers the whole list and draws a thumb at its
 * right edge, placed by setScrollFraction. Dragging the thumb asks the SectionLabelProvider for
 * the label at the new fraction (the provider scrolls the list) and shows that label beside the
 * thumb. Touches that miss the thumb pass through to the list. The thumb hides itself when the
 * list has been still for a while.
 */
public class FastScrollView extends View {

    /**
     * Gives the label for a fraction of the content (0 top, 1 bottom) and scrolls there.
     */
    public interface SectionLabelProvider {

        String getSectionLabel(FastScrollView view, float fraction);
    }

    public interface ScrollListener {

        void onScrollStart(FastScrollView view);

        void onScrollEnd(FastScrollView view);
    }

    private static final long HIDE_DELAY_MS = 1500;

    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private final float thumbWidth;
    private final float thumbHeight;
    private final float touchWidth;
    private final float labelPadding;

    private SectionLabelProvider callback;
    private ScrollListener listener;

    private float fraction;
    private boolean thumbVisible;
    private boolean dragging;
    private String label;

    private final Runnable hideThumb = new Runnable() {
        @Override
        public void run() {
            if (!dragging) {
                thumbVisible = false;
                invalidate();
            }
        }
    };

    public FastScrollView(Context context) {
        this(context, null);
    }

    public FastScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbWidth = 6 * density;
        thumbHeight = 48 * density;
        touchWidth = 32 * density;
        labelPadding = 12 * density;
        thumbPaint.setColor(Color.argb(0xaa, 0x80, 0x80, 0x80));
        labelPaint.setColor(Color.argb(0xcc, 0x30, 0x30, 0x30));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setCallback(SectionLabelProvider callback) {
        this.callback = callback;
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the thumb to the list's scroll position and shows it until the list rests again.
     * While the thumb is being dragged it follows the finger instead.
     */
    public void setScrollFraction(float fraction) {
        if (dragging) {
            return;
        }
        this.fraction = clamp(fraction);
        showThumb();
    }

    /**
     * Reads the label again, for example after the sort changed.
     */
    public void refresh() {
        if (dragging && callback != null) {
            label = callback.getSectionLabel(this, fraction);
        }
        invalidate();
    }

    private void showThumb() {
        thumbVisible = true;
        removeCallbacks(hideThumb);
        postDelayed(hideThumb, HIDE_DELAY_MS);
        invalidate();
    }

    private float thumbTop() {
        return fraction * (getHeight() - thumbHeight);
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private boolean isOnThumb(float x, float y) {
        float top = thumbTop();
        return thumbVisible && x >= getWidth() - touchWidth
                && y >= top - thumbHeight / 2 && y <= top + thumbHeight * 3 / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!isOnThumb(event.getX(), event.getY())) {
                    return false;
                }
                dragging = true;
                removeCallbacks(hideThumb);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onScrollStart(this);
                }
                dragTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    dragTo(event.getY());
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    label = null;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    if (listener != null) {
                        listener.onScrollEnd(this);
                    }
                    showThumb();
                    return true;
                }
                return false;
            default:
                return dragging;
        }
    }

    private void dragTo(float y) {
        float range = getHeight() - thumbHeight;
        fraction = range > 0 ? clamp((y - thumbHeight / 2) / range) : 0f;
        label = callback != null ? callback.getSectionLabel(this, fraction) : null;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(hideThumb);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!thumbVisible && !dragging) {
            return;
        }
        float top = thumbTop();
        float right = getWidth() - thumbWidth / 2;
        rect.set(right - thumbWidth, top, right, top + thumbHeight);
        canvas.drawRoundRect(rect, thumbWidth / 2, thumbWidth / 2, thumbPaint);

        if (dragging && label != null && label.length() > 0) {
            float textWidth = textPaint.measureText(label);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float textHeight = metrics.descent - metrics.ascent;
            float boxRight = rect.left - labelPadding;
            float boxLeft = Math.max(0, boxRight - textWidth - labelPadding * 2);
            float centerY = top + thumbHeight / 2;
            float boxTop = Math.max(0, centerY - textHeight / 2 - labelPadding);
            float boxBottom = boxTop + textHeight + labelPadding * 2;
            rect.set(boxLeft, boxTop, boxRight, boxBottom);
            canvas.drawRoundRect(rect, labelPadding / 2, labelPadding / 2, labelPaint);
            canvas.drawText(label, boxLeft + labelPadding, boxTop + labelPadding - metrics.ascent,
                    textPaint);
        }
    }
}
