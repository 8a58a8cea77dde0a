package com.velviro.gadget.mypt.util;

import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.model.item.ItemGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A fixed copy of the groups loaded in a parent group, so a list keeps its rows while the parent
 * is loaded again. reload takes a new copy.
 */
public class ItemSelection {

    private final List<ItemGroup> items = new ArrayList<ItemGroup>();

    public ItemSelection(ItemGroup parent) {
        reload(parent);
    }

    public void reload(ItemGroup parent) {
        items.clear();
        items.addAll(ItemRepository.getChildren(parent));
    }

    public int getCount() {
        return items.size();
    }

    public ItemGroup getItem(int position) {
        return items.get(position);
    }
}
