package app.util2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlEntities {
    /**
     * The entities are replaced in order with &amp; first, so escapes nested inside an &amp; are
     * unescaped twice. For example, "&amp;lt;" becomes "&lt;" and then "<". Null input returns
     * null.
     */
    public static String unescapeNumericEntities(String s) {
        if (s == null) { return null; }
        Matcher matcher = null;
        matcher = Pattern.compile("&amp;").matcher(s);
        s = matcher.replaceAll("&");

        matcher = Pattern.compile("&lt;").matcher(s);
        s = matcher.replaceAll("<");

        matcher = Pattern.compile("&gt;").matcher(s);
        s = matcher.replaceAll(">");

        matcher = Pattern.compile("&#034;").matcher(s);
        s = matcher.replaceAll("\"");

        matcher = Pattern.compile("&#039;").matcher(s);
        s = matcher.replaceAll("'");

        return s;
    }

    /**
     * Same as the numeric variant, except that quotes come from &quot; and &#39;.
     */
    public static String unescapeNamedEntities(String s) {
        if (s == null) { return null; }
        Matcher matcher = null;
        matcher = Pattern.compile("&amp;").matcher(s);
        s = matcher.replaceAll("&");

        matcher = Pattern.compile("&lt;").matcher(s);
        s = matcher.replaceAll("<");

        matcher = Pattern.compile("&gt;").matcher(s);
        s = matcher.replaceAll(">");

        matcher = Pattern.compile("&quot;").matcher(s);
        s = matcher.replaceAll("\"");

        matcher = Pattern.compile("&#39;").matcher(s);
        s = matcher.replaceAll("'");

        return s;
    }
}
