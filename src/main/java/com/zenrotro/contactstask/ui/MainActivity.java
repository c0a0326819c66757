/*
 * Runs a permission flow when the screen starts. It asks for runtime permissions first, then
 * primary storage access, then sd card access, and last the battery-optimization exemption. A
 * refused permission request skips straight to the exemption. Each state's enter handler either
 * moves on at once or opens a system screen, and onRequestPermissionsResult or onActivityResult
 * triggers the step when that screen returns. The flow's state is saved and restored across
 * recreation. The activity also handles the settings items that grant storage access, using the
 * same request codes 2 and 3 so those results pass through the same onActivityResult.
 */
package com.zenrotro.contactstask.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zenrotro.contactstask.R;

import app.flow.FlowFactory;
import app.flow.FlowResult;
import app.flow.FlowStep;
import app.flow.PermissionFlow;
import app.flow.PermissionState;

import app.permission.PermissionCallbacks;
import app.permission.PermissionHost;

import storage.AccessGrant;
import storage.PermissionManager;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity implements OnPreferenceClickListener, PermissionHost
{
	/**
	 * Created in onCreate. It reads, creates and saves the "defroot" and "defsdcard" grants.
	 */
	private PermissionManager storageHelper;

	private PermissionState dozePermission;
	private PermissionState contactsPermission;
	private PermissionState primaryStoragePermission;
	private PermissionState sdcardStoragePermission;
	/**
	 * These events move the flow between states. Each is triggered either directly by an enter
	 * handler or later from a result callback.
	 */
	private FlowStep storageGrantedAction;
	private FlowStep storageRefusedAction;
	private FlowStep primaryShownAction;
	private FlowStep sdcardShownAction;
	private PermissionFlow permissionFlow;
	private PermissionCallbacks permissionRequester;

	/**
	 * Only creates the states and events. They are linked into a flow in setupPermissionFlow,
	 * which onCreate calls.
	 */
	public MainActivity()
	{
		dozePermission = FlowFactory.state("ASK_DOZE");
		contactsPermission = FlowFactory.state("ASK_PERMISSIONS");
		primaryStoragePermission = FlowFactory.state("ASK_PRIMARY_STORAGE");
		sdcardStoragePermission = FlowFactory.state("ASK_SDCARD_STORAGE");

		storageGrantedAction = FlowFactory.event();
		storageRefusedAction = FlowFactory.event();
		primaryShownAction = FlowFactory.event();
		sdcardShownAction = FlowFactory.event();

		permissionRequester = new PermissionCallbacks(this);
	}

	private void setupPermissionFlow()
	{
		// Permissions first, then primary and sdcard storage access, then the doze exemption.
		// A refused permission request goes straight to the doze exemption.
		permissionFlow = FlowFactory.from(contactsPermission, "main")
			.transit(storageGrantedAction.to(primaryStoragePermission).transit(primaryShownAction.to(sdcardStoragePermission).transit(sdcardShownAction.finish(dozePermission))), storageRefusedAction.finish(dozePermission))
			.build();

		contactsPermission.whenEnter((state, result) -> requestStoragePermissions(state, result));
		primaryStoragePermission.whenEnter((state, result) -> handlePrimaryStorage(state, result));
		sdcardStoragePermission.whenEnter((state, result) -> handleSdcardStorage(state, result));
		dozePermission.whenEnter((state, result) -> handleDozeRequest(state, result));
	}

	private void requestStoragePermissions(PermissionState state, FlowResult result)
	{
		// Maps each permission to a reason string resource. 0 means no reason string is given.
		Map<String, Integer> permReasons = new HashMap<String, Integer>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			permReasons.put(Manifest.permission.POST_NOTIFICATIONS, 0);
			permReasons.put(Manifest.permission.READ_MEDIA_VIDEO, 0);
			permReasons.put(Manifest.permission.READ_MEDIA_AUDIO, 0);
			permReasons.put(Manifest.permission.READ_MEDIA_IMAGES, R.string.reason_write_storage);
		}
		else
		{
			permReasons.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.reason_write_storage);
			permReasons.put(Manifest.permission.READ_EXTERNAL_STORAGE, 0);
		}
		permReasons.put(Manifest.permission.READ_CONTACTS, R.string.reason_read_contacts);
		permReasons.put(Manifest.permission.WRITE_CONTACTS, 0);
		// When requestPermissions returns false nothing triggers here, and onRequestPermissionsResult
		// triggers the step instead.
		if (permissionRequester.requestPermissions(permReasons, 1)) {
			storageGrantedAction.trigger(result);
		}
	}

	private void handlePrimaryStorage(PermissionState state, FlowResult result)
	{
		// Set after the user cancelled the primary storage screen, so later runs skip that
		// request.
		boolean primaryNoRequest = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("primary_no_grant", false);
		if (primaryNoRequest) {
			primaryShownAction.trigger(result);
			return;
		}
		// False means a system screen was opened, and onActivityResult with code 2 moves the flow
		// on.
		if (ensureRootAccess()) {
			primaryShownAction.trigger(result);
		}
	}

	private void handleSdcardStorage(PermissionState state, FlowResult result)
	{
		boolean sdcardNoRequest = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sdcard_no_grant", false);
		if (sdcardNoRequest) {
			sdcardShownAction.trigger(result);
			return;
		}
		// False means a system screen was opened, and onActivityResult with code 3 moves the flow
		// on.
		if (ensureSdcardAccess()) {
			sdcardShownAction.trigger(result);
		}
	}

	@SuppressLint("BatteryLife")
	private void requestBatteryExemption() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			final Intent intent = new Intent();
			String packageName = getPackageName();

			final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// Asks only on API 23 and above, and only when the app is not already exempt. Failure
			// to open the screen is ignored.
			if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
				intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:" + packageName));
				try
				{
					startActivity(intent);
				}
				catch (Exception e)
				{
					// Best effort: ignore if the settings screen cannot be opened.
				}
			}
		}
	}

	/**
	 * Returns true when a valid grant already exists or when the request cannot be started, so the
	 * flow moves on instead of waiting for a result that will never come.
	 */
	private boolean ensureRootAccess() {
		AccessGrant accessGrant = storageHelper.getGrant("defroot");
		if (accessGrant == null || !accessGrant.isValid(this)) {
			try
			{
				Intent intent = storageHelper.createPrimaryStorageIntent(this);
				startActivityForResult(intent, 2);
				return false;
			}
			catch (Exception e)
			{
				return true;
			}
		}
		return true;
	}

	private boolean ensureSdcardAccess() {
		// Below API 29 no sd card grant is requested, and the step passes at once.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return true;
		}
		AccessGrant accessGrant = storageHelper.getGrant("defsdcard");
		if (accessGrant != null && accessGrant.isValid(this)) {
			return true;
		}
		Intent intent = storageHelper.createSdCardIntent(this);
		// A null intent means there is nothing to request, and the step passes.
		if (intent != null) {
			try
			{
				startActivityForResult(intent, 3);
				return false;
			}
			catch (Exception e)
			{
				return true;
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Code 2 can come from the flow or from the grant_primary settings item. Both trigger
		// primaryShownAction whatever the result code.
		if (requestCode == 2)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (data != null)
				{
					storageHelper.saveGrant(this, "defroot", data);
				}
			}
			if (resultCode == Activity.RESULT_CANCELED)
			{
				// Remembers the refusal so handlePrimaryStorage skips the request next time.
				PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("primary_no_grant", true).apply();
			}
			primaryShownAction.trigger(permissionFlow.getContext());
		}
		else if (requestCode == 3)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (data != null)
				{
					storageHelper.saveGrant(this, "defsdcard", data);
				}
			}
			if (resultCode == Activity.RESULT_CANCELED)
			{
				// Remembers the refusal so handleSdcardStorage skips the request next time.
				PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sdcard_no_grant", true).apply();
			}
			sdcardShownAction.trigger(permissionFlow.getContext());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// With false, defaults from the settings XML are applied only if they have never been set.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);

		storageHelper = new PermissionManager(this);

		setupPermissionFlow();
		// The saved state is restored before start so the flow resumes where it was instead of
		// starting over.
		if (savedInstanceState != null) {
			permissionFlow.restoreState(savedInstanceState);
		}
		permissionFlow.start();
	}

	@Override
	public PermissionCallbacks getPermissionCallbacks()
	{
		return permissionRequester;
	}

	/**
	 * Serves the grant items of SettingsFragment. A valid grant shows a toast instead of opening
	 * the picker.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public boolean onPreferenceClick(Preference preference)
	{ 
		switch (preference.getKey()) 
		{
			case "grant_primary":
				AccessGrant accessGrant = storageHelper.getGrant("defroot");
				if (accessGrant != null && accessGrant.isValid(this)) {
					Toast.makeText(this, R.string.already_granted, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = storageHelper.createPrimaryStorageIntent(this);
					startActivityForResult(intent, 2);
				}
				break;
			case "grant_sdcard":
				AccessGrant sdcardGrant = storageHelper.getGrant("defsdcard");
				if (sdcardGrant != null && sdcardGrant.isValid(this)) {
					Toast.makeText(this, R.string.already_granted, Toast.LENGTH_SHORT).show();
				} else {
					Intent sdcardIntent = storageHelper.createSdCardIntent(this);
					if (sdcardIntent != null) {
						startActivityForResult(sdcardIntent, 3);
					} else {
						Toast.makeText(this, R.string.sdcard_not_found, Toast.LENGTH_SHORT).show();
					}
				}
				break;
		}
		// Returning false leaves the click open to further handling.
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The outcome comes from the current permission status, not from grantResults. On API 33
		// and above any missing media permission counts as a refusal. Notification and contacts
		// permissions are not checked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED || 
				ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED || 
				ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED)
			{
				// Permission Denied
				storageRefusedAction.trigger(permissionFlow.getContext());
			}
			else
			{
				// Permission Granted
				storageGrantedAction.trigger(permissionFlow.getContext());
			}
		}
		else
		{
			// Below API 33, missing either read or write storage counts as a refusal.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || 
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				// Permission Denied
				storageRefusedAction.trigger(permissionFlow.getContext());
			}
			else
			{
				// Permission Granted
				storageGrantedAction.trigger(permissionFlow.getContext());
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore the flow after recreation.
		permissionFlow.saveState(outState);
	}

	private void handleDozeRequest(PermissionState state, FlowResult result)
	{
		requestBatteryExemption();
	}
}
