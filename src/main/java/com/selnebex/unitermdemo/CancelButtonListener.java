/*
 * Cancel button of the load-type dialog: it only dismisses the dialog and does not use the stored
 * fragment.
 */
package com.selnebex.unitermdemo;

import android.content.DialogInterface;

class CancelButtonListener implements DialogInterface.OnClickListener {
    final LoadTypeDialogFragment dialog;
    CancelButtonListener(LoadTypeDialogFragment d) { dialog = d;}
    public void onClick(DialogInterface di, int which) {
        di.dismiss();
    }
}
