/*
 * Bottom bar of the map view whose only control is the sort button: its enabled state is set by
 * callers, and it is shown or hidden by whether the group can be sorted.
 */
package com.velviro.gadget.mypt.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.ItemGroup;

public class AlbumMapBottomView extends LinearLayout {

    public AlbumMapBottomView(Context context) {
        super(context);
    }

    public AlbumMapBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setButtonEnabled(boolean enabled) {
        findViewById(R.id.sort).setEnabled(enabled);
    }

    public void setItemGroup(ItemGroup itemGroup) {
        if (itemGroup.isSortable()) {
            findViewById(R.id.sort).setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the button's space in the layout.
            findViewById(R.id.sort).setVisibility(INVISIBLE);
        }
    }

}
