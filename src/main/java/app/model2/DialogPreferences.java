/*
 * Stores whether each of four one-time dialogs or hints should still be shown. The constructor
 * reads each flag, and the getters and setters work on the in-memory copy; nothing is persisted
 * until save is called with a SharedPreferences.
 */
package app.model2;

import android.content.SharedPreferences;

public class DialogPreferences {
    private boolean shouldShowHasNoSpaceDialog;
    private boolean shouldShowSetCacheEnabledDialog;
    private boolean shouldShowUploadFinishedFirstTimeDialog;
    private boolean shouldShowUserSortGuidance;

    public DialogPreferences(SharedPreferences prefs) {
        // Each flag defaults to true when its key is absent, so on a fresh store every dialog is
        // shown until its flag is set false and saved.
        this.shouldShowHasNoSpaceDialog = prefs.getBoolean("shouldShowHasNoSpaceDialog", true);
        this.shouldShowSetCacheEnabledDialog = prefs.getBoolean("shouldShowSetCacheEnabledDialog", true);
        this.shouldShowUserSortGuidance = prefs.getBoolean("shouldShowUserSortGuidance", true);
        this.shouldShowUploadFinishedFirstTimeDialog = prefs.getBoolean("shouldShowUploadFinishedFirstTimeDialog", true);
    }

    public void setShouldShowHasNoSpaceDialog(boolean should) {
        this.shouldShowHasNoSpaceDialog = should;
    }

    public void setShouldShowSetCacheEnabledDialog(boolean should) {
        this.shouldShowSetCacheEnabledDialog = should;
    }

    public void setShouldShowUploadFinishedFirstTimeDialog(boolean should) {
        this.shouldShowUploadFinishedFirstTimeDialog = should;
    }

    public void setShouldShowUserSortGuidance(boolean should) {
        this.shouldShowUserSortGuidance = should;
    }

    public boolean getShouldShowHasNoSpaceDialog() {
        return this.shouldShowHasNoSpaceDialog;
    }

    public boolean getShouldShowSetCacheEnabledDialog() {
        return this.shouldShowSetCacheEnabledDialog;
    }

    public boolean getShouldShowUploadFinishedFirstTimeDialog() {
        return this.shouldShowUploadFinishedFirstTimeDialog;
    }

    public boolean getShouldShowUserSortGuidance() {
        return this.shouldShowUserSortGuidance;
    }

    public void save(SharedPreferences prefs) {
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("shouldShowHasNoSpaceDialog", this.shouldShowHasNoSpaceDialog);
        e.putBoolean("shouldShowSetCacheEnabledDialog", this.shouldShowSetCacheEnabledDialog);
        e.putBoolean("shouldShowUserSortGuidance", this.shouldShowUserSortGuidance);
        e.putBoolean("shouldShowUploadFinishedFirstTimeDialog", this.shouldShowUploadFinishedFirstTimeDialog);
        // commit writes synchronously, unlike apply; the keys here must match those read in the
        // constructor, or a saved false would be lost on the next load.
        e.commit();
    }
}
