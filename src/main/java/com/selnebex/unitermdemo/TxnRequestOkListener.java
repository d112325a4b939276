/*
 * Ok button of the TxnRequest result dialog: it only dismisses that dialog.
 */
package com.selnebex.unitermdemo;

import android.content.DialogInterface;

class TxnRequestOkListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    TxnRequestOkListener(MainActivity a) { activity = a; }
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
