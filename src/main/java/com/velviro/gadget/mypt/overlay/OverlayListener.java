package com.velviro.gadget.mypt.overlay;

/**
 * Told when a tap on an ItemOverlay's pin selects an item.
 */
public interface OverlayListener {

    /**
     * @param index the item's index in its group
     * @param imageHash the item's id
     */
    void onSelectionChanged(ItemOverlay itemOverlay, int index, String imageHash);
}
