/*
 * Reads display size, density and the is_tablet resource through a context stored by init, which
 * must run first.
 */
package app.util2;

import android.content.Context;
import android.util.TypedValue;

import com.velviro.gadget.mypt.R;

public class ScreenUtil {

    private static Context appContext;

    public static int getScreenHeight() {
        return appContext.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return appContext.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(float dp) {
        // The cast truncates: 10 dp at density 2.625 gives 26.25 and returns 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, appContext.getResources().getDisplayMetrics());
    }

    public static void init(Context context) {
        appContext = context;
    }

    public static boolean isTablet() {
        return appContext.getResources().getBoolean(R.bool.is_tablet);
    }

}
