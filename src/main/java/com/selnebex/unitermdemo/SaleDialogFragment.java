/*
 * Builds the sale amount dialog from the same dialog_sale layout: Run Sale reads the amount and
 * calls MainActivity.startSaleWithAmount, while Cancel only dismisses the dialog.
 */
package com.selnebex.unitermdemo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

/**
 * Dialog fragment that prompts the user to enter in an amount
 * for a sale
 */
public class SaleDialogFragment extends DialogFragment
{
	public static SaleDialogFragment newInstance() 
	{
		return new SaleDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		MainActivity activity = (MainActivity)getActivity();

		// The confirm listener receives this same view so it can find the amount field when
		// clicked.
		View view = View.inflate(activity, R.layout.dialog_sale, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Please enter an amount.")
				.setView(view)
				.setPositiveButton("Run Sale", new SaleConfirmListener(this, view, activity))
				.setNegativeButton(R.string.cancel, new SaleCancelListener(this));

		return builder.create();
	}
}
