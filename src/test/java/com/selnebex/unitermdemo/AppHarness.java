/*
 * Base for tests that run MainActivity under Robolectric the way a user would. Subclasses store
 * the four settings with storeSettings, start the activity with startMain, which keeps it in main,
 * then tap grid buttons and press dialog buttons. tap and press idle the main looper after each
 * click, so posted work and new dialogs are in place before any assertion. Replies that arrive
 * later are waited for by dialog title with awaitDialog, and the card-wait system property is
 * cleared after every test.
 */
package com.selnebex.unitermdemo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Drives MainActivity as a user does: taps grid buttons, fills dialogs, waits for replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /**
     * Stored as deviceIdentifier by storeSettings; tests build expected reply text from it, such
     * as "u_device = " + DEVICE.
     */
    static final String DEVICE = "BT:00:11:22:33:44:55";
    /**
     * Set by startMain; tap and the subclasses' checks, such as main.progressDialog, read this
     * instance, so startMain must run first.
     */
    MainActivity main;

    @After
    public void resetCardWait() {
        // System properties are process-wide, so a value set by one test would otherwise still be
        // there for the next test in the same JVM.
        System.clearProperty("valnetro.cardwait.ms");
    }

    static void storeSettings() {
        // commit writes synchronously, so the values are already stored when MainActivity reads
        // them during setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", "user").putString("password", "secret")
                .putString("deviceIdentifier", DEVICE).putString("deviceType", "BTR100")
                .commit();
    }

    MainActivity startMain() {
        // setup() runs the activity through create, start and resume, so the grid and any startup
        // checks are done when this returns.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    void tap(String label) {
        GridView grid = main.findViewById(R.id.actions_grid);
        // The whole label must match exactly. A label with no matching child fails the test with
        // an AssertionError instead of quietly doing nothing.
        for (int i = 0; i < grid.getChildCount(); i++) {
            Button button = (Button) grid.getChildAt(i);
            if (button.getText().toString().equals(label)) {
                button.performClick();
                // Idling runs what the click posted, such as showing a dialog, before the caller
                // looks at latest().
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** The dialog shown last, after the main looper has run. */
    static AlertDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        // The cast throws if the last dialog is not an AlertDialog; if no dialog has been shown,
        // null passes through unchanged.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void enterAmount(AlertDialog dialog, String amount) {
        ((EditText) dialog.findViewById(R.id.amount)).setText(amount);
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the latest showing dialog with this title. */
    static AlertDialog awaitDialog(String title, long millis) throws InterruptedException {
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand the match back.
        AlertDialog[] found = new AlertDialog[1];
        boolean shown = Launch.idleUntil(() -> {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // Searching from the end picks the newest showing dialog with the title, so an older
            // one from an earlier step is passed over.
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                Dialog dialog = dialogs.get(i);
                // contentEquals compares the characters, because the shadow's title is a
                // CharSequence that need not be a String.
                if (dialog.isShowing() && title.contentEquals(shadowOf(dialog).getTitle())) {
                    found[0] = (AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        }, millis);
        // On timeout found[0] is still null; the assert fails the test with the title in its
        // message instead of returning null.
        assertTrue("no " + title + " dialog", shown);
        return found[0];
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
