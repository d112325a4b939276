/*
 * Force button of the load-type dialog: it starts a device load through
 * MainActivity.startDeviceLoad with u_forceload set to "yes".
 */
package com.selnebex.unitermdemo;

import android.content.DialogInterface;

class ForceLoadListener implements DialogInterface.OnClickListener {
    final LoadTypeDialogFragment loadDialog;
    final MainActivity activity;
    ForceLoadListener(LoadTypeDialogFragment d, MainActivity a) { loadDialog = d; activity = a;}
    public void onClick(DialogInterface dialog, int which) {
        activity.startDeviceLoad("yes");
    }
}
