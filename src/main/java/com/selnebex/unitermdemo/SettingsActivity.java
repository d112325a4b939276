/*
 * Settings screen whose device choices come from the helper fragment. onCreate finds or adds the
 * helper under the same tag MainActivity uses, then asks for the Bluetooth device list and the
 * device types. The two CSV replies arrive in onBluetoothList and onDeviceTypes. Each keeps only
 * usable rows and hands parallel label and value lists to SettingsFragment. All other callbacks do
 * nothing here.
 */
package com.selnebex.unitermdemo;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import csv.CsvParser;
import valnetro.ValnetroFragment;

public class SettingsActivity extends Activity implements ValnetroFragment.ValnetroListener {

    private ValnetroFragment helper;

    @Override
    public void onPassthrough(final HashMap<String,String> params) { return; }

    @Override
    public void onVersion(final HashMap<String, String> params) {
        return;
    }

    @Override
    public void onStatus(final HashMap<String, String> params) { return; }

    @Override
    public void onRawKvs(final HashMap<String, String> params) { return; }

    /**
     * A null reply shows a toast and clears the list. Otherwise a row is kept only when devicetype
     * and model are set and connectivity contains "bluetooth" in any case, with model as the label
     * and devicetype as the value. A row whose connectivity is "USB" is dropped.
     */
    @Override
    public void onDeviceTypes(String csvRecords) {
        ArrayList<String> identifiers;
        ArrayList<String> descriptions;
        if (csvRecords == null) {
            //got no data to process. can't set any device types
            Toast msg = Toast.makeText(
                    getApplicationContext(),
                    "Unable to retrieve device types from ValneTro. Please make sure that the ValneTro service is installed.",
                    Toast.LENGTH_LONG);
            msg.show();
            identifiers = new ArrayList<>(0);
            descriptions = new ArrayList<>(0);
        } else {
            CsvParser csvp = new CsvParser(csvRecords);
            int recordCount = csvp.getRecordCount();
            identifiers = new ArrayList<>(recordCount);
            descriptions = new ArrayList<>(recordCount);
            for (int i = 0; i < recordCount; i++) {
                String devicetype = csvp.getValue(i, "devicetype");
                String model = csvp.getValue(i, "model");
                String connectivity = csvp.getValue(i, "connectivity");
                if (devicetype != null && !devicetype.isEmpty() &&
                        model != null && !model.isEmpty() &&
                        connectivity != null && !connectivity.isEmpty() &&
                        connectivity.toLowerCase().contains("bluetooth")){
                    descriptions.add(model);
                    identifiers.add(devicetype);
                }
            }
        }

        // Assumes the layout holds a SettingsFragment under settings_content. The two lists stay
        // index-aligned, so descriptions[i] labels identifiers[i].
        SettingsFragment frag = (SettingsFragment)getFragmentManager().findFragmentById(R.id.settings_content);
        frag.setDeviceTypes(descriptions, identifiers);
    }


    @Override
    public void onBluetoothList(String csvRecords) {

        ArrayList<String> identifiers;
        ArrayList<String> descriptions;
        // A null reply clears the list of choices. Each kept row needs a name and a mac. The value
        // is "BT:" plus the mac, with "," and the uid added when a uid is present. For example,
        // mac=AB and uid=7 give "BT:AB,7".
        if (csvRecords == null) {
            //got no data to process. clear the preference list.
            identifiers = new ArrayList<String>(0);
            descriptions = new ArrayList<String>(0);
        } else {
                CsvParser csvp = new CsvParser(csvRecords);
                int recordCount = csvp.getRecordCount();
                identifiers = new ArrayList<String>(recordCount);
                descriptions = new ArrayList<String>(recordCount);
                for (int i = 0; i < recordCount; i++) {
                    String name = csvp.getValue(i, "name");
                    String mac = csvp.getValue(i, "mac");
                    String uid = csvp.getValue(i, "uid");
                    if (name != null && !name.isEmpty() && mac != null && !mac.isEmpty()) {
                        String identifier = "BT:" + mac;
                        if (uid != null && !uid.isEmpty()) {
                            identifier += "," + uid;
                        }
                        descriptions.add(name);
                        identifiers.add(identifier);
                    }
                }
        }

        SettingsFragment frag = (SettingsFragment)getFragmentManager().findFragmentById(R.id.settings_content);
        frag.setDeviceIdentifiers(descriptions, identifiers);
    }

    @Override
    public void onDeviceLoad(HashMap<String, String> params) { return; }

    @Override
    public void onTransactionStart(HashMap<String, String> params) { return; }
    @Override
    public void onTransactionFinish(HashMap<String, String> params) { return; }
    @Override
    public void onTransactionRequest(HashMap<String, String> params) { return; }
    @Override
    public void onCancel(HashMap<String,String> params) { return; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        FragmentManager fm = getFragmentManager();
        helper = (ValnetroFragment)fm.findFragmentByTag("ValnetroServiceHelper_fragment");
        if (helper == null) {
            helper = new ValnetroFragment();
            fm.beginTransaction().add(helper, "ValnetroServiceHelper_fragment").commit();
            fm.executePendingTransactions();
        }

        // Each reply fills its own preference, so the order in which the two replies arrive does
        // not matter.
        helper.requestBluetoothList();
        helper.requestDeviceTypes();
    }
}
