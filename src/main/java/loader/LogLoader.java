/*
 * Reads the whole app log in the background and returns it as text with '\n' after every line. It
 * reloads each time loading starts.
 */
package loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import app.util.AppUtils;

/**
 * Reads the app's log; the text is empty when there is no log.
 */
public class LogLoader extends AsyncTaskLoader<StringBuilder> {

	public LogLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		// No result is cached, so each start reads the file again and shows any lines written
		// since the last load.
		forceLoad();
	}

	@Override
	public StringBuilder loadInBackground() {
		final StringBuilder text = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(AppUtils.getLogFile()), StandardCharsets.UTF_8))) {
			String line;
			// readLine drops the line terminators, so CRLF lines come out as LF. A last line
			// without a newline still gets one.
			while ((line = reader.readLine()) != null)
				text.append(line).append('\n');
		} catch (IOException e) {
			// no log yet, or it cannot be read: keep what was read
		}
		// If reading fails part way, the lines read so far are still returned; a missing file
		// gives an empty text.
		return text;
	}
}
