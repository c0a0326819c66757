/*
 * Settings screen for editing a contact: eight text fields and a switch are filled from a valid
 * stored config on a fresh start, checked by canSave and copied into the bundle. The photo field
 * can also be filled by picking a document, which first runs a permission flow. That flow asks for
 * media read permission, then a primary storage grant, then an SD card grant, and finally opens
 * the picker. Each state's entry handler either triggers the next step at once or launches a
 * system screen whose answer, in onActivityResult or onRequestPermissionsResult, triggers it
 * later. The flow state is saved and restored across recreation.
 */
package com.zenrotro.contactstask.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.Toast;

import com.zenrotro.contactstask.R;

import app.flow.FlowFactory;
import app.flow.FlowResult;
import app.flow.FlowStep;
import app.flow.PermissionFlow;
import app.flow.PermissionState;

import app.contacts.request.EditContactRequest;

import app.permission.PermissionCallbacks;
import app.permission.PermissionHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import storage.AccessGrant;
import storage.PermissionManager;

public class FireEditContact extends AbstractLocalePluginActivity implements View.OnClickListener, PermissionHost {

    private Switch blankSwitch;
    private EditText nameField;
    private EditText phoneField;
    private EditText emailField;
    private EditText noteField;
    private EditText idField;
    private EditText webSiteField;
    private EditText addressField;
    private EditText photoField;

    /**
     * States and steps of the photo permission flow, wired together in setupPermissionFlow. Their
     * entry handlers are attached there too, so the states do nothing until it runs.
     */
    private PermissionState askPermissionState = FlowFactory.state("ASK_PERMISSION");
    private PermissionState askPrimaryStorageState = FlowFactory.state("ASK_PRIMARY_STORAGE");
    private PermissionState askSdStorageState = FlowFactory.state("ASK_SD_STORAGE");
    private PermissionState showFilePickerState = FlowFactory.state("SHOW_FILE_PICK");
    private PermissionState abortState = FlowFactory.state("ABORT");
    private FlowStep primaryStorageStep = FlowFactory.event();
    private FlowStep abortStep = FlowFactory.event();
    private FlowStep primaryGrantStep = FlowFactory.event();
    private FlowStep sdGrantStep = FlowFactory.event();
    private PermissionFlow permissionFlow;

    private PermissionCallbacks permissionCallbacks = new PermissionCallbacks(this);
    private PermissionManager permissionManager;

