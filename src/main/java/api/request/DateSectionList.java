/*
 * Represents one section of a grouped list, whose title holds the raw section value and whose
 * viewMode holds its item count. The display label is built once from sortField. ShotDate and
 * UploadDate sections parse the title as a number and format it as a date, Rating sections repeat
 * a star string, and any other field shows the title as is. The label and the parsed numbers are
 * cached and not recomputed, so sortField and title must be set before the first getMimeTypeValue
 * call.
 */
package api.request;

import com.velviro.gadget.mypt.R;

import org.xmlpull.v1.XmlPullParser;

import app.model2.MediaObject;
import app.util2.DateUtil;

public class DateSectionList extends BaseListItem {
    private long cachedDateValue = -1;
    private int cachedRatingValue = -1;
    private String cachedLabel;

    public DateSectionList(final String key) {
        super(65563, key);
    }

    /**
     * Maps a sort field to its request parameter; null or any unknown field gives the empty
     * string.
     */
    public static String toSortParam(String param) {
        if ("ShotDate".equals(param))
            return "shotdate";
        if ("UploadDate".equals(param))
            return "uploaddate";
        if ("FileFormat".equals(param))
            return "filetype";
        if ("Rating".equals(param))
            return "rate";
        return "";
    }

    /**
     * The key joins the parent key and the section name with an underscore, so parent A1 and
     * section 5 give A1_5. itemCount must parse as an int, else NumberFormatException is thrown.
     */
    public static DateSectionList createSection(MediaObject parent, XmlPullParser parser) {
        String pivot = parser.getAttributeValue(null, "sectionName");
        DateSectionList section = new DateSectionList(parent.getKey() + "_" + pivot);
        section.title = pivot;
        section.viewMode = Integer.parseInt(parser.getAttributeValue(null, "itemCount"));
        return section;
    }

    /**
     * -1 marks the cache as empty. With viewMode 0, a title of 0 parses to 0 and becomes 1, so the
     * label takes the formatted-date branch instead of the none text.
     */
    private long parseDateLong() {
        if (cachedDateValue == -1) {
            cachedDateValue = Long.parseLong(title);
            // the stored value is one less when viewMode is 0
            if (viewMode == 0)
                cachedDateValue++;
        }
        return cachedDateValue;
    }

    private int parseRatingValue() {
        if (cachedRatingValue == -1) {
            cachedRatingValue = Integer.parseInt(title);
        }
        return cachedRatingValue;
    }

    @Override
    public String getMimeTypeValue() {
        if (cachedLabel == null) {
            StringBuilder sb = new StringBuilder();
            String result;
            if ("ShotDate".equals(sortField)) {
                long value = parseDateLong();
                if (value != 0) {
                    result = viewMode != 0 ?
                            DateUtil.formatDateLocalized(value, true) :
                            DateUtil.formatDateOrdered(value, true);
                } else {
                    result = appContext.getString(R.string.none);
                }
                sb.append(result);
            } else if ("UploadDate".equals(sortField)) {
                long value = parseDateLong();
                if (value != 0) {
                    sb.append(viewMode != 0 ?
                            DateUtil.formatDateLocalized(value, false) :
                            DateUtil.formatDateOrdered(value, false));
                    sb.append(' ');
                    result = appContext.getString(R.string.upload);
                } else {
                    result = appContext.getString(R.string.none);
                }
                sb.append(result);
            } else if ("Rating".equals(sortField)) {
                // A rating of 3 appends the star string three times.
                int rating = parseRatingValue();
                if (rating != 0) {
                    String star = appContext.getString(R.string.rating_1);
                    while (rating > 0) {
                        sb.append(star);
                        rating--;
                    }
                } else {
                    sb.append(appContext.getString(R.string.none));
                }
            } else {
                sb.append(getMimeType());
            }
            cachedLabel = sb.toString();
        }
        return cachedLabel;
    }
}
