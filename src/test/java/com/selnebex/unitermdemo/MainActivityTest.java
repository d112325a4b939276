/*
 * Checks what MainActivity does right after setup, depending on the stored settings. With all four
 * settings stored, the grid holds exactly six action buttons in a fixed order and no other
 * activity is started. With none stored, SettingsActivity is started once and not again after a
 * pause and resume.
 */
package com.selnebex.unitermdemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheSixActions() {
        // All four keys are stored, so the startup redirect to settings seen in the second test
        // does not happen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", "user").putString("password", "secret")
                .putString("deviceIdentifier", "BT:00:11:22:33:44:55").putString("deviceType", "RP457")
                .commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        GridView grid = activity.findViewById(R.id.actions_grid);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            labels.add(((Button) grid.getChildAt(i)).getText().toString());
        }
        // The lists are compared element by element from child 0, so the button order is part of
        // the check.
        assertEquals(Arrays.asList("Sale", "QuickChip", "Version", "Device Info", "Device Load", "Device Reboot"),
                labels);
        // Null here shows that startup started no other activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startWithNoDeviceOpensSettings() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // The previous call consumed the intent, so a second null shows that exactly one activity
        // was started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // A pause and resume must not start SettingsActivity again.
        controller.pause().resume();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
