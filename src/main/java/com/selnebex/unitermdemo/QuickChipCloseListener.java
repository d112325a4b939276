/*
 * Close button of the QuickChip dialog: it only dismisses the dialog and does not use the stored
 * fragment.
 */
package com.selnebex.unitermdemo;

import android.content.DialogInterface;

class QuickChipCloseListener implements DialogInterface.OnClickListener {
    final QuickChipDialogFragment dialog;
    QuickChipCloseListener(QuickChipDialogFragment d) { dialog = d;}
    public void onClick(DialogInterface di, int which) {
        di.dismiss();
    }
}
