/*
 * Full button of the load-type dialog: it starts a device load through
 * MainActivity.startDeviceLoad with u_forceload set to "full".
 */
package com.selnebex.unitermdemo;

import android.content.DialogInterface;

class FullLoadListener implements DialogInterface.OnClickListener {
    final LoadTypeDialogFragment loadDialog;
    final MainActivity activity;
    FullLoadListener(LoadTypeDialogFragment d, MainActivity a) { loadDialog = d; activity = a;}
    public void onClick(DialogInterface dialog, int which) {
        activity.startDeviceLoad("full");
    }
}
