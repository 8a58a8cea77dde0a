package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the fast scroll overlays: a thumb at the right edge placed by fraction (0 top, 1 bottom)
 * and beside it a bubble with a text; the touch area around the thumb and the fraction a drag
 * to y gives.
 */
abstract class FastScrollThumbView extends View {

    static final long HIDE_DELAY_MS = 1500;

    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float thumbWidth;
    private final float thumbHeight;
    private final float touchWidth;
    private final float padding;

    float fraction;

    FastScrollThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbWidth = 6 * density;
        thumbHeight = 48 * density;
        touchWidth = 32 * density;
        padding = 12 * density;
        thumbPaint.setColor(Color.argb(0xaa, 0x80, 0x80, 0x80));
        bubblePaint.setColor(Color.argb(0xcc, 0x30, 0x30, 0x30));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
    }

    static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private float thumbTop() {
        return fraction * (getHeight() - thumbHeight);
    }

    /**
     * Whether a touch at x, y hits the thumb (or the band around it).
     */
    boolean isOnThumb(float x, float y) {
        float top = thumbTop();
        return x >= getWidth() - touchWidth && y >= top - thumbHeight / 2 && y <= top + thumbHeight * 3 / 2;
    }

    /**
     * The fraction that puts the thumb's middle at y.
     */
    float fractionAt(float y) {
        float range = getHeight() - thumbHeight;
        return range > 0 ? clamp((y - thumbHeight / 2) / range) : 0f;
    }

    /**
     * Draws the thumb and, for a text that is not empty, the bubble with it.
     */
    void drawThumb(Canvas canvas, String text) {
        float top = thumbTop();
        float right = getWidth() - thumbWidth / 2;
        rect.set(right - thumbWidth, top, right, top + thumbHeight);
        canvas.drawRoundRect(rect, thumbWidth / 2, thumbWidth / 2, thumbPaint);
        if (text != null && text.length() > 0) {
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float textHeight = metrics.descent - metrics.ascent;
            float boxRight = rect.left - padding;
            float boxLeft = Math.max(0, boxRight - textPaint.measureText(text) - padding * 2);
            float boxTop = Math.max(0, top + thumbHeight / 2 - textHeight / 2 - padding);
            rect.set(boxLeft, boxTop, boxRight, boxTop + textHeight + padding * 2);
            canvas.drawRoundRect(rect, padding / 2, padding / 2, bubblePaint);
            canvas.drawText(text, boxLeft + padding, boxTop + padding - metrics.ascent, textPaint);
        }
    }
}
