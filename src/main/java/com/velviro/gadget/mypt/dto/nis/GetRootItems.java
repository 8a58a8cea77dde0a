package com.velviro.gadget.mypt.dto.nis;

/**
 * GetRootItems payload: one page of items and the total item count, as GetAllItems.
 */
public class GetRootItems extends GetAllItems {
}
