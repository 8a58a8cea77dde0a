/*
 * Response carrying three lists of Notice objects and a new-item count, on top of the shared
 * status and fault codes; each list stays null until its setter runs.
 */
package com.velviro.gadget.mypt.dto.ga;

import java.util.List;

public class GetNoticeList extends CommonResponse {
    private List<Notice> activityNotice;
    private List<Notice> mentionNotice;
    private int newCount;
    private List<Notice> siteNotice;

    /**
     * Each getter returns the stored list itself, so any change a caller makes to it shows up in
     * this object.
     */
    public List<Notice> getActivityNotice() {
        return activityNotice;
    }
    public List<Notice> getMentionNotice() {
        return mentionNotice;
    }
    public int getNewCount() {
        return newCount;
    }

    public List<Notice> getSiteNotice() {
        return siteNotice;
    }

    public void setActivityNotice(List<Notice> activityNotice) {
        this.activityNotice = activityNotice;
    }

    public void setMentionNotice(List<Notice> mentionNotice) {
        this.mentionNotice = mentionNotice;
    }

    public void setNewCount(int newCount) {
        this.newCount = newCount;
    }

    public void setSiteNotice(List<Notice> siteNotice) {
        this.siteNotice = siteNotice;
    }
}
