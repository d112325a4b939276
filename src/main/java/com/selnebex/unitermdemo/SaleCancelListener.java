package com.selnebex.unitermdemo;

import android.content.DialogInterface;

/**
 * The on click listener for when the cancel button is clicked
 * in the sale amount input dialog
 */
class SaleCancelListener implements DialogInterface.OnClickListener
{
	final SaleDialogFragment dialog;

	SaleCancelListener(SaleDialogFragment dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface di, int index)
	{
		// Only dismisses the dialog and does not call the activity, unlike the quickchip cancel.
		di.dismiss();
	}
}
