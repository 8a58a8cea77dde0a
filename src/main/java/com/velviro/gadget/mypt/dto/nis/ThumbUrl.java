/*
 * Holds the thumbnail links for one item as Gson reads them: an orientation value, a height and a
 * width, and ten optional URL strings whose JSON keys carry underscores that the Java field names
 * drop. Callers can use existThumbUrl to learn whether any link arrived before they pick one.
 * Every getter for a link that the response omitted returns null.
 */
package com.velviro.gadget.mypt.dto.nis;

import com.google.gson.annotations.SerializedName;

/**
 * 各サムネイル詳細
 */
public class ThumbUrl {

    /**
     * Ints default to 0 when the JSON lacks the key, so a 0 here may also mean the value was
     * absent.
     */
    @SerializedName("orient")
    private int orient;

    @SerializedName("res_h")
    private int resH;

    @SerializedName("res_w")
    private int resW;

    /**
     * Each URL field stays null unless the response carries its key, and that null is exactly what
     * existThumbUrl tests.
     */
    @SerializedName("url100_100")
    private String url100100;

    @SerializedName("url1024_768")
    private String url1024768;

    @SerializedName("url1600_1200")
    private String url16001200;

    @SerializedName("url160_120")
    private String url160120;

    @SerializedName("url1920_1080")
    private String url19201080;

    @SerializedName("url200_200")
    private String url200200;

    @SerializedName("url300_300")
    private String url300300;

    @SerializedName("url320_240")
    private String url320240;

    @SerializedName("url640_480")
    private String url640480;

    /**
     * This is the only link without a numbered key, and existThumbUrl checks it just like the
     * others.
     */
    @SerializedName("urloriginaljpeg")
    private String urlOriginalJpeg;

    /**
     * Returns true as soon as any one of the ten URL fields is non-null; for example, a response
     * with only urloriginaljpeg yields true. The check ignores orient, resH and resW, and it tests
     * only for null, never the string contents.
     */
    public boolean existThumbUrl() {
        return url100100 != null || url160120 != null || url200200 != null || url300300 != null || url320240 != null
                || url640480 != null || url1024768 != null || url16001200 != null || url19201080 != null
                || urlOriginalJpeg != null;
    }

    public int getOrient() {
        return orient;
    }

    public int getResH() {
        return resH;
    }

    public int getResW() {
        return resW;
    }

    public String getUrl100100() {
        return url100100;
    }

    public String getUrl1024768() {
        return url1024768;
    }

    public String getUrl16001200() {
        return url16001200;
    }

    public String getUrl160120() {
        return url160120;
    }

    public String getUrl19201080() {
        return url19201080;
    }

    public String getUrl200200() {
        return url200200;
    }

    public String getUrl300300() {
        return url300300;
    }

    public String getUrl320240() {
        return url320240;
    }

    public String getUrl640480() {
        return url640480;
    }

    public String getUrlOriginalJpeg() {
        return urlOriginalJpeg;
    }

    public void setOrient(int orient) {
        this.orient = orient;
    }

    public void setResH(int resH) {
        this.resH = resH;
    }

    public void setResW(int resW) {
        this.resW = resW;
    }

    public void setUrl100100(String url100100) {
        this.url100100 = url100100;
    }

    public void setUrl1024768(String url1024768) {
        this.url1024768 = url1024768;
    }

    public void setUrl16001200(String url16001200) {
        this.url16001200 = url16001200;
    }

    public void setUrl160120(String url160120) {
        this.url160120 = url160120;
    }

    public void setUrl19201080(String url19201080) {
        this.url19201080 = url19201080;
    }

    public void setUrl200200(String url200200) {
        this.url200200 = url200200;
    }

    public void setUrl300300(String url300300) {
        this.url300300 = url300300;
    }

    public void setUrl320240(String url320240) {
        this.url320240 = url320240;
    }

    public void setUrl640480(String url640480) {
        this.url640480 = url640480;
    }

    public void setUrlOriginalJpeg(String urlOriginalJpeg) {
        this.urlOriginalJpeg = urlOriginalJpeg;
    }

}
