package com.selnebex.unitermdemo;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

/**
 * The on click listener for the finish button located in the quickchip input dialog
 */
class QuickChipFinishListener implements DialogInterface.OnClickListener
{
	final QuickChipDialogFragment dialog;
	final View view;
	final MainActivity activity;

	QuickChipFinishListener(QuickChipDialogFragment dialog, View view, MainActivity activity)
	{
		this.dialog = dialog;
		this.view = view;
		this.activity = activity;
	}

	/**
	 * Gets the amount from the dialogs edit text and hands
	 * it to the activity
	 *
	 * @param di not used
	 * @param index not used
	 */
	@Override
	public void onClick(DialogInterface di, int index)
	{
		// Looks up the field in the view this dialog inflated, so it must be the view given to
		// setView.
		EditText amountfield = view.findViewById(R.id.amount);
		String amount = amountfield.getText().toString();

		// The amount text is passed exactly as typed, with no parsing or validation here.
		activity.finishQuickChip(amount);
	}
}
