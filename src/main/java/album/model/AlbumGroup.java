/*
 * Builds and queries a tree of album groups: static factories turn a flat list of GroupAlbum
 * records into either a date hierarchy (list, then year sections, then month-type groups holding
 * day items) or a flat leaf of camera, tag, rating or month items. While building, counts are
 * summed upward, so a group's count is the total of the items beneath it. findItemAt and
 * findAlbumByKey walk that tree depth first, taking sections when present and the leaf item list
 * otherwise. After building, the factories set loaded from the cache store's valid flag for the
 * list's key and mode, when the store has an entry.
 */
package album.model;

import app.model.SortBy;
import app.model.SortOrder;
import app.util2.DateUtil;
import app.util2.SortHelper;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.GroupAlbum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A group is either a tree of nested sections or a leaf holding an item list in groupAlbums.
 * hasSections decides which branch the recursive searches take.
 */
public class AlbumGroup extends AlbumList {

    /**
     * Mutable holder that lets recursive findPhotoAt calls share the index still to skip; a plain
     * int parameter would reset whenever a nested section returns.
     */
    private class RemainingCounter {
        int remaining;
    }

    /**
     * Result of findItemAt: the key of the leaf item that contains a flat position, and the offset
     * within that item.
     */
    public class ItemPosition {
        private String albumKey;
        private int index;
        public ItemPosition(String albumKey, int index) {
            this.albumKey = albumKey;
            this.index = index;
        }
        public String getAlbumKey() {
            return albumKey;
        }
        public int getIndex() {
            return index;
        }
    }

    /**
     * Null marks a leaf; hasSections tests exactly this, so the constructor that runs decides
     * which branch the searches take.
     */
    private List<AlbumGroup> sections; // groups or sections
    /**
     * Child items of a leaf; on groups built by the one-argument constructor this stays null until
     * a factory assigns it.
     */
    private List<GroupAlbumList> groupAlbums; // albums 
	/**
	 * Overwritten by each successful findItemAt and left unchanged when a search finds nothing.
	 */
	public ItemPosition lastPosition;

	/**
	 * This constructor creates sections only for the date and year list types and never creates
	 * groupAlbums. Leaf lists must have groupAlbums assigned by their factory.
	 */
	public AlbumGroup(ViewType viewType) {
        super(viewType);
        if (viewType == ViewType.ShotDateList
        		|| viewType == ViewType.ShotYearDateList
        		|| viewType == ViewType.NonshotDateList
        		|| viewType == ViewType.NonshotYearDateList) {
            this.sections = new ArrayList<>();
        }
    }

    /**
     * The name holds the timestamp as a decimal string, which parseTimestamp later reads back.
     * groupAlbums is always created here, and sections only for year types.
     */
    public AlbumGroup(ViewType viewType, long timestamp) {
        super(viewType);
        // Stored as a decimal string so parseTimestamp and getFormattedTitle can turn it back into
        // a date.
        this.name = Long.toString(timestamp);
        // Defaults come from the view type; buildYearGroups and buildDayGroups overwrite them on
        // the month groups they create later.
        this.grouping = SortHelper.getDefaultSortKey(viewType);
        this.sortOrder = SortHelper.getDefaultSortOrder(viewType);

        if (viewType == ViewType.ShotYearDateList
            || viewType == ViewType.NonshotYearDateList) {
            this.sections = new ArrayList<>();
        }
        this.groupAlbums = new ArrayList<>();
    }

    public static AlbumGroup createList(ViewType viewType, List<GroupAlbum> groups) {
    	// The empty title still becomes the name, because createListWithOptions always replaces
    	// name with the title.
    	return createListWithTitle(viewType, groups, "");
    }
    
    public static AlbumGroup createListWithTitle(ViewType viewType, List<GroupAlbum> groups, String title) {
    	return createListWithOptions(viewType, groups, title, false);
    }
    
