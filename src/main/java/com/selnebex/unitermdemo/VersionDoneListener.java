/*
 * Done button of the version dialog: it only dismisses that dialog.
 */
package com.selnebex.unitermdemo;

import android.content.DialogInterface;

class VersionDoneListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    VersionDoneListener(MainActivity a) { activity = a; }
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
