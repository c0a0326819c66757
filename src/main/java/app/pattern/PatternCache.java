/*
 * A size-bounded cache that maps regex strings to compiled patterns, compiling each one on its
 * first request.
 */
package app.pattern;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Compiled patterns, at most max of them; the least recently used goes first.
 */
public final class PatternCache {

	private final Map<String, Pattern> patterns;

	public PatternCache(final int max) {
		// The third argument, true, orders entries by access, so the eldest entry is the least
		// recently used. With max 2, getting a, b, a, c evicts b.
		patterns = new LinkedHashMap<String, Pattern>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Pattern> eldest) {
				return size() > max;
			}
		};
	}

	/**
	 * Synchronized because even a get reorders an access-ordered map.
	 */
	public synchronized Pattern get(String regex) {
		Pattern pattern = patterns.get(regex);
		if (pattern == null) {
			pattern = Pattern.compile(regex);
			patterns.put(regex, pattern);
		}
		return pattern;
	}
}
