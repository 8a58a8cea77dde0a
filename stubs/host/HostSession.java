/*
 * Stand-in for the phone, driven by Start: one Robolectric session that shows the app's screens as
 * text and feeds them taps, typing, back and menu choices read from standard input. The system's
 * permission dialog is shown as a line and answered with allow / deny, the contacts app's picker
 * likewise with pick N / back. The phone's browser shows the stand-in's pages (type / tap / back on
 * their form) and hands a link it is sent to the app whose manifest registers it.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.KeyEvent;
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
import org.robolectric.shadows.ShadowListPopupWindow;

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
        // leak reports (CloseGuard) go to a developer who turns them on; the phone's user sees none
        dalvik.system.CloseGuard.setReporter((message, allocation) -> { });
        // the phone is in touch mode from the user's first touch (the launcher's tap): a new screen's views hold no focus
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // mediastore.images=N or FOLDER:N,...: the phone's photos (the user allows the app to read them).
        MediaStoreStandIn.install();
        // the phone's shared storage is mounted (Robolectric starts with it removed)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // with free space on it (Robolectric's file systems report none): 2 GB of 4 KB blocks
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1_000_000, 500_000, 500_000);
        String images = System.getProperty("mediastore.images");
        if (images != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.ACCESS_MEDIA_LOCATION);
            System.out.println("media store: " + MediaStoreStandIn.place(RuntimeEnvironment.getApplication(), images));
        }
        // contacts=Name:addr[;addr],...: the phone's contacts (the user allows the app to read them).
        ContactsStandIn.install();
        String contacts = System.getProperty("contacts");
        if (contacts != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
            ContactsStandIn.place(RuntimeEnvironment.getApplication(), contacts);
        }
        // the phone's app store, which opens an app's store page from a market:// link
        android.content.pm.ResolveInfo store = new android.content.pm.ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.AppPage";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
            android.net.Uri.parse("market://details?id=" + RuntimeEnvironment.getApplication().getPackageName())), store);
        // host.apps=NAME[,NAME...]: the phone's other apps that take shared text
        for (String name : System.getProperty("host.apps", "").split(",")) {
            if (name.isEmpty()) {
                continue;
            }
            android.content.pm.PackageInfo app = new android.content.pm.PackageInfo();
            app.packageName = "app." + name.toLowerCase(java.util.Locale.ROOT);
            app.applicationInfo = new android.content.pm.ApplicationInfo();
            app.applicationInfo.packageName = app.packageName;
            app.applicationInfo.nonLocalizedLabel = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
            android.content.pm.ResolveInfo sharing = new android.content.pm.ResolveInfo();
            sharing.activityInfo = new android.content.pm.ActivityInfo();
            sharing.activityInfo.packageName = app.packageName;
            sharing.activityInfo.name = app.packageName + ".Share";
            sharing.activityInfo.applicationInfo = app.applicationInfo;
            sharing.nonLocalizedLabel = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), sharing);
        }
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // host.share=FILE[,FILE...]: another app shares these files with the app instead of the launcher starting it.
        String share = System.getProperty("host.share");
        if (share != null) {
            java.util.ArrayList<android.net.Uri> uris = new java.util.ArrayList<>();
            for (String path : share.split(",")) {
                uris.add(android.net.Uri.fromFile(new java.io.File(path).getAbsoluteFile()));
            }
            launcher = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
                .setClassName(RuntimeEnvironment.getApplication(), launcher.getComponent().getClassName())
                .setType("image/jpeg");
            if (uris.size() == 1) {
                launcher.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                launcher.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
        }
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
        // the browser's open page takes type, tap and back
        if (pageUrl != null && pageCommand(words, line)) {
            return;
        }
        switch (words[0]) {
            case "tap":
                // A finger's tap reaches the nearest clickable view under it.
                View tapped = find(line.substring(4).trim());
                while (!tapped.isClickable() && tapped.getParent() instanceof View
                    && !(tapped.getParent() instanceof android.widget.AbsListView)) {
                    tapped = (View) tapped.getParent();
                }
                // a list's row: the list takes the tap as a click on that row
                if (!tapped.isClickable() && tapped.getParent() instanceof android.widget.AbsListView) {
                    android.widget.AbsListView rows = (android.widget.AbsListView) tapped.getParent();
                    int row = rows.getPositionForView(tapped);
                    rows.performItemClick(tapped, row, rows.getItemIdAtPosition(row));
                    break;
                }
                // a disabled control takes no tap
                if (tapped.isEnabled()) {
                    tapped.performClick();
                } else {
                    System.out.println("(not enabled)");
                }
                break;
            case "type":
                View typed = find(words[1]);
                if (typed instanceof android.widget.RatingBar) {
                    // a finger on the stars
                    ((android.widget.RatingBar) typed).setRating(Float.parseFloat(words[2]));
                } else {
                    ((EditText) typed).setText(words.length > 2 ? words[2] : "");
                }
                break;
            case "touch":
                // a finger's touch on the view itself, for views that act on the touch, not the click
                View touched = find(line.substring(6).trim());
                long now = android.os.SystemClock.uptimeMillis();
                for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
                    android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action,
                        touched.getWidth() / 2f, touched.getHeight() / 2f, 0);
                    touched.dispatchTouchEvent(event);
                    event.recycle();
                }
                break;
            case "date":
                // the open date picker turned to YYYY-MM-DD
                String[] ymd = words[1].split("-");
                ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(
                    Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                break;
            case "pick":
                answerPick(ContactsStandIn.pick(RuntimeEnvironment.getApplication(), Integer.parseInt(words[1])));
                break;
            case "back":
                if (picking != null) {
                    answerPick(null); // the contacts app's back: nothing picked
                    break;
                }
                // an open drop-down list closes first
                if (shownPopup() != null) {
                    shownPopup().dismiss();
                    break;
                }
                // the back key, pressed and let go, handed to the window's root view as the phone does: an open
                // action mode (the framework's or AppCompat's, through the window's callback) closes first
                Dialog dialog = shownDialog();
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                    (dialog != null ? dialog.getWindow() : top().getWindow()).getDecorView().dispatchKeyEvent(key);
                }
                break;
            case "menu":
                String item = line.substring(5).trim();
                int id = idOf(item);
                // an open action mode's menu first (its overflow items have no view to tap)
                android.view.Menu mode = actionModeMenu();
                for (int i = 0; mode != null && i < mode.size(); i++) {
                    if (mode.getItem(i).getItemId() == id || item.equals(String.valueOf(mode.getItem(i).getTitle()))) {
                        // a hidden item has nothing to tap, a disabled one takes no tap
                        if (!mode.getItem(i).isVisible()) {
                            System.out.println("(not shown)");
                        } else if (!mode.getItem(i).isEnabled()) {
                            System.out.println("(not enabled)");
                        } else {
                            mode.performIdentifierAction(mode.getItem(i).getItemId(), 0);
                        }
                        return;
                    }
                }
                if (id == 0) {
                    android.view.Menu menu = shadowOf(top()).getOptionsMenu();
                    for (int i = 0; menu != null && i < menu.size(); i++) {
                        if (item.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                            id = menu.getItem(i).getItemId();
                        }
                    }
                }
                android.view.Menu options = shadowOf(top()).getOptionsMenu();
                if (options != null && options.findItem(id) != null && !options.findItem(id).isEnabled()) {
                    System.out.println("(not enabled)");
                    break;
                }
                shadowOf(top()).clickMenuItem(id);
                break;
            case "row":
                int position = Integer.parseInt(words[2]);
                // "row popup N": the open drop-down list (e.g. the action bar's list of kinds)
                if ("popup".equals(words[1]) && shownPopup() != null) {
                    shownPopup().performItemClick(position);
                    break;
                }
                // "row dialog N": the open dialog's list (its id is the framework's own)
                Dialog open = shownDialog();
                AdapterView<?> list = "dialog".equals(words[1]) && open instanceof android.app.AlertDialog
                    ? ((android.app.AlertDialog) open).getListView() : null;
                list = list != null ? list : findList(top().getWindow().getDecorView(), idOf(words[1]), position);
                list = list != null ? list : findList(top().getWindow().getDecorView(), frameworkId(words[1]), position);
                View shown = list != null ? list : find(words[1]);
                if (!(shown instanceof AdapterView)) {
                    // the app's own list views: their row views take the click
                    ((ViewGroup) shown).getChildAt(position).performClick();
                    break;
                }
                list = (AdapterView<?>) shown;
                if (list instanceof android.widget.Spinner) {
                    // a spinner's row is chosen, not clicked
                    list.setSelection(position);
                    break;
                }
                list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                    list.getItemIdAtPosition(position));
                break;
            case "wait":
                settle(words.length > 1 ? Integer.parseInt(words[1]) : 5);
                break;
            case "screen":
                break;
            case "allow":
            case "deny":
                answerPermissions(words[0].equals("allow"));
                break;
            default:
                System.out.println(Start.HELP);
        }
    }

    /** The menu of the top activity's open action mode, null if none is open. */
    private android.view.Menu actionModeMenu() {
        if (!(top() instanceof androidx.appcompat.app.AppCompatActivity)) {
            return null;
        }
        try {
            Object delegate = ((androidx.appcompat.app.AppCompatActivity) top()).getDelegate();
            java.lang.reflect.Field field = delegate.getClass().getDeclaredField("mActionMode");
            field.setAccessible(true);
            Object mode = field.get(delegate);
            return mode == null ? null : ((androidx.appcompat.view.ActionMode) mode).getMenu();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // A page of the browser over the app closes when a screen of the app comes forward.
        boolean covered = pageUrl != null;
        if (covered) {
            System.out.println("(the browser's page closes: " + pageUrl + ")");
        }
        pageUrl = null;
        if (bringForward(type, intent, covered)) {
            return;
        }
        System.out.println("(started " + type.getSimpleName() + ")");
        // The flags the phone's activity manager applies: CLEAR_TASK with NEW_TASK closes the whole task,
        // CLEAR_TOP closes the topmost instance of the same activity and everything above it.
        int flags = intent.getFlags();
        int clear = 0;
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            clear = stack.size();
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int i = 0;
            for (ActivityController<? extends Activity> c : stack) {
                i++;
                if (c.get().getClass() == type) {
                    clear = i;
                    break;
                }
            }
        }
        closeTop(clear, covered);
        if (clear == 0 && !stack.isEmpty() && !covered) {
            stack.peek().pause().stop();
        }
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** Closes that many screens from the top of the stack; the top one, when shown, pauses and stops first. */
    private void closeTop(int count, boolean covered) {
        for (int i = 0; i < count; i++) {
            ActivityController<? extends Activity> closed = stack.pop();
            System.out.println("(finished " + closed.get().getClass().getSimpleName() + ")");
            if (i == 0 && !covered) {
                closed.pause().stop();
            }
            closed.destroy();
        }
    }

    /**
     * The manifest's launch mode, as the phone's activity manager applies it: a singleTask activity in
     * the stack, or a singleTop one on top (or under a CLEAR_TOP start), takes the intent in onNewIntent
     * once the screens above it close, and resumes. False when a new instance is to start.
     */
    private boolean bringForward(Class<? extends Activity> type, Intent intent, boolean covered) throws Exception {
        int flags = intent.getFlags();
        int mode;
        try {
            mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            mode = android.content.pm.ActivityInfo.LAUNCH_MULTIPLE;
        }
        int above = 0;
        ActivityController<? extends Activity> running = null;
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getClass() == type) {
                running = c;
                break;
            }
            above++;
        }
        boolean singleTask = mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK
            || mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        boolean singleTop = mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (running == null || (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0
            || !singleTask && !(singleTop && ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || above == 0 && !covered))) {
            return false;
        }
        System.out.println("(" + type.getSimpleName() + " takes the new intent)");
        closeTop(above, covered);
        // on top and resumed: paused for the intent; under other screens or the browser: stopped, so it restarts
        boolean shown = above == 0 && !covered;
        if (shown) {
            running.pause();
        }
        running.newIntent(intent);
        if (!shown) {
            running.restart();
        }
        running.resume();
        return true;
    }

    private final Deque<Intent> startedInOrder = new ArrayDeque<>();

    /** Runs the main looper and lets background work finish, following started and finished activities. */
    private void settle(int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            // The main looper's clock follows the real one, so that delayed messages come due.
            runClock(100);
            // the activities started since, taken in the order they were started (Robolectric hands the last first)
            Deque<Intent> since = new ArrayDeque<>();
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                since.addFirst(next);
            }
            startedInOrder.addAll(since);
            Intent started = startedInOrder.pollFirst();
            if (started != null && started.getComponent() != null
                && started.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                launch(started);
                continue;
            } else if (started != null && android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                continue; // the system's permission dialog: print shows it, allow / deny answer it
            } else if (started != null && Intent.ACTION_PICK.equals(started.getAction())
                && android.provider.ContactsContract.Contacts.CONTENT_URI.equals(started.getData())) {
                picking = started; // the contacts app's picker: print shows it, pick / back answer it
                pickingFor = top();
                continue;
            } else if (started != null && browse(started)) {
                continue; // a page of the stand-in: the phone's browser shows it
            } else if (started != null) {
                System.out.println("(sent to another app: " + started + ")");
            }
            // the phone asks nothing when all the permissions asked for are granted already
            Activity asking = askingPermissions();
            if (asking != null && notGranted(shadowOf(asking).getLastRequestedPermission()).isEmpty()) {
                answerPermissions(true);
                continue;
            }
            if (finishOne() || runServices()) {
                continue;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Runs the main looper's clock on by that many milliseconds, each message when it comes due, but at
     * most a bounded number of messages: work that never rests (an animation that restarts at once) keeps
     * the clock where it is, and the phone still takes the next touch.
     */
    private static void runClock(long millis) {
        org.robolectric.shadows.ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = android.os.SystemClock.uptimeMillis() + millis;
        for (int messages = 0; messages < 2000; messages++) {
            if (main.isIdle()) {
                long next = main.getNextScheduledTaskTime().toMillis();
                if (next == 0 || next > end) {
                    org.robolectric.shadows.ShadowSystemClock.advanceBy(
                        java.time.Duration.ofMillis(Math.max(0, end - android.os.SystemClock.uptimeMillis())));
                    return;
                }
                org.robolectric.shadows.ShadowSystemClock.advanceBy(
                    java.time.Duration.ofMillis(Math.max(0, next - android.os.SystemClock.uptimeMillis())));
            }
            main.runOneTask();
        }
    }

    private Intent picking;
    private Activity pickingFor;

    /** Hands the open contact picker's answer (the picked contact's uri, null for back) to the activity that started it. */
    private void answerPick(android.net.Uri contact) {
        if (picking == null) {
            throw new IllegalStateException("no contact picker");
        }
        Intent request = picking;
        picking = null;
        stack.peek().pause();
        shadowOf(pickingFor).receiveResult(request, contact != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
            contact != null ? new Intent().setData(contact) : null);
        stack.peek().resume();
    }

    // ------------------------------------------------------------------ the phone's browser

    /** The URL of the browser's open page, null while none is open; its text, form fields (name: value), their types, form and button. */
    private String pageUrl;
    private final java.util.List<String> pageText = new java.util.ArrayList<>();
    private final java.util.Map<String, String> pageFields = new java.util.LinkedHashMap<>();
    private final java.util.Map<String, String> pageTypes = new java.util.HashMap<>();
    private String pageAction;
    private String pageButton;

    /** A VIEW intent (or custom tab) for a URL of the stand-in opens in the browser, over the app; false for other intents. */
    private boolean browse(Intent intent) throws Exception {
        String server = System.getProperty("mypt.server.url");
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || server == null || intent.getDataString() == null
            || !intent.getDataString().startsWith(server + "/")) {
            return false;
        }
        if (pageUrl == null) {
            stack.peek().pause().stop();
        }
        System.out.println("(opened in the browser: " + intent.getDataString() + ")");
        openPage(intent.getDataString(), null);
        return true;
    }

    /** Fetches the URL (posting the form's fields when given), follows a redirect, and shows the page or delivers an app's link. */
    private void openPage(String url, String form) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        http.setInstanceFollowRedirects(false);
        if (form != null) {
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            http.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        int status = http.getResponseCode();
        String location = http.getHeaderField("Location");
        if (status / 100 == 3 && location != null) {
            String next = java.net.URI.create(url).resolve(location).toString();
            if (next.startsWith("http:") || next.startsWith("https:")) {
                openPage(next, null);
            } else {
                deliverLink(next);
            }
            return;
        }
        java.io.InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
        String html = in == null ? "" : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        // the page: its text, and its form's fields and button
        pageUrl = url;
        pageFields.clear();
        pageTypes.clear();
        java.util.regex.Matcher input = java.util.regex.Pattern.compile("(?is)<input([^>]*)>").matcher(html);
        while (input.find()) {
            String type = String.valueOf(attribute(input.group(1), "type")).toLowerCase(java.util.Locale.ROOT);
            String value = attribute(input.group(1), "value");
            if (attribute(input.group(1), "name") != null) {
                pageFields.put(attribute(input.group(1), "name"), value == null ? "" : value);
                pageTypes.put(attribute(input.group(1), "name"), type);
            }
        }
        java.util.regex.Matcher button = java.util.regex.Pattern.compile("(?is)<button[^>]*>(.*?)</button>").matcher(html);
        pageButton = button.find() ? plain(button.group(1)).trim() : null;
        java.util.regex.Matcher formTag = java.util.regex.Pattern.compile("(?is)<form([^>]*)>").matcher(html);
        String attrs = formTag.find() ? formTag.group(1) : "";
        String action = attribute(attrs, "action");
        pageAction = action == null ? url : java.net.URI.create(url).resolve(action).toString();
        pageText.clear();
        String text = html.replaceAll("(?is)<button[^>]*>.*?</button>", "")
            .replaceAll("(?i)<(br|/p|/h\\d|/div|/li|/tr|/title)[^>]*>", "\n");
        for (String line : plain(text).split("\n")) {
            if (!line.trim().isEmpty()) {
                pageText.add(line.trim());
            }
        }
    }

    /** The value of an HTML attribute (name="value"), null if absent. */
    private static String attribute(String attrs, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\b" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(attrs);
        return m.find() ? plain(m.group(1)) : null;
    }

    /** HTML without its tags and with its entities read. */
    private static String plain(String html) {
        return html.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&#39;", "'").replace("&amp;", "&");
    }

    /**
     * A link the page sends the phone to, delivered as the phone delivers it: the package manager picks the
     * activity whose intent filter takes it (the app's manifest decides), and that activity starts or takes it.
     */
    private void deliverLink(String link) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        java.util.List<android.content.pm.ResolveInfo> apps = RuntimeEnvironment.getApplication().getPackageManager()
            .queryIntentActivities(intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        if (apps.isEmpty()) {
            System.out.println("(no app takes " + link + ")");
        } else if (!apps.get(0).activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            System.out.println("(sent to another app: " + intent + ")");
        } else {
            // the browser starts the app from outside its task
            launch(intent.setClassName(apps.get(0).activityInfo.packageName, apps.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** type, tap and back on the browser's open page; false for other commands. */
    private boolean pageCommand(String[] words, String line) throws Exception {
        switch (words[0]) {
            case "type":
                if (!pageFields.containsKey(words[1])) {
                    throw new IllegalArgumentException("no field " + words[1] + " on the page");
                }
                pageFields.put(words[1], words.length > 2 ? words[2] : "");
                return true;
            case "tap":
                if (pageButton == null || !pageButton.equals(line.substring(4).trim())) {
                    throw new IllegalArgumentException("no button " + line.substring(4).trim() + " on the page");
                }
                StringBuilder form = new StringBuilder();
                for (java.util.Map.Entry<String, String> field : pageFields.entrySet()) {
                    form.append(form.length() == 0 ? "" : "&").append(java.net.URLEncoder.encode(field.getKey(), "UTF-8"))
                        .append('=').append(java.net.URLEncoder.encode(field.getValue(), "UTF-8"));
                }
                // the form is posted
                openPage(pageAction, form.toString());
                return true;
            case "back":
                // the browser closes and the app's screen comes back
                pageUrl = null;
                stack.peek().restart().resume();
                return true;
            default:
                return false;
        }
    }

    private void printPage() {
        System.out.println("== browser: " + pageUrl + " (type <field> <text> | tap <button> | back)");
        for (String line : pageText) {
            System.out.println("  " + line);
        }
        for (java.util.Map.Entry<String, String> field : pageFields.entrySet()) {
            System.out.println("  field " + field.getKey() + " \""
                + (pageTypes.get(field.getKey()).equals("password") ? field.getValue().replaceAll(".", "*") : field.getValue()) + "\"");
        }
        if (pageButton != null) {
            System.out.println("  button \"" + pageButton + "\"");
        }
    }

    private final java.util.Set<org.robolectric.shadows.ShadowActivity.PermissionsRequest> answered =
        java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** The top activity if its last permission request is unanswered, else null. */
    private Activity askingPermissions() {
        if (stack.isEmpty()) {
            return null;
        }
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        return request != null && !answered.contains(request) ? top() : null;
    }

    private static java.util.List<String> notGranted(org.robolectric.shadows.ShadowActivity.PermissionsRequest request) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (String name : request.requestedPermissions) {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(name) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Answers the system's permission dialog as the phone does: grants the permissions (allow) or marks
     * them for a rationale (deny), and hands the result to the top activity that asked through its
     * activity result (Activity.dispatchActivityResult, which calls onRequestPermissionsResult; a
     * FragmentActivity passes a fragment's request on to it), pausing and resuming it around the result.
     */
    private void answerPermissions(boolean allow) throws Exception {
        Activity asking = askingPermissions();
        if (asking == null) {
            throw new IllegalStateException("no system dialog");
        }
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        answered.add(request);
        android.app.Application app = RuntimeEnvironment.getApplication();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String name = request.requestedPermissions[i];
            if (allow) {
                shadowOf(app).grantPermissions(name);
            } else if (app.checkSelfPermission(name) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(name, true);
            }
            results[i] = app.checkSelfPermission(name);
        }
        Intent data = new Intent()
            .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        stack.peek().pause();
        java.lang.reflect.Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult",
            String.class, int.class, int.class, Intent.class, String.class);
        dispatch.setAccessible(true);
        dispatch.invoke(asking, "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data, "host");
        stack.peek().resume();
    }

    private final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services =
        new java.util.HashMap<>();
    private int startId;

    /**
     * Runs the services the app starts (create once, then a start command each, with rising start ids)
     * and ends those stopped by the app or by stopSelf with the latest start id; tells the activity
     * manager the app's task, top activity and running services, as the phone would.
     */
    private boolean runServices() throws Exception {
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = stack.isEmpty() ? null : top().getComponentName();
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(java.util.List.of(task));
        java.util.List<android.app.ActivityManager.RunningServiceInfo> running = new java.util.ArrayList<>();
        for (String name : services.keySet()) {
            android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
            info.service = new android.content.ComponentName(RuntimeEnvironment.getApplication(), name);
            running.add(info);
        }
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(android.content.Context.ACTIVITY_SERVICE)).setServices(running);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null) {
            String name = started.getComponent().getClassName();
            if (!services.containsKey(name)) {
                System.out.println("(service " + started.getComponent().getShortClassName() + " started)");
                services.put(name, Robolectric.buildService(
                    Class.forName(name).asSubclass(android.app.Service.class), started).create());
            }
            services.get(name).withIntent(started).startCommand(0, ++startId);
            return true;
        }
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        for (java.util.Iterator<java.util.Map.Entry<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>>>
                 it = services.entrySet().iterator(); it.hasNext(); ) {
            java.util.Map.Entry<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> entry = it.next();
            org.robolectric.shadows.ShadowService shadow = shadowOf(entry.getValue().get());
            if ((stopped != null && stopped.getComponent().getClassName().equals(entry.getKey()))
                || (shadow.isStoppedBySelf() && shadow.getStopSelfId() == startId)) {
                System.out.println("(service " + entry.getValue().get().getClass().getSimpleName() + " ended)");
                it.remove();
                entry.getValue().destroy();
                return true;
            }
        }
        return false;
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
        Dialog dialog = shownDialog();
        View[] roots = dialog != null
            ? new View[] {dialog.getWindow().getDecorView(), top().getWindow().getDecorView()}
            : new View[] {top().getWindow().getDecorView()};
        for (View root : roots) {
            View found = id != 0 ? findShown(root, id) : findText(root, key);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("no shown view " + key);
    }

    /** The dialog on top: the last one shown that still shows (one shown after it may be closed already), or null. */
    private static Dialog shownDialog() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The open drop-down list, or null. */
    private static android.widget.ListPopupWindow shownPopup() {
        android.widget.ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    /** The first shown view of that id (a hidden fragment keeps its views under the same ids). */
    private View findShown(View view, int id) {
        if (!onScreen(view)) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findShown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Whether a finger can reach the view: it is visible and, in a pager, on the pager's current page (the
     * phone draws the pager's scroll to it; Robolectric draws nothing, so the scroll itself stays behind).
     */
    private static boolean onScreen(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (!(view.getParent() instanceof androidx.viewpager.widget.ViewPager)
            || ((androidx.viewpager.widget.ViewPager.LayoutParams) view.getLayoutParams()).isDecor) {
            return true;
        }
        try {
            java.lang.reflect.Field page = androidx.viewpager.widget.ViewPager.LayoutParams.class.getDeclaredField("position");
            page.setAccessible(true);
            return page.getInt(view.getLayoutParams()) == ((androidx.viewpager.widget.ViewPager) view.getParent()).getCurrentItem();
        } catch (ReflectiveOperationException e) {
            return true;
        }
    }

    /** The list of that id holding that row (a preference screen has an empty header list of the same id). */
    private AdapterView<?> findList(View view, int id, int position) {
        if (!onScreen(view)) {
            return null;
        }
        if (view instanceof AdapterView && view.getId() == id && ((AdapterView<?>) view).getCount() > position) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = findList(((ViewGroup) view).getChildAt(i), id, position);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View findText(View view, String text) {
        if (!onScreen(view)) {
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

    /** The id of that name in the app, else in the framework (such as a dialog's button1). */
    private int idOf(String name) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int id = res.getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        id = id != 0 ? id : res.getIdentifier(name, "id", "android");
        return id != 0 ? id : frameworkId(name);
    }

    /** The framework's public id of that name (list, button1), 0 if there is none. */
    private static int frameworkId(String name) {
        try {
            return android.R.id.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

    private void print() {
        // the browser's open page covers the app's screen
        if (pageUrl != null) {
            printPage();
            return;
        }
        System.out.println("== screen: " + top().getClass().getSimpleName());
        print(top().getWindow().getDecorView(), "  ");
        Dialog dialog = shownDialog();
        if (dialog != null) {
            System.out.println("== dialog: " + dialog.getClass().getSimpleName());
            print(dialog.getWindow().getDecorView(), "  ");
        }
        android.widget.ListPopupWindow popup = shownPopup();
        if (popup != null && popup.getListView() != null) {
            System.out.println("== popup (row popup N)");
            android.widget.ListAdapter rows = popup.getListView().getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                print(rows.getView(i, null, popup.getListView()), "  " + i + " ");
            }
        }
        Activity asking = askingPermissions();
        if (asking != null) {
            System.out.println("== system dialog: allow " + String.join(", ",
                notGranted(shadowOf(asking).getLastRequestedPermission())) + "? (allow | deny)");
        }
        if (picking != null) {
            System.out.println("== contacts: " + ContactsStandIn.list(RuntimeEnvironment.getApplication()) + " (pick N | back)");
        }
    }

    private void print(View view, String indent) {
        if (!onScreen(view)) {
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
        if (view instanceof android.widget.RatingBar) {
            text += " [" + ((android.widget.RatingBar) view).getRating() + " stars]";
        }
        // A ticked box or chosen row says so.
        if (view instanceof android.widget.Checkable && ((android.widget.Checkable) view).isChecked()) {
            text += " [checked]";
        }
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
