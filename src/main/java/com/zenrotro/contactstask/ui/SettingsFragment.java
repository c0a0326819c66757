/*
 * Preference screen loaded from the settings XML. It handles share, contact, other apps, launching
 * the host app, privacy, logs and the filter list itself. The grant_primary and grant_sdcard items
 * are sent to the hosting activity, which must implement OnPreferenceClickListener. Those two
 * listeners are set in onCreate, pointed at the new host on each attach, and cleared on detach.
 */
package com.zenrotro.contactstask.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.zenrotro.contactstask.R;
import com.zenrotro.contactstask.ui.logs.LogActivity;

public class SettingsFragment extends PreferenceFragment implements OnPreferenceClickListener
{
	private Preference grantPrimaryPref;
	private Preference grantSdcardPref;

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// On the first attach onCreate has not yet run, so these fields are still null and
		// onCreate does the wiring. A later attach points them at the new host.
		if (grantSdcardPref != null)
		{
			grantSdcardPref.setOnPreferenceClickListener((OnPreferenceClickListener) activity);
		}
		if (grantPrimaryPref != null)
		{
			grantPrimaryPref.setOnPreferenceClickListener((OnPreferenceClickListener) activity);
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (grantSdcardPref != null)
		{
			grantSdcardPref.setOnPreferenceClickListener((OnPreferenceClickListener) context);
		}
		if (grantPrimaryPref != null)
		{
			grantPrimaryPref.setOnPreferenceClickListener((OnPreferenceClickListener) context);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		// These five items are used without a null check, so they must exist in the settings XML.
		// logs and call_filter are optional.
		findPreference("share").setOnPreferenceClickListener(this);
		findPreference("contact").setOnPreferenceClickListener(this);
		findPreference("other_apps").setOnPreferenceClickListener(this);
		findPreference("tasker").setOnPreferenceClickListener(this);
		findPreference("privacy").setOnPreferenceClickListener(this);
		Preference logs = findPreference("logs");
		if (logs != null)
		{
			logs.setOnPreferenceClickListener(this);
		}
		Preference filter = findPreference("call_filter");
		if (filter != null)
		{
			filter.setOnPreferenceClickListener(this);
		}

		grantPrimaryPref = findPreference("grant_primary");
		if (grantPrimaryPref != null)
		{
			grantPrimaryPref.setOnPreferenceClickListener((OnPreferenceClickListener) getActivity());
		}
		grantSdcardPref = findPreference("grant_sdcard");
		if (grantSdcardPref != null)
		{
			grantSdcardPref.setOnPreferenceClickListener((OnPreferenceClickListener) getActivity());
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		if (grantPrimaryPref != null)
		{
			grantPrimaryPref.setOnPreferenceClickListener(null);
		}
		if (grantSdcardPref != null)
		{
			grantSdcardPref.setOnPreferenceClickListener(null);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// share, contact and other_apps return true. The other branches break and return false.
		switch (preference.getKey())
		{
			case "share":
			{
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				String shareTitle = getActivity().getResources().getString(R.string.share_pref_title);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle + " " + getActivity().getResources().getString(R.string.app_name));
				sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zenrotro.contactstask");
				// NO_HISTORY keeps the opened screen off the back stack once the user leaves it.
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				try 
				{
					startActivity(Intent.createChooser(sendIntent, shareTitle));
				}
				catch (ActivityNotFoundException ex)
				{
					Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
			case "contact":
			{
				// Sends the subject and no body, with a chooser titled by the send_with string.
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@apps.example", null));
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.app_name));
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				try 
				{
					startActivity(Intent.createChooser(sendIntent,getActivity().getResources().getString(R.string.send_with)));
				}
				catch (ActivityNotFoundException ex)
				{
					Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
			case "other_apps":
			{
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.setData(Uri.parse("market://search?q=pub:Example Developer"));
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				// Opens the store search only when some app can handle it, and otherwise shows a
				// toast.
				if (getActivity().getPackageManager().queryIntentActivities(sendIntent, 0).size() > 0)
				{
					startActivity(sendIntent);
				}
				else
				{
					Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
			case "tasker":
			{
				PackageManager pm = getActivity().getPackageManager();
				try
				{
					// Tries the first package name, then falls back to the second. If neither can
					// be launched, a toast is shown.
					Intent it = pm.getLaunchIntentForPackage("net.dinglisch.android.taskerm");
					if (it == null)
					{
						it = pm.getLaunchIntentForPackage("net.dinglisch.android.tasker");
					}
					if (it != null)
					{
						// The launch intent is started in a new task.
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(it);
					}
					else
					{
						Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e)
				{
					Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case "privacy":
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://apps.example/policy.html"));
				// If no app can open the policy page, the click does nothing.
				try
				{
					startActivity(intent);
				}
				catch (Exception e)
				{
				}
				break;
			}
			case "logs":
				startActivity(new Intent(getActivity(), LogActivity.class));
				break;
			case "call_filter":
				// Opens the filter rule list in this app.
				startActivity(new Intent(getActivity(), ListFilterRules.class));
				break;
		}
		return false;
	}
}
