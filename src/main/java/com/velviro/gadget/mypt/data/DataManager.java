package com.velviro.gadget.mypt.data;

import com.velviro.gadget.mypt.model.item.ItemGroup;

import java.util.HashMap;

/**
 * Item groups by type and id. Groups put here (such as an album draft being named) are kept in
 * memory; others are read from the data cache through ItemRepository.
 */
public final class DataManager {

    private static final HashMap<String, ItemGroup> groups = new HashMap<String, ItemGroup>();

    private DataManager() {
    }

    private static String key(int type, String id) {
        return type + "/" + id;
    }

    public static synchronized void putItemGroup(ItemGroup group) {
        groups.put(key(group.getType(), group.getId()), group);
    }

    public static synchronized ItemGroup getItemGroup(int type, String id) {
        ItemGroup group = groups.get(key(type, id));
        if (group == null) {
            group = ItemRepository.loadItemGroup(type, id);
        }
        return group;
    }

    /**
     * The group put here under type and id, or null.
     */
    static synchronized ItemGroup find(int type, String id) {
        return groups.get(key(type, id));
    }

    static synchronized void clear() {
        groups.clear();
    }
}
