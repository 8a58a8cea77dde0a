package app.util2;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.InputStream;

/**
 * Reading the XML answers and writing values into the XML requests.
 */
public class XmlParsers {

    /** A pull parser over a UTF-8 answer, placed on its first event. */
    public static XmlPullParser newParser(InputStream in) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, "UTF-8");
        return parser;
    }

    /**
     * Escapes text for an attribute value. With keepLineBreaks, tabs and line breaks are written
     * as character references so that they survive attribute normalisation.
     */
    public static String escapeXml(String text, boolean keepLineBreaks) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&apos;");
                    break;
                case '\r':
                case '\n':
                case '\t':
                    if (keepLineBreaks) {
                        out.append("&#").append((int) c).append(';');
                    } else {
                        out.append(c);
                    }
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }

    /** The IDs joined with commas, as the list attributes of the requests take them. */
    public static String joinIds(String[] ids) {
        if (ids == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (String id : ids) {
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(id);
        }
        return out.toString();
    }
}
