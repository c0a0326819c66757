/*
 * Builds a plug-in screen's subtitle from the host's breadcrumb and the screen name, shortened at
 * a word boundary to fit the host's maximum blurb length.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenrotro.contactstask.R;

/**
 * The subtitle of a plug-in screen: the host's breadcrumb followed by the screen's name.
 */
public final class SubtitleText {

	private SubtitleText() {}

	/**
	 * "breadcrumb > screenName", cut at the last word boundary within the maximum blurb length.
	 */
	public static String truncateAtWord(Context context, Intent intent, String screenName) {
		final String breadcrumb = intent.getStringExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB");
		// With no breadcrumb or an empty one, the subtitle is just the screen name.
		final String text = TextUtils.isEmpty(breadcrumb) ? screenName : breadcrumb + " > " + screenName;
		final int max = context.getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);
		if (text.length() <= max)
			return text;

		// Example: with max 10, "Tasks > Edit call" is too long. The last space at or before index
		// 10 is at 7, giving "Tasks >".
		final int cut = text.lastIndexOf(' ', max);
		// A cut of 0 or -1 (no usable space) falls back to a hard cut at max.
		return text.substring(0, cut > 0 ? cut : max).trim();
	}
}
