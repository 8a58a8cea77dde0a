/*
 * Builds display labels from app string resources: a repeated star label for a rating, and a
 * formatted value followed by the upload word.
 */
package app.util2;

import com.velviro.gadget.mypt.MyptApplication;
import com.velviro.gadget.mypt.R;

public class LabelFormatter {
    public static String ratingLabel(int stars) {
        StringBuilder label = new StringBuilder();
        // Zero gives the none string; 3 gives rating_1 three times in a row. Negative values give
        // an empty string because the loop does not run.
        if (stars == 0) {
            label.append(MyptApplication.getAppString(R.string.none));
        } else {
            String ratingStar = MyptApplication.getAppString(R.string.rating_1);
            for (int i = 0; i < stars; i++) {
                label.append(ratingStar);
            }
        }
        return label.toString();
    }

    public static String formatSize(long bytes, boolean convert) {
        return withUploadSuffix(DateUtil.formatDateLocalized(bytes, convert));
    }

    public static String withUploadSuffix(String label) {
        // The label and the upload string are joined by one space.
        return label + " " + MyptApplication.getAppString(R.string.upload);
    }
}
