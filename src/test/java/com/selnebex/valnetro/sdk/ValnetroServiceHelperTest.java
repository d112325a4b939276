/*
 * Tests ValnetroServiceHelper as used directly by an activity that implements its callback
 * interface and adds it as a fragment. CallerActivity records each callback's name and argument in
 * two parallel lists, and reply waits for a name and returns the latest argument recorded under
 * it. The tests check that transactions run one at a time with a generated u_id, that each other
 * request reaches its own callback, and that after the activity is destroyed the helper refuses
 * new transactions, ends the one in flight and makes no callbacks.
 */
package com.selnebex.valnetro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.selnebex.unitermdemo.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The older helper fragment, added by an activity that hands in its callbacks. */
@RunWith(RobolectricTestRunner.class)
public class ValnetroServiceHelperTest {

    /** A caller's activity: it records each callback by name. */
    public static class CallerActivity extends Activity
            implements ValnetroServiceHelper.ValnetroServiceHelperCallbacks {
        /**
         * Parallel lists: index i of names labels index i of replies, so record adds to both every
         * time.
         */
        final List<String> names = new ArrayList<>();
        final List<Object> replies = new ArrayList<>();
        ValnetroServiceHelper helper;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            helper = new ValnetroServiceHelper();
            getFragmentManager().beginTransaction().add(helper, "helper").commit();
            // Running the pending transaction attaches the helper before onCreate returns, so
            // tests can call it right after setup.
            getFragmentManager().executePendingTransactions();
        }

        private void record(String name, Object reply) {
            names.add(name);
            replies.add(reply);
        }

        /**
         * Use only for names recorded with a HashMap. Bluetoothlist and Devicetypes record
         * Strings, so the tests read those straight from replies instead.
         */
        @SuppressWarnings("unchecked")
        HashMap<String, String> reply(String name) throws InterruptedException {
            // The wait's result is ignored. If the name never arrives, lastIndexOf gives -1 and
            // get throws.
            Launch.idleUntil(() -> names.contains(name), 5000);
            // lastIndexOf returns the newest reply for the name. For example, names [Txnrequest,
            // Txnrequest] gives index 1, which is the AUTH reply read after PENDING_TRAN.
            return (HashMap<String, String>) replies.get(names.lastIndexOf(name));
        }

