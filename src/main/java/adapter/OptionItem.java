/*
 * Pairs a display label with an int value for an ArrayAdapter-backed spinner. toString returns the
 * label because ArrayAdapter shows each item's toString.
 */
package adapter;

import android.widget.ArrayAdapter;

/**
 * A spinner choice: the label shown and the value saved.
 */
public class OptionItem {

	private final String label;
	private final int value;

	public OptionItem(String label, int value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * The position of the first item with the value, else 0.
	 */
	public static int findPosition(ArrayAdapter<OptionItem> adapter, int value) {
		// A linear scan that returns the first match: with items valued 5, 7, 7 and value 7 it
		// returns 1.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).getValue() == value)
				return i;
		}
		return 0;
	}
}
