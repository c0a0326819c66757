/*
 * Builds the settings screen for one call filter rule and turns its choices into a
 * CallFilterRequest bundle. The type spinner gets one entry per CallRule.FilterType, and each
 * entry's value is the enum ordinal. On first creation the spinner and the five switches are
 * loaded from the saved config. Later, getBlurb and getLocaleBundle read the same views back.
 * initContent assigns every view field, so those two methods can only run after it.
 */
package com.zenrotro.contactstask.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;

import com.zenrotro.contactstask.R;

import adapter.OptionItem;
import app.contacts.request.CallFilterRequest;
import app.filter.CallRule;

/**
 * Configuration screen for changing one call filter rule: its type and its five flags.
 */
public class FireCallFilter extends AbstractLocalePluginActivity {

    private Spinner typeSpinner;
    /**
     * Each switch stands for one boolean in the saved bundle and is restored from the matching
     * extra in initContent.
     */
    private Switch allowCalls, emulateHangup, skipCallLog, silenceCall, skipNotification;

    @Override
    protected String getBlurb() {
        // The blurb shows only the selected type's text and the allow flag; the other four
        // switches are not part of it.
        return getString(R.string.blurb_call_filter, typeSpinner.getSelectedItem().toString(), allowCalls.isChecked());
    }

    @Override
    protected void initContent(Bundle inputState, Bundle config) {
        setContentView(R.layout.fire_call_filter);
        typeSpinner = findViewById(R.id.spinnerFilterType);
        allowCalls = findViewById(R.id.switchAllowCalls);
        emulateHangup = findViewById(R.id.switchEmulateHangup);
        skipCallLog = findViewById(R.id.switchSkipCallLog);
        silenceCall = findViewById(R.id.switchSilenceCall);
        skipNotification = findViewById(R.id.switchSkipNotification);
        ArrayAdapter<OptionItem> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        for (CallRule.FilterType type : CallRule.FilterType.values()) {
            // A CallRule is built for each type only to get its title resource. Because the stored
            // value is the ordinal, reordering FilterType would change which type an older saved
            // config selects.
            adapter.add(new OptionItem(getString(new CallRule(type).getTitleRes()), type.ordinal()));
        }
        typeSpinner.setAdapter(adapter);
        // The config is applied only when there is no saved instance state, so a recreated screen
        // does not lose the user's unsaved edits. hasValidState guards against a config without
        // these extras.
        if (inputState == null && hasValidState(config)) {
            // The stored ordinal is mapped back to a row through findPosition, not used as the row
            // index directly.
            typeSpinner.setSelection(OptionItem.findPosition(adapter, config.getInt("com.zenrotro.contactstask.extra.FILTER_TYPE")));
            allowCalls.setChecked(config.getBoolean("com.zenrotro.contactstask.extra.ALLOW_CALL"));
            emulateHangup.setChecked(config.getBoolean("com.zenrotro.contactstask.extra.EMULATE_HANGUP"));
            skipCallLog.setChecked(config.getBoolean("com.zenrotro.contactstask.extra.SKIP_LOG"));
            silenceCall.setChecked(config.getBoolean("com.zenrotro.contactstask.extra.SILENCE_CALL"));
            skipNotification.setChecked(config.getBoolean("com.zenrotro.contactstask.extra.SKIP_NOTIFICATION"));
        }
    }

    @Override
    public boolean canSave() {
        // Every combination of type and flags is accepted, so saving is never blocked here.
        return true;
    }

    @Override
    protected Bundle getLocaleBundle() {
        // The argument order (type, allow, skip notification, emulate hang-up, silence, skip log)
        // differs from the field order and must follow createCallFilterBundle's parameters. The
        // type is the OptionItem's value, which is the FilterType ordinal.
        return CallFilterRequest.createCallFilterBundle(this, ((OptionItem) typeSpinner.getSelectedItem()).getValue(),
                allowCalls.isChecked(), skipNotification.isChecked(), emulateHangup.isChecked(),
                silenceCall.isChecked(), skipCallLog.isChecked());
    }

    public FireCallFilter() {
        // Ties this screen to CallFilterRequest in the base activity.
        super(CallFilterRequest.class);
    }
}
