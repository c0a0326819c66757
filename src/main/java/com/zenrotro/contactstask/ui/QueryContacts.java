/*
 * Edit screen for a condition that watches contact events. The user picks added, modified or
 * deleted from a spinner. The chosen value is written into the bundle through
 * MonitorContactsRequest, and its label is used in the blurb. On a first open with a valid stored
 * bundle, the saved event is preselected.
 */
package com.zenrotro.contactstask.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrotro.contactstask.R;

import app.contacts.request.MonitorContactsRequest;

import adapter.OptionItem;

public class QueryContacts extends AbstractLocalePluginActivity
{
	private Spinner eventSpinner;

	public QueryContacts()
	{
		// MonitorContactsRequest is created by the base class and used there by hasValidState.
		super(MonitorContactsRequest.class);
	}

	@Override
	protected Bundle getLocaleBundle()
	{
		// Saves the numeric value of the selected item, not its position.
		return MonitorContactsRequest.createMonitorContactsBundle(this, ((OptionItem) eventSpinner.getSelectedItem()).getValue());
	}

	@Override
	public boolean canSave()
	{
		// Any selection can be saved, so the save item always finishes.
		return true;
	}

	@Override
	protected String getBlurb()
	{
		String monitorString = ((OptionItem) eventSpinner.getSelectedItem()).getLabel();
		return getString(R.string.blurb_monitor_contacts, monitorString);
	}

	@Override
	protected void initContent(Bundle savedInstanceState, Bundle args)
	{
		setContentView(R.layout.query_contacts_activity);

		eventSpinner = findViewById(R.id.spinnerEvent);
		// The values 0, 1 and 2 are what gets saved and later matched by findPosition. Changing a
		// value changes the meaning of saved configurations.
		OptionItem[] items =
		{
			new OptionItem(getString(R.string.added), 0),
			new OptionItem(getString(R.string.modified_contact), 1),
			new OptionItem(getString(R.string.deleted_contact), 2),
		};
		ArrayAdapter<OptionItem> adapter = new ArrayAdapter<OptionItem>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		eventSpinner.setAdapter(adapter);
		// Only on first creation. After recreation the spinner's own saved state keeps the user's
		// choice.
		if (savedInstanceState == null)
		{
			if (hasValidState(args))
			{
				int monitorEvent = args.getInt("com.zenrotro.contactstask.extra.MONITOR_EVENT");
				// findPosition turns the stored value back into a spinner position. For example, a
				// stored 2 selects the deleted-contact entry.
				eventSpinner.setSelection(OptionItem.findPosition(adapter, monitorEvent));
			}
		}
	}
}