    /**
     * Returns true when the flow may go on now: below Android 10, when a valid "defsdcard" grant
     * is stored, when no request intent is available, or when launching it fails. Returns false
     * only after launching the grant screen under request code 5, whose result then triggers
     * sdGrantStep.
     */
    private boolean requestSdCardAccess() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        AccessGrant grant = permissionManager.getGrant("defsdcard");
        if (grant  == null || !grant.isValid(this)) {
            Intent intent = permissionManager.createSdCardIntent(this);
            if (intent != null) {
                try {
                    startActivityForResult(intent, 5);
                    return false;
                } catch (Exception ignored) {
                }
            }
        } else {
            return true;
        }
        return true;
    }

    private void setupPermissionFlow() {
        // askPermissionState branches to abortState through abortStep, or to
        // askPrimaryStorageState through primaryStorageStep. From there primaryGrantStep leads to
        // askSdStorageState, and sdGrantStep ends in showFilePickerState.
        permissionFlow = FlowFactory.from(askPermissionState, "main").transit(
                abortStep.finish(abortState),
                primaryStorageStep.to(askPrimaryStorageState).transit(
                        primaryGrantStep.to(askSdStorageState).transit(
                                sdGrantStep.finish(showFilePickerState)
                        )
                )
        ).build();
        // Entering a state runs its handler, which is what moves the flow forward; abortState has
        // no handler.
        askPermissionState.whenEnter((state, result) -> requestMediaRead(state, result));
        askPrimaryStorageState.whenEnter((state, result) -> handlePrimaryStorage(state, result));
        askSdStorageState.whenEnter((state, result) -> handleSdCardStorage(state, result));
        showFilePickerState.whenEnter((state, result) -> openDocumentPicker(state, result));
    }

    private void requestMediaRead(PermissionState state, FlowResult result) {
        Map<String, Integer> rationales = new HashMap<>();
        // On Android 13 and later the three media permissions take the place of
        // READ_EXTERNAL_STORAGE, and only the images entry carries the rationale string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            rationales.put(Manifest.permission.READ_MEDIA_IMAGES, R.string.reason_read_storage);
            rationales.put(Manifest.permission.READ_MEDIA_VIDEO, 0);
            rationales.put(Manifest.permission.READ_MEDIA_AUDIO, 0);
        } else {
            rationales.put(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.reason_read_storage);
        }
        // The flow advances from here only when requestPermissions returns true; otherwise
        // onRequestPermissionsResult moves it on.
        if (permissionCallbacks.requestPermissions(rationales, 0x02)) {
            primaryStorageStep.trigger(result);
        }
    }

    private void handlePrimaryStorage(PermissionState state, FlowResult result) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // This flag is set when the user cancels the primary storage screen, so later runs skip
        // the request and go straight to the SD card step.
        boolean noGrant = preferences.getBoolean("primary_no_grant", false);
        if (noGrant) {
            primaryGrantStep.trigger(result);
        } else {
            // When requestRootAccess launches the grant screen it returns false, and the step is
            // triggered later from onActivityResult with request code 4.
            if (requestRootAccess()) {
                primaryGrantStep.trigger(result);
            }
        }
    }

    private void handleSdCardStorage(PermissionState state, FlowResult result) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Same pattern as handlePrimaryStorage, using the "sdcard_no_grant" flag and request code
        // 5.
        boolean noGrant = preferences.getBoolean("sdcard_no_grant", false);
        if (noGrant) {
            sdGrantStep.trigger(result);
        } else {
            if (requestSdCardAccess()) {
                sdGrantStep.trigger(result);
            }
        }
    }

    private void openDocumentPicker(PermissionState state, FlowResult result) {
        // Any openable local document may be picked. The result arrives under request code 1, and
        // its URI string becomes the photo field. If launching throws, the exception is dropped
        // and nothing changes.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        try {
            startActivityForResult(intent, 1);
        } catch (Exception ignored) {
        }
    }

    private boolean requestRootAccess() {
        // Returns false only when the primary storage grant screen was launched. A valid stored
        // "defroot" grant or a failed launch both return true, so the flow is not left waiting.
        AccessGrant grant = permissionManager.getGrant("defroot");
        if (grant == null || !grant.isValid(this)) {
            try {
                startActivityForResult(permissionManager.createPrimaryStorageIntent(this), 4);
                return false;
            } catch (Exception ignored) {
            }
        } else {
            return true;
        }
        return true;
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_edit_contact, idField.getText().toString());
    }

    @Override
    protected Bundle getLocaleBundle() {
        return EditContactRequest.createEditContactBundle(
                idField.getText().toString(),
                nameField.getText().toString(),
                phoneField.getText().toString(),
                emailField.getText().toString(),
                noteField.getText().toString(),
                webSiteField.getText().toString(),
                addressField.getText().toString(),
                photoField.getText().toString(),
                blankSwitch.isChecked()
        );
    }

    @Override
    protected List<String> getVariableReplaceKeys() {
        // ID and NAME are always replaceable, matching canSave's demand that both be filled; each
        // other field is listed only when it holds text.
        List<String> bv = new ArrayList<>();
        bv.add("com.zenrotro.contactstask.extra.ID");
        bv.add("com.zenrotro.contactstask.extra.NAME");
        if (!emailField.getText().toString().isEmpty()) bv.add("com.zenrotro.contactstask.extra.EMAIL");
        if (!phoneField.getText().toString().isEmpty()) bv.add("com.zenrotro.contactstask.extra.PHONE");
        if (!noteField.getText().toString().isEmpty()) bv.add("com.zenrotro.contactstask.extra.NOTE");
        if (!webSiteField.getText().toString().isEmpty()) bv.add("com.zenrotro.contactstask.extra.WEB_SITE");
        if (!addressField.getText().toString().isEmpty()) bv.add("com.zenrotro.contactstask.extra.ADDRESS");
        if (!photoField.getText().toString().isEmpty()) bv.add("com.zenrotro.contactstask.extra.PHOTO");
        return bv;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the document picker; codes 4 and 5 are the storage grant screens
        // launched by requestRootAccess and requestSdCardAccess.
        if (resultCode == RESULT_OK && requestCode == 1) {
            Uri uri = data.getData();
            if (uri != null) {
                photoField.setText(uri.toString());
            }
        } else if (requestCode == 4) {
            // root
            if (resultCode == RESULT_OK && data != null) {
                // A grant is kept only when the screen returned OK with data.
                permissionManager.saveGrant(this, "defroot", data);
            }
            // Cancelling records a refusal, so handlePrimaryStorage skips this screen on later
            // runs.
            if (resultCode == RESULT_CANCELED) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("primary_no_grant", true).apply();
            }
            // The step fires whatever the outcome, so the flow moves on to the SD card stage even
            // without a grant.
            primaryGrantStep.trigger(permissionFlow.getContext());
        } else if (requestCode == 5) {
            // sd card storage
            if (resultCode == RESULT_OK && data != null) {
                permissionManager.saveGrant(this, "defsdcard", data);
            }
            if (resultCode == RESULT_CANCELED) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("sdcard_no_grant", true).apply();
            }
            // As above, the flow reaches the file picker whatever the SD card screen returned.
            sdGrantStep.trigger(permissionFlow.getContext());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The answer to requestMediaRead: all granted leads on to the grants, any refusal ends the
        // flow in abortState.
        boolean granted = grantResults.length > 0;
        // granted starts as grantResults.length > 0, so an empty result counts as a refusal. With
        // [GRANTED, DENIED] the loop leaves it false, and abortStep fires.
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        (granted ? primaryStorageStep : abortStep).trigger(permissionFlow.getContext());
    }

    @Override
    public void onClick(View view) {
        // The photo button starts the permission flow; the other registered buttons are variable
        // pickers for their fields.
        if (view.getId() == R.id.imageButtonPhoto) {
            permissionFlow.start();
        } else {
            showVariablesDialog(view.getId());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // permissionFlow is built in initContent, so this relies on initContent having run.
        permissionFlow.saveState(outState);
    }

    @Override
    protected int getRequestedTimeout() {
        return 30000;
    }

    @Override
    protected void initContent(Bundle inputState, Bundle config) {
        setContentView(R.layout.fire_edit_contact);
        idField = findViewById(R.id.editTextId);
        nameField = findViewById(R.id.editTextName);
        phoneField = findViewById(R.id.editTextPhone);
        emailField = findViewById(R.id.editTextEmail);
        noteField = findViewById(R.id.editTextNote);
        webSiteField = findViewById(R.id.editTextWebSite);
        addressField = findViewById(R.id.editTextAddress);
        blankSwitch = findViewById(R.id.switchBlank);
        photoField = findViewById(R.id.editTextPhoto);

        ImageButton imageButton = findViewById(R.id.imageButtonIdVar);
        bindButtonToField(imageButton, idField);
        imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.imageButtonNameVar);
        bindButtonToField(imageButton, nameField);
        imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.imageButtonPhoneVar);
        bindButtonToField(imageButton, phoneField);
        imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.imageButtonEmailVar);
        bindButtonToField(imageButton, emailField);
        imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.imageButtonNoteVar);
        bindButtonToField(imageButton, noteField);
        imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.imageButtonWebSiteVar);
        bindButtonToField(imageButton, webSiteField);
        imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.imageButtonAddressVar);
        bindButtonToField(imageButton, addressField);
        imageButton.setOnClickListener(this);
        imageButton = findViewById(R.id.imageButtonPhotoVar);
        bindButtonToField(imageButton, photoField);
        imageButton.setOnClickListener(this);
        ImageButton photoButton = findViewById(R.id.imageButtonPhoto);
        photoButton.setOnClickListener(this);
        // permissionManager must exist before the flow is built and restored, since the storage
        // handlers read grants from it.
        permissionManager = new PermissionManager(this);
        setupPermissionFlow();
        // Config fills the fields only on a fresh start. On recreation the saved flow state is
        // restored instead, so a pending grant or picker result can still advance it.
        if (inputState == null && hasValidState(config)) {
            nameField.setText(config.getString("com.zenrotro.contactstask.extra.NAME"));
            phoneField.setText(config.getString("com.zenrotro.contactstask.extra.PHONE"));
            emailField.setText(config.getString("com.zenrotro.contactstask.extra.EMAIL"));
            noteField.setText(config.getString("com.zenrotro.contactstask.extra.NOTE"));
            idField.setText(config.getString("com.zenrotro.contactstask.extra.ID"));
            webSiteField.setText(config.getString("com.zenrotro.contactstask.extra.WEB_SITE"));
            addressField.setText(config.getString("com.zenrotro.contactstask.extra.ADDRESS"));
            blankSwitch.setChecked(config.getBoolean("com.zenrotro.contactstask.extra.DELETE_BLANK"));
            photoField.setText(config.getString("com.zenrotro.contactstask.extra.PHOTO"));
        } else if (inputState != null) {
            permissionFlow.restoreState(inputState);
        }
    }

    @Override
    public boolean canSave() {
        // Both id and name must be non-empty to save, each with its own toast; the other fields
        // may stay blank.
        if (idField.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (nameField.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.name_empty, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public FireEditContact() {
        super(EditContactRequest.class);
    }

    @Override
    public PermissionCallbacks getPermissionCallbacks() {
        return null;
    }
}
