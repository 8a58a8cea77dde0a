/*
 * Base list entry that holds the fields shared by every browsable item and turns its view type
 * into a display label. getDisplayName either reads a localized string, formats the name, or casts
 * this to AlbumGroup, DateGroupAlbum or SectionItem and delegates, so for those branches the type
 * field must match the runtime class. Thumbnail URLs are kept as ThumbUrl records and resolved for
 * a given image size on request.
 */
package album.model;

import com.velviro.gadget.mypt.MyptApplication;
import com.velviro.gadget.mypt.R;
import app.model.SortBy;
import app.model.SortOrder;
import app.util2.LabelFormatter;
import com.velviro.gadget.mypt.dto.nis.ThumbUrl;

import java.util.ArrayList;
import java.util.List;

public class ListItem {

    /**
     * Defaults to Folder until a subclass sets it; getDisplayName dispatches on it.
     */
    protected AlbumList.ViewType type = AlbumList.ViewType.Folder;
    
    protected List<ThumbUrl> thumbUrls;

    protected SortBy grouping;

    protected SortOrder sortOrder;

    protected String key;

    protected String name;

    protected String displayDate;

    /**
     * Number of contained items; the group builders sum child counts into it.
     */
    protected int count = 0;

    /**
     * Color resource shown before a thumbnail loads.
     */
    int placeholderColor = R.color.no_image_background;

    protected boolean loaded = false;

    /**
     * Defaults to true; getEnabledFlag exposes it as 1 or 0.
     */
    private boolean enabled = true;

    public ListItem() {
        sortOrder = SortOrder.Asc;
    }

    /**
     * Returns true if this item is not empty album.
     */
    public boolean isNonEmptyAlbum() {
        return type == AlbumList.ViewType.Album && this.count > 0;
    }

    /**
     * Applies the same test as isNonEmptyAlbum.
     */
    public boolean hasAlbumItems() {
        return type == AlbumList.ViewType.Album && this.count > 0;
    }

    public boolean hasThumbUrl() {
        // True when at least one entry reports an existing URL; a null or empty list gives false.
        if (thumbUrls != null && !thumbUrls.isEmpty()) {
        	for (ThumbUrl thumbUrl : thumbUrls) {
        		if (thumbUrl.existThumbUrl()) {
					return true;
				}
			}
        }
        return false;
    }

	public int getPlaceholderColor() {
        return placeholderColor;
    }

	public String getDisplayName() {
    	switch (type) {
    	case ShotYearDateList:
    	case ShotYearMonthDateList:
    	case NonshotYearDateList:
    	case NonshotYearMonthDateList:
    		// These casts throw ClassCastException when the instance is not the matching subclass.
    		return ((AlbumGroup) this).getFormattedTitle();
    	case ShotDate:
    		return ((DateGroupAlbum) this).formatDate(true);
    	case NonshotDate:
    		return ((DateGroupAlbum) this).formatDate(false);
        case Camera:
        	// The literal name unknown is shown as the localized unknown-model label.
        	return "unknown".equals(name) ? MyptApplication.getAppString(R.string.unknown_model): name;
        case Rating:
        	// Rating names must be decimal integers, or parseInt throws NumberFormatException.
        	return formatRating(Integer.parseInt(name));
        case Section:
            return ((SectionItem) this).getName();
        case AllItems:
        	return MyptApplication.getAppString(R.string.all_photos);
        case SnapBridge:
        	return MyptApplication.getAppString(R.string.snap_bridge);
        case LatestUpload:
        	return MyptApplication.getAppString(R.string.recent);
        case UnfindAlbumItems:
        	return MyptApplication.getAppString(R.string.unfiled_album);

        case ShotDateList:
        	return MyptApplication.getAppString(R.string.shooting_date);
        case NonshotDateList:
    		return MyptApplication.getAppString(R.string.non_shot_date);
        case CameraList:
        	return MyptApplication.getAppString(R.string.camera);
        case TagList:
    		return MyptApplication.getAppString(R.string.tag);
        case RatingList:
    		return MyptApplication.getAppString(R.string.rating);
        case LibraryList:
            return MyptApplication.getAppString(R.string.my_photos);
        // Uses the same label as LibraryList.
        case SharedAlbumList:
            return MyptApplication.getAppString(R.string.my_photos);

        case NewAlbum:
        case AddAlbum:
        	return MyptApplication.getAppString(R.string.create_new_album);

        default:
    		return getName();
    	}
    }

	public String getKey() {
		return key;
	}

	public int getCount() {
		return count;
	}

	public AlbumList.ViewType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

    protected String formatRating(int rating) {
		return LabelFormatter.ratingLabel(rating);
	}

	public int getEnabledFlag() {
		return enabled ? 1 : 0;
	}

    public SortBy getGrouping() {
        return grouping;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public List<ThumbUrl> getThumbUrls() {
		return thumbUrls;
	}

	public List<String> getThumbUrlsForSize(PhotoItem.ImageSize size) {
		if (!hasThumbUrl()) {
			return null;
		}
		List<String> urls = new ArrayList<>();
		// Once any entry has a URL, one URL is added per entry, including entries whose
		// existThumbUrl is false; a size not listed adds nothing and yields an empty list.
		for (ThumbUrl thumbUrl : thumbUrls) {
			switch (size) {
				case Thumbnail:
					urls.add(thumbUrl.getUrl160120());
					break;
				case Small:
					urls.add(thumbUrl.getUrl320240());
					break;
				case Medium:
					urls.add(thumbUrl.getUrl640480());
					break;
				case Large:
					urls.add(thumbUrl.getUrl1024768());
					break;
				case Print:
					urls.add(thumbUrl.getUrl16001200());
					break;
				case Original:
					urls.add(thumbUrl.getUrlOriginalJpeg());
					break;
				default:
					break;
			}
		}
		return urls;
	}

	public void unload() {
        this.loaded = false;
    }

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setGrouping(SortBy grouping) {
		this.grouping = grouping;
	}

	public void setSortOrder(SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setThumbUrls(List<ThumbUrl> thumbUrls) {
		this.thumbUrls = thumbUrls;
	}

	public void markLoaded() {
		this.loaded = true;
	}
}
