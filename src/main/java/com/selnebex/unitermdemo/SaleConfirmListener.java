package com.selnebex.unitermdemo;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

/**
 * Click listener for the Run Sale button in the sale amount dialog.
 */
class SaleConfirmListener implements DialogInterface.OnClickListener
{
	final SaleDialogFragment dialog;
	final View view;
	final MainActivity activity;

	SaleConfirmListener(SaleDialogFragment dialog, View view, MainActivity activity)
	{
		this.dialog = dialog;
		this.view = view;
		this.activity = activity;
	}

	/**
	 * Gets the amount from the dialog and starts the sale
	 *
	 * @param di not used
	 * @param index not used
	 */
	@Override
	public void onClick(DialogInterface di, int index)
	{
		EditText amountfield = view.findViewById(R.id.amount);
		String amount = amountfield.getText().toString();

		// Calls startSaleWithAmount, not the quickchip dialog's finishQuickChip; the text is not
		// validated.
		activity.startSaleWithAmount(amount);
	}
}
