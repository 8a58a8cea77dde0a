/*
 * Shows items as pins on a Google map, where one selected pin is drawn with its own icon and
 * anchor, chosen by compass direction when it has one. Callers pass parallel arrays to
 * updateItems; if the map is not ready yet the last such call is kept in updateItemsInfo and
 * applied, with a zoom to the first position, when setupIfNeeded's async callback delivers the
 * map. Marker taps and selectItem both go through onMarkerClick, which moves the selection inside
 * MarkerInfoList and reports the item's index to the parent fragment when it implements Callback.
 * The map type lives in mMapType, survives recreation through saved state and is applied whenever
 * a map exists.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.TypedValue;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.velviro.gadget.mypt.MyptApplication;
import com.velviro.gadget.mypt.R;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMapFragment extends SupportMapFragment implements GoogleMap.OnMarkerClickListener {

    static public interface Callback {
        void onItemSelected(GoogleMapFragment mapFragment, int index);
    }

    /**
     * Ties one item (its list index, id, position and direction) to the Marker drawn for it; a NaN
     * direction means the selected pin has no heading and uses the plain selected icon.
     */
    static private class MarkerInfo {

        int mIndex;
        String id;
        LatLng latLng;
        float direction;
        Marker mMarker;

        boolean mIsSelected;

        public MarkerInfo(Context context , GoogleMap map, int index, String id, LatLng latLng, float direction, boolean isSelected) {
            this.mIndex = index;
            this.id = id;
            this.latLng = latLng;
            this.direction = direction;
            mMarker = createMarker(context, map, isSelected);
            mIsSelected = isSelected;
        }

        /**
         * The marker is added to the map immediately; its anchor is a pair of fractions of the
         * icon size read from resources.
         */
        private Marker createMarker(Context context, GoogleMap googleMap, boolean isSelected) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.icon(getIcon(context, isSelected));
            float[] anchor = isSelected ? getSelectedAnchor(context) : getNormalAnchor(context);

            markerOptions.anchor(anchor[0], anchor[1]);

            return googleMap.addMarker(markerOptions);
        }

        /**
         * Only the first two resource ids are read, into results[0] and results[1], so callers
         * pass exactly a U and a V id; each must resolve to a float value for getFloat.
         */
        private static float[] getAnchorFromResource(Context context, int[] anchorResources) {
            final float[] results = new float[anchorResources.length];
            int i = 0;
            TypedValue value = new TypedValue();
            MyptApplication.getAppResources().getValue(anchorResources[i++], value, true);
            results[0] = value.getFloat();
            MyptApplication.getAppResources().getValue(anchorResources[i++], value, true);
            results[1] = value.getFloat();

            return results;
        }

        // Maps a direction in degrees to one of len equal sectors centred on 0
        private static int getDirectionIndex(int len, float direction) {
            // Example with len 8: sectors are 45 degrees wide, so 100 gives (100 + 22.5) / 45 =
            // 2.72, index 2, and 350 gives 372.5 / 45 = 8.27, which wraps to 0.
            return (int)((direction + 180/(float)len)/(360/(float)len)) % len;
        }

        private float[] getDirectionalAnchor(Context context) {
            int[] anchorResources;

            TypedArray anchorArrayU = context.getResources().obtainTypedArray(R.array.map_overlay_anchor_u_selected_with_direction);
            TypedArray anchorArrayV = context.getResources().obtainTypedArray(R.array.map_overlay_anchor_v_selected_with_direction);

            // The sector count comes from the U array and is used to index the V array, so both
            // arrays need the same length and order as the directional drawable array for the
            // anchor to match the icon.
            int index = getDirectionIndex(anchorArrayU.length(), direction);

            anchorResources = new int[]{anchorArrayU.getResourceId(index, 0), anchorArrayV.getResourceId(index, 0)};
            // TypedArrays are recycled once the resource ids are copied out.
            anchorArrayU.recycle();
            anchorArrayV.recycle();

            return getAnchorFromResource(context, anchorResources);
        }

        private static int getDirectionalDrawableId(Context context, float direction) {
            TypedArray drawableArray = context.getResources().obtainTypedArray(R.array.map_overlay_selected_with_direction);
            int drawableId = drawableArray.getResourceId(getDirectionIndex(drawableArray.length(), direction), 0);
            drawableArray.recycle();
            return drawableId;
        }

        private BitmapDescriptor getIcon(Context context, boolean isSelected) {
            return BitmapDescriptorFactory.fromResource(isSelected ? getSelectedDrawableId(context) : getNormalDrawableId());
        }

        private static float[] getNormalAnchor(Context context) {
            return getAnchorFromResource(context, new int[] {R.dimen.normal_anchor_u, R.dimen.normal_anchor_v});
        }

        private int getNormalDrawableId() {
            return R.drawable.ic_pin_on_map_normal;
        }

        private float[] getSelectedAnchor(Context context) {
            if (Float.isNaN(direction)) return getAnchorFromResource(context, new int[] {R.dimen.selected_anchor_u, R.dimen.selected_anchor_v});
            return getDirectionalAnchor(context);
        }

        private int getSelectedDrawableId(Context context) {
            if (Float.isNaN(direction)) return R.drawable.ic_pin_on_map_selected;
            return getDirectionalDrawableId(context, direction);
        }

        public void setSelected(Context context, boolean isSelected) {
            // Does nothing when the state is unchanged; otherwise the existing Marker is restyled
            // in place rather than recreated.
            if (mIsSelected != isSelected) {
                mMarker.setIcon(getIcon(context, isSelected));
                float[] anchor = isSelected ? getSelectedAnchor(context) : getNormalAnchor(context);

                mMarker.setAnchor(anchor[0], anchor[1]);
                mIsSelected = isSelected;
            }
        }
    }

    static private class MarkerInfoList extends ArrayList<MarkerInfo> {
        private static final long serialVersionUID = 1L;
        private void add(Context context, GoogleMap map, int index, String id, LatLng latLng, float direction, boolean isSelected) {
            add(new MarkerInfo(context, map, index, id, latLng, direction, isSelected));
        }
        /**
         * Linear search returning the first marker with this id, or null when none matches.
         */
        public Marker get(String id) {
            for (int i = 0, len = size(); i < len; i++) if (get(i).id.equals(id)) return get(i).mMarker;
            return null;
        }
        public MarkerInfo getSelectedMarkerInfo() {
            for (MarkerInfo markerInfo : this) {
                if (markerInfo.mIsSelected) return markerInfo;
            }
            return null;
        }
        public void setSelectedMarker(Context context, GoogleMap map, Marker markerToBeSelected) {
            MarkerInfo markerInfoToBeSelected = null;
            for (int i = 0, len = size(); i < len; i++) {
                MarkerInfo markerInfo = get(i);
                // A marker absent from the list matches nothing, so every marker is deselected and
                // none becomes selected.
                boolean isSelected = markerInfo.mMarker.equals(markerToBeSelected);
                if (!isSelected) {
                    markerInfo.setSelected(context, isSelected);
                    // Each deselected marker is also moved back to its stored position.
                    markerInfo.mMarker.setPosition(markerInfo.latLng);
                } else {
                    markerInfoToBeSelected = markerInfo;
                }
            }
            // Re-create the selected marker so that it is drawn on top of the others
            if (markerInfoToBeSelected != null) {
                remove(markerInfoToBeSelected);
                markerToBeSelected.remove();
                // The re-added entry goes to the end of the list with a new Marker object, so list
                // order no longer follows item indices.
                add(context, map, markerInfoToBeSelected.mIndex, markerInfoToBeSelected.id, markerInfoToBeSelected.latLng, markerInfoToBeSelected.direction, true);
            }
        }

        /**
         * indices, ids, latLngs and directions are parallel arrays read up to indices.length.
         * Example: indices {3, 5, 7} with selectedIndex 5 adds 3 and 7 as normal pins, then 5 last
         * as selected; a selectedIndex found nowhere, such as -1, leaves every pin normal.
         */
        public void updateAll(Context context, GoogleMap map, int[] indices, String[] ids, LatLng[] latLngs, float[] directions, int selectedIndex) {
            for (MarkerInfo markerInfo : this) markerInfo.mMarker.remove();
            this.clear();
            int selectedInFetchArray = -1;
            for (int i = 0, len = indices.length; i < len; i++) {
                // If selectedIndex occurs more than once, only its last occurrence is added.
                if (indices[i] != selectedIndex)
                    add(context, map, indices[i], ids[i], latLngs[i], directions[i], false);
                else
                    selectedInFetchArray = i;
            }
            if (selectedInFetchArray != -1)
                add(context, map, indices[selectedInFetchArray], ids[selectedInFetchArray], latLngs[selectedInFetchArray], directions[selectedInFetchArray], true);
        }
    }

    private static final String STATE_KEY_MAP_TYPE = "STATE_KEY_MAP_TYPE";

    private GoogleMap mMap;
    private int mMapType;
    private MarkerInfoList mMarkerInfoList;
    private static final int DEFAULT_ZOOM_WITH_GPS_INFO = 14;

    private UpdateItemsInfo updateItemsInfo;

    /**
     * Holds one pending updateItems call made before the map was ready; a later call replaces it.
     */
    private class UpdateItemsInfo {
        private int[] indices;
        private String[] ids;
        private LatLng[] latLngs;
        private float[] directions;
        private int selectedIndex;
        UpdateItemsInfo(int[] indices, String[] ids, LatLng[] latLngs, float[] directions, int selectedIndex) {
            this.indices = indices;
            this.ids = ids;
            this.latLngs = latLngs;
            this.directions = directions;
            this.selectedIndex = selectedIndex;
        }
    }

    /**
     * Takes no arguments; the map type comes from saved state in onCreate.
     */
    public static GoogleMapFragment newInstance() {
        return new GoogleMapFragment();
    }

    public void animateTo(LatLng latLng) {
        if ((mMap != null) && (latLng != null)) mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    public void clearItems() {
        for (MarkerInfo markerInfo : mMarkerInfoList) markerInfo.mMarker.remove();
        mMarkerInfoList.clear();
        // GoogleMap.clear also removes anything else drawn on the map, not only these markers.
        if (mMap != null) mMap.clear();
    }

    public int getMapType() {
        return mMapType;
    }

    public boolean isAvailable() {
        // 0 is the Play services success code.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1 is GoogleMap.MAP_TYPE_NORMAL, used on a fresh start.
        mMapType = (savedInstanceState != null) ? savedInstanceState.getInt(STATE_KEY_MAP_TYPE) : 1;
        mMarkerInfoList = new MarkerInfoList();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Moves the selection first, so the entry found next is the newly re-created selected one,
        // or null if the marker was not in the list.
        mMarkerInfoList.setSelectedMarker(getActivity(), mMap, marker);
        MarkerInfo markerInfo = mMarkerInfoList.getSelectedMarkerInfo();
        if ((markerInfo != null) && (getParentFragment() instanceof Callback)) {
            ((Callback)getParentFragment()).onItemSelected(this, markerInfo.mIndex);
        }
        // Returning true consumes the click, so the map's default marker behaviour, such as
        // centering the camera or opening an info window, does not run.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_KEY_MAP_TYPE, mMapType);
    }

    public void selectItem(String id) {
        // An unknown id yields a null marker, which clears the selection without notifying the
        // parent.
        onMarkerClick(mMarkerInfoList.get(id));
    }

    public void setMapType(int type) {
        mMapType = type;
        if (mMap != null) mMap.setMapType(type);
    }

    public void setupIfNeeded(final boolean disableScroll) {
        // Runs only while no map is held, so later calls after the map arrives do nothing.
        if (isAvailable() && (mMap == null)) {
            MapsInitializer.initialize(getActivity());
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    mMap.getUiSettings().setZoomControlsEnabled(false);
                    mMap.getUiSettings().setCompassEnabled(false);
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    // Only scroll gestures depend on the flag; zoom controls, compass and
                    // my-location button are always turned off.
                    if (disableScroll) mMap.getUiSettings().setScrollGesturesEnabled(false);
                    mMap.setMapType(mMapType);
                    mMap.setOnMarkerClickListener(GoogleMapFragment.this);
                    // An update that arrived before the map was ready is applied once, and the
                    // camera zooms to the first position when latLngs is non-empty.
                    if (updateItemsInfo != null) {
                        updateItems(updateItemsInfo.indices, updateItemsInfo.ids, updateItemsInfo.latLngs, updateItemsInfo.directions, updateItemsInfo.selectedIndex);
                        if (updateItemsInfo.latLngs.length > 0) zoomTo(updateItemsInfo.latLngs[0]);
                        updateItemsInfo = null;
                    }
                }
            });
        }
    }

    public void updateItems(int[] indices, String[] ids, LatLng[] latLngs, float[] directions, int selectedIndex) {
        if (mMap == null) {
            // Kept until the map is ready
            updateItemsInfo = new UpdateItemsInfo(indices, ids, latLngs, directions, selectedIndex);
            return;
        }
        // Replaces every marker on the map with the new set.
        mMarkerInfoList.updateAll(getActivity(), mMap, indices, ids, latLngs, directions, selectedIndex);
    }

    public void zoomTo(LatLng latLng) {
        // Unlike animateTo, this also sets zoom level 14.
        if ((mMap != null) && (latLng != null)) mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM_WITH_GPS_INFO));
    }
}
