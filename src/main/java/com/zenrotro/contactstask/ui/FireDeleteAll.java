/*
 * Settings screen for deleting all contacts, which takes no input: initContent finishes the
 * activity at once, saving is always allowed and the bundle carries no user values.
 */
package com.zenrotro.contactstask.ui;

import android.os.Bundle;

import com.zenrotro.contactstask.R;

import app.contacts.request.DeleteAllContactsRequest;

public class FireDeleteAll extends AbstractLocalePluginActivity {

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_delete);
    }

    @Override
    protected void initContent(Bundle inputState, Bundle config) {
        finish();
    }

    @Override
    public boolean canSave() {
        return true;
    }

    @Override
    protected Bundle getLocaleBundle() {
        return DeleteAllContactsRequest.createDeleteAllContactsBundle(this);
    }

    public FireDeleteAll() {
        super(DeleteAllContactsRequest.class);
    }
}
