/*
 * Represents a single shot or non-shot date group and holds its group value parsed as a
 * millisecond timestamp. The view type is chosen from the group name. The timestamp feeds both the
 * date text, produced through DateUtil, and a UTC Calendar truncated to the year, month or day
 * that a list view groups by.
 */
package album.model;

import android.text.TextUtils;

import com.velviro.gadget.mypt.dto.nis.GroupAlbum;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import app.util2.DateUtil;

public class DateGroupAlbum extends GroupAlbumList
{
    private long timestamp;

    public DateGroupAlbum(GroupAlbum groupAlbum) {
        super(groupTypeOf(groupAlbum.getGroupName()), groupAlbum);
        // The group value must be a decimal long, or the constructor throws NumberFormatException.
        this.timestamp = Long.parseLong(groupAlbum.getGroupValue());
    }

    private long getTimestamp() {
        // A timestamp of -1 on a group with no items is turned into 0 and stored. With items, it
        // stays -1.
        if (timestamp == -1) {
            timestamp = getCount() != 0 ? timestamp : timestamp + 1;
        }
        return timestamp;
    }

    /**
     * Only the non-shot group name gives NonshotDate. Any other name, null included, gives
     * ShotDate.
     */
    private static ViewType groupTypeOf(String groupName) {
        ViewType groupType;
        if (TextUtils.equals(groupName, ViewType.groupNameOf(ViewType.NonshotDateList))) {
            groupType = ViewType.NonshotDate;
        } else {
            groupType = ViewType.ShotDate;
        }
        return groupType;
    }

    public String formatDate(boolean showTime) {
        // Groups with items use DateUtil's localized format; empty groups use the ordered format.
        if (getCount() != 0) {
            return DateUtil.formatDateLocalized(getTimestamp(), showTime);
        } else {
            return DateUtil.formatDateOrdered(getTimestamp(), showTime);
        }
    }

    /**
     * Sets the timestamp in UTC and zeroes the fields below the adapter's grouping level: year
     * views keep only the year, year-month views keep the year and month, and day views keep the
     * date. For example, 13:45 on the 20th becomes midnight UTC on the 1st of that month in a
     * year-month view. Other adapter types get a calendar at the current time, since ts is never
     * applied.
     */
    public Calendar buildCalendar(ViewType adapterType) {
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        long ts = getTimestamp();

        switch (adapterType) {
            case ShotYearDateList:
            case NonshotYearDateList:
                cal.setTimeInMillis(ts);
                cal.set(Calendar.MILLISECOND, 0);
                cal.set(Calendar.MONTH, Calendar.JANUARY);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                break;
            case ShotYearMonthDateList:
            case NonshotYearMonthDateList:
                cal.setTimeInMillis(ts);
                cal.set(Calendar.MILLISECOND, 0);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                break;
            case ShotDate:
            case NonshotDate:
                cal.setTimeInMillis(ts);
                cal.set(Calendar.MILLISECOND, 0);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                break;

        }
        return cal;
    }
}
