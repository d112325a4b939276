/*
 * Checks the four device actions end to end through MainActivity's grid. After Launch.bindStandIn,
 * each action's reply dialog is awaited by title, and its text is compared with values built from
 * DEVICE and the stored device type. Without a stored password, Device Info and Device Reboot show
 * their failure string and never create a progress dialog. Device Load goes through a choice
 * dialog, where positive gives a full load, neutral a forced load and negative no request.
 */
package com.selnebex.unitermdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Version, Device Info, Device Load and Device Reboot, through MainActivity. */
public class DeviceJobsTest extends AppHarness {

    /**
     * Removes only the password and keeps the other three settings from storeSettings, so exactly
     * one setting is missing.
     */
    private static void forgetPassword() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .remove("password").commit();
    }

    @Test
    public void versionShowsTheServiceVerbiage() throws Exception {
        Launch.bindStandIn();
        storeSettings();
        startMain();

        tap("Version");
        AlertDialog version = awaitDialog("Version", 5000);
        assertEquals("Valnetro stand-in 1.0", message(version));
        press(version, DialogInterface.BUTTON_POSITIVE);
        // The positive button dismisses the Version dialog.
        assertFalse(version.isShowing());
    }

    @Test
    public void deviceInfoShowsEveryReplyKey() throws Exception {
        Launch.bindStandIn();
        storeSettings();
        startMain();

        tap("Device Info");
        String response = message(awaitDialog("Response", 5000));
        // Each key is matched together with its trailing newline, so a value that only starts with
        // the expected text fails. The whole response is the assertion message.
        assertTrue(response, response.contains("u_device = " + DEVICE + "\n"));
        assertTrue(response, response.contains("u_devicetype = BTR100\n"));
        assertTrue(response, response.contains("model = Pocket Bluetooth Reader\n"));
        // The progress dialog was created for the request and is hidden once the reply arrives,
        // unlike the failure tests, where it stays null.
        assertFalse(main.progressDialog.isShowing());
    }

    @Test
    public void deviceInfoWithASettingMissingSendsNothing() {
        storeSettings();
        forgetPassword();
        startMain();

        tap("Device Info");
        assertTrue(message(latest()).startsWith(main.getString(R.string.deviceinfo_failure)));
        // Null means no progress dialog was ever created, so the request stopped before it was
        // sent.
        assertNull(main.progressDialog);
    }

    @Test
    public void deviceLoadSendsFullOrForce() throws Exception {
        Launch.bindStandIn();
        storeSettings();
        startMain();

        tap("Device Load");
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog full = awaitDialog("DeviceLoad", 5000);
        // The message is "key: value" lines for u_errorcode, code and verbiage. code prints as
        // null because this reply carries none.
        assertEquals("u_errorcode: SUCCESS\ncode: null\nverbiage: Full load of " + DEVICE + " done", message(full));
        press(full, DialogInterface.BUTTON_POSITIVE);

        tap("Device Load");
        press(latest(), DialogInterface.BUTTON_NEUTRAL);
        // The neutral choice gives a forced load; only the verbiage suffix is checked.
        assertTrue(message(awaitDialog("DeviceLoad", 5000)).endsWith("Forced load of " + DEVICE + " done"));
        assertFalse(main.progressDialog.isShowing());

        tap("Device Load");
        AlertDialog choice = latest();
        press(choice, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(choice.isShowing());
        // The same dialog is still the latest, which shows the negative choice opened nothing new.
        assertTrue(latest() == choice);
    }

    @Test
    public void deviceRebootShowsTheResponse() throws Exception {
        Launch.bindStandIn();
        storeSettings();
        startMain();

        tap("Device Reboot");
        String response = message(awaitDialog("Response", 5000));
        assertTrue(response, response.contains("verbiage = Rebooting " + DEVICE + "\n"));
    }

    @Test
    public void deviceRebootWithASettingMissingSendsNothing() {
        storeSettings();
        forgetPassword();
        startMain();

        tap("Device Reboot");
        assertTrue(message(latest()).startsWith(main.getString(R.string.devicereboot_failure)));
        assertNull(main.progressDialog);
    }
}
