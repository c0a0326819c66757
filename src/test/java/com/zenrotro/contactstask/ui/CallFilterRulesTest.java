/*
 * Tests the call filter rules: the list screen reached from settings, the screen that edits one
 * rule, and the host action that stores a rule. Each test makes the call screening role available,
 * and openList also marks it held, which lets ListFilterRules stay open. Rules are stored as JSON
 * in the default shared preferences under keys such as "pay_filter" and "unknown_filter". The
 * list's FilterRuleAdapter picks up stored changes, so tests check the adapter after a store
 * without reopening the list. filter() waits for the adapter's asynchronous filtering to finish.
 */
package com.zenrotro.contactstask.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrotro.contactstask.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import adapter.FilterRuleAdapter;
import app.contacts.request.CallFilterRequest;
import app.filter.CallRule;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class CallFilterRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private RoleManager roles;

	@Before
	public void setUp() {
		roles = app.getSystemService(RoleManager.class);
		// The role is only made available here. Only openList also marks it held, so
		// theListAsksForTheRoleWhenNotHeldAndClosesWithoutIt sees it as not held.
		shadowOf(roles).addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
	}

	private ListFilterRules openList() {
		shadowOf(roles).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity may start other screens during setup. The loop below discards them, so the
		// next started activity is the one the call_filter item opens.
		SettingsFragment settings = (SettingsFragment) main.getFragmentManager().findFragmentById(R.id.settings);
		while (shadowOf(main).getNextStartedActivity() != null) ;
		settings.onPreferenceClick(settings.findPreference("call_filter"));
		return Robolectric.buildActivity(ListFilterRules.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static RecyclerView rows(Activity list) {
		return list.findViewById(R.id.listView);
	}

	@Test
	public void settingsOpenTheFourRulesAndARowOpensItsRule() {
		ListFilterRules list = openList();
		// Row order follows these titles. Row 1 is the PRIVATE rule, row 2 is stored under
		// "pay_filter" and row 3 under "unknown_filter", and the later tests rely on this order.
		String[] titles = {"Not in contacts", "Private numbers", "Pay phones", "Unknown numbers"};
		// getChildCount counts rows that were laid out, so all four rows must fit on screen for
		// this to pass.
		assertEquals(4, rows(list).getChildCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], ((TextView) rows(list).getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		}
		assertEquals("Callers who hide their number", ((TextView) rows(list).getChildAt(1).findViewById(android.R.id.text2)).getText().toString());
		rows(list).getChildAt(1).performClick();
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(EditFilterProperties.class.getName(), edit.getComponent().getClassName());
		// The rule reaches the edit screen as a parcelable extra under
		// "com.zenrotro.contactstask.FILTER".
		assertEquals(CallRule.FilterType.PRIVATE, ((CallRule) edit.getParcelableExtra("com.zenrotro.contactstask.FILTER")).getFilterType());
		// Up is handled by navigating to the parent the manifest names: the settings the list is opened from.
		assertTrue(shadowOf(list).clickMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), list.getParentActivityIntent().getComponent().getClassName());
	}

	private static void filter(FilterRuleAdapter adapter, String text) {
		// A one-element array lets the lambda flag completion. The loop keeps idling the main
		// looper, where the filter publishes its results, for up to five seconds.
		boolean[] done = {false};
		adapter.getFilter().filter(text, count -> done[0] = true);
		for (long end = System.currentTimeMillis() + 5000; !done[0] && System.currentTimeMillis() < end; )
			ShadowLooper.idleMainLooper();
	}

	@Test
	public void editingARuleStoresItsJsonAndTheListReloads() throws Exception {
		ListFilterRules list = openList();
		FilterRuleAdapter adapter = (FilterRuleAdapter) rows(list).getAdapter();
		rows(list).getChildAt(2).performClick();
		EditFilterProperties edit = Robolectric.buildActivity(EditFilterProperties.class, shadowOf(list).getNextStartedActivity()).setup().get();
		((Switch) edit.findViewById(R.id.switchAllowCalls)).performClick();
		((Switch) edit.findViewById(R.id.switchSkipCallLog)).performClick();
		// Idling lets the work queued by the two switch clicks finish before the stored JSON is
		// read back.
		ShadowLooper.idleMainLooper();
		CallRule stored = CallRule.fromJson(PreferenceManager.getDefaultSharedPreferences(app).getString("pay_filter", null));
		assertEquals(CallRule.FilterType.PAY, stored.getFilterType());
		assertFalse(stored.isAllowCalls());
		assertTrue(stored.isSkipCallLog());
		// Emulate hangup was never touched, so it keeps its true value.
		assertTrue(stored.isEmulateHangup());
		// The adapter already holds the stored rule, which shows the list reloaded after the
		// preference change.
		assertEquals(stored.toString(), adapter.getItem(2).toString());
		// A reload with the same rules moves no rows.
		int[] moved = {0};
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onItemRangeRemoved(int start, int count) {
				moved[0] += count;
			}

			@Override
			public void onItemRangeInserted(int start, int count) {
				moved[0] += count;
			}
		});
		// This write changes only an unrelated key, so any reload it causes must report no
		// inserted or removed rows.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("other", "x").commit();
		assertEquals(0, moved[0]);
	}

	@Test
	public void theListAsksForTheRoleWhenNotHeldAndClosesWithoutIt() {
		// Here the role is available but not held, so the list asks for it with a role request and
		// stays open while it waits.
		ListFilterRules list = Robolectric.buildActivity(ListFilterRules.class).setup().get();
		assertEquals(RoleManager.ROLE_CALL_SCREENING, shadowOf(list).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
		assertFalse(list.isFinishing());
		// Once the role is not even available, a new list finishes during setup.
		shadowOf(roles).removeAvailableRole(RoleManager.ROLE_CALL_SCREENING);
		assertTrue(Robolectric.buildActivity(ListFilterRules.class).setup().get().isFinishing());
	}

	@Test
	public void theChangeCallFilterActionStoresTheRuleAndTheListReloads() {
		ListFilterRules list = openList();
		FilterRuleAdapter adapter = (FilterRuleAdapter) rows(list).getAdapter();
		// This text matches rules by their JSON, which leaves only the unknown numbers rule.
		filter(adapter, "{\"filter_type\":\"unknown");
		assertEquals(1, adapter.getItemCount());
		// With no saved bundle, the action screen starts with allow calls and emulate hangup on
		// and skip call log off.
		FireCallFilter screen = Host.edit(FireCallFilter.class, false, null).get();
		assertTrue(((Switch) screen.findViewById(R.id.switchAllowCalls)).isChecked());
		assertTrue(((Switch) screen.findViewById(R.id.switchEmulateHangup)).isChecked());
		assertFalse(((Switch) screen.findViewById(R.id.switchSkipCallLog)).isChecked());
		((Spinner) screen.findViewById(R.id.spinnerFilterType)).setSelection(3);
		((Switch) screen.findViewById(R.id.switchAllowCalls)).setChecked(false);
		((Switch) screen.findViewById(R.id.switchSkipNotification)).setChecked(true);
		// Spinner position 3 is "Unknown numbers", and the blurb sums up the type and the allow
		// flag.
		Intent saved = Host.save(screen);
		assertEquals("Unknown numbers: allow false", saved.getStringExtra(Host.BLURB));
		// Firing the bundle stores the rule while the adapter is still filtered down to one row.
		Host.fire(app, saved.getBundleExtra(Host.BUNDLE));
		CallRule stored = CallRule.fromJson(PreferenceManager.getDefaultSharedPreferences(app).getString("unknown_filter", null));
		assertEquals(CallRule.FilterType.UNKNOWN, stored.getFilterType());
		assertFalse(stored.isAllowCalls());
		assertTrue(stored.isSkipNotification());
		assertTrue(stored.isEmulateHangup());
		// getItem(3) works even while the filter shows one row, so it indexes the full rule list,
		// which the store has already updated.
		assertEquals(stored.toString(), adapter.getItem(3).toString());
		// Clearing the filter shows the reloaded rules, not the ones it was set on.
		filter(adapter, "");
		assertEquals(stored.toString(), adapter.getItem(3).toString());
	}

	@Test
	public void theActionScreenRestoresASavedRule() {
		// Type index 2 selects "Pay phones" in the spinner. It is followed by the five flag
		// values.
		Bundle saved = CallFilterRequest.createCallFilterBundle(app, 2, false, true, false, true, true);
		FireCallFilter screen = Host.edit(FireCallFilter.class, false, saved).get();
		assertEquals("Pay phones", ((Spinner) screen.findViewById(R.id.spinnerFilterType)).getSelectedItem().toString());
		// Saving an unchanged screen must give back a bundle that prints the same as the one it
		// was restored from.
		assertEquals(saved.toString(), Host.save(screen).getBundleExtra(Host.BUNDLE).toString());
	}
}