    public static AlbumGroup createListWithOptions(ViewType viewType, List<GroupAlbum> groups, String title, boolean isError) {
    	
        AlbumGroup list = new AlbumGroup(viewType);
    	// The mode combines the type's depth with the low bit set for the error variant, and it is
    	// the lookup key for the cached valid flag below.
    	int groupMode = ViewType.depthOf(viewType);
    	if(isError) groupMode |= 1;

    	// The date list types replace list with a freshly built tree, so the object made above is
    	// discarded for them; types not handled here keep it with no items.
    	switch (viewType) {

	    	case ShotDateList:
	    	case NonshotDateList:
	            List<DateGroupAlbum> day = new ArrayList<>();
	            for (GroupAlbum group : groups) {
	            	// Entries with a negative group value are dropped here; Long.parseLong throws
	            	// NumberFormatException on a non-numeric value.
	            	if(Long.parseLong(group.getGroupValue()) >= 0)
	            		day.add(new DateGroupAlbum(group));
	            }
	            list = list.buildDateGroups((ArrayList<DateGroupAlbum>) day, viewType);
	            break;

	        case ShotYearDateList:
	        case NonshotYearDateList:
	            List<DateGroupAlbum> year = new ArrayList<>();
	            for (GroupAlbum group : groups) {
	                // Unlike the day case, entries with negative values are kept.
	                year.add(new DateGroupAlbum(group));
	            }
	            list = list.buildYearGroups((ArrayList<DateGroupAlbum>) year, viewType);
	            break;

	        case ShotYearMonthDateList:
	        case NonshotYearMonthDateList:
	            // Month-type lists are flat: each record becomes one leaf item, and its count is
	            // added to the list total.
	            list.markLoaded();
	            List<GroupAlbumList> month = new ArrayList<>();
	            for (GroupAlbum group : groups) {
	                GroupAlbumList item = new DateGroupAlbum(group);
	                month.add(item);
	                list.count += item.getCount();
	            }
	            list.groupAlbums = month;
	            break;

	        case CameraList:
	        case TagList:
	        case RatingList:
	            // Maps the list type to its item type: CameraList to Camera, TagList to Tag, and
	            // RatingList, the only other type reaching this line, to Rating.
	            ViewType itemType = ViewType.CameraList == viewType ? ViewType.Camera :
	            					ViewType.TagList == viewType? ViewType.Tag : ViewType.Rating;
	            List<GroupAlbumList> items = new ArrayList<>();
	            for (GroupAlbum group : groups) {
	            	AlbumList item = new GroupAlbumList(itemType, group);
	                items.add((GroupAlbumList)item);
	                list.count += item.getCount();
	            }
	            list.groupAlbums = items;
	            break;
    	}

    	// The lookup runs after the switch so it uses the key of the built list; with no cached
    	// entry, loaded keeps whatever value the builders set.
    	GroupAlbum groupAlbum = DataCache.getCacheStore().getGroupAlbumByMode(list.getKey(), groupMode);
    	if(groupAlbum != null){
			list.loaded = groupAlbum.getValidFlg() == 1;
        }

    	// Overwrites any name the builders set.
    	list.name = title;
        return list;
    }

	private long parseTimestamp() {
    	
    	// The name holds the decimal value written by the timestamp constructor; a non-numeric
    	// name makes parseLong throw.
    	Long timestamp = Long.parseLong(name);
    	// -1 is the only special case: with a nonzero count it stays -1, and with count 0 it
    	// becomes 0.
    	if (timestamp == -1l) {
    	
            if (count != 0) {
                return Long.parseLong(this.name);
            }
    		return Long.parseLong(name) + 1;
    	}
    	
    	return timestamp;
    }

	/**
	 * Builds a flat, loaded leaf of day items, dropping negative group values, and always queries
	 * the cache with the error bit set in the mode.
	 */
	public static AlbumGroup createGroupedList(ViewType viewType, List<GroupAlbum> groups, String title) {
		
        AlbumGroup list = new AlbumGroup(viewType);
        list.markLoaded();
        list.name = title;
    	List<GroupAlbumList> items = new ArrayList<>();
        for (GroupAlbum group : groups) {
        	if(Long.parseLong(group.getGroupValue()) >= 0)
        		items.add(new DateGroupAlbum(group));
        }
        list.groupAlbums = items;
    	int groupMode = ViewType.depthOf(viewType) | 1;
    	GroupAlbum groupAlbum = DataCache.getCacheStore().getGroupAlbumByMode(list.getKey(), groupMode);
    	if(groupAlbum != null){
    		list.loaded = groupAlbum.getValidFlg() == 1;
        }
        return list;
    }

