/*
 * Connects the action grid to the helper fragment and the result dialogs. onCreate has to run
 * first: it fills the grid, finds or adds the ValnetroFragment under a fixed tag and loads the
 * preferences that every request method reads. takeAction maps the label of the tapped button to
 * an action. Most actions check the four stored settings, rebuild progressDialog and call the
 * helper. Sale and Device Load open a dialog fragment first, and the load-type dialog calls back
 * into startDeviceLoad. QuickChip takes two steps: startQuickChip opens a transaction and
 * finishQuickChip completes it with an amount.
 */
package com.selnebex.unitermdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import valnetro.ValnetroFragment;

/**
 * Demo screen. Each grid button builds a key/value request from the stored preferences and hands
 * it to the ValnetroFragment. The listener callbacks show the result and close the progress dialog.
 */
public class MainActivity extends Activity implements ValnetroFragment.ValnetroListener {

    /**
     * Default shared preferences, set in onCreate. A key that is not stored reads as an empty
     * string, and the request methods treat an empty string as not set.
     */
    private SharedPreferences prefs;
    /**
     * Found by tag before a new one is added, so a fragment the FragmentManager has restored is
     * reused rather than duplicated.
     */
    private ValnetroFragment helper;
    private GridView actionsGrid;
    /**
     * The result dialog most recently shown by a transaction or device-load callback; each of
     * those callbacks overwrites it.
     */
    private AlertDialog resultDialog;
    /**
     * Package-private so ProgressShowListener can reach its Cancel button. It is null until the
     * first request and is replaced by a new instance on every request.
     */
    ProgressDialog progressDialog;

