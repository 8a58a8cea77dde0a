/*
 * Holds one page of albums plus a total count. The albums arrive as a list of one-key maps and are
 * flattened into a new list on each read.
 */
package com.velviro.gadget.mypt.dto.nis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class GetFolderAlbums extends CommonResponse {
    @SerializedName("albumCount")
    private int albumCount; // 総アルバム数
    @SerializedName("albums")
    private List<Map<String, Album>> albums; // アルバムリストマップ

    public int getAlbumCount() {
        return albumCount;
    }

    /**
     * DTOクラスのリストで返す
     *
     * @return albumリスト
     */
    public List<Album> getAlbums() {
        List<Album> albums = new ArrayList<>();
        if (this.albums != null) {
            for (Map<String, Album> map : this.albums) {
                for (Map.Entry<String, Album> entry : map.entrySet()) {
                    // Null values fail the instanceof test and are skipped.
                    if (entry.getValue() instanceof Album) albums.add(entry.getValue());
                }
            }
        }
        return albums;
    }
}
