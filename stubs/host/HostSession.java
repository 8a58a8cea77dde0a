/*
 * Stand-in for the phone, driven by Start: one Robolectric session that shows the app's screens as
 * text and feeds them taps, typing, back and menu choices read from standard input.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostSession {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        String url = photoservice.PhotoServiceStub.startFromSettings();
        System.out.println("photo service stand-in at " + url);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        launch(launcher);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println(Start.HELP);
        print();
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            try {
                command(line);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            settle(1);
            print();
        }
    }

    private void command(String line) throws Exception {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "tap":
                find(line.substring(4).trim()).performClick();
                break;
            case "type":
                ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "back":
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.onBackPressed();
                } else {
                    top().onBackPressed();
                }
                break;
            case "menu":
                String item = line.substring(5).trim();
                int id = idOf(item);
                if (id == 0) {
                    android.view.Menu menu = shadowOf(top()).getOptionsMenu();
                    for (int i = 0; menu != null && i < menu.size(); i++) {
                        if (item.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                            id = menu.getItem(i).getItemId();
                        }
                    }
                }
                shadowOf(top()).clickMenuItem(id);
                break;
            case "row":
                AdapterView<?> list = (AdapterView<?>) find(words[1]);
                int position = Integer.parseInt(words[2]);
                list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                    list.getItemIdAtPosition(position));
                break;
            case "wait":
                settle(words.length > 1 ? Integer.parseInt(words[1]) : 5);
                break;
            case "screen":
                break;
            default:
                System.out.println(Start.HELP);
        }
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("(started " + type.getSimpleName() + ")");
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** Runs the main looper and lets background work finish, following started and finished activities. */
    private void settle(int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            // The main looper's clock follows the real one, so that delayed messages come due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent started = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                launch(started);
                continue;
            } else if (started != null) {
                System.out.println("(sent to another app: " + started + ")");
            }
            if (finishOne()) {
                continue;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** Takes one finished activity off the stack and hands its result to the one below it. */
    private boolean finishOne() {
        java.util.Iterator<ActivityController<? extends Activity>> it = stack.iterator();
        while (it.hasNext()) {
            ActivityController<? extends Activity> done = it.next();
            Activity finished = done.get();
            if (!finished.isFinishing()) {
                continue;
            }
            boolean wasTop = done == stack.peek();
            System.out.println("(finished " + finished.getClass().getSimpleName() + ")");
            it.remove();
            if (wasTop) {
                done.pause().stop();
            }
            done.destroy();
            if (stack.isEmpty()) {
                System.out.println("(the app closed)");
                System.exit(0);
            }
            if (wasTop) {
                stack.peek().restart();
                try {
                    shadowOf(top()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                        shadowOf(finished).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started with startActivity: nothing to hand back
                }
                stack.peek().resume();
            }
            return true;
        }
        return false;
    }

    private View find(String key) {
        int id = idOf(key);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View[] roots = dialog != null && dialog.isShowing()
            ? new View[] {dialog.getWindow().getDecorView(), top().getWindow().getDecorView()}
            : new View[] {top().getWindow().getDecorView()};
        for (View root : roots) {
            View found = id != 0 ? root.findViewById(id) : findText(root, key);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("no view " + key);
    }

    private View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private int idOf(String name) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        return res.getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    private void print() {
        System.out.println("== screen: " + top().getClass().getSimpleName());
        print(top().getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog: " + dialog.getClass().getSimpleName());
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = "";
        if (view.getId() != View.NO_ID) {
            try {
                name = "#" + view.getResources().getResourceEntryName(view.getId()) + " ";
            } catch (Resources.NotFoundException e) {
                name = "";
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!name.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + name + view.getClass().getSimpleName() + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
