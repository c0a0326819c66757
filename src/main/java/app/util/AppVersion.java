/*
 * Reads this app's own version code from the package manager.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppVersion {

	private AppVersion() {}

	/**
	 * The manifest's versionCode, or 0 when the package info cannot be read.
	 */
	public static int getVersionCode(Context context) {
		try {
			// Flag 0 asks for no extra package data beyond the basic fields.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
