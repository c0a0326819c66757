/*
 * Settings screen for a contacts query, built from the search text, a search criterion picked in a
 * spinner, an export switch and a ContactOptions filter set edited in FiltersActivity. initContent
 * builds the views and fills them either from a valid stored config or, after recreation, from
 * saved state. The overrides then read those same widgets and the filters field to produce the
 * settings bundle, the summary text, the output variable list and the keys open to variable
 * replacement. filters is read by most of these methods, so every path through initContent assigns
 * it.
 */
package com.zenrotro.contactstask.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.zenrotro.contactstask.R;

import app.contacts.request.QueryContactsRequest;

import app.filter.ContactOptions;

import java.util.ArrayList;
import java.util.List;

import adapter.OptionItem;

public class FireContacts extends AbstractLocalePluginActivity implements View.OnClickListener {

    private EditText searchText;
    private Spinner criteriaSpinner;
    private AlertDialog dialog;
    /**
     * Filter options. FiltersActivity's result replaces them as a whole, and they are kept across
     * recreation under the "search_filters" key.
     */
    private ContactOptions filters;
    private Switch exportSwitch;

    @Override
    protected String getBlurb() {
        // Fills the summary string with the raw search text and the switch state, written as
        // "true" or "false".
        return getString(R.string.search_blurb, searchText.getText().toString(), String.valueOf(exportSwitch.isChecked()));
    }

    @Override
    protected Bundle getLocaleBundle() {
        // Passes the value of the selected OptionItem, not its spinner position, as the search
        // mode.
        return QueryContactsRequest.createQueryContactsBundle(this,
                searchText.getText().toString(),
                ((OptionItem)criteriaSpinner.getSelectedItem()).getValue(),
                exportSwitch.isChecked(),
                filters
        );
    }

    @Override
    protected List<String> getRelevantVariableNames() {
        // Each entry has three lines: the variable name, its title and an optional description,
        // which is empty after the trailing newline. Exporting offers only %ctfile. Otherwise
        // %ctids() is always listed, and each further variable appears only when its field is in
        // the filter's field list. For example, fields ["name", "phone"] give %ctids(), %ctnames()
        // and %ctphones().
        List<String> lv = new ArrayList<>();
        if (exportSwitch.isChecked()) {
            lv.add("%ctfile" + "\n" + getString(R.string.ctfile_title) + "\n" + getString(R.string.ctfile_desc));
        } else {
            List<String> fields = filters.getFieldList();
            lv.add("%ctids()" + "\n" + getString(R.string.ctids_title) + "\n");
            if (fields.contains("name"))
                lv.add("%ctnames()" + "\n" + getString(R.string.ctnames_title) + "\n");
            if (fields.contains("nickname"))
                lv.add("%ctnicknames()" + "\n" + getString(R.string.ctnicknames_title) + "\n");
            if (fields.contains("phone"))
                lv.add("%ctphones()" + "\n" + getString(R.string.ctphones_title) + "\n" + getString(R.string.ctphones_desc));
            if (fields.contains("email"))
                lv.add("%ctemails()" + "\n" + getString(R.string.ctemails_title) + "\n" + getString(R.string.ctemails_desc));
            if (fields.contains("note"))
                lv.add("%ctnotes()" + "\n" + getString(R.string.ctnotes_title) + "\n");
            if (fields.contains("address"))
                lv.add("%ctaddresses()" + "\n" + getString(R.string.ctaddresses_title) + "\n" + getString(R.string.ctaddresses_desc));
            if (fields.contains("im"))
                lv.add("%ctims()" + "\n" + getString(R.string.ctims_title) + "\n" + getString(R.string.ctims_desc));
            if (fields.contains("organization"))
                lv.add("%ctorgs()" + "\n" + getString(R.string.ctorgs_title) + "\n" + getString(R.string.ctorgs_desc));
            if (fields.contains("event"))
                lv.add("%ctevents()" + "\n" + getString(R.string.ctevents_title) + "\n" + getString(R.string.ctevents_desc));
            // The field is matched by the exact string "web site", including the space.
            if (fields.contains("web site"))
                lv.add("%ctwebsites()" + "\n" + getString(R.string.ctwebsites_title) + "\n");
            if (fields.contains("group"))
                lv.add("%ctgroups()" + "\n" + getString(R.string.ctgroups_title) + "\n");
            if (fields.contains("relation"))
                lv.add("%ctrelations()" + "\n" + getString(R.string.ctrelations_title) + "\n" + getString(R.string.ctrelations_desc));
            if (fields.contains("preferred"))
                lv.add("%ctpreferred()" + "\n" + getString(R.string.ctpreferred_title) + "\n" + getString(R.string.ctpreferred_desc));
            if (fields.contains("account"))
                lv.add("%ctaccounts()" + "\n" + getString(R.string.ctaccount_title) + "\n");
        }
        return lv;
    }

