/*
 * Ok button of the DeviceLoad result dialog: it only dismisses that dialog and does not touch the
 * activity.
 */
package com.selnebex.unitermdemo;

import android.content.DialogInterface;

class DeviceLoadOkListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    DeviceLoadOkListener(MainActivity a) { activity = a; }
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
