/*
 * The host's part, as Android does it on a device: registers the Valnetro stand-in's binder for
 * the service component the app binds to, then starts the app under Robolectric and prints what
 * it shows. Run it with `mvn -q test -Dtest=Launch`.
 */
package com.selnebex.unitermdemo;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.GridView;

import com.selnebex.valnetro.service.ValnetroService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Binds the stand-in for component com.selnebex.valnetro / ...service.ValnetroService. */
    public static ValnetroService bindStandIn() {
        ValnetroService service = Robolectric.buildService(ValnetroService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.selnebex.valnetro", "com.selnebex.valnetro.service.ValnetroService"),
                service.onBind(null));
        return service;
    }

    /** Pairs a Bluetooth device with this device, as the user would in the system settings. */
    public static void bond(String name, String mac) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        HashSet<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        bonded.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }

    /** Runs the main looper until the condition holds, for at most the given milliseconds. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
    }

    @Test
    public void start() throws Exception {
        bindStandIn();
        bond("Pocket Reader", "00:11:22:33:44:55");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.actions_grid);
        System.out.println("MainActivity actions:");
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            System.out.println("  " + grid.getAdapter().getItem(i));

        Intent next = shadowOf(main).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(SettingsActivity.class.getName()))
            return;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.settings_content);
        ListPreference devices = (ListPreference) fragment.findPreference("deviceIdentifier");
        ListPreference types = (ListPreference) fragment.findPreference("deviceType");
        idleUntil(() -> types.getEntries() != null && devices.getEntries() != null, 10000);
        System.out.println("SettingsActivity devices: " + Arrays.toString(devices.getEntries())
                + " " + Arrays.toString(devices.getEntryValues()));
        System.out.println("SettingsActivity device types: " + Arrays.toString(types.getEntries())
                + " " + Arrays.toString(types.getEntryValues()));
    }
}
