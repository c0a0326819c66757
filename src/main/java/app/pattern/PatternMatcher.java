/*
 * Tests text against the regular expression a source supplies, compiling it through a cache field.
 * An empty pattern never matches. A match that covers only the start of the text counts only when
 * partial is true.
 */
package app.pattern;

import app.source.PatternSource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PatternMatcher implements TextMatcher {

	private final PatternCache cache = new PatternCache(100);

	private PatternMatcher() {}

	private static boolean matchPattern(CharSequence text, Pattern pattern, boolean partial) {
		final Matcher m = pattern.matcher(text);
		// lookingAt anchors at the start of the text but not at its end. For example, pattern "ab"
		// against "abc" passes this test, fails matches(), and so returns partial.
		if (!m.lookingAt()) return false;
		if (m.matches()) return true;
		// here we have a partial match
		return partial;
	}

	@Override
	public boolean matches(CharSequence text, PatternSource patternSource, boolean partial) {
		String pattern = patternSource.getPattern();
		if (pattern.length() == 0) return false;

		Pattern p = cache.get(pattern);
		return matchPattern(text, p, partial);
	}

	public static TextMatcher create() {
		return new PatternMatcher();
	}
}