        public void TxnrequestResponse(HashMap<String, String> kvs) { record("Txnrequest", kvs); }
        public void TxnrequestStatusResponse(HashMap<String, String> kvs) { record("Status", kvs); }
        public void TxnrequestCancelResponse(HashMap<String, String> kvs) { record("Cancel", kvs); }
        public void TxnstartResponse(HashMap<String, String> kvs) { record("Txnstart", kvs); }
        public void TxnfinishResponse(HashMap<String, String> kvs) { record("Txnfinish", kvs); }
        public void DeviceloadResponse(HashMap<String, String> kvs) { record("Deviceload", kvs); }
        public void VersionResponse(HashMap<String, String> kvs) { record("Version", kvs); }
        public void BluetoothlistResponse(String blueList) { record("Bluetoothlist", blueList); }
        public void DevicetypesResponse(String deviceTypes) { record("Devicetypes", deviceTypes); }
        public void PassthroughResponse(HashMap<String, String> kvs) { record("Passthrough", kvs); }
        public void RawKVS(HashMap<String, String> kvs) { record("RawKVS", kvs); }
    }

    /**
     * Fills the four fields every request here carries, then adds the pairs two at a time as key
     * and value, overwriting a default with the same key. For example, request("amount", "12.34")
     * gives five entries. An odd count throws ArrayIndexOutOfBoundsException.
     */
    private static HashMap<String, String> request(String... pairs) {
        HashMap<String, String> kvs = new HashMap<>();
        kvs.put("username", "user");
        kvs.put("password", "secret");
        kvs.put("u_device", "BT:00:11:22:33:44:55");
        kvs.put("u_devicetype", "BTR100");
        for (int i = 0; i < pairs.length; i += 2)
            kvs.put(pairs[i], pairs[i + 1]);
        return kvs;
    }

    @Test
    public void transactionsRunOneAtATime() throws Exception {
        Launch.bindStandIn();
        CallerActivity caller = Robolectric.buildActivity(CallerActivity.class).setup().get();

        caller.helper.DoTxnrequest(request("amount", "12.34"), true);
        assertTrue(caller.helper.IsTxnrequestRunning());
        // A second sale while the first is running is answered at once with PENDING_TRAN, and the
        // first one still completes with AUTH.
        caller.helper.DoTxnrequest(request("amount", "1.00"), true);
        assertEquals("PENDING_TRAN", caller.reply("Txnrequest").get("u_errorcode"));
        Launch.idleUntil(() -> !caller.helper.IsTxnrequestRunning(), 5000);
        // reply already sees the name, so it does not wait; the idleUntil above is what lets the
        // second reply arrive.
        assertEquals("AUTH", caller.reply("Txnrequest").get("code"));

        HashMap<String, String> start = request();
        caller.helper.DoTxnstart(start, false);
        // DoTxnstart writes a u_id of twelve lowercase hex digits into the caller's own map.
        assertTrue(start.get("u_id").matches("[0-9a-f]{12}"));
        HashMap<String, String> started = caller.reply("Txnstart");
        assertEquals("SUCCESS", started.get("u_errorcode"));
        // A started QuickChip counts as running until DoTxnFinish completes it.
        assertTrue(caller.helper.IsTxnrequestRunning());
        caller.helper.DoTxnFinish(request("amount", "5.00"), false);
        HashMap<String, String> finished = caller.reply("Txnfinish");
        assertEquals("APPROVED 5.00", finished.get("verbiage"));
        // The finish reply carries the same u_id as the start.
        assertEquals(started.get("u_id"), finished.get("u_id"));
        assertFalse(caller.helper.IsTxnrequestRunning());
    }

    @Test
    public void otherRequestsReachTheirCallbacks() throws Exception {
        Launch.bindStandIn();
        // Bonds one device so the Bluetooth list reply has exactly one row.
        Launch.bond("Pocket Reader", "00:11:22:33:44:55");
        CallerActivity caller = Robolectric.buildActivity(CallerActivity.class).setup().get();

        caller.helper.DoVersion();
        caller.helper.DoDeviceload(request(), true);
        caller.helper.DoPassthrough(request("x_note", "hello"));
        caller.helper.DoRawKVS(request("u_action", "devicereboot"), false);
        caller.helper.DoBluetoothlist();
        caller.helper.DoDevicetypes();

        // All six requests are issued before any reply is read, so each callback is matched by
        // name, not by order.
        assertEquals("Valnetro stand-in 1.0", caller.reply("Version").get("verbiage"));
        assertEquals("Forced load of BT:00:11:22:33:44:55 done", caller.reply("Deviceload").get("verbiage"));
        assertEquals("hello", caller.reply("Passthrough").get("x_note"));
        assertEquals("Rebooting BT:00:11:22:33:44:55", caller.reply("RawKVS").get("verbiage"));
        // These two callbacks carry Strings, so this waits for both names here instead of calling
        // reply.
        Launch.idleUntil(() -> caller.names.contains("Bluetoothlist") && caller.names.contains("Devicetypes"), 5000);
        assertEquals("name,mac\n\"Pocket Reader\",00:11:22:33:44:55\n",
                caller.replies.get(caller.names.indexOf("Bluetoothlist")));
        assertTrue(((String) caller.replies.get(caller.names.indexOf("Devicetypes")))
                .startsWith("devicetype,model,connectivity\nBTR100,"));
    }

    @Test
    public void aDetachedHelperRefusesASecondTransactionAndStillEndsTheFirst() throws Exception {
        Launch.bindStandIn();
        ActivityController<CallerActivity> controller = Robolectric.buildActivity(CallerActivity.class).setup();
        ValnetroServiceHelper helper = controller.get().helper;
        HashMap<String, String> sale = request("amount", "1.00");
        helper.DoTxnrequest(sale, true);
        assertTrue(sale.get("u_id").matches("[0-9a-f]{12}"));
        // Destroys the activity while the first sale is still open.
        controller.pause().stop().destroy();

        helper.DoTxnrequest(request("amount", "2.00"), true);
        helper.DoTxnstart(request(), true);
        assertTrue(Launch.idleUntil(() -> !helper.IsTxnrequestRunning(), 5000));
        // Both later requests are refused and the first sale still ends, yet names stays empty: no
        // callback reaches the destroyed activity, refusals included.
        assertTrue(controller.get().names.isEmpty());
    }
}
