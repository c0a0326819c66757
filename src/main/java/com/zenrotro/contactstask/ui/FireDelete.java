/*
 * Settings screen for deleting one contact by id. The id field is filled from a valid stored
 * config on a fresh start and can take a variable through its image button. It must be non-empty
 * to save, and it is the only value put into the bundle, the summary and the replaceable keys.
 */
package com.zenrotro.contactstask.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrotro.contactstask.R;

import app.contacts.request.DeleteContactRequest;

import java.util.ArrayList;
import java.util.List;

public class FireDelete extends AbstractLocalePluginActivity implements View.OnClickListener {

    private EditText idField;

    @Override
    protected int getRequestedTimeout() {
        return 30000;
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_delete_contact, idField.getText().toString());
    }

    @Override
    protected List<String> getVariableReplaceKeys() {
        List<String> bv = new ArrayList<>();
        bv.add("com.zenrotro.contactstask.extra.ID");
        return bv;
    }

    @Override
    protected void initContent(Bundle inputState, Bundle config) {
        setContentView(R.layout.fire_delete_contact);
        idField = findViewById(R.id.editTextId);
        ImageButton imageButton = findViewById(R.id.imageButtonIdVar);
        bindButtonToField(imageButton, idField);
        imageButton.setOnClickListener(this);
        // Config is applied only on a fresh start; after recreation the field keeps the text it
        // already holds.
        if (inputState == null && hasValidState(config)) {
            idField.setText(config.getString("com.zenrotro.contactstask.extra.ID"));
        }
    }

    @Override
    public boolean canSave() {
        if (idField.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected Bundle getLocaleBundle() {
        return DeleteContactRequest.createDeleteContactBundle(this, idField.getText().toString());
    }

    @Override
    public void onClick(View view) {
        // The id variable button is the only registered click, so every click opens the variable
        // picker for it.
        showVariablesDialog(view.getId());
    }

    public FireDelete() {
        super(DeleteContactRequest.class);
    }
}
