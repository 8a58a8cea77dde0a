package app.util2;

import android.text.TextUtils;

public class TextTrimmer {
    // Trims spaces, non-breaking spaces, and ideographic spaces from both ends of the input.
    public static String trimSpaces(String text) {
        // Null and empty input are returned as is. Only the three listed space characters are
        // trimmed, so tabs and newlines stay. All-space input becomes "".
        if (TextUtils.isEmpty(text)) return text;

        int start = 0;
        int end = text.length();
        char[] array = text.toCharArray();
        for (; start < end; start++) {
            char c = array[start];
            if (!(c == ' ' || c == '\u00A0' || c == '\u3000')) {
                break;
            }
        }
        for (; start < end; end--) {
            char c = array[end - 1];
            if (!(c == ' ' || c == '\u00A0' || c == '\u3000')) {
                break;
            }
        }
        // Reuse the original string when no trimming is needed.
        if (start > 0 || end < text.length()) {
            text = text.substring(start, end);
        }
        return text;
    }
}
