/*
 * Preference screen loaded from R.xml.preferences. Its two list preferences, deviceIdentifier and
 * deviceType, are filled at runtime by SettingsActivity. Both setters go through
 * populatePreference, which turns the label and value lists into the list's entries.
 */
package com.selnebex.unitermdemo;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragment {

    /**
     * The key must name a ListPreference in the XML, or the cast fails. When both lists are
     * non-empty the entries are replaced, and if nothing is stored yet the first item is selected
     * and saved. When either list is empty the entries are cleared, but a stored value is kept.
     */
    private void populatePreference(String key, ArrayList<String> descriptions, ArrayList<String> identifiers) {
        ListPreference pref =
        (ListPreference)findPreference(key);

        if (descriptions.size() > 0 && identifiers.size() > 0) {
            pref.setEntries(descriptions.toArray(new CharSequence[descriptions.size()]));
            pref.setEntryValues(identifiers.toArray(new CharSequence[identifiers.size()]));
            if (pref.getValue() == null) {
                pref.setValueIndex(0);
            }
        } else {
            pref.setEntries(new CharSequence[0]);
            pref.setEntryValues(new CharSequence[0]);
        }

    }

    public void setDeviceIdentifiers(ArrayList<String> names, ArrayList<String> identifiers) {
        populatePreference("deviceIdentifier", names, identifiers);
    }

    public void setDeviceTypes(ArrayList<String> descriptions, ArrayList<String> identifiers) {
        populatePreference("deviceType", descriptions, identifiers);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
    }
}
