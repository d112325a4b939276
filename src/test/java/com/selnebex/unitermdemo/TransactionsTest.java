/*
 * Exercises the sale and QuickChip flows from MainActivity's grid. The helper fragment tagged
 * ValnetroServiceHelper_fragment is read directly to check whether a transaction is still active.
 * A sale goes amount dialog, then progress dialog, then a TxnRequest result; QuickChip goes
 * TxnStart result, then amount dialog, then TxnFinish. Other tests cover an empty amount, a cancel
 * button enabled by status, an open QuickChip that makes a later sale PENDING_TRAN, denial with no
 * service bound, and a sale that still ends after the activity is destroyed.
 */
package com.selnebex.unitermdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Sale, QuickChip, progress and cancel, and the not-connected denial, through MainActivity. */
public class TransactionsTest extends AppHarness {

    /**
     * Looked up by tag on every call, so it reads the fragment now attached to main. The tag must
     * match the one MainActivity adds it under.
     */
    private valnetro.ValnetroFragment helper() {
        return (valnetro.ValnetroFragment) main.getFragmentManager()
                .findFragmentByTag("ValnetroServiceHelper_fragment");
    }

    private boolean active() {
        return helper().hasActiveTransaction();
    }

    @Test
    public void saleIsApproved() throws Exception {
        Launch.bindStandIn();
        storeSettings();
        startMain();

        tap("Sale");
        AlertDialog amount = latest();
        enterAmount(amount, "12.34");
        press(amount, DialogInterface.BUTTON_POSITIVE);
        // The progress dialog shows as soon as the request goes out, before any reply.
        assertTrue(main.progressDialog.isShowing());

        AlertDialog result = awaitDialog("TxnRequest", 5000);
        assertEquals("u_errorcode: SUCCESS\ncode: AUTH\nverbiage: APPROVED 12.34", message(result));
        // After the reply, progress is hidden and the helper no longer counts the sale as active.
        assertFalse(main.progressDialog.isShowing());
        assertFalse(active());
    }

    @Test
    public void saleWithEmptyAmountSendsNothing() throws Exception {
        Launch.bindStandIn();
        storeSettings();
        startMain();

        tap("Sale");
        // OK is pressed with the amount field left empty.
        press(latest(), DialogInterface.BUTTON_POSITIVE);

        AlertDialog failure = latest();
        assertTrue(message(failure).startsWith(main.getString(R.string.sale_failure)));
        // Null shows that no progress dialog was created, so nothing was sent.
        assertNull(main.progressDialog);
        assertFalse(active());
    }

    @Test
    public void progressFollowsStatusAndCancelEndsTheSale() throws Exception {
        // Sets valnetro.cardwait.ms, which AppHarness clears after each test; with it set, the
        // sale is still open when cancel is pressed below.
        System.setProperty("valnetro.cardwait.ms", "20000");
        Launch.bindStandIn();
        storeSettings();
        startMain();
        tap("Sale");
        AlertDialog amount = latest();
        enterAmount(amount, "3.00");
        press(amount, DialogInterface.BUTTON_POSITIVE);

        ProgressDialog progress = main.progressDialog;
        Button cancel = progress.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(cancel.isEnabled());
        // Cancel starts disabled and becomes enabled later, when the progress message shows the
        // status text checked next.
        assertTrue(Launch.idleUntil(cancel::isEnabled, 5000));
        assertEquals("Insert, swipe or tap the card", message(progress));

        cancel.performClick();
        // The click disables cancel again before any reply arrives.
        assertFalse(cancel.isEnabled());
        AlertDialog result = awaitDialog("TxnRequest", 5000);
        // A cancelled sale ends with ERROR and DENY, and its progress dialog is gone.
        assertEquals("u_errorcode: ERROR\ncode: DENY\nverbiage: Transaction cancelled", message(result));
        assertFalse(progress.isShowing());
    }

