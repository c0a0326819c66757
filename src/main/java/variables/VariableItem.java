/*
 * Keeps a variable's bare name for insertion and a label for display.
 */
package variables;

import java.io.Serializable;

/**
 * A variable offered for insertion. The host names its variables "%name\nTitle\nDescription";
 * only the "%name" part is kept as the name.
 */
public class VariableItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String label;

	public VariableItem(String name, String label) {
		// Example: "%ctid\nContact id\nDescription" keeps "%ctid". A name without a newline is
		// kept whole.
		final int end = name.indexOf('\n');
		this.name = end < 0 ? name : name.substring(0, end);
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		// Returning the label lets adapters that use toString show the label.
		return label;
	}
}
