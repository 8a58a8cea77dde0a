/*
 * Takes the albums, which Gson delivers as a list of one-key maps, and exposes them as one flat
 * list built anew on each call. A missing key gives an empty list.
 */
package com.velviro.gadget.mypt.dto.nis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class GetAlbums extends CommonResponse {
    @SerializedName("albums")
    private List<Map<String, Album>> albums; // アルバムリストマップ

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
                    // The instanceof test is false for null, so a JSON null inside a map adds
                    // nothing.
                    if (entry.getValue() instanceof Album) albums.add(entry.getValue());
                }
            }
        }
        return albums;
    }
}
