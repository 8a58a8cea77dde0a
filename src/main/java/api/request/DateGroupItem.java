/*
 * Models a date group of photos keyed by a millisecond timestamp. parseDateGroup reads groups of
 * type 65549 or 65552 from XML. createDateGroup derives groups of type 65550, 65551, 65553 or
 * 65554 from an existing group by truncating its timestamp to a month or a year. The timestamp is
 * kept both as text in title and in groupTime. getMimeTypeValue formats it according to flags, and
 * isVisible hides a 65549 or 65552 group when the list is sorted by ShotDate or UploadDate
 * respectively.
 */
package api.request;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

import app.util2.DateUtil;

public class DateGroupItem extends BaseListItem {

    /**
     * Cached timestamp in milliseconds; -1 means it is not yet known, and computeTimestamp then
     * derives it from title.
     */
    private long groupTime;

    public DateGroupItem(int type, String key) {
        super(type, key);

        sortField = "ShotDate";
        sortOrder = "desc";
        loadable = false;

        groupTime = -1;
    }

    /**
     * groupName must be a decimal number, or Long.parseLong throws NumberFormatException; a value
     * of 0 or below returns null. For example, type 65552 with groupName "5000" gives the key
     * "UploadDateGroup_5000", and its itemCount goes to setWidth, which marks the item loadable.
     */
    public static DateGroupItem parseDateGroup(int type, XmlPullParser xpp) {
        DateGroupItem item = null;
        if ((type == 65549) || (type == 65552)) {
            String groupName = xpp.getAttributeValue(null, "groupName");
            long time = Long.parseLong(groupName);
            if (time > 0) {
                // Note: for dates, the groupName is actually the time in milliseconds
                item = new DateGroupItem(type, (
                        type == 65549 ? "ShotDateGroup_" : "UploadDateGroup_")
                        + groupName);
                item.title = groupName;
                item.groupTime = time;
                item.setWidth(Integer.parseInt(
                        xpp.getAttributeValue(null, "itemCount")));
            }
        }
        return item;
    }

    /**
     * Returns null for any other type or when base's timestamp is not positive; base is read only
     * when the type matches. Unlike parseDateGroup, setWidth is not called here.
     */
    public static DateGroupItem createDateGroup(int type, DateGroupItem base) {
        DateGroupItem item = null;
        if ((type == 65550) || (type == 65551) ||
                (type == 65553) || (type == 65554)) {
            long time = base.computeTimestamp();
            if (time > 0) {
                StringBuilder key = new StringBuilder();
                Calendar c;
                if ((type == 65550) || (type == 65551)) {
                    key.append("ShotDateGroup_");
                    // Shot-date groups are truncated in UTC and upload-date groups in the default
                    // time zone, so the same instant can fall into different months or years
                    // depending on the group kind.
                    c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                } else {
                    key.append("UploadDateGroup_");
                    c = new GregorianCalendar();
                }
                if ((type == 65550) || (type == 65553)) {
                    key.append("Year_Month_");
                    c.setTimeInMillis(time);
                } else {
                    key.append("Year_");
                    c.setTimeInMillis(time);
                    // Year groups are also moved to January before the day is set to 1. With the
                    // time fields zeroed, any instant maps to the first millisecond of its year,
                    // and for month groups to the first millisecond of its month.
                    c.set(Calendar.MONTH, Calendar.JANUARY);
                }
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                long groupTime = c.getTimeInMillis();
                String groupName = Long.toString(groupTime);
                key.append(groupName);

                // Note: for dates, the groupName is actually the time in milliseconds
                item = new DateGroupItem(type, key.toString());
                item.title = groupName;
                item.groupTime = groupTime;
            }
        }
        return item;
    }

    @Override
    public boolean isVisible() {
        // The four derived types are always shown. A 65549 group is hidden under ShotDate sort, so
        // flags 65549 shows with sortField "UploadDate" but not with "ShotDate"; a 65552 group is
        // hidden under UploadDate sort. Any sort field outside the four named ones hides all
        // non-derived groups.
        return (flags == 65550) ||
                (flags == 65551) ||
                (flags == 65553) ||
                (flags == 65554) ||
                ((flags != 65549) &&
                        "ShotDate".equals(sortField)) ||
                ((flags != 65552) &&
                        "UploadDate".equals(sortField)) ||
                "FileFormat".equals(sortField) ||
                "Rating".equals(sortField);
    }

    @Override
    public void setWidth(int value) {
        super.setWidth(value);
        markLoadable();
    }

    @Override
    public String getMimeTypeValue() {
        String text;
        // An empty or null title is returned unchanged, before computeTimestamp could try to parse
        // it.
        if (TextUtils.isEmpty(title)) {
            text = title;
        } else {
            // Only 65549, 65550 and 65551 pass prepend as true. Month types use the ordered
            // format, year types use the year format, and the remaining types choose their format
            // by viewMode.
            boolean prepend = (flags == 65549) ||
                    (flags == 65550) ||
                    (flags == 65551);
            if ((flags == 65550) || (flags == 65553)) {
                text = DateUtil.formatDateOrdered(computeTimestamp(), prepend);
            } else if ((flags == 65551) || (flags == 65554)) {
                text = DateUtil.formatYear(computeTimestamp(), prepend);
            } else {
                text = (viewMode != 0 ?
                            DateUtil.formatDateLocalized(computeTimestamp(), prepend) :
                            DateUtil.formatDateOrdered(computeTimestamp(), prepend));
            }
        }
        return text;
    }

    private long computeTimestamp() {
        if (groupTime == -1) {
            // Reached only while groupTime is still -1, that is, for items built by the public
            // constructor; both factories set groupTime directly. In view mode 0 one millisecond
            // is added, so title "1000" gives 1001.
            groupTime = Long.parseLong(title) + (viewMode == 0 ? 1 : 0);
        }
        return groupTime;
    }

}
