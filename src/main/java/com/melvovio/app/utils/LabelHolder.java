/*
 * Holds a single label that toString returns as is, null when unset.
 */
package com.melvovio.app.utils;

public class LabelHolder {
	private String label;

	@Override
	public String toString() {
		return label;
	}
}
