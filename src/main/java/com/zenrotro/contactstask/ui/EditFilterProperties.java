/*
 * Reads the CallRule from the launching intent, shows one switch per flag, and writes the whole
 * rule back on every change. The preference key comes from the rule's filter type, so each type
 * keeps one saved rule and a newer save replaces the older one.
 */
package com.zenrotro.contactstask.ui;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.zenrotro.contactstask.R;

import app.filter.CallRule;

/**
 * Edits the flags of one call rule. Every switch change saves the whole rule as JSON under the
 * preference key of its type, where FireReceiver and CallScreening read it.
 */
public class EditFilterProperties extends Activity implements CompoundButton.OnCheckedChangeListener {

    private CallRule rule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_filter_properties);
        // The extra is required; without it the next line throws a NullPointerException.
        rule = getIntent().getParcelableExtra("com.zenrotro.contactstask.FILTER");
        setTitle(rule.getTitleRes());
        // Listeners are set before the switches restore their state, so a restored switch also
        // updates the rule.
        bindSwitch(R.id.switchAllowCalls, rule.isAllowCalls());
        bindSwitch(R.id.switchEmulateHangup, rule.isEmulateHangup());
        bindSwitch(R.id.switchSkipCallLog, rule.isSkipCallLog());
        bindSwitch(R.id.switchSilenceCall, rule.isSilenceCall());
        bindSwitch(R.id.switchSkipNotification, rule.isSkipNotification());
    }

    private void bindSwitch(int id, boolean checked) {
        Switch view = findViewById(id);
        // setChecked runs before the listener is attached, so loading the saved flag here does not
        // save the rule again.
        view.setChecked(checked);
        view.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        int id = button.getId();
        // Branches go by view id; the last branch serves switchSkipNotification, the only other
        // switch that is bound.
        if (id == R.id.switchAllowCalls) {
            rule.setAllowCalls(isChecked);
        } else if (id == R.id.switchEmulateHangup) {
            rule.setEmulateHangup(isChecked);
        } else if (id == R.id.switchSkipCallLog) {
            rule.setSkipCallLog(isChecked);
        } else if (id == R.id.switchSilenceCall) {
            rule.setSilenceCall(isChecked);
        } else {
            rule.setSkipNotification(isChecked);
        }
        // apply commits to memory at once and writes the file in the background, so quick toggles
        // do not block the UI.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getPreferenceKey(), rule.toString()).apply();
    }

    private String getPreferenceKey() {
        // PAY, PRIVATE and UNKNOWN each have their own key; every other filter type shares
        // not_contact_filter.
        switch (rule.getFilterType()) {
            case PAY:
                return "pay_filter";
            case PRIVATE:
                return "private_filter";
            case UNKNOWN:
                return "unknown_filter";
            default:
                return "not_contact_filter";
        }
    }
}
