package com.selnebex.unitermdemo;

import android.content.DialogInterface;

import java.util.HashMap;

/**
 * Runs on any dismissal of the TxnStart result dialog. It offers the load type only for an exact,
 * case-sensitive "SUCCESS", unlike onStatus.
 */
class ShowLoadTypeListener implements DialogInterface.OnDismissListener {
    final MainActivity activity;
    final HashMap params;
    ShowLoadTypeListener(MainActivity a, HashMap p) {
        activity = a;
        params = p;
    }
    public void onDismiss(DialogInterface dialog) {
        String errorCode = (String) params.get("u_errorcode");
        if ("SUCCESS".equals(errorCode)) {
            activity.showLoadTypeDialog();
        }
    }
};
