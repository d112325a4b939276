package com.selnebex.unitermdemo;

import android.content.DialogInterface;

/**
 * Ok on the TxnStart result. Closing that dialog also fires ShowQuickChipListener.
 */
class TxnStartOkListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    TxnStartOkListener(MainActivity a) { activity = a; }
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
