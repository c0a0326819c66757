/*
 * Static state for the whole process. init must run first, because getLogFile, log and clearLogs
 * use the application context it stores; the formatter is kept alongside it. setLogLevel decides
 * whether log also writes to the file.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared state set up by the application: the notification formatter and the app's own log.
 */
public final class AppUtils {

	private static Context appContext;
	private static NotificationFormatter formatter;
	private static int logLevel = Log.INFO;

	private AppUtils() {}

	public static void init(Context context, NotificationFormatter notificationFormatter) {
		// Only the application context is stored, so an activity passed in is not held for the
		// life of the process.
		appContext = context.getApplicationContext();
		formatter = notificationFormatter;
	}

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	/**
	 * The app's own log, in its files folder.
	 */
	public static File getLogFile() {
		return new File(appContext.getFilesDir(), "app.log");
	}

	/**
	 * Logs at INFO to logcat, and appends a timestamped line to the app's log while the level is
	 * INFO or lower.
	 */
	public static synchronized void log(String tag, String msg) {
		Log.println(Log.INFO, tag, msg);
		// Higher level numbers are stricter: at Log.WARN (5) the file write is skipped, while at
		// Log.DEBUG (3) or Log.INFO (4) it happens.
		if (logLevel > Log.INFO)
			return;

		// Local time in a fixed pattern with the US locale, so the digits are always ASCII.
		final String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		// true opens the file for appending, and try-with-resources closes the stream even when
		// the write fails.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(getLogFile(), true), StandardCharsets.UTF_8)) {
			writer.write(time + " " + tag + ": " + msg + "\n");
		} catch (IOException e) {
			Log.w(tag, "cannot write the log file", e);
		}
	}

	public static synchronized void clearLogs() {
		// The result is ignored: a missing file is fine, and the next log call that writes creates
		// it again.
		getLogFile().delete();
	}
}
