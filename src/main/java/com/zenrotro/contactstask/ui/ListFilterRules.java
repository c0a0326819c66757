/*
 * Lists four call filter rules and opens EditFilterProperties for the one tapped. Each rule is
 * read as JSON from default shared preferences, or built with defaults when its key is absent. The
 * whole list is reloaded whenever any preference changes. On start the screen closes if the call
 * screening role is not available, and it asks for the role when the role is not yet held.
 */
package com.zenrotro.contactstask.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrotro.contactstask.R;
import com.zenrotro.smartrecyclerview.SmartRecycleView;

import app.filter.CallRule;

import java.util.ArrayList;

import adapter.FilterRuleAdapter;

public class ListFilterRules extends Activity implements SmartRecycleView.OnItemClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private FilterRuleAdapter adapter;


    /**
     * The order is fixed as not-contact, private, pay, unknown, so each adapter position maps to
     * the same rule type on every load.
     */
    private ArrayList<CallRule> loadFilterRules() {
        ArrayList<CallRule> rules = new ArrayList<>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.contains("not_contact_filter")) {
            // A stored rule replaces the default for its type; the default is built only when the
            // key is absent.
            rules.add(CallRule.fromJson(preferences.getString("not_contact_filter", null)));
        } else {
            rules.add(new CallRule(CallRule.FilterType.NOT_CONTACT_LIST));
        }
        if (preferences.contains("private_filter")) {
            rules.add(CallRule.fromJson(preferences.getString("private_filter", null)));
        } else {
            rules.add(new CallRule(CallRule.FilterType.PRIVATE));
        }
        if (preferences.contains("pay_filter")) {
            rules.add(CallRule.fromJson(preferences.getString("pay_filter", null)));
        } else {
            rules.add(new CallRule(CallRule.FilterType.PAY));
        }
        if (preferences.contains("unknown_filter")) {
            rules.add(CallRule.fromJson(preferences.getString("unknown_filter", null)));
        } else {
            rules.add(new CallRule(CallRule.FilterType.UNKNOWN));
        }
        return rules;
    }

    @Override
    public void onItemLongClick(RecyclerView recyclerView, View view, int position) {
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View view, int position) {
        // No result is awaited here; the list is refreshed only through onSharedPreferenceChanged.
        CallRule rule = adapter.getItem(position);
        Intent intent = new Intent(this, EditFilterProperties.class);
        intent.putExtra("com.zenrotro.contactstask.FILTER", rule);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_filter_rules);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        SmartRecycleView recycleView = findViewById(R.id.listView);
        // If the role service is missing, the check is skipped and the list still shows. Finishing
        // when the role is unavailable returns before the listener and adapter are set up.
        RoleManager roleManager = (RoleManager) getSystemService(Context.ROLE_SERVICE);
        if (roleManager != null) {
            if (!roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
                finish();
                return;
            } else if (!roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                try {
                    Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
                    startActivityForResult(intent, 1);
                } catch (Exception ignored) {}
            }
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and removed in onDestroy, so the listener lasts as long as the activity.
        preferences.registerOnSharedPreferenceChangeListener(this);
        adapter = new FilterRuleAdapter(this, loadFilterRules());
        recycleView.setChoiceMode(0);
        recycleView.setLayoutManager(new LinearLayoutManager(this));
        recycleView.setAdapter(adapter);
        recycleView.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key change rebuilds all four rules, not just the one that changed.
        adapter.updateItems(loadFilterRules());
    }
}
