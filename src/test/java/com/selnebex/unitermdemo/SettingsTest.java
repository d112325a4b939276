/*
 * Checks SettingsActivity's two ListPreferences, deviceIdentifier and deviceType, which it fills
 * from replies. One test reaches the activity through MainActivity's menu and waits for both lists
 * after Launch.bindStandIn and Launch.bond. Another feeds CSV text straight into onBluetoothList
 * and onDeviceTypes, to pin which rows are kept and what gets stored. A third starts the activity
 * with no service bound and expects a toast and empty lists.
 */
package com.selnebex.unitermdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** SettingsActivity and the rules its two lists rest on. */
public class SettingsTest extends AppHarness {

    /**
     * Set by startSettings; list reads the fragment from this activity, so startSettings must come
     * first.
     */
    private SettingsActivity settings;

    private SettingsActivity startSettings(Intent intent) {
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return settings;
    }

    private ListPreference list(String key) {
        SettingsFragment fragment =
                (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.settings_content);
        return (ListPreference) fragment.findPreference(key);
    }

    private void skipStartedActivities() {
        // Each call pops one started intent, so the loop ends once none are left. It needs main to
        // be set.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // Drains what earlier steps started, such as SettingsActivity when no device was stored.
        }
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void menuOpensSettingsWhichFillsTheListsFromTheService() throws Exception {
        Launch.bindStandIn();
        Launch.bond("Pocket Reader", "00:11:22:33:44:55");
        storeSettings();
        // Removing both device keys makes MainActivity start SettingsActivity on launch.
        // skipStartedActivities then drops that intent, so the intent from the menu is the next
        // one.
        prefs().edit().remove("deviceIdentifier").remove("deviceType").commit();
        startMain();
        skipStartedActivities();

        shadowOf(main).clickMenuItem(R.id.settings);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        startSettings(next);
        ListPreference devices = list("deviceIdentifier");
        ListPreference types = list("deviceType");
        // The lists fill later, so this waits until both have entries. Its result is not asserted;
        // the array checks below fail instead if the wait timed out.
        Launch.idleUntil(() -> devices.getEntries() != null && types.getEntries() != null, 5000);
        // The entry is the bonded name, and the entry value is the bonded address with BT: in
        // front.
        assertArrayEquals(new CharSequence[] {"Pocket Reader"}, devices.getEntries());
        assertArrayEquals(new CharSequence[] {"BT:00:11:22:33:44:55"}, devices.getEntryValues());
        assertArrayEquals(new CharSequence[] {"Pocket Bluetooth Reader", "Dual Link Reader"}, types.getEntries());
        assertArrayEquals(new CharSequence[] {"BTR100", "DUO300"}, types.getEntryValues());
        // Both keys were removed earlier, so these stored values come from the filled lists: the
        // only device and the first type.
        assertEquals("BT:00:11:22:33:44:55", prefs().getString("deviceIdentifier", ""));
        assertEquals("BTR100", prefs().getString("deviceType", ""));

        skipStartedActivities();
        // A new MainActivity now finds both keys and starts nothing.
        startMain();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void listsKeepOnlyUsableRecordsAndTheStoredChoice() {
        // Stores a type that the CSV below does not offer, to show that a stored choice survives
        // even when it is not in the list.
        prefs().edit().putString("deviceType", "DUO300").commit();
        startSettings(new Intent());

        // Row by row: the quoted name keeps its comma; the row with an empty name is dropped; the
        // row with no mac is dropped; the row with an empty uid is kept without a uid suffix. So
        // the values are "BT:" + mac, plus "," + uid when uid is present, for example
        // BT:00:11:22:33:44:55,7.
        settings.onBluetoothList("name,mac,uid\n"
                + "\"Reader, front\",00:11:22:33:44:55,7\n"
                + ",66:77:88:99:AA:BB,3\n"
                + "No Mac,,4\n"
                + "Back,CC:DD:EE:FF:00:11,\n");
        assertArrayEquals(new CharSequence[] {"Reader, front", "Back"}, list("deviceIdentifier").getEntries());
        assertArrayEquals(new CharSequence[] {"BT:00:11:22:33:44:55,7", "BT:CC:DD:EE:FF:00:11"},
                list("deviceIdentifier").getEntryValues());
        // No device was stored before, so the first kept record becomes the stored value.
        assertEquals("BT:00:11:22:33:44:55,7", prefs().getString("deviceIdentifier", ""));

        settings.onDeviceTypes("devicetype,model,connectivity\n"
                + "A1,Alpha,\"USB,Bluetooth\"\n"
                + "B2,Beta,USB\n"
                + "C3,,Bluetooth\n");
        // Only A1 is kept. B2's connectivity lacks Bluetooth and C3 has no model, while the quoted
        // "USB,Bluetooth" counts as one field.
        assertArrayEquals(new CharSequence[] {"A1"}, list("deviceType").getEntryValues());
        // The stored DUO300 stays, although it is not among the entry values.
        assertEquals("DUO300", prefs().getString("deviceType", ""));
    }

    @Test
    public void withoutTheServiceDeviceTypesShowTheToastAndClearTheList() throws Exception {
        startSettings(new Intent());

        // Waits for the toast; the assertion below fails if none appeared.
        Launch.idleUntil(() -> ShadowToast.getLatestToast() != null, 8000);
        assertEquals("Unable to retrieve device types from ValneTro. Please make sure that the ValneTro service is installed.",
                ShadowToast.getTextOfLatestToast());
        // Both lists are set to empty arrays rather than left null.
        assertEquals(0, list("deviceType").getEntries().length);
        assertEquals(0, list("deviceIdentifier").getEntries().length);
    }
}
