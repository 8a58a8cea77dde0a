/*
 * Helpers for soft-keyboard visibility and TextView caps; init must store a context before
 * hideKeyboard or showKeyboard run.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class InputMethodUtil {

    private static Context appContext;

    /**
     * Does nothing when the id is not found or names a view that is not a TextView.
     */
    public static void disableAllCaps(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view != null && view instanceof TextView) {
            ((TextView) view).setAllCaps(false);
        }
    }

    public static void hideKeyboard(View view) {
        final InputMethodManager manager = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.restartInput(view);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void init(Context context) {
        appContext = context;
    }

    public static void showKeyboard(View view) {
        final InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // showSoftInput returns false when the request is not accepted. The retry uses new
        // Handler(), which binds to the calling thread's Looper, so this method must run on a
        // thread that has one, such as the main thread.
        if (!imm.showSoftInput(view, 0)) {
            // Retries after focusing the view when the keyboard could not be shown at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The view is made focusable and focused before the second attempt, whose
                    // result is not checked, so at most one retry happens, 100 ms later.
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                    view.requestFocus();
                    imm.showSoftInput(view, 0);
                }
            }, 100L);
        }
    }

}
