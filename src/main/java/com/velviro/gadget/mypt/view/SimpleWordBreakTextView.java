package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * {@link TextView}クラスの単語途中での折り返しを実現するクラス。
 */
public class SimpleWordBreakTextView extends AppCompatTextView {

    /**
     * The text as last passed to setText, before the filter adds line breaks. getText and length
     * report this value, so callers never see the inserted '\n' characters.
     */
    private CharSequence text;
    private TextView.BufferType bufferType;

    public SimpleWordBreakTextView(Context context) {
        this(context, null);
    }

    public SimpleWordBreakTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleWordBreakTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        text = "";
        bufferType = TextView.BufferType.NORMAL;

        // 単語途中での折り返しを有効化。
        setFilters(new InputFilter[]{new WordBreakFilter(this)});
    }

    /**
     * テキストを返す。
     * 
     * @return テキスト。
     */
    @Override
    public CharSequence getText() {
        return text;
    }

    /**
     * テキストの長さを返す。
     * 
     * @return テキストの長さ。
     */
    @Override
    public int length() {
        return text.length();
    }

    /**
     * レイアウト後の幅でフィルターを適用し直すため、テキストを再設定する。
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Setting the text again when the bounds change makes the filter wrap with the width the
        // view actually has.
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            setText(text, bufferType);
        }
    }

    /**
     * テキストを設定する。
     * 
     * @param text
     *            テキスト。
     * @param type
     *            バッファタイプ。
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        this.text = text;
        bufferType = type;
        super.setText(text, type);
    }

    /**
     * 単語途中での折り返し処理を行うテキストフィルター。
     */
    private class WordBreakFilter implements InputFilter {
        private TextView textView;

        /**
         * コンストラクタ。
         * 
         * @param textView
         *            対象となるテキストビュー。
         */
        public WordBreakFilter(TextView textView) {
            this.textView = textView;
        }

        /**
         * テキストフィルター。
         * 
         * 適切な位置で\nに置き換える。
         * 
         * @param source
         *            挿入前のテキスト。
         * @param sourceTextStart
         *            挿入テキスト範囲の開始位置。
         * @param sourceTextEnd
         *            挿入テキスト範囲の終了位置。
         * @param destinationBeforeInsertText
         *            挿入前の変更が行われるテキスト。
         * @param destinationTextStart
         *            変更前テキスト内の挿入範囲の開始位置。
         * @param destinationTextEnd
         *            変更前テキスト内の挿入範囲の終了位置。
         * @return 挿入するテキスト。
         */
        @Override
        public CharSequence filter(CharSequence source, int sourceTextStart, int sourceTextEnd, Spanned destinationBeforeInsertText,
                int destinationTextStart, int destinationTextEnd) {

            TextPaint textPaint = textView.getPaint();
            // The usable line width in pixels. When it is 0 or less the loop does not run, and the source
            // range is copied unchanged.
            int maxWidth = textView.getWidth() - textView.getCompoundPaddingLeft() - textView.getCompoundPaddingRight();
            float textWidth = 0;
            int textLast = sourceTextStart;
            SpannableStringBuilder textBuilder = new SpannableStringBuilder();

            // sourceをチェック
            int position = sourceTextStart;
            while ((position < sourceTextEnd) && (maxWidth > 0)) {
                // This measures the run from the last break through the current character. For
                // example, with maxWidth 100, a run measuring 95 that reaches 104 with this
                // character gets a '\n' before it. The next run then starts at this character.
                textWidth = Layout.getDesiredWidth(source, textLast, position + 1, textPaint);
                // A single character wider than maxWidth still gets a '\n' in front of it, even at
                // the start of a run.
                if (textWidth > maxWidth) {
                    textBuilder.append(source.subSequence(textLast, position));
                    textBuilder.append('\n');
                    textLast = position;
                } else if (source.charAt(position) == '\n') {
                    textBuilder.append(source.subSequence(textLast, position));
                    textLast = position;
                }
                position++;
            }
            // Copies the tail after the last break, or the whole range if nothing was broken.
            if (textLast < sourceTextEnd) {
                textBuilder.append(source.subSequence(textLast, sourceTextEnd));
            }
            return textBuilder;
        }
    }
}
