/*
 * Base activity for plugin edit screens, where subclasses supply the content, the saved bundle,
 * the blurb and the can-save check. onCreate sets the title from the calling app, checks the
 * incoming intent and bundle, and builds the variable list. It then hands the stored bundle to
 * initContent. A field gets a variables button through bindButtonToField: showVariablesDialog
 * opens the picker for the button's field, and onVariableSelected inserts the chosen name at the
 * cursor. finish() packs the bundle, blurb and optional host extras into the result unless the
 * screen was discarded.
 */
package com.zenrotro.contactstask.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zenrotro.contactstask.R;

import app.contacts.request.ContactRequest;
import app.contacts.request.PluginIntents;

import app.plugin.ConditionBundles;

import util.SubtitleText;

import variables.VariableDialogFragment;
import variables.VariableItem;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractLocalePluginActivity extends Activity implements VariableDialogFragment.VariableListener
{
	/**
	 * Set only by the don't-save menu item. While true, finish() closes without setting a result.
	 */
	private boolean dontSave = false;
	/**
	 * Built by reflection in the constructor, and left null if that fails. Only hasValidState uses
	 * it.
	 */
	private ContactRequest pluginHelper;
	/**
	 * Filled once in onCreate and passed to every variables dialog. It stays empty when the host
	 * does not announce relevant variables.
	 */
	private ArrayList<VariableItem> variables = new ArrayList<>();
	/**
	 * Maps a button's view id to its field's view id. Filled only by bindButtonToField.
	 */
	private SparseIntArray buttonToFieldIds = new SparseIntArray();
	private SparseArray<EditText> fieldViews = new SparseArray<>();

	public abstract boolean canSave();

	protected abstract String getBlurb();

	protected abstract Bundle getLocaleBundle();

	protected abstract void initContent(Bundle savedInstanceState, Bundle args);

	/**
	 * Null or empty means no relevant variable names are returned to the host.
	 */
	protected List<String> getRelevantVariableNames()
	{
		return null;
	}

	/**
	 * Null or empty means no replace keys are written into the bundle.
	 */
	protected List<String> getVariableReplaceKeys()
	{
		return null;
	}

	protected int getRequestedTimeout()
	{
		return 0;
	}

	/**
	 * newInstance needs an accessible no-arg constructor on the helper class. Any exception leaves
	 * pluginHelper null.
	 */
	public <T extends ContactRequest> AbstractLocalePluginActivity(Class<T> helper)
	{
		try
		{
			pluginHelper = helper.newInstance();
		}
		catch (Exception e)
		{
			pluginHelper = null;
		}
	}

	/**
	 * Cuts the blurb to the length given by an integer resource. With a limit of 60, a
	 * 75-character blurb keeps only characters 0 to 59.
	 */
	static String truncateBlurb(Context ctx, String blurb)
	{
		final int maxBlurbLength = ctx.getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);
		if (blurb.length() > maxBlurbLength)
		{
			return blurb.substring(0, maxBlurbLength);
		}
		return blurb;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void updateSubtitle()
	{
		final ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setSubtitle(SubtitleText.truncateAtWord(getApplicationContext(), getIntent(), getString(R.string.app_name)));
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setIconFromCaller()
	{
		final ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			// Turns on the up arrow, which reaches onMenuItemSelected as the home id.
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		try
		{
			if (actionBar != null)
			{
				actionBar.setIcon(getPackageManager().getApplicationIcon(getCallingPackage()));
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setTitleFromCaller()
	{
		CharSequence label = null;
		try
		{
			// If the calling package cannot be found, the exception is swallowed and the activity
			// keeps its default title.
			label = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(getCallingPackage(), 0));
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		if (label != null)
		{
			setTitle(label);
		}
	}

	@Override
	public void onVariableSelected(int fieldId, String variableName)
	{
		// Field ids come from the dialog. An id with no registered field is ignored.
		EditText textview = fieldViews.get(fieldId);
		if (textview != null)
		{
			Editable editable = textview.getText();
			int position = textview.getSelectionStart();

			// getSelectionStart is -1 when the field has no cursor, so the name is then inserted
			// at the start.
			editable.insert(Math.max(position, 0), variableName);
		}
	}

	/**
	 * Both views need ids. The button id is the key later looked up by showVariablesDialog.
	 */
	protected void bindButtonToField(ImageButton button, EditText field)
	{
		buttonToFieldIds.put(button.getId(), field.getId());
		fieldViews.put(field.getId(), field);
	}

	@Override
	public void finish()
	{
		if (!isDiscarded())
		{
			final String blurb = getBlurb();
			Intent ret = new Intent();
			Bundle localeBundle = getLocaleBundle();
			// With no bundle the screen closes without setting a result, so the host gets the
			// default cancel result.
			if (localeBundle == null)
			{
				super.finish();
				return;
			}
			ret.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", localeBundle);
			String trimmed = truncateBlurb(this, blurb);
			// Variable replace keys go into the bundle only when the host supports them. Returned
			// variable names are sent only when the launching intent announced them.
			if (ConditionBundles.ResultSender.hostSupportsVariableReplacement(this))
			{
				List<String> replaceKeys = getVariableReplaceKeys();
				if (replaceKeys != null && replaceKeys.size() > 0)
				{
					// Replace keys go inside the plugin bundle, while relevant names and the
					// timeout go on the result intent.
					ConditionBundles.ResultSender.setVariableReplaceKeys(localeBundle, replaceKeys.toArray(new String[replaceKeys.size()]));
				}
			}
			if (ConditionBundles.hostSupportsRelevantVariables(getIntent().getExtras()))
			{
				List<String> relevantVariables = getRelevantVariableNames();
				if (relevantVariables != null && relevantVariables.size() > 0)
				{
					ConditionBundles.putRelevantVariables(ret, relevantVariables.toArray(new String[relevantVariables.size()]));
				}
			}
			if (ConditionBundles.ResultSender.hostSupportsSynchronousExecution(getIntent().getExtras()))
			{
				int timeout = getRequestedTimeout();
				// A timeout of 0 is not sent at all.
				if (timeout > 0)
				{
					ConditionBundles.ResultSender.putRequestedTimeout(ret, timeout);
				}
			}
			ret.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", trimmed);
			// This is the only path that reports RESULT_OK.
			setResult(RESULT_OK, ret);
		}
		super.finish();
	}

	protected void finishIfValid()
	{
		// Used by the up arrow. When canSave() is false the screen stays open.
		if (!canSave())
		{
			return;
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitleFromCaller();

		PluginIntents.validateIntent(getIntent());

		// The extra can be absent, for example on a new configuration. initContent then gets null.
		Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		PluginIntents.validateBundle(localeBundle);

		// Variables are offered only when the host supports relevant variables. The host's names
		// come first, followed by the global ones.
		if (ConditionBundles.hostSupportsRelevantVariables(getIntent().getExtras()))
		{
			String[] varNames = ConditionBundles.getRelevantVariables(getIntent().getExtras());
			if (varNames != null)
			{
				for (String varName : varNames)
				{
					// The variable name is used for both fields of the item.
					variables.add(new VariableItem(varName, varName));
				}
			}
			String[] globalVars = getResources().getStringArray(R.array.global_variables);
			for (String varName : globalVars)
			{
				variables.add(new VariableItem(varName, varName));
			}
		}
		initContent(savedInstanceState, localeBundle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		inflateMenu(menu);
		// Subtitle and caller icon are applied here, when the action bar menu is built.
		updateSubtitle();
		setIconFromCaller();
		return true;
	}

	/**
	 * Left empty, so the back key does not close the screen. Leaving goes through the menu or the
	 * up arrow.
	 */
	@Override
	public void onBackPressed()
	{
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		final int id = item.getItemId();
		if (android.R.id.home == id)
		{
			finishIfValid();
			return true;
		}
		if (R.id.twofortyfouram_locale_menu_dontsave == id)
		{
			dontSave = true;
			this.finish();
			return true;
		}
		if (R.id.twofortyfouram_locale_menu_save == id)
		{
      		// Save is swallowed while canSave() is false, so the screen stays open.
      		if (!canSave()) {
        		return true;
      		}
			this.finish();
			return true;
		}
		return handleOtherMenuItem(item);
	}

	protected void inflateMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.twofortyfouram_locale_help_save_dontsave, menu);
	}

	protected boolean isDiscarded()
	{
		return dontSave;
	}

	protected void showVariablesDialog(int buttonId)
	{
		// SparseIntArray returns 0 for a missing key, so a button that was never bound opens no
		// dialog.
		int textViewId = buttonToFieldIds.get(buttonId);
		if (textViewId != 0)
		{
			VariableDialogFragment.newInstance(textViewId, variables).show(getFragmentManager(), VariableDialogFragment.TAG);
		}
	}

	ArrayList<VariableItem> getVariables()
	{
		return variables;
	}

	protected boolean hasValidState(Bundle args)
	{
		return pluginHelper.isValid(args);
	}

	protected boolean handleOtherMenuItem(MenuItem item)
	{
		// Items not handled above fall through to the platform's options handling.
		return super.onOptionsItemSelected(item);
	}
}
