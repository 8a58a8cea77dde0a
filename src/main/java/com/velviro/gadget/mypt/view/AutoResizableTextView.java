package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;

/**
 * An automatically-resizable {@link TextView} U/I element.*/

public class AutoResizableTextView extends CheckedTextView {

    //Members of the autosize-available class.
    private String ellipsis;
    private String separator;
    private boolean autoResizeEnabled;
    /**
     * Set while this view writes text itself, so that the setText() override does not take that
     * text as new original text.
     */
    private boolean settingText;
    /**
     * Set by onMeasure() and onSizeChanged() to force a refit in the next onLayout() even when the
     * bounds are unchanged.
     */
    private boolean needsLayout;
    /**
     * 0 = fit height only, 1 = sizeLimit is a line count, 2 = sizeLimit is a height in pixels; the
     * last of setLines/setMaxLines/setHeight/setMaxHeight called decides.
     */
    private int sizeMode;
    private int sizeLimit;
    /**
     * The base size in pixels; shrinking always starts from it, so text can grow back after being
     * shrunk.
     */
    private float originalTextSize;
    private float lineSpacingMultiplier;
    private float lineSpacingExtra;
    private String originalText;
    private String trailingText;

    /**
     * Requests a new layout and redraws the text view.*/

    private Runnable relayoutRunnable =
            new Runnable() {
                // Posted rather than run at once, so the layout request happens after the current
                // layout pass.
                @Override
                public void run() {
                    requestLayout();
                    invalidate();
                }
            };

    /**
     * Standard constructor of {@link AutoResizableTextView} instance.
     * @param context the ambient context.
     * @param attributeSet container of attributes to be examined.*/

    public AutoResizableTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Standard constructor of {@link AutoResizableTextView} instance.
     * @param context the ambient context.
     * @param attributeSet container of attributes to be examined.
     * @param defStyleAttr the default style attribute.*/

