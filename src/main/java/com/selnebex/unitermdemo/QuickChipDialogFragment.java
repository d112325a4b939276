/*
 * Builds the quickchip amount dialog from the shared dialog_sale layout, with three buttons:
 * Finish passes the typed amount to MainActivity.finishQuickChip, Cancel calls cancelTransaction,
 * and Close goes to its own listener.
 */
package com.selnebex.unitermdemo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

/**
 * Dialog fragment that prompts the user to enter in an amount
 * for a quickchip
 */
public class QuickChipDialogFragment extends DialogFragment
{

	public static QuickChipDialogFragment newInstance()
	{
		return new QuickChipDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The cast assumes the host is a MainActivity; any other host throws ClassCastException.
		MainActivity activity = (MainActivity)getActivity();

		View view = View.inflate(activity, R.layout.dialog_sale, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Please enter an amount.")
				.setView(view)
				.setPositiveButton("Finish QuickChip", new QuickChipFinishListener(this, view, activity))
				.setNegativeButton("Cancel QuickChip", new QuickChipCancelListener(this, activity))
				.setNeutralButton("Close", new QuickChipCloseListener(this));

		return builder.create();
	}
}
