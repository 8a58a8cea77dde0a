/*
 * Stand-in for the phone: the host part that Robolectric lacks (a screen, a finger and a browser). It starts the
 * photo-service stand-in on 127.0.0.1, points the app at it, launches the app's launcher activity in
 * Robolectric the way a launcher does, prints the screen and reads one command a line from standard
 * input. No class of the app is replaced or called around. Commands: see HELP below.
 */
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Start {

    static final String HELP = "commands: tap <id|text> | touch <id|text> | type <id> <text|stars> | date YYYY-MM-DD (the open date picker)"
        + " | back | menu <id|title>"
        + " | row <list id|dialog|popup> <position> | wait [seconds] | allow | deny (the system's permission dialog)"
        + " | pick N | back (the contacts picker)"
        + " | type <field> <text> | tap <button> | back (the browser's page)"
        + " | screen | quit";

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // spinners report a selection as a phone does (once, after layout), not on every setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        DeviceKeyStore.install();
        Result result = new JUnitCore().run(HostSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
