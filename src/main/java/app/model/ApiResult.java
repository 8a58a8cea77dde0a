package app.model;

import android.net.Uri;
import android.provider.MediaStore;

import com.velviro.gadget.mypt.R;

/**
 * Result codes of the service requests and the keys and constants the result screens share.
 */
public class ApiResult {

    /** Local media (images and videos) in the shared external volume. */
    public static final Uri CONTENT_URI = MediaStore.Files.getContentUri("external");
    public static final Uri MEDIA_URI = CONTENT_URI;

    private final ResultCode resultCode;
    private final String errorCode;

    /**
     * The outcome of a request as the screens receive it: the result code and the code of the
     * answer's own block (e.g. "NSSCS00001"), which is null when there was no answer.
     */
    public ApiResult(ResultCode resultCode, String errorCode) {
        this.resultCode = resultCode;
        this.errorCode = errorCode;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Outcome of a request. getCode() is the JSON "statusCode" of the form APIs (0 success,
     * 1 API error), getValue() the JSON "status" of the JSON APIs. The codes the app sets itself
     * match no server value.
     */
    public enum ResultCode {
        SUCCESS(0, "success"),
        ERROR_API(1, "systemError"),
        ERROR_NIS_API_INV_SESSION_TOKEN(-1, null),
        ERROR_NETWORK(-2, null),
        ERROR_OFFLINE(-3, null),
        ERROR_MAINTENANCE(-4, null),
        ERROR_FATAL(-5, null);

        private final int code;
        private final String value;

        ResultCode(int code, String value) {
            this.code = code;
            this.value = value;
        }

        public int getCode() {
            return code;
        }

        public String getValue() {
            return value;
        }
    }

    /** Options offered above the albums in the album chooser. */
    public enum ItemGroupKey {
        ALL_PHOTOS("all_photos", 0, R.string.all_photos),
        ADD_TO_ALL("add_to_all", 0, R.string.all_photos),
        ADD_ALBUM("add_album", R.drawable.ic_new_album_box, R.string.create_new_album),
        ADD_RACK("add_rack", R.drawable.ic_in_the_rack, R.string.create_new_folder),
        MOVE_TO_OUTSIDE_RACK("move_to_outside_rack", R.drawable.ic_move_to_root, R.string.move_to_root);

        private final String key;
        private final int iconResId;
        private final int titleResId;

        ItemGroupKey(String key, int iconResId, int titleResId) {
            this.key = key;
            this.iconResId = iconResId;
            this.titleResId = titleResId;
        }

        public String getKey() {
            return key;
        }

        public int getIconResId() {
            return iconResId;
        }

        public int getTitleResId() {
            return titleResId;
        }
    }

    /** Rows of the share size list, in list order (share_size_texts_original_jpeg_extra_large_size). */
    public enum ShareSize {
        ORIGINAL_EXIF,
        ORIGINAL,
        LARGE,
        MEDIUM,
        SMALL;

        public int getIndex() {
            return ordinal();
        }
    }
}
