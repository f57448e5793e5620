package com.melvovio.app.modules.text;

/**
 * Turns a stored label into the text its caller uses. The label is handed back as it is stored:
 * nothing is decoded or added here, so a hidden value stays hidden.
 */
public class TextTransformer {

	public static String transform(String label) {
		return label;
	}
}
