/*
 * Holds group albums plus a count. Gson fills them from a list of small maps, which the getter
 * flattens into a new flat list and the setter rebuilds. groupCount is kept apart and is never
 * derived from the list.
 */
package com.velviro.gadget.mypt.dto.nis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class GetGroupAlbums extends CommonResponse {
    @SerializedName("groupCount")
    private int groupCount;
    @SerializedName("groupAlbums")
    private List<Map<String, GroupAlbum>> groupAlbumList;

    /**
     * DTOクラスのリストで返す
     *
     * @return groupAlbumリスト
     */
    public List<GroupAlbum> getGroupAlbumList() {
        // Collects every non-null value across all maps, in list order and then map iteration
        // order. It returns an empty list when the field is null.
        List<GroupAlbum> list = new ArrayList<>();
        if (groupAlbumList != null) {
            for (Map<String, GroupAlbum> map : groupAlbumList) {
                for (Map.Entry<String, GroupAlbum> entry : map.entrySet()) {
                    if (entry.getValue() instanceof GroupAlbum) list.add(entry.getValue());
                }
            }
        }
        return list;
    }

    public int getGroupCount() {
        return groupCount;
    }

    /**
     * Wraps each element in a one-entry map keyed "groupAlbum" and replaces the stored list, so it
     * reads back through the getter minus any null elements. A null argument throws
     * NullPointerException.
     */
    public void setGroupAlbumList(List<GroupAlbum> groupAlbumList) {
        List<Map<String, GroupAlbum>> list = new ArrayList<>();
        for (GroupAlbum groupAlbum : groupAlbumList) {
            Map<String, GroupAlbum> o = new HashMap<>();
            o.put("groupAlbum", groupAlbum);
            list.add(o);
        }
        this.groupAlbumList = list;
    }

    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }
}