    // Builds the progress dialog; the caller shows it
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please Wait...");
        progressDialog.setMessage("Working...");
        progressDialog.setIndeterminate(true);
        // The dialog cannot be closed with back or by touching outside it, so its Cancel button is
        // the only control the user has.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // The null click listener only makes the button exist. getButton returns the button only
        // once the dialog is shown, so ProgressShowListener attaches the real handler then.
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                getResources().getText(R.string.cancel),
                (DialogInterface.OnClickListener) null);
        progressDialog.setOnShowListener(new ProgressShowListener(this));
    }

    /**
     * Called from CancelWaitListener when Cancel is tapped on the progress dialog; the helper does
     * the actual cancelling.
     */
    public void cancelTransaction() {
        helper.cancelTransaction();
    }

    @Override
    public void onPassthrough(final HashMap<String, String> params) {
        return;
    }

    @Override
    public void onVersion(HashMap<String, String> params) {
        // Shows only the verbiage value. No progress dialog is involved, because requestVersion
        // does not open one.
        new AlertDialog.Builder(this)
                .setTitle("Version")
                .setMessage(params.get("verbiage"))
                .setPositiveButton("Done", new VersionDoneListener(this))
                .show();
    }

    /**
     * Progress update while a request runs. It acts only when the dialog is showing and
     * u_errorcode is SUCCESS in any case. The verbiage replaces the message, and Cancel is enabled
     * only when u_cancelable is "yes". For example, {u_errorcode=success, verbiage=Insert card,
     * u_cancelable=YES} sets the message to "Insert card" and enables Cancel. Any other update is
     * ignored.
     */
    @Override
    public void onStatus(HashMap<String,String> params) {
        if (progressDialog != null && progressDialog.isShowing()) {
            if (params.containsKey("u_errorcode")) {
                if (params.get("u_errorcode").equalsIgnoreCase("SUCCESS")) {
                    progressDialog.setMessage(params.get("verbiage"));
                    Button cancel = this.progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE);
                    if (params.containsKey("u_cancelable")
                            && params.get("u_cancelable").equalsIgnoreCase("yes")) {
                        if (cancel != null) {
                            cancel.setEnabled(true);
                        }
                    } else {
                        cancel.setEnabled(false);
                    }
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }
            }
        }

    }

    @Override
    public void onRawKvs(HashMap<String,String> params) {
        // Builds one "key = value" line per entry in the HashMap's iteration order, which is not
        // defined. For example, {code=0} gives "code = 0\n".
        String body = "";
        for (Map.Entry<String, String> entry: params.entrySet()) {
            body += entry.getKey() + " = " + entry.getValue() + "\n";
        }
        new AlertDialog.Builder(this)
                .setTitle("Response")
                .setMessage(body)
                .setPositiveButton("Done", new ResponseDoneListener(this))
                .show();
        // The null check covers a response that arrives before any request has built a progress
        // dialog.
        if (progressDialog != null && progressDialog.isShowing()) { progressDialog.dismiss(); }
    }

    @Override
    public void onDeviceTypes(String csvRecords) {
    }

    @Override
    public void onBluetoothList(String csvRecords) {
    }

    /**
     * Sends a devicereboot action as raw key/values. All four settings must be non-empty.
     * Otherwise nothing is sent, and the dialog appends the parameter list to the
     * devicereboot_failure text.
     */
    public void requestReboot() {
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String device = prefs.getString("deviceIdentifier", "");
        String deviceType = prefs.getString("deviceType", "");
        HashMap<String, String> rebootRequest = new HashMap<>();
        if (!username.isEmpty() && !password.isEmpty() && !device.isEmpty() && !deviceType.isEmpty()) {
            rebootRequest.put("username", username);
            rebootRequest.put("password", password);
            rebootRequest.put("u_device", device);
            rebootRequest.put("u_devicetype", deviceType);
            rebootRequest.put("u_action", "devicereboot");
            // showProgressDialog only builds the dialog, so show() must follow it. Both happen
            // before the request goes out, so onStatus and the result callbacks find it showing.
            showProgressDialog();
            progressDialog.show();
            helper.sendRawKvs(rebootRequest, true);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("DeviceReboot")
                    .setMessage(getResources().getText(R.string.devicereboot_failure)
                            + "Missing parameters. Need username, password, device, and devicetype")
                    .show();
        }
    }

    /**
     * Same checks and flow as requestReboot, except that u_action is deviceinfo and the failure
     * text is deviceinfo_failure.
     */
    public void requestDeviceInfo() {
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String device = prefs.getString("deviceIdentifier", "");
        String deviceType = prefs.getString("deviceType", "");
        HashMap<String, String> infoRequest = new HashMap<>();
        if (!username.isEmpty() && !password.isEmpty() && !device.isEmpty() && !deviceType.isEmpty()) {
            infoRequest.put("username", username);
            infoRequest.put("password", password);
            infoRequest.put("u_device", device);
            infoRequest.put("u_devicetype", deviceType);
            infoRequest.put("u_action", "deviceinfo");
            showProgressDialog();
            progressDialog.show();
            helper.sendRawKvs(infoRequest, true);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("DeviceInfo")
                    .setMessage(getResources().getText(R.string.deviceinfo_failure)
                            + "Missing parameters. Need username, password, device, and devicetype")
                    .show();
        }
    }

    /**
     * First QuickChip step: it starts a sale with no amount. Transaction requests use the key
     * "action", while the raw requests use "u_action".
     */
    public void startQuickChip() {
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String device = prefs.getString("deviceIdentifier", "");
        String deviceType = prefs.getString("deviceType", "");
        HashMap<String, String> params = new HashMap<>();
        if (!username.isEmpty() && !password.isEmpty() && !device.isEmpty() && !deviceType.isEmpty()) {
            params.put("username", username);
            params.put("password", password);
            params.put("u_device", device);
            params.put("u_devicetype", deviceType);
            params.put("action", "sale");
            showProgressDialog();
            progressDialog.show();
            helper.startTransaction(params, true);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("TxnRequest")
                    .setMessage(getResources().getText(R.string.sale_failure)
                    + "Missing parameters. Need username, password, device, and devicetype")
                    .show();
        }
    }

    // Sends a sale without checking the stored parameters first
    public void finishQuickChip(String amountString) {
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String device = prefs.getString("deviceIdentifier", "");
        String deviceType = prefs.getString("deviceType", "");
        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("u_device", device);
        params.put("u_devicetype", deviceType);
        params.put("action", "sale");
        params.put("amount", amountString);
        showProgressDialog();
        progressDialog.show();
        // Finishes the started transaction through finishTransaction, whereas startSaleWithAmount
        // validates its input and uses requestTransaction.
        helper.finishTransaction(params, true);
    }

    /**
     * Sends a sale in one step through requestTransaction, with the amount taken from the caller.
     */
    public void startSaleWithAmount(String amountString) {
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String device = prefs.getString("deviceIdentifier", "");
        String deviceType = prefs.getString("deviceType", "");
        HashMap<String, String> params = new HashMap<>();
        // Besides the four settings the amount must also be non-empty. A blank amount shows the
        // sale_failure dialog and sends nothing.
        if (!username.isEmpty() && !password.isEmpty() && !device.isEmpty() && !deviceType.isEmpty() && !amountString.isEmpty()) {
            params.put("username", username);
            params.put("password", password);
            params.put("u_device", device);
            params.put("u_devicetype", deviceType);
            params.put("action", "sale");
            params.put("amount",amountString);
            showProgressDialog();
            progressDialog.show();
            helper.requestTransaction(params, true);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("TxnRequest")
                    .setMessage(getResources().getText(R.string.sale_failure)
                            + "Missing parameters. Need username, password, device, devicetype, and amount")
                    .show();
        }
    }

    /**
     * loadType is "full" or "yes" when this is called from the load-type dialog. An empty loadType
     * leaves out u_forceload entirely. This request carries no action key.
     */
    public void  startDeviceLoad(String loadType) {
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String device = prefs.getString("deviceIdentifier", "");
        String deviceType = prefs.getString("deviceType", "");
        HashMap<String, String> params = new HashMap<>();
        if (!username.isEmpty() && !password.isEmpty() && !device.isEmpty() && !deviceType.isEmpty()) {
            params.put("username", username);
            params.put("password", password);
            params.put("u_device", device);
            params.put("u_devicetype", deviceType);
            if (!loadType.isEmpty()) {
                params.put("u_forceload", loadType);
            }
            showProgressDialog();
            progressDialog.show();
            // The second argument is false here, while the other requests pass true; its meaning
            // is defined by the helper.
            helper.requestDeviceLoad(params, false);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("DeviceLoad")
                    .setMessage(getResources().getText(R.string.deviceload_failure)
                            + "Missing parameters. Need username, password, device, and devicetype")
                    .show();
        }
    }

    /**
     * Opens the amount dialog for the second QuickChip step. It shares the "dialog" fragment tag
     * with the Sale and Device Load dialogs.
     */
    public void showQuickChipDialog() {
       DialogFragment newFragment = QuickChipDialogFragment.newInstance();
       newFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Dispatches on the button's label, which the grid adapter fills from the u_actions array.
     * Renaming a label there needs the matching case here. A label that matches none of the six
     * cases maps to -1 and does nothing.
     */
    public void takeAction(View v) {
        Button act = (Button)v;
        String action = act.getText().toString();
        // Locale.ROOT keeps the lower-casing the same on every device locale, so "Device Info"
        // always becomes "device info" and matches case 3.
        action = action.toLowerCase(Locale.ROOT);
        int btnId;
        switch (action) {
            case "sale":
                btnId = 0;
                break;
            case "quickchip":
                btnId = 1;
                break;
            case "version":
                btnId = 2;
                break;
            case "device info":
                btnId = 3;
                break;
            case "device load":
                btnId = 4;
                break;
            case "device reboot":
                btnId = 5;
                break;
            default:
                btnId = -1;
                break;
        }

        DialogFragment newFragment;
        switch (btnId) {
            case 0:
                // Sale asks for an amount before anything is sent.
                newFragment = SaleDialogFragment.newInstance();
                newFragment.show(getFragmentManager(), "dialog");
                break;
            // With a transaction already active, asks for the QuickChip amount. Otherwise it starts
            // one, and the TxnStart result dialog opens the QuickChip dialog after a success.
            case 1:
                if (helper.hasActiveTransaction()) {
                    showQuickChipDialog();
                } else {
                    startQuickChip();
                }
                break;
            case 2:
                requestVersion();
                break;
            case 3:
                requestDeviceInfo();
                break;
            case 4:
                // Device Load asks for the load type first; the button the user picks calls
                // startDeviceLoad.
                newFragment = LoadTypeDialogFragment.newInstance();
                newFragment.show(getFragmentManager(), "dialog");
                break;
            case 5:
                requestReboot();
                break;
            default:
                break;
        }
    }

    /**
     * No progress dialog is shown here; onVersion opens its own dialog when the answer arrives.
     */
    public void requestVersion() {
        helper.requestVersion();
    }

    @Override
    public void onTransactionRequest(final HashMap<String, String> params) {
        // String concatenation turns an absent key into the text "null". For example,
        // {u_errorcode=SUCCESS} shows "code: null" and "verbiage: null".
        String text = "u_errorcode: " + params.get("u_errorcode") + "\n";
        text += "code: " + params.get("code") + "\n";
        text += "verbiage: " + params.get("verbiage");
        resultDialog = new AlertDialog.Builder(this)
                .setTitle("TxnRequest")
                .setMessage(text)
                .setPositiveButton("Ok", new TxnRequestOkListener(this))
                .show();
        if (this.progressDialog != null && progressDialog.isShowing()) { progressDialog.dismiss(); }
    }

    @Override
    public void onCancel(final HashMap<String, String> params) {
        return;
    }

    @Override
    public void onDeviceLoad(final HashMap<String,String> params) {
        // Same three-line format as the transaction results, shown under the title DeviceLoad.
        String text = "u_errorcode: " + params.get("u_errorcode") + "\n";
        text += "code: " + params.get("code") + "\n";
        text += "verbiage: " + params.get("verbiage");
        resultDialog = new AlertDialog.Builder(this)
                .setTitle("DeviceLoad")
                .setMessage(text)
                .setPositiveButton("Ok", new DeviceLoadOkListener(this))
                .show();
        if (this.progressDialog != null && progressDialog.isShowing()) { progressDialog.dismiss(); }
    }

    /**
     * The same three-line result as onTransactionRequest, plus a dismiss listener that gets the
     * params so it can decide what to open next.
     */
    @Override
    public void onTransactionStart(final HashMap<String, String> params) {
        String text = "u_errorcode: " + params.get("u_errorcode") + "\n";
        text += "code: " + params.get("code") + "\n";
        text += "verbiage: " + params.get("verbiage");
        // Created rather than shown so the dismiss listener is attached before the dialog can
        // close. Dismissing it after a SUCCESS code opens the QuickChip dialog.
        resultDialog = new AlertDialog.Builder(this)
                .setTitle("TxnStart")
                .setMessage(text)
                .setPositiveButton("Ok", new TxnStartOkListener(this))
                .create();
        resultDialog.setOnDismissListener(new ShowQuickChipListener(this, params));
        resultDialog.show();
        if (this.progressDialog != null && progressDialog.isShowing()) { progressDialog.dismiss(); }
    }


    @Override
    public void onTransactionFinish(final HashMap<String, String> params) {
        // Same format as the other transaction results, shown under the title TxnFinish, and the
        // spinner is then closed.
        String text = "u_errorcode: " + params.get("u_errorcode") + "\n";
        text += "code: " + params.get("code") + "\n";
        text += "verbiage: " + params.get("verbiage");
        resultDialog = new AlertDialog.Builder(this)
                .setTitle("TxnFinish")
                .setMessage(text)
                .setPositiveButton("Ok", new TxnFinishOkListener(this))
                .show();
        if (this.progressDialog != null && progressDialog.isShowing()) { progressDialog.dismiss(); }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        actionsGrid = findViewById(R.id.actions_grid);
        // ArrayAdapter sets each grid item's text to one entry of u_actions, and takeAction later
        // reads that text back.
        String[] actionsArray = getResources().getStringArray(R.array.u_actions);
        ArrayAdapter<String> actionsAdapter = new ArrayAdapter<>
                (this, R.layout.actions_grid_item, actionsArray);
        actionsGrid.setAdapter(actionsAdapter);


        FragmentManager fm = getFragmentManager();
        // SettingsActivity uses the same tag, so both screens look up their helper the same way.
        helper = (ValnetroFragment)fm.findFragmentByTag("ValnetroServiceHelper_fragment");
        if (helper == null) {
           helper = new ValnetroFragment();
           fm.beginTransaction().add(helper, "ValnetroServiceHelper_fragment").commit();
           // Makes the add take effect now rather than on a later pass of the main loop, so the
           // fragment is attached before any button can reach it.
           fm.executePendingTransactions();
        }

        // Must be set before any action runs, because every request method reads from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String deviceId = prefs.getString("deviceIdentifier", "");
        // Sends the user to settings when no device identifier is stored.
        if (deviceId.equals("")) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item opens SettingsActivity; every other item gets the default handling.
        if (id == R.id.settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
