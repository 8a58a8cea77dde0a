/*
 * Holds one notice entry as plain fields with paired getters and setters, and GetNoticeList keeps
 * lists of these. Nothing is validated or converted, so the int fields read 0 and the String
 * fields null until they are set.
 */
package com.velviro.gadget.mypt.dto.ga;

public class Notice {
    private int display;
    private String forward;
    /**
     * logicDeleteFlag, newStatus and readStatus are ints with no range check, and any value passed
     * to a setter is kept as is.
     */
    private int logicDeleteFlag;
    private int newStatus;
    /**
     * The date is kept as the String given to setNoticeDate, with no parsing or format check here,
     * so any date handling falls to the caller.
     */
    private String noticeDate;
    private int noticeType;
    /**
     * The ID is a String, so compare it with equals rather than ==.
     */
    private String noticeId;
    private int readStatus;
    private String text;
    private String title;

    public int getDisplay() {
        return display;
    }

    public String getForward() {
        return forward;
    }

    public int getLogicDeleteFlag() {
        return logicDeleteFlag;
    }

    public int getNewStatus() {
        return newStatus;
    }

    public String getNoticeDate() {
        return noticeDate;
    }

    public String getNoticeId() {
        return noticeId;
    }

    public int getNoticeType() {
        return noticeType;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public void setDisplay(int display) {
        this.display = display;
    }

    public void setForward(String forward) {
        this.forward = forward;
    }

    public void setLogicDeleteFlag(int logicDeleteFlag) {
        this.logicDeleteFlag = logicDeleteFlag;
    }

    public void setNewStatus(int newStatus) {
        this.newStatus = newStatus;
    }

    public void setNoticeDate(String noticeDate) {
        this.noticeDate = noticeDate;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public void setNoticeType(int noticeType) {
        this.noticeType = noticeType;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