    /**
     * Splits a list of days into month groups under one year group, starting a new month group
     * whenever a day's calendar month differs from the current group's. Days of one month form a
     * single group only when they sit next to each other in the input. Example: days in months 3,
     * 3, 4 give two month groups holding two days and one day, and the year count is the sum of
     * all three.
     */
    private AlbumGroup buildYearGroups(ArrayList<DateGroupAlbum> day, ViewType viewType) {

        SortBy grouping = SortHelper.getDefaultSortKey(viewType);
        SortOrder sortOrder = SortHelper.getDefaultSortOrder(viewType);

        ViewType src = null;
        ViewType dst = null;

        if (viewType.equals(ViewType.ShotYearDateList)) {
            dst = ViewType.ShotYearMonthDateList;
            src = ViewType.ShotDate;
        } else {
            dst = ViewType.NonshotYearMonthDateList;
            src = ViewType.NonshotDate;
        }

        AlbumGroup yearGroup = new AlbumGroup(viewType);
        yearGroup.markLoaded();

        // An empty input yields an unloaded year group with no sections.
        if (day.size() == 0) {
            yearGroup.unload();    // no items to add.
            return yearGroup;
        }

        Calendar dayCal1 = day.get(0).buildCalendar(dst);
        AlbumGroup monthGroup = new AlbumGroup(dst, dayCal1.getTimeInMillis());

        for (int i = 0; i < day.size(); i++) {
            DateGroupAlbum currentDay = day.get(i);
            Calendar dayCal2 = currentDay.buildCalendar(src);

            // Only the month field is compared against the calendar of the current month group.
            if (dayCal2.get(Calendar.MONTH) != dayCal1.get(Calendar.MONTH)) {
                // A month group is added when the next month starts; the final one is added after
                // the loop.
                yearGroup.sections.add(monthGroup);
                dayCal1 = currentDay.buildCalendar(dst);
                monthGroup = new AlbumGroup(dst, dayCal1.getTimeInMillis());
                monthGroup.grouping = grouping;
                monthGroup.sortOrder = sortOrder;
            }

            // Add current day group to current month
            monthGroup.count += currentDay.getCount();
            yearGroup.count += currentDay.getCount();
            monthGroup.groupAlbums.add(currentDay);
        }

        // Add current month group to current year
        yearGroup.sections.add(monthGroup);
        return yearGroup;
    }

    /**
     * ShotDateList gets the shot-date tree with the non-shot tree appended as one extra section;
     * NonshotDateList gets only the non-shot tree.
     */
    private AlbumGroup buildDateGroups(ArrayList<DateGroupAlbum> day, ViewType viewType) {

        AlbumGroup dateList = null;

        if (viewType.equals(ViewType.ShotDateList)) {

            dateList = buildDayGroups(day, true);   // Shot dates
            AlbumGroup nonshot = buildDayGroups(day, false); // Non-Shot dates

            // An empty non-shot tree is left out; otherwise the total count covers both trees.
            if(nonshot.getCount() > 0){
            	dateList.sections.add(nonshot);
            	dateList.setCount(dateList.getCount() + nonshot.getCount());
            }

        } else {

        	dateList = buildDayGroups(day, false);  // Non-Shot dates
        }

        return dateList;
    }

