package com.velviro.gadget.mypt.util;

import android.os.Bundle;

import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.model.item.ItemGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A fixed copy of the groups loaded in a parent group, so a list keeps its rows while the parent
 * is loaded again. reload takes a new copy.
 */
public class ItemSelection {

    private static final String STATE_KEY_TYPES = "STATE_KEY_ITEM_SELECTION_TYPES";
    private static final String STATE_KEY_IDS = "STATE_KEY_ITEM_SELECTION_IDS";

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

    /**
     * Keeps, of the copy, only the groups at the given positions, in that order.
     */
    public void setIndices(int[] indices) {
        List<ItemGroup> kept = new ArrayList<ItemGroup>(indices.length);
        for (int index : indices) {
            if (index >= 0 && index < items.size()) {
                kept.add(items.get(index));
            }
        }
        items.clear();
        items.addAll(kept);
    }

    /**
     * Saves the copy (the groups' types and ids) so that restoreState brings back the same rows.
     */
    public void saveState(Bundle outState) {
        int[] types = new int[items.size()];
        String[] ids = new String[items.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = items.get(i).getType();
            ids[i] = items.get(i).getId();
        }
        outState.putIntArray(STATE_KEY_TYPES, types);
        outState.putStringArray(STATE_KEY_IDS, ids);
    }

    public void restoreState(Bundle savedState) {
        int[] types = savedState.getIntArray(STATE_KEY_TYPES);
        String[] ids = savedState.getStringArray(STATE_KEY_IDS);
        if (types == null || ids == null) {
            return;
        }
        items.clear();
        for (int i = 0; i < types.length; i++) {
            items.add(ItemRepository.getItemGroup(types[i], ids[i]));
        }
    }
}
