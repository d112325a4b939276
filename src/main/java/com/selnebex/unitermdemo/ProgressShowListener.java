/*
 * Runs when the progress dialog appears, the point at which its Cancel button exists. It disables
 * the button until onStatus allows cancelling, and attaches a CancelWaitListener to handle the
 * tap.
 */
package com.selnebex.unitermdemo;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Button;

class ProgressShowListener implements DialogInterface.OnShowListener {
    final MainActivity activity;
    ProgressShowListener(MainActivity a) { activity = a; }
    public void onShow(DialogInterface dialog) {
        final Button button = activity.progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE);
        button.setEnabled(false);
        button.setOnClickListener(new CancelWaitListener(this, button));
    }
}
