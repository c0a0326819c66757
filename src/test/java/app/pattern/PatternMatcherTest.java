/*
 * Checks that the matcher anchors at the start of the text, and that PatternCache keeps the most
 * recently used patterns.
 */
package app.pattern;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatternMatcherTest {

	@Test
	public void matchesFromTheStartWholeOrPartial() {
		TextMatcher matcher = PatternMatcher.create();
		// The last argument switches to partial matching. "aab" fails a whole match but passes a
		// partial one, while "baa" fails because the match must begin at index 0.
		assertTrue(matcher.matches("aaa", () -> "a+", false));
		assertFalse(matcher.matches("aab", () -> "a+", false));
		assertTrue(matcher.matches("aab", () -> "a+", true));
		assertFalse(matcher.matches("baa", () -> "a+", true));
		// An empty text is not matched, even by an empty pattern.
		assertFalse(matcher.matches("", () -> "", true));
	}

	@Test
	public void cacheReusesPatternsAndDropsTheLeastRecentlyUsed() {
		PatternCache cache = new PatternCache(2);
		java.util.regex.Pattern a = cache.get("a"), b = cache.get("b");
		assertSame(a, cache.get("a"));
		// With capacity 2, reading "a" again made "b" the least recently used, so adding "c"
		// evicts "b". "a" keeps its instance and "b" is compiled anew.
		cache.get("c");
		assertSame(a, cache.get("a"));
		assertNotSame(b, cache.get("b"));
	}
}
