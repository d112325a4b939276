package com.selnebex.unitermdemo;

import android.content.DialogInterface;

import java.util.HashMap;

/**
 * Runs on any dismissal of the TxnStart result dialog. It opens the QuickChip dialog only for an
 * exact, case-sensitive "SUCCESS", unlike onStatus.
 */
class ShowQuickChipListener implements DialogInterface.OnDismissListener {
    final MainActivity activity;
    final HashMap<String, String> params;
    ShowQuickChipListener(MainActivity a, HashMap<String, String> p) {
        activity = a;
        params = p;
    }
    public void onDismiss(DialogInterface dialog) {
        String errorCode = params.get("u_errorcode");
        if ("SUCCESS".equals(errorCode)) {
            activity.showQuickChipDialog();
        }
    }
}
