package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import album.model.AlbumList;

/**
 * The fixed categories of the uploaded photos (all photos, recent uploads, dates, cameras ...),
 * one row each, for the category list and the action bar drop-down. The active row is shown
 * activated and in bold.
 */
public class ActionBarAdapter extends BaseAdapter {

    private static final AlbumList.ViewType[] CATEGORIES = {
            AlbumList.ViewType.AllItems,
            AlbumList.ViewType.LatestUpload,
            AlbumList.ViewType.SnapBridge,
            AlbumList.ViewType.UnfindAlbumItems,
            AlbumList.ViewType.ShotDateList,
            AlbumList.ViewType.CameraList,
            AlbumList.ViewType.TagList,
            AlbumList.ViewType.RatingList,
    };

    private final LayoutInflater inflater;
    private final AlbumList[] items;
    /**
     * -1 means no row is active.
     */
    private int activePosition = -1;

    public ActionBarAdapter(Context context, LayoutInflater inflater) {
        this.inflater = inflater;
        items = new AlbumList[CATEGORIES.length];
        for (int i = 0; i < CATEGORIES.length; i++) {
            items[i] = new AlbumList(CATEGORIES[i]);
        }
    }

    /**
     * Makes the row of the given category active; a type not listed clears the active row.
     */
    public void setItemType(AlbumList.ViewType type) {
        int position = -1;
        for (int i = 0; i < CATEGORIES.length; i++) {
            if (CATEGORIES[i] == type) {
                position = i;
                break;
            }
        }
        setActivePosition(position);
    }

    public void setActivePosition(int position) {
        activePosition = position;
        notifyDataSetChanged();
    }

    public int getActivePosition() {
        return activePosition;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public AlbumList getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        text.setText(items[position].getDisplayName());
        boolean active = position == activePosition;
        text.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        convertView.setActivated(active);
        return convertView;
    }
}
