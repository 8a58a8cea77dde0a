/*
 * Top bar of the map view that shows the group's name and turns off title auto-resizing when the
 * group has a fixed title size.
 */
package com.velviro.gadget.mypt.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.view.AutoResizableTextView;

public class AlbumMapTopView extends LinearLayout {

    public AlbumMapTopView(Context context) {
        super(context);
    }

    public AlbumMapTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemGroup(ItemGroup itemGroup) {
        AutoResizableTextView titleView = (AutoResizableTextView) findViewById(R.id.title);
        titleView.setText(itemGroup.getName());
        titleView.setAutoResizeEnabled(!itemGroup.hasFixedTitleSize());
    }

}
