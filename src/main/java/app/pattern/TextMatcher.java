/*
 * Contract for testing text against the pattern a source supplies, with a flag that allows partial
 * matches.
 */
package app.pattern;

import app.source.PatternSource;

public interface TextMatcher {

	boolean matches(CharSequence text, PatternSource pattern, boolean partial);
}
