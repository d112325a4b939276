/*
 * Handles a click on a dialog button by dismissing that dialog, whatever button was pressed.
 */
package com.selnebex.unitermdemo;

import android.content.DialogInterface;

class TxnFinishOkListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    TxnFinishOkListener(MainActivity a) { activity = a; }
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
