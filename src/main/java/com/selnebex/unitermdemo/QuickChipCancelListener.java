package com.selnebex.unitermdemo;

import android.content.DialogInterface;

/**
 * The on click listener for when the cancel button is clicked
 * in the quickchip amount input dialog
 */
class QuickChipCancelListener implements DialogInterface.OnClickListener
{
	final QuickChipDialogFragment dialog;
	final MainActivity activity;

	QuickChipCancelListener(QuickChipDialogFragment dialog, MainActivity activity)
	{
		this.dialog = dialog;
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface di, int index)
	{
		// Cancels the transaction through the activity, whereas the sale dialog's cancel only
		// dismisses.
		activity.cancelTransaction();
	}
}
