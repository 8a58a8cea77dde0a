/*
 * Shows a spinner for choosing among three map types and reports each choice to the parent
 * fragment, which must implement Callback. The adapter maps each position to a numeric type code
 * through getItemId, and onItemSelected reads that id back as the chosen type. The current code
 * lives in mMapType, defaults to 1, is saved in onSaveInstanceState and is pushed into the spinner
 * whenever the view is built.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;

public class MapTypeListFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    public interface Callback {
        void onMapTypeChanged(MapTypeListFragment fragment, int mapType);
    }

    private static class DropDownAdapter extends BaseAdapter {

        // normal, satellite, hybrid
        private static final int[] MAP_TYPES = {1, 2, 4};
        /**
         * Kept parallel to MAP_TYPES, so both arrays must stay the same length and order, because
         * getCount uses only MAP_TYPES.
         */
        private static final int[] MAP_TYPE_NAMES = {R.string.map_type_normal, R.string.map_type_satellite, R.string.map_type_hybrid};

        private Context mContext;

        public DropDownAdapter(Context context) {
            mContext = context;
        }

        /**
         * Serves both the closed spinner row and the drop-down row, which differ only in layout.
         * Each layout must contain a TextView with id text, and a recycled convertView is
         * refilled, not inflated again.
         */
        private View getView(int position, View convertView, ViewGroup parent, int layout_id) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(layout_id, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.text)).setText(getItem(position));
            return convertView;
        }

        @Override
        public int getCount() {
            return MAP_TYPES.length;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent, R.layout.map_type_list_drop_down_row);
        }

        @Override
        public String getItem(int position) {
            return mContext.getString(MAP_TYPE_NAMES[position]);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the type code, not the position. For example, position 2 gives id 4.
            return MAP_TYPES[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent, R.layout.map_type_list_row);
        }

        /**
         * Linear search from type code to position, returning -1 when the code is not in
         * MAP_TYPES. For example, indexOf(2) returns 1.
         */
        public int indexOf(int map_type) {
            for (int i = 0; i < MAP_TYPES.length; i++) {
                if (map_type == MAP_TYPES[i]) return i;
            }
            return -1;
        }

    }

    private static final String STATE_KEY_MAP_TYPE = "STATE_KEY_MAP_TYPE";

    private DropDownAdapter mAdapter;

    private int mMapType;
    private Spinner mSpinner;

    public static MapTypeListFragment newInstance() {
        return new MapTypeListFragment();
    }

    /**
     * Keeps the field and the spinner selection in step. Both the initial view setup and every
     * user selection go through here.
     */
    private void setMapType(int map_type) {
        mMapType = map_type;
        mSpinner.setSelection(mAdapter.indexOf(mMapType));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without saved state, the default is 1, the first entry.
        mMapType = (savedInstanceState != null ? savedInstanceState.getInt(STATE_KEY_MAP_TYPE) : 1);
        // Created once per fragment instance, so the same adapter is reused when the view is
        // recreated.
        mAdapter = new DropDownAdapter(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mSpinner = (Spinner) inflater.inflate(R.layout.fragment_my_photo_map_type_list, container, false);
        mSpinner.setAdapter(mAdapter);
        mSpinner.setOnItemSelectedListener(this);

        setMapType(mMapType);

        return mSpinner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The id comes from getItemId, so this is the type code. For example, picking position 1
        // yields 2.
        int map_type = (int) id;
        // Updates local state before notifying. The cast in the next statement throws unless the
        // parent fragment implements Callback.
        setMapType(map_type);

        ((Callback) getParentFragment()).onMapTypeChanged(this, map_type);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate, so the selection survives recreation of the fragment.
        outState.putInt(STATE_KEY_MAP_TYPE, mMapType);
    }

}
