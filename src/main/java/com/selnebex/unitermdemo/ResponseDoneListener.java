/*
 * Done button of the raw key/value response dialog: it only dismisses that dialog.
 */
package com.selnebex.unitermdemo;

import android.content.DialogInterface;

class ResponseDoneListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    ResponseDoneListener(MainActivity a) { activity = a; }
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
