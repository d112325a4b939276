/*
 * Cancel button of the progress dialog. It disables itself first, so a second tap cannot send
 * another cancel, and then calls MainActivity.cancelTransaction through the listener's activity.
 */
package com.selnebex.unitermdemo;

import android.view.View;
import android.widget.Button;

class CancelWaitListener implements View.OnClickListener {
    final ProgressShowListener listener;
    final Button button;
    CancelWaitListener(ProgressShowListener l, Button b) {
        listener = l;
        button = b;
    }
    public void onClick(View view) {
        button.setEnabled(false);
        listener.activity.cancelTransaction();
    }
}
