/*
 * A one-method interface for objects that supply a regular expression string on demand.
 */
package app.source;

/**
 * Supplies a regular expression.
 */
public interface PatternSource {

	String getPattern();
}