    @Override
    protected List<String> getVariableReplaceKeys() {
        // SEARCH_TEXT is always open to replacement; the events, fields and phones keys are added
        // only when the matching filter list is non-empty.
        List<String> bv = new ArrayList<>();
        bv.add("com.zenrotro.contactstask.extra.SEARCH_TEXT");
        if (!filters.getEvents().isEmpty()) bv.add("com.zenrotro.contactstask.extra.EVENTS");
        if (!filters.getFields().isEmpty()) bv.add("com.zenrotro.contactstask.extra.FIELDS");
        if (!filters.getPhones().isEmpty()) bv.add("com.zenrotro.contactstask.extra.PHONES");
        return bv;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the FiltersActivity launch in onClick; a cancelled or other result
        // leaves the current filters untouched.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            filters = data.getParcelableExtra("com.zenrotro.contactstask.extra.FILTERS");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // The filters button passes the current filters and the variable list to FiltersActivity
        // and waits for an edited copy. Every other registered click, here the variable button
        // beside the search field, opens the variable picker for that view's id.
        if (view.getId() == R.id.textView7) {
            Intent intent = new Intent(this, FiltersActivity.class);
            intent.putExtra("com.zenrotro.contactstask.extra.FILTERS", filters);
            intent.putExtra("com.zenrotro.contactstask.extra.VARS", getVariables());
            startActivityForResult(intent, 1);
        } else {
            showVariablesDialog(view.getId());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the filters so that initContent can take them back instead of rebuilding them
        // from config.
        outState.putParcelable("search_filters", filters);
    }

    @Override
    protected int getRequestedTimeout() {
        return 30000;
    }

    @Override
    protected void initContent(Bundle savedInstanceState, Bundle config) {
        setContentView(R.layout.fire_contacts_activity);
        searchText = findViewById(R.id.editSearchText);
        criteriaSpinner = findViewById(R.id.spinnerCriteria);
        exportSwitch = findViewById(R.id.switchExport);
        Button button = findViewById(R.id.textView7);
        button.setOnClickListener(this);
        ImageButton imageButton = findViewById(R.id.imageButtonInputVar);
        bindButtonToField(imageButton, searchText);
        imageButton.setOnClickListener(this);
        // Each option pairs a label with the search-mode value sent in the bundle. The values 0,
        // 3, 2, 5, 6 are not in list order, so a position and its value differ.
        OptionItem[] options = {new OptionItem(getString(R.string.by_name), 0),
                new OptionItem(getString(R.string.by_email), 3),
                new OptionItem(getString(R.string.by_phone), 2),
                new OptionItem(getString(R.string.by_group), 5),
                new OptionItem(getString(R.string.by_uri), 6)
        };
        ArrayAdapter<OptionItem> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        criteriaSpinner.setAdapter(adapter);
        // A fresh start builds empty filters and, when the stored config is valid, loads every
        // widget and the filters from it. After recreation only the filters come back from saved
        // state, and the config is not read at all.
        if (savedInstanceState == null) {
            filters = new ContactOptions();
            if (hasValidState(config)) {
                exportSwitch.setChecked(config.getBoolean("com.zenrotro.contactstask.extra.EXPORT_SD", false));
                searchText.setText(config.getString("com.zenrotro.contactstask.extra.SEARCH_TEXT"));
                // The stored mode is a value, so it is mapped back to an adapter position before
                // it is selected.
                criteriaSpinner.setSelection(OptionItem.findPosition(adapter, config.getInt("com.zenrotro.contactstask.extra.SEARCH_MODE")));
                filters.readFromBundle(config);
            }
        } else {
            filters = savedInstanceState.getParcelable("search_filters");
        }
    }

    @Override
    public boolean canSave() {
        // An empty search text blocks saving and shows a toast; no other input is checked.
        if (searchText.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.text_empty, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public FireContacts() {
        super(QueryContactsRequest.class);
    }
}
