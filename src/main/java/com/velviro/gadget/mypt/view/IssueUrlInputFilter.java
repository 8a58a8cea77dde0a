package com.velviro.gadget.mypt.view;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * Shortens text that does not fit on one line of its TextView by cutting out the middle (an URL
 * keeps its start and its end). Before the view has a width the text passes unchanged.
 */
public class IssueUrlInputFilter implements InputFilter {

    private final TextView textView;

    public IssueUrlInputFilter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
            int dend) {
        int available = textView.getWidth() - textView.getTotalPaddingLeft()
                - textView.getTotalPaddingRight();
        if (available <= 0 || source == null) {
            return null;
        }
        CharSequence text = source.subSequence(start, end);
        TextPaint paint = textView.getPaint();
        float kept = paint.measureText(dest, 0, dstart)
                + paint.measureText(dest, dend, dest.length());
        if (paint.measureText(text, 0, text.length()) + kept <= available) {
            return null;
        }
        return TextUtils.ellipsize(text, paint, available - kept, TextUtils.TruncateAt.MIDDLE);
    }
}
