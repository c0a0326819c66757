/*
 * Configuration screen for the add-contact action. Its overrides are hooks of
 * AbstractLocalePluginActivity. initContent builds the eight pairs of field and variable button
 * and prefills the fields from a saved config. canSave guards saving, and getLocaleBundle,
 * getBlurb and the variable helpers assemble the result. KEYS, the field ids and the button ids
 * are parallel arrays, and their order must match the order in which text(0) to text(7) are passed
 * to createAddContactBundle.
 */
package com.zenrotro.contactstask.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrotro.contactstask.R;

import app.contacts.request.AddContactRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration screen for adding a contact. Every field may hold a variable; the name is required.
 */
public class FireAddContact extends AbstractLocalePluginActivity implements View.OnClickListener {

    /**
     * Suffixes of the extra keys; KEYS[i] names the value held in fields[i].
     */
    private static final String[] KEYS = {"NAME", "PHONE", "EMAIL", "NOTE", "ACCOUNT", "WEB_SITE", "ADDRESS", "PHOTO"};
    /**
     * Filled in initContent, so every hook that reads fields must run after it.
     */
    private final EditText[] fields = new EditText[KEYS.length];

    @Override
    protected String getBlurb() {
        // The blurb shows only the name field.
        return getString(R.string.blurb_add_contact, fields[0].getText().toString());
    }

    @Override
    protected Bundle getLocaleBundle() {
        return AddContactRequest.createAddContactBundle(this, text(0), text(1), text(2), text(3), text(4), text(5), text(6), text(7));
    }

    private String text(int i) {
        return fields[i].getText().toString();
    }

    @Override
    protected List<String> getVariableReplaceKeys() {
        // NAME is always listed because canSave requires it. Other fields only when non-empty.
        List<String> bv = new ArrayList<>();
        for (int i = 0; i < KEYS.length; i++) {
            // For example, with only the name and email filled, this lists the NAME and EMAIL
            // keys.
            if (i == 0 || !text(i).isEmpty()) bv.add("com.zenrotro.contactstask.extra." + KEYS[i]);
        }
        return bv;
    }

    @Override
    protected List<String> getRelevantVariableNames() {
        List<String> lv = new ArrayList<>();
        // Follows the "%name\nTitle\nDescription" form, with an empty description.
        lv.add("%ctid" + "\n" + getString(R.string.ctid_title) + "\n");
        return lv;
    }

    @Override
    protected int getRequestedTimeout() {
        // The time in milliseconds the host is asked to wait for the result.
        return 30000;
    }

    @Override
    protected void initContent(Bundle inputState, Bundle config) {
        setContentView(R.layout.fire_add_contact);
        int[] fieldIds = {R.id.editTextName, R.id.editTextPhone, R.id.editTextEmail, R.id.editTextNote,
                R.id.editTextAccount, R.id.editTextWebSite, R.id.editTextAddress, R.id.editTextPhoto};
        int[] buttonIds = {R.id.imageButtonNameVar, R.id.imageButtonPhoneVar, R.id.imageButtonEmailVar, R.id.imageButtonNoteVar,
                R.id.imageButtonAccountVar, R.id.imageButtonWebSiteVar, R.id.imageButtonAddressVar, R.id.imageButtonPhotoVar};
        for (int i = 0; i < KEYS.length; i++) {
            fields[i] = findViewById(fieldIds[i]);
            ImageButton imageButton = findViewById(buttonIds[i]);
            bindButtonToField(imageButton, fields[i]);
            imageButton.setOnClickListener(this);
            // Prefill only on first creation.
            if (inputState == null && hasValidState(config)) {
                // getString gives null for a key the config lacks, and setText shows null as empty
                // text.
                fields[i].setText(config.getString("com.zenrotro.contactstask.extra." + KEYS[i]));
            }
        }
    }

    @Override
    public boolean canSave() {
        if (text(0).isEmpty()) {
            Toast.makeText(this, R.string.name_empty, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        showVariablesDialog(view.getId());
    }

    public FireAddContact() {
        super(AddContactRequest.class);
    }
}
