/*
 * Section header entries for grouped photo lists, labelled by a name and count, by a timestamp, or
 * by a field of a PhotoItem chosen by the sort key. The timestamp field holds -1 until a
 * constructor sets it.
 */
package album.model;

import com.velviro.gadget.mypt.MyptApplication;
import com.velviro.gadget.mypt.R;
import app.model.SortBy;
import app.util2.DateUtil;
import app.util2.LabelFormatter;

public class SectionItem extends AlbumList {

    private long timestamp = -1;
    private int rating;

    public SectionItem(String name, int count) {
        super(ViewType.Section);
        this.name = name;
        this.count = count;
    }

    public SectionItem(String timestamp, int count, long ts, boolean isShotDate) {
        super(ViewType.Section);
        this.name = timestamp;
        this.count = count;
        this.timestamp = ts;
        this.displayDate = DateUtil.formatDateLocalized(ts, isShotDate);
    }

    /**
     * The enabled flag always follows the photo's shot-date flag, whatever the sort key. The name
     * field is set only at the end, from the local name the switch chose; keys not handled give an
     * empty name.
     */
    public SectionItem(SortBy sortKey, PhotoItem photoItem) {
        super(ViewType.Section);
        this.grouping = sortKey;
        this.name = null;
        this.setEnabled(photoItem.isShotDateFlagSet());
        String name;

        switch (sortKey) {

        case ShotDate:

        	this.timestamp = photoItem.getShotDate();
        	this.setEnabled(photoItem.isShotDateFlagSet());
        	if (photoItem.isShotDateFlagSet()) {
        		name = DateUtil.formatDateLocalized(resolveTimestamp(), true);
        	} else {
        		name = MyptApplication.getAppString(R.string.non_shot_date);
        	}

        	break;

        case UploadDate:
        	this.timestamp = photoItem.getUploadDate();
            // Upload dates are always formatted as non-shot dates.
            this.displayDate = DateUtil.formatDateLocalized(timestamp, false);
            name = LabelFormatter.withUploadSuffix(this.displayDate);
            break;

        case FileFormat:
            name = photoItem.getFileExt();
            break;

        case Rating:
            name = formatRating(photoItem.getRating());
            // rating is set only for the Rating key and otherwise stays 0.
            this.rating = photoItem.getRating();
            break;

        default:
            name = "";
        }

        this.name = name;
    }

    private long resolveTimestamp() {

        // -1 stays -1 when count is nonzero and becomes 0 otherwise; the result is stored, so
        // later getTimestamp calls see it.
        if (timestamp == -1) {
            timestamp = getCount() != 0 ? timestamp : timestamp + 1;
        }

        return timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

	public int getRating() {
		return rating;
	}

	/**
	 * Set only by the timestamp constructor and the UploadDate key; otherwise null.
	 */
	public String getDisplayDate() {
        return displayDate;
    }
}