    /**
     * Builds a dateList whose sections are year groups; each year group holds one yearMonth-type
     * group per run of consecutive entries with the same year, month and day of month. Only
     * entries whose enabled flag equals shotDate take part. Example: matching entries A and B on
     * one day of year 1, then C in year 2, give two year sections: the first holds one group with
     * A and B, the second one group with C.
     */
    private AlbumGroup buildDayGroups(ArrayList<DateGroupAlbum> day, boolean shotDate) {

        ViewType dateListType = null;
        ViewType yearDateListType = null;
        ViewType yearMonthDateListType = null;
        ViewType dateItemType = null;

        if (shotDate) {

        	dateListType = ViewType.ShotDateList;
        	yearDateListType = ViewType.ShotYearDateList;
        	yearMonthDateListType = ViewType.ShotYearMonthDateList;
        	dateItemType = ViewType.ShotDate;

        } else {

        	dateListType = ViewType.NonshotDateList;
        	yearDateListType = ViewType.NonshotYearDateList;
        	yearMonthDateListType = ViewType.NonshotYearMonthDateList;
        	dateItemType = ViewType.NonshotDate;
        }

        SortBy grouping = SortHelper.getDefaultSortKey(dateListType);
        SortOrder sortOrder = SortHelper.getDefaultSortOrder(dateListType);

        AlbumGroup dateList = new AlbumGroup(dateListType);
        dateList.markLoaded();
        // The shot tree is enabled and the non-shot tree disabled; the year and month groups below
        // take the flag of the latest entry added to them.
        dateList.setEnabled(shotDate);

        if(day.size() == 0) {
        	dateList.unload();
            return dateList; // no items to add.
        }

        DateGroupAlbum firstGroup = day.get(0);
        // The non-shot tree starts from the first disabled entry. If there is none, the first
        // entry is used, the loop below adds nothing, and the result holds one empty year section
        // with count 0.
        if (!shotDate) {
            for (DateGroupAlbum group : day) {
                if (group.isEnabled() == shotDate) {
                    firstGroup = group;
                    break;
                }
            }
        }

        // For the shot tree, a disabled first entry returns an empty, loaded list without scanning
        // the rest.
        if(shotDate && firstGroup.isEnabled() != shotDate) {
            return dateList;
        }

        Calendar dayCal1 = firstGroup.buildCalendar(yearMonthDateListType);
        // The first month and year groups are seeded from the first matching entry, so the first
        // iteration joins them without registering a date change.
        AlbumGroup month1 = new AlbumGroup(yearMonthDateListType, dayCal1.getTimeInMillis());

        Calendar yearCal1 = firstGroup.buildCalendar(yearDateListType);
        AlbumGroup year1 = new AlbumGroup(yearDateListType, yearCal1.getTimeInMillis());

        for (int i = 0; i < day.size(); i++) {

        	DateGroupAlbum currentGroup = day.get(i);

        	if(currentGroup.isEnabled() != shotDate)
        		continue;

            Calendar dayCal2 = currentGroup.buildCalendar(dateItemType);

            // A new yearMonth-type group starts whenever the year, month or day of month differs
            // from the current group's calendar, so each group holds one run of entries sharing a
            // date.
            if (dayCal2.get(Calendar.YEAR) != dayCal1.get(Calendar.YEAR)
                    || dayCal2.get(Calendar.MONTH) != dayCal1.get(Calendar.MONTH)
                            || dayCal2.get(Calendar.DAY_OF_MONTH) != dayCal1.get(Calendar.DAY_OF_MONTH)) {

                // new date -> create group
                dayCal1 = currentGroup.buildCalendar(yearMonthDateListType);
                month1 = new AlbumGroup(yearMonthDateListType, dayCal1.getTimeInMillis());
                month1.grouping = grouping;
                month1.sortOrder = sortOrder;

                // A year change adds the finished year to dateList before a new year group starts;
                // the new month group is attached to the new year below.
                if (dayCal2.get(Calendar.YEAR) != yearCal1.get(Calendar.YEAR)) {
                    // new year -> add last year to dateList
                	dateList.sections.add(year1);
                    yearCal1 = currentGroup.buildCalendar(yearDateListType);
                    year1 = new AlbumGroup(yearDateListType, yearCal1.getTimeInMillis());
                }

            }

            month1.setEnabled(currentGroup.isEnabled());
            year1.setEnabled(currentGroup.isEnabled());

            month1.count += currentGroup.getCount();
            year1.count += currentGroup.getCount();

            // A month group is attached to its year when it receives its first entry, which also
            // attaches a group created at a year change to the new year.
            if (month1.groupAlbums.isEmpty()) {
                year1.sections.add(month1);     // Add month to year
            }
            month1.groupAlbums.add(currentGroup);    // Add day to month
            dateList.count += currentGroup.getCount();
        }

        // Adds the last year; it is added even when no entry matched, which leaves an empty year
        // section.
        dateList.sections.add(year1);
        return dateList;
    }