    @Test
    public void quickChipStartsAndFinishes() throws Exception {
        Launch.bindStandIn();
        storeSettings();
        startMain();

        tap("QuickChip");
        AlertDialog started = awaitDialog("TxnStart", 5000);
        assertTrue(message(started).startsWith("u_errorcode: SUCCESS"));
        // Dismissing TxnStart runs ShowQuickChipListener, which opens the amount dialog because
        // u_errorcode is exactly SUCCESS.
        press(started, DialogInterface.BUTTON_POSITIVE);

        AlertDialog amount = latest();
        enterAmount(amount, "5.00");
        press(amount, DialogInterface.BUTTON_POSITIVE);
        AlertDialog result = awaitDialog("TxnFinish", 5000);
        assertEquals("u_errorcode: SUCCESS\ncode: AUTH\nverbiage: APPROVED 5.00", message(result));
        // Finishing ends the transaction that TxnStart began.
        assertFalse(active());
    }

    @Test
    public void quickChipCloseKeepsTheTransactionSoASaleIsPendingUntilCancel() throws Exception {
        Launch.bindStandIn();
        storeSettings();
        startMain();
        tap("QuickChip");
        press(awaitDialog("TxnStart", 5000), DialogInterface.BUTTON_POSITIVE);

        AlertDialog amount = latest();
        // Neutral only dismisses the amount dialog, so the started transaction stays active.
        press(amount, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(amount.isShowing());
        assertTrue(active());

        tap("Sale");
        amount = latest();
        enterAmount(amount, "2.00");
        press(amount, DialogInterface.BUTTON_POSITIVE);
        AlertDialog pending = latest();
        // The sale is refused at once with PENDING_TRAN and DENY, and progress is hidden again.
        assertTrue(message(pending).startsWith("u_errorcode: PENDING_TRAN\ncode: DENY"));
        assertFalse(main.progressDialog.isShowing());
        press(pending, DialogInterface.BUTTON_POSITIVE);

        tap("QuickChip");
        amount = latest();
        // With a transaction still active, QuickChip opens the amount dialog directly instead of a
        // new TxnStart.
        assertTrue(amount.isShowing());
        press(amount, DialogInterface.BUTTON_NEGATIVE);
        // The negative button ends the open transaction.
        assertTrue(Launch.idleUntil(() -> !active(), 5000));
    }

    @Test
    public void withoutTheServiceRequestsAreDenied() throws Exception {
        // Launch.bindStandIn is not called here, so every request below is denied as not
        // connected.
        storeSettings();
        startMain();

        tap("QuickChip");
        AlertDialog started = awaitDialog("TxnStart", 8000);
        // u_errorcode prints as null because the denial carries only code and verbiage.
        assertEquals("u_errorcode: null\ncode: DENY\nverbiage: Not connected to Valnetro Service!",
                message(started));
        press(started, DialogInterface.BUTTON_POSITIVE);
        assertFalse(started.isShowing());
        // The error code is not SUCCESS, so dismissing this dialog opens no QuickChip dialog and
        // the TxnStart dialog is still the latest.
        assertTrue(latest() == started);

        tap("Sale");
        AlertDialog amount = latest();
        enterAmount(amount, "1.00");
        press(amount, DialogInterface.BUTTON_POSITIVE);
        AlertDialog result = awaitDialog("TxnRequest", 8000);
        assertEquals("u_errorcode: null\ncode: DENY\nverbiage: Not connected to Valnetro Service!",
                message(result));
    }

    @Test
    public void leavingTheScreenDuringASaleStillEndsIt() throws Exception {
        Launch.bindStandIn();
        storeSettings();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        tap("Sale");
        AlertDialog amount = latest();
        enterAmount(amount, "4.00");
        press(amount, DialogInterface.BUTTON_POSITIVE);
        // Held in a local before destroy, so the same fragment can still be polled afterwards.
        valnetro.ValnetroFragment helper = helper();

        controller.pause().stop().destroy();
        // Destroying the activity mid-sale must not leave the helper holding an active
        // transaction.
        assertTrue(Launch.idleUntil(() -> !helper.hasActiveTransaction(), 5000));
    }
}
