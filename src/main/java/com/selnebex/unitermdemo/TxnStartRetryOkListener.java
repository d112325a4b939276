package com.selnebex.unitermdemo;

import android.content.DialogInterface;

/**
 * Ok on the TxnStart result. Closing that dialog also fires ShowLoadTypeListener.
 */
class TxnStartRetryOkListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    TxnStartRetryOkListener(MainActivity a) { activity = a; }
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
};