	/**
	 * Depth-first search that returns the first item whose key matches; leaves must have
	 * groupAlbums set, and null means no match anywhere in the tree.
	 */
	private AlbumList findAlbum(AlbumGroup list, String key){
    	
    	if (list.hasSections()) {
            for (AlbumGroup section : list.sections) {
            	AlbumList al = findAlbum(section, key);
                if (al != null) return al;
            }
        } else {
        	for (AlbumList album : list.groupAlbums) {
        		if(album.key.equals(key)) return album;
			}
    	}
    	return null;
    }

	/**
	 * Walks the leaves in tree order, subtracting each item's count from rc.remaining until an
	 * item's count exceeds what is left. Example: leaf counts 3 then 5 with index 4 leave
	 * remaining 1 after the first item, so the result is the second item at offset 1. An index at
	 * or past the total count returns null.
	 */
	private ItemPosition findPhotoAt(AlbumGroup list, RemainingCounter rc) {
    	
        if (list.hasSections()) {
            for (AlbumGroup section : list.sections) {
            	ItemPosition position = findPhotoAt(section, rc);
            	if(position != null) return position;
            }
        } else { 
            for (AlbumList album : list.groupAlbums) {
                if (album.count > rc.remaining) {
                	lastPosition = new ItemPosition(album.getKey(), rc.remaining);
                	return lastPosition;
                }
                rc.remaining -=album.count;
            }
        }
        return null;
    }
	 
    public int getSectionCount() {
    	return this.sections != null ? this.sections.size():0;
    }
    
    public AlbumList findAlbumByKey(String key) {
    	return findAlbum(this, key);
    }

    public int getItemCount() {
    	return this.groupAlbums != null ? this.groupAlbums.size():0;
    }
    
    public ItemPosition findItemAt(int index) {
    	RemainingCounter rc = new RemainingCounter();
    	rc.remaining = index;
        return findPhotoAt(this, rc);
    }
    
    public AlbumList getSection(int index) {
        // Requires hasSections, because a leaf has null sections.
        return sections.get(index);
    }
    
    public AlbumList getAlbumAt(int index) {
        return this.groupAlbums != null ? this.groupAlbums.get(index):null;
    }

    public String getFormattedTitle() {
    	
        if (name == null) {
        	return "";
        }

    	switch (type) {

        case ShotYearDateList:
        case NonshotYearDateList:

        	// Format year
        	if (name.toCharArray().length == 4) {
        		return name;
        	}
        	return DateUtil.formatYear(parseTimestamp(), DateUtil.isShotDateType(type));

    	case ShotYearMonthDateList:
    	case NonshotYearMonthDateList:
 
        	// A name containing a slash is returned as it is.
        	if (name.contains("/")) {
        		return name;
        	}
        	return DateUtil.formatDateOrdered(parseTimestamp(), DateUtil.isShotDateType(type));
    
        default:
            return name;
        }
    }

    public String formatDate(boolean isShotDate) {
        if (name == null) {
            return "";
        }
    	// Uses the year-month format whatever the group's type.
    	return DateUtil.formatYearMonth(parseTimestamp(), isShotDate);
    }

    public boolean hasSections() {
        return sections != null;
    }

	@Override
	public SortOrder getSortOrder() {
		// Ignores the sortOrder field and always returns the default for the type.
		return SortHelper.getDefaultSortOrder(type);
	}
}
