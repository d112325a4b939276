/*
 * Asks which kind of device load to run, offering Full, Force and Cancel. The first two pass
 * "full" or "yes" to MainActivity.startDeviceLoad, and Cancel only closes the dialog.
 */
package com.selnebex.unitermdemo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class LoadTypeDialogFragment extends DialogFragment {
    public static LoadTypeDialogFragment newInstance() {
        return new LoadTypeDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast requires a MainActivity host; in any other activity it throws
        // ClassCastException before the dialog is built.
        MainActivity main = (MainActivity)getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Please select a Device Load type.")
               .setPositiveButton("Full", new FullLoadListener(this, main))
               .setNeutralButton("Force", new ForceLoadListener(this, main))
               .setNegativeButton(R.string.cancel, new CancelButtonListener(this));
        return builder.create();
    }
}
