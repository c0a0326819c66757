/*
 * Shows a list dialog of variable labels and hands the chosen name, together with the id of the
 * field that asked, back to the hosting activity. All its data travels in the fragment arguments.
 */
package variables;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Lists the variables and hands the chosen name to the activity, a VariableListener.
 */
public class VariableDialogFragment extends DialogFragment {

	/**
	 * Lets callers find the shown dialog in the fragment manager.
	 */
	public static final String TAG = "VariableDialogFragment";

	private static final String ARG_FIELD_ID = "fieldId";
	private static final String ARG_ITEMS = "items";

	public interface VariableListener {
		void onVariableSelected(int fieldId, String name);
	}

	public static VariableDialogFragment newInstance(int fieldId, ArrayList<VariableItem> items) {
		final VariableDialogFragment fragment = new VariableDialogFragment();
		final Bundle args = new Bundle();
		args.putInt(ARG_FIELD_ID, fieldId);
		// The list is stored as Serializable in the arguments, so the dialog can be rebuilt after
		// recreation. VariableItem implements Serializable for this.
		args.putSerializable(ARG_ITEMS, items);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The field id is only echoed back, so one listener can serve several fields.
		final int fieldId = getArguments().getInt(ARG_FIELD_ID);
		final ArrayList<VariableItem> items = (ArrayList<VariableItem>) getArguments().getSerializable(ARG_ITEMS);
		// Labels keep the list's order, so the clicked index points at the same item in items.
		final CharSequence[] labels = new CharSequence[items.size()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = items.get(i).getLabel();

		// The activity must implement VariableListener, or the cast fails when an item is clicked.
		return new AlertDialog.Builder(getActivity())
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((VariableListener) getActivity()).onVariableSelected(fieldId, items.get(which).getName());
					}
				})
				.create();
	}
}
