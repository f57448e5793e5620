/*
 * Turns text into a black-and-white Android bitmap with ZXing and pulls the leading field out of a
 * scan result. encode asks needsUtf8 whether a UTF-8 character-set hint is needed; otherwise the
 * writer gets null hints. It then copies the returned BitMatrix into an ARGB pixel array, one row
 * at a time.
 */
package com.melvovio.app.utils;

import android.graphics.Bitmap;

import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.Result;
import com.google.zxing.WriterException;

public class BarcodeBitmaps {

	/**
	 * Returns null for null contents or when the writer rejects the input, for example a size or
	 * content unsupported by the format; a WriterException still propagates.
	 */
	public static Bitmap encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
		if (contents == null)
			return null;

		Map<EncodeHintType, String> hints = null;
		// needsUtf8 returns null when every char is at or below 0xFF; the hint map is built only
		// in the non-null case.
		String encoding = needsUtf8(contents);
		if (encoding != null) {
			hints = new EnumMap<EncodeHintType, String>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}

		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix matrix;

		try {
			matrix = writer.encode(contents, format, width, height, hints);
		} catch (IllegalArgumentException iae) {
			return null;
		}

		// The bitmap takes the matrix's size, which the writer may set apart from the requested
		// width and height.
		int width1 = matrix.getWidth();
		int height1 = matrix.getHeight();
		int[] pixels = new int[width1 * height1];
		for (int y = 0; y < height1; y++) {
			int offset = y * width1;
			for (int x = 0; x < width1; x++) {
				// A set module becomes opaque black and a clear one opaque white, at index y *
				// width1 + x.
				pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width1, height1, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width1, 0, 0, width1, height1);
		return bitmap;
	}

	private static String needsUtf8(CharSequence charSequence) {
		String encoding = null;

		for (int i = 0; i < charSequence.length(); ++i) {
			char c = charSequence.charAt(i);
			// For example "é" (0xE9) needs no hint, while "€" (0x20AC) stops the scan and selects
			// UTF-8.
			if (c > 0xFF) {
				encoding = "UTF-8";
				break;
			}
		}

		return encoding;
	}

	public static String getResultText(Result objResult){
		if(objResult ==null) return "";

		String strResultText = objResult.getText();
		if(strResultText==null){
			return "";
		}
		String[] strSeparator = strResultText.split("\u001E");
		if(strSeparator.length == 0){
			return "";
		} else {
			return strSeparator[0];
		}
	}
}
