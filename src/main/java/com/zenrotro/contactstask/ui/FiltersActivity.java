/*
 * Copies the ContactOptions from the launching intent into a spinner, four text fields and a
 * switch, and keeps the list of available variables for the dialogs. Buttons open dialogs whose
 * callbacks come back here. onTypeSelected, onFieldsSelected and onVariableSelected edit the text
 * fields, and the type and variable dialogs identify their target field by view id. save reads
 * every view back into the same ContactOptions object and returns it. Leaving with back sets no
 * result, so the caller keeps its old options.
 */
package com.zenrotro.contactstask.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.zenrotro.contactstask.R;

import app.filter.ContactOptions;

import java.util.ArrayList;

import variables.VariableDialogFragment;
import variables.VariableItem;

/**
 * Edits the contact filter options of a query and returns them with RESULT_OK when OK is pressed.
 * Type and field choices and variables are written into the text fields, and the options are
 * read back from the views only on OK.
 */
public class FiltersActivity extends Activity implements TypeChooserDialog.OnTypeSelectedListener,
        ContactFieldsDialogFragment.FieldsSelectedListener, VariableDialogFragment.VariableListener {

    private ContactOptions filters;
    private ArrayList<VariableItem> variables;
    private Spinner starredSpinner;
    private EditText phonesText;
    private EditText eventsText;
    private EditText fieldsText;
    private EditText accountsText;
    private Switch dftPhonesSwitch;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filters_activity);
        // The options extra is required; without it the calls below throw.
        filters = getIntent().getParcelableExtra("com.zenrotro.contactstask.extra.FILTERS");
        // The cast is unchecked. The list is passed unchanged to each variable dialog.
        variables = (ArrayList<VariableItem>) getIntent().getSerializableExtra("com.zenrotro.contactstask.extra.VARS");
        starredSpinner = findViewById(R.id.spinnerStarred);
        phonesText = findViewById(R.id.editTextPhones);
        eventsText = findViewById(R.id.editTextEvents);
        fieldsText = findViewById(R.id.editTextFields);
        accountsText = findViewById(R.id.editTextAccounts);
        dftPhonesSwitch = findViewById(R.id.switchDftPhones);
        // Positions are the starred values HelperService reads: 0 all, 1 starred, 2 not starred.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.filters_starred_entries, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        starredSpinner.setAdapter(adapter);
        // On recreation the views then restore their own state over these values.
        starredSpinner.setSelection(filters.getStarred());
        phonesText.setText(filters.getPhones());
        eventsText.setText(filters.getEvents());
        fieldsText.setText(filters.getFields());
        accountsText.setText(filters.getAccounts());
        dftPhonesSwitch.setChecked(filters.isDftPhones());
        // The chooser's request code is the id of the field its type is appended to.
        findViewById(R.id.buttonPhoneTypes).setOnClickListener(v -> TypeChooserDialog.newInstance(R.id.editTextPhones,
                getString(R.string.filters_phone_types), "android.provider.ContactsContract$CommonDataKinds$Phone").show(getFragmentManager(), TypeChooserDialog.TAG));
        // Works like the phone chooser, but with the event data kind's class name and
        // editTextEvents as the target field.
        findViewById(R.id.buttonEventTypes).setOnClickListener(v -> TypeChooserDialog.newInstance(R.id.editTextEvents,
                getString(R.string.filters_event_types), "android.provider.ContactsContract$CommonDataKinds$Event").show(getFragmentManager(), TypeChooserDialog.TAG));
        // The fields dialog carries no field id; its choice replaces the whole of fieldsText in
        // onFieldsSelected.
        findViewById(R.id.buttonFields).setOnClickListener(v -> new ContactFieldsDialogFragment().show(getFragmentManager(), ContactFieldsDialogFragment.TAG));
        // Accounts has no variable button, so variables can only be inserted into phones, events
        // and fields.
        bindVariableButton(R.id.imageButtonPhonesVar, R.id.editTextPhones);
        bindVariableButton(R.id.imageButtonEventsVar, R.id.editTextEvents);
        bindVariableButton(R.id.imageButtonFieldsVar, R.id.editTextFields);
        findViewById(R.id.buttonOk).setOnClickListener(v -> save());
    }

    private void bindVariableButton(int buttonId, int fieldId) {
        // The field id goes into the dialog and comes back in onVariableSelected, so one callback
        // serves all three buttons.
        findViewById(buttonId).setOnClickListener(v -> VariableDialogFragment.newInstance(fieldId, variables).show(getFragmentManager(), VariableDialogFragment.TAG));
    }

    private void save() {
        // The spinner position is stored directly as the starred value.
        filters.setStarred(starredSpinner.getSelectedItemPosition());
        filters.setPhones(phonesText.getText().toString());
        filters.setEvents(eventsText.getText().toString());
        filters.setFields(fieldsText.getText().toString());
        filters.setAccounts(accountsText.getText().toString());
        filters.setDftPhones(dftPhonesSwitch.isChecked());
        // The object received in onCreate is modified and returned, not copied.
        setResult(RESULT_OK, new Intent().putExtra("com.zenrotro.contactstask.extra.FILTERS", filters));
        finish();
    }

    /**
     * Types are kept as a comma list without spaces, because ContactOptions splits on "," alone.
     */
    @Override
    public void onTypeSelected(int requestCode, String type) {
        // requestCode is a view id here, for example R.id.editTextPhones from the phone chooser.
        EditText field = findViewById(requestCode);
        // If the phones field holds "1" and type "2" is chosen, the field becomes "1,2"; an empty
        // field gets "2" with no leading comma.
        if (field.length() > 0) field.append(",");
        field.append(type);
    }

    @Override
    public void onFieldsSelected(String fieldNames) {
        // This replaces the text instead of appending to it, unlike the type choosers.
        fieldsText.setText(fieldNames);
    }

    @Override
    public void onVariableSelected(int fieldId, String name) {
        EditText field = findViewById(fieldId);
        // getSelectionStart is -1 when there is no cursor, and the name then goes at the start.
        field.getText().insert(Math.max(field.getSelectionStart(), 0), name);
    }
}
