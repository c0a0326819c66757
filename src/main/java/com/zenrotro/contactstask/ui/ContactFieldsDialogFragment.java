/*
 * Shows a multi-choice list of contact fields and reports the checked ones as one comma-separated
 * string to the hosting activity, which must implement FieldsSelectedListener. Checks live in an
 * array that survives recreation through the saved state. The dialog shows the localized labels
 * but reports the default names at the same indices.
 */
package com.zenrotro.contactstask.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenrotro.contactstask.R;

import app.filter.ContactOptions;

import java.util.List;

public class ContactFieldsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener
{
	public static final String TAG = "ContactFieldsDialogFragment";

	/**
	 * Index i matches entry i of both the localized and the default name lists, so both lists must
	 * share order and length.
	 */
	private boolean[] checkedStates;
	private List<String> fieldNames;

	public interface FieldsSelectedListener
	{
		public void onFieldsSelected(String fieldNames);
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked)
	{
		checkedStates[which] = isChecked;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.select_fields);
		fieldNames = ContactOptions.getDefaultFieldNames();
		List<String> localizedFieldNames = ContactOptions.getLocalizedFieldNames(getActivity());
		if (savedInstanceState == null)
		{
			checkedStates = new boolean[localizedFieldNames.size()];
		}
		else
		{
			// Restores the checks saved by onSaveInstanceState after recreation.
			checkedStates = savedInstanceState.getBooleanArray("checked");
		}
		builder.setMultiChoiceItems(localizedFieldNames.toArray(new String[localizedFieldNames.size()]), checkedStates, this);

		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, this);
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBooleanArray("checked", checkedStates);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < checkedStates.length; ++i)
		{
			if (checkedStates[i])
			{
				// Reports the default name, not the localized label the user saw.
				sb.append(fieldNames.get(i));
				sb.append(",");
			}
		}

		// The last comma is dropped, so checks on items 0 and 2 named a and c give "a,c", and no
		// checks give an empty string.
		String result = sb.toString();
		((FieldsSelectedListener) getActivity()).onFieldsSelected(result.substring(0, Math.max(0, result.length() - 1)));
	}
}
