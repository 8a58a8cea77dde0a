package com.google.android.play.core.appupdate;

/**
 * What the update query found. Availability: 0 unknown, 1 no update, 2 update available, 3 an
 * update already in progress. Update types: 0 flexible, 1 immediate.
 */
public final class AppUpdateInfo {

    private final String packageName;
    private final int availability;
    private final boolean immediateAllowed;

    AppUpdateInfo(String packageName, int availability, boolean immediateAllowed) {
        this.packageName = packageName;
        this.availability = availability;
        this.immediateAllowed = immediateAllowed;
    }

    public String packageName() {
        return packageName;
    }

    public int updateAvailability() {
        return availability;
    }

    public boolean isUpdateTypeAllowed(int updateType) {
        return updateType == 1 && immediateAllowed;
    }
}