    public AutoResizableTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        //Reads the attributes controlling the auto-resizable behavior: enabled flag, ellipsis and separator.
        TypedArray attr = context.obtainStyledAttributes(attributeSet, R.styleable.AutoResizableTextView, defStyleAttr, 0);
        // Indices follow the order of the attributes in R.styleable.AutoResizableTextView.
        this.autoResizeEnabled = attr.getBoolean(0, false);
        this.ellipsis = attr.getString(1);
        this.separator = attr.getString(2);
        //Applies these attributes with the given initials.
        this.originalTextSize = getTextSize();
        this.lineSpacingMultiplier = 1.0f;
        this.lineSpacingExtra = 0.0f;
        // The defaults are an ellipsis character and no separator.
        if (this.ellipsis == null) ellipsis = "\u2026";
        if (this.separator == null) separator = "";
        attr.recycle();
    }

    /**
     * Fits the text into the current content area of the view.*/

    private void autoResize() {
        // Before the first layout getWidth() is 0, so resizeToBounds() only restores the text.
        final int widthLimit = getWidth() - (getCompoundPaddingLeft() + getCompoundPaddingRight());
        final int heightLimit = getHeight() - (getCompoundPaddingTop() + getCompoundPaddingBottom());
        resizeToBounds(widthLimit, heightLimit);
    }

    /**
     * Fits the text into the given area: the text size is shrunk when auto-resizing is enabled,
     * otherwise the text is ellipsized.
     * @param widthLimit the available width, in pixels.
     * @param heightLimit the available height, in pixels.*/

    private void resizeToBounds(final int widthLimit, final int heightLimit) {
        // With no text or no usable area, the full combined text is shown unmodified.
        if ((TextUtils.isEmpty(originalText) && TextUtils.isEmpty(trailingText)) || widthLimit <= 0 || heightLimit <= 0) {
            restoreText();
            return;
        }
        if (autoResizeEnabled) {
            // Restoring first makes shrinkTextSize() measure the full text, not one that was
            // ellipsized earlier.
            restoreText();
            shrinkTextSize(widthLimit, heightLimit);
        } else {
            fitTextWithSuffix(widthLimit, heightLimit);
        }
    }

    /**
     * Checks whether the text laid out with the given size fits the given height and the current size limit
     * (line count for mode 1, height for mode 2).
     * @param text the text to lay out.
     * @param textPaint the paint used to measure the text.
     * @param widthLimit the layout width, in pixels.
     * @param heightLimit the available height, in pixels.
     * @param textSize the text size to try, in pixels.*/

    private boolean fitsWithin(final String text, final TextPaint textPaint, final int widthLimit, final int heightLimit, final float textSize) {
        textPaint.setTextSize(textSize);
        // Lines wrap at widthLimit, so the fit is judged by height and line count only.
        final StaticLayout layout = new StaticLayout(text, textPaint, widthLimit, Layout.Alignment.ALIGN_CENTER, lineSpacingMultiplier, lineSpacingExtra, true);
        final int layoutHeight = layout.getHeight();
        switch (sizeMode) {
            case 1:
                return layoutHeight <= heightLimit && layout.getLineCount() <= sizeLimit;
            case 2:
                return layoutHeight <= heightLimit && layoutHeight <= sizeLimit;
            case 0:
            default:
                return layoutHeight <= heightLimit;
        }
    }

    /**
     * Cuts the text until it fits the given width together with the ellipsis, and appends the ellipsis.
     * Returns an empty string when no character fits.
     * @param text the text which is to be shortened.
     * @param textPaint the paint used to measure the text.
     * @param widthLimit the available width, in pixels.
     * @param textSize the current text size, in pixels.*/

    private String ellipsize(String text, TextPaint textPaint, float widthLimit, float textSize) {
        final float ellipsisWidth = measureTextWidth(ellipsis, textPaint, textSize);
        // At least one character is always dropped before the first check; when every character is
        // dropped, "" is returned without the ellipsis.
        do {
            text = text.substring(0, text.length() - 1);
            if (text.length() == 0) return text;
        } while (measureTextWidth(text, textPaint, textSize) + ellipsisWidth >= widthLimit);
        return text + ellipsis;
    }

    /**
     * Sets the text at the original size, ellipsizing the original text when it doesn't fit the area;
     * the separator and the trailing text are kept in full.
     * @param widthLimit the available width, in pixels.
     * @param heightLimit the available height, in pixels.
     * @see AutoResizableTextView#ellipsize(String, TextPaint, float, float)*/

    private void fitTextWithSuffix(int widthLimit, int heightLimit) {
        settingText = true;
        final float originalSize = originalTextSize;
        // super is called so that originalTextSize is not overwritten and autoResize() is not
        // re-entered.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalSize);
        final TextPaint textPaint = getPaint();
        final float textSize = getTextSize();
        String adjustedText;
        if (TextUtils.isEmpty(trailingText)) {
            if (fitsWithin(originalText, textPaint, widthLimit, heightLimit, textSize)) {
                adjustedText = originalText;
            } else {
                adjustedText = ellipsize(originalText, textPaint, widthLimit, textSize);
            }
        } else {
            //The separator is placed between the originalText and the trailingText.
            final float trailingWidth = measureTextWidth(trailingText, textPaint, textSize);
            final float separatorWidth = measureTextWidth(separator, textPaint, textSize);
            if (fitsWithin(originalText + separator + trailingText, textPaint, widthLimit, heightLimit, textSize)) {
                adjustedText = originalText + separator + trailingText;
            } else {
                // The original text only gets the width left after the separator and trailing
                // text; for example, a limit of 200 with widths 10 and 50 leaves 140.
                String basicText = ellipsize(originalText, textPaint, widthLimit - (separatorWidth + trailingWidth), textSize);
                adjustedText = basicText + separator + trailingText;
            }
        }
        super.setText(adjustedText);
        settingText = false;
    }

    /**
     * Measures the width of the given text with the given size.
     * @param text the text which is to be measured.
     * @param textPaint the paint used to measure the text.
     * @param textSize the text size, in pixels.*/

    private float measureTextWidth(String text, TextPaint textPaint, float textSize) {
        textPaint.setTextSize(textSize);
        return textPaint.measureText(text);
    }

    /**
     * Shrinks the text size one pixel at a time, down to 1 pixel, until the text fits into the given area.
     * @param widthLimit the available width, in pixels.
     * @param heightLimit the available height, in pixels.
     * @see AutoResizableTextView#fitsWithin(String, TextPaint, int, int, float)*/

    private void shrinkTextSize(int widthLimit, int heightLimit) {
        // Starts again from the base size each time, so an earlier shrink does not carry over.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
        // This is the combined text just restored by resizeToBounds().
        final String originalText = getText().toString();
        final TextPaint textPaint = getPaint();
        float sizeEval = getTextSize();
        // Steps down 1px at a time; for example, 40px text that first fits at 33px takes 7 steps.
        // It stops at 1px even if the text still does not fit.
        while (!fitsWithin(originalText, textPaint, widthLimit, heightLimit, sizeEval) && sizeEval > 1.0f) {
            sizeEval -= 1.0f;
        }
        // Keeps the size at least 1px, also when the base size was already below 1.
        final float sizeNearest = Math.max(1.0f, sizeEval);
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNearest);
        // When the size read back differs from the requested one, a new layout is requested after
        // this pass.
        if (sizeNearest != getTextSize()) {
            post(relayoutRunnable);
        }
    }

    /**
     * Restores the combined text from the original text, the separator and the trailing text.*/

    private void restoreText() {
        // Prevents the setText() override from replacing originalText with the combined text.
        settingText = true;
        super.setText(TextUtils.isEmpty(trailingText) ? originalText : originalText + separator + trailingText);
        settingText = false;
    }

    /**
     * Standard onLayout() method of the view.
     * @param changed signal indicates whether the size or position of this view has been changed.
     * @param left the left position of the  component.
     * @param top the top position of the component.
     * @param right the right position of the component.
     * @param bottom the bottom position of the component.*/

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || needsLayout) {
            final int widthLimit = right - left - (getCompoundPaddingLeft() + getCompoundPaddingRight());
            final int heightLimit = bottom - top - (getCompoundPaddingTop() + getCompoundPaddingBottom());
            // Runs before super.onLayout() so the layout uses the adjusted text and size.
            resizeToBounds(widthLimit, heightLimit);
            needsLayout = false;
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Standard onMeasure() method of the view; the combined text is restored before measuring.
     * @param widthMeasureSpec the horizontal space requirements.
     * @param heightMeasureSpec the vertical space requirements.
     * @see CheckedTextView#onMeasure(int, int)*/

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the full combined text rather than an ellipsized one.
        restoreText();
        needsLayout = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Standard onSizeChanged() method of the view.
     * @param width current width of this view.
     * @param height current height of this view.
     * @param oldWidth old width of this view.
     * @param oldHeight old height of this view.
     * @see CheckedTextView#onSizeChanged(int, int, int, int)*/

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width != oldWidth || height != oldHeight) {
            needsLayout = true;
        }
    }

    /**
     * Shows main, and sub (when there is one) on a second line.
     */
    public void setMainAndSubText(String main, String sub) {
        setText(sub == null ? main : main + "\n" + sub);
    }

    /**
     * Assigns the value to the field {@link AutoResizableTextView#autoResizeEnabled} indicating whether
     * the text should be resized automatically in {@link AutoResizableTextView} element.
     * @param enable signal indicates whether the text is auto-resizable.
     * @see AutoResizableTextView#autoResize()*/

    public void setAutoResizeEnabled(boolean enable) {
        autoResizeEnabled = enable;
        autoResize();
    }

    @Override
    public void setHeight(int pixels) {
        super.setHeight(pixels);
        // The height and max-height setters switch to a pixel limit, replacing any line limit set
        // earlier.
        sizeMode = 2;
        sizeLimit = pixels;
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        // The line setters switch to a line-count limit, replacing any pixel limit set earlier.
        sizeMode = 1;
        sizeLimit = lines;
    }

    @Override
    public void setMaxHeight(int maxPixels) {
        super.setMaxHeight(maxPixels);
        sizeMode = 2;
        sizeLimit = maxPixels;
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        sizeMode = 1;
        sizeLimit = maxLines;
    }

    /**
     * Stores the given text as the original text, clears the trailing text and fits the text again,
     * unless the text is being set by this view itself.
     * @param text the text to be displayed.
     * @param type the way which the text is stored.*/

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        if (!settingText) {
            // A null or empty text is stored as "", and any trailing text is dropped.
            originalText = TextUtils.isEmpty(text) ? "" : text.toString();
            trailingText = "";
            autoResize();
        }
    }

    /**
     * Stores the new base text size and fits the text again.
     * @param unit the unit of the given size.
     * @param size the text size.*/

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Stores the converted pixel size as the new base for shrinking.
        originalTextSize = getTextSize();
        autoResize();
    }

}
