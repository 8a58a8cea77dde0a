/*
 * Deletes a fixed list of preference files found anywhere under the app's data directory and the
 * directory from CacheStore.getLegacyNmpicDir. It then optionally clears or refreshes DataCache,
 * all as a retried background task. process runs clearAll on every attempt whatever the flags are.
 * clearCache gates DataCache.clearStores, and clearPrefs gates DataCache.refreshCache with the
 * stored session. Tags from buildKey let callers find a running task with the same flags and user.
 */
package app.task;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;

import java.io.File;

import api.nis.NetworkTask;
import api.nis.ProgressTask;

import app.model2.UserInfo;
import app.util2.CacheStore;

import com.velviro.gadget.mypt.datastore.DataCache;

@SuppressWarnings("UnusedDeclaration")
public class CacheClearTask<U> extends ProgressTask<U> {

    /**
     * Exact, case-sensitive file names. A regular file anywhere under the data directory whose
     * name equals one of these is deleted, whatever subfolder it sits in.
     */
    private static final String[] preferenceFiles = {
            "SjEFxYDf",
            "BOOKVIEW_RANDOM.xml",
            "cacheFreeSpace.xml",
            "CHANGE_SHARE_PREFERENCE.xml",
            "CurrentSize.xml",
            "FACEBOOK_PREFERENCE.xml",
            "GRID_PREFERENCE.xml",
            "LOCAL_ALBUM_LAUNCHER_CAMERA_PREFERENCE.xml",
            "LOCAL_UPLOAD_PLACE_CHECK_PREFERENCE.xml",
            "MAP_PREFERENCE.xml",
            "MOVE_PREFERENCE.xml",
            "NMS_SLIDE_PREFERENCE.xml",
            "PICTUTEVIEW_PREFERENCE.xml",
            "PREFERENCE_ALLALBUMS.xml",
            "PREFERENCE_ALLFOLDERS.xml",
            "PREFERENCE_ALLIMAGE_SORT.xml",
            "PREFERENCE_CAMERA.xml",
            "PREFERENCE_DISP_ALBUMID.xml",
            "PREFERENCE_DISP_DATE.xml",
            "PREFERENCE_DOWNLOAD_INFO.xml",
            "PREFERENCE_EDIT_ALBUMNAME.xml",
            "PREFERENCE_FB_USERNAME.xml",
            "PREFERENCE_GPS_INFO.xml",
            "PREFERENCE_ITEMS.xml",
            "PREFERENCE_LIBRARY.xml",
            "PREFERENCE_MAKE_NEWALBUM.xml",
            "PREFERENCE_NMS_SLIDE.xml",
            "PREFERENCE_OFFLINE.xml",
            "PREFERENCE_PROC.xml",
            "PREFERENCE_SHERA_CONTENTS.xml",
            "PREFERENCE_UPDATE.xml",
            "SHR_CONTENTS_CHECK_PREFERENCE.xml",
            "Shr_SelectShareImgSizeActiv_Smart.xml",
            "Shr_SelectShareItemActiv_Smart.xml",
            "Shr_SettingSharePasswordActiv_Smart.xml",
            "SORT_PREFERENCE.xml",
            "UPLOAD_PREFERENCE.xml",
            "VERSION_PREFERENCES.xml",
    };

    private boolean clearCache;
    private boolean clearPrefs;
    /**
     * Passed to DataCache.refreshCache and supplies the user id in the tag; buildKey tolerates it
     * being null.
     */
    private UserInfo userSession;

    public CacheClearTask(final Handler handler, final int what, final U param, final Context context,
                          final boolean clearCache, final boolean clearPrefs, final UserInfo session) {
        super(handler, what, param, context);
        this.clearCache = clearCache;
        this.clearPrefs = clearPrefs;
        this.userSession = session;
    }

    /**
     * Works depth-first, so a directory's children are removed before the directory itself is
     * deleted. Delete results are ignored, so a file that cannot be removed silently leaves its
     * parent directories in place.
     */
    private static void deleteRecursively(final File dir) {
        final File[] files = dir.listFiles();
        // listFiles returns null for a non-directory or on an I/O error; then only dir.delete is
        // tried, which also removes a plain file.
        if (files != null) {
            for (final File file : files) {
                if (file.isDirectory()) {
                    deleteRecursively(file);
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        dir.delete();
    }

    /**
     * Recurses through every subdirectory but deletes only matching files, never directories. Each
     * call has its own catch, so a failure on one entry skips just that subtree and its siblings
     * are still visited.
     */
    private void deleteMatchingFiles(final File file) {
        try {
            if (file.isDirectory()) {
                final File[] files = file.listFiles();
                if (files != null) {
                    for (final File f : files) {
                        deleteMatchingFiles(f);
                    }
                }
            } else {
                for (final String name : preferenceFiles) {
                    if (name.equals(file.getName())) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                        break;
                    }
                }
            }
        } catch (final Exception ignore) {
        }
    }

    private void clearAll() {
        clearDataDir();
        clearCacheDir();
    }

    private void clearDataDir() {
        try {
            // The parent of getFilesDir is the app's private data root, so the walk covers
            // shared_prefs and every other folder under it.
            final File dataDir = context.getFilesDir().getParentFile();
            deleteMatchingFiles(dataDir);
        } catch (final Exception ignore) {
        }
    }

    private void clearCacheDir() {
        try {
            final File dir = CacheStore.getLegacyNmpicDir();
            // A null directory means there is nothing to delete.
            if (dir != null) {
                deleteRecursively(dir);
            }
        } catch (final Exception ignore) {
        }
    }

    /**
     * Example: clearCache true, clearPrefs false and user id "u1" give "CacheClearTask_1_0_u1"; a
     * null session leaves the key ending in "_".
     */
    public static String buildKey(final boolean clearCache, final boolean clearPrefs, final UserInfo session) {
        return CacheClearTask.class.getSimpleName() + '_'
                + (clearCache ? '1' : '0') + '_'
                + (clearPrefs ? '1' : '0') + '_'
                + (session != null ? session.getUserId() : "");
    }

    public UserInfo getSession() {
        return userSession;
    }

    public boolean isClearPrefs() {
        return clearPrefs;
    }

    public boolean isClearCache() {
        return clearCache;
    }

    @Override
    public boolean matches(final String tagName) {
        return buildKey(clearCache, clearPrefs, userSession).equals(tagName);
    }

    @Override
    protected void process() {
        // Up to three attempts. Exceptions inside clearAll are swallowed there, so retries come
        // only from the DataCache calls or from an Error.
        for (int i = 0; i < 3; i++) {
            if (isCancelled()) break;

            // Reset on each attempt so that a success after an earlier failure reports 0.
            resultCode = 0;
            try {
                clearAll();

                if (clearCache) {
                    DataCache.clearStores();
                }

                if (clearPrefs) {
                    DataCache.refreshCache(userSession, inputData);
                }
                break;
            } catch (final Exception e) {
                resultCode = -1;
                onError(e);
            } catch (final java.lang.Error e) {
                resultCode = -3;
                onError(e);
            }

            // Pauses two seconds between attempts; the pause also runs after the third failure,
            // before postResult.
            if (!isCancelled()) NetworkTask.sleepMillis(2 * DateUtils.SECOND_IN_MILLIS);
        }

        // Reached on success, cancellation or exhausted attempts alike, with resultCode left by
        // the last attempt made.
        postResult();
    }
}
