package com.melvovio.app.utils;

import android.database.Cursor;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;

public class DataRecord {

	public HashMap<String, String> values;

	public DataRecord() {
		values = new HashMap<>();
	}

	/**
	 * Copies each column of the cursor's current row as a string, so the cursor must already sit
	 * on a row. A SQL NULL column is stored as a null value, which has() treats as absent.
	 */
	public DataRecord(Cursor c) {
		values = new HashMap<>();

		for (int i = 0; i < c.getColumnNames().length; i++) {
			values.put(c.getColumnNames()[i],
					c.getString(c.getColumnIndex(c.getColumnNames()[i])));
		}
	}

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	public String getValue(String key) {
		return values.get(key);
	}

	public ValueHolder getValueHolder(String key) {
		return new ValueHolder(key);
	}

	/**
	 * True when the key is present with a non-null value (an SQL NULL column reads as absent).
	 * Unlike hasValue, empty text and "null" still count.
	 */
	public boolean has(String key) {
		return values.containsKey(key) && values.get(key) != null;
	}

	public boolean hasValue(String key) {

		// Stricter than has(): empty text and the literal string "null" also count as missing.
		return values.containsKey(key) && values.get(key) != null
				&& !values.get(key).equals("")
				&& !values.get(key).equals("null");

	}

	public Spanned getEscapedSpanned(String key) {
		if (!values.containsKey(key))
			return null;
		if (values.get(key) == null)
			return null;
		// Unlike getSpanned, the raw value passes through DensityUtils.prepareHtml and no list tag
		// handler is used. An absent or null key gives null rather than a default.
		return StringUtil.trimSpanned(Html.fromHtml(DensityUtils.prepareHtml(values.get(key).replace("\u009d", ""))));
	}

	/**
	 * Returns def wrapped as unstyled text when the key is absent or null; otherwise the value is
	 * parsed as HTML with ListTagHandler and trimmed.
	 */
	public Spanned getSpanned(String key, String def) {
		if (!has(key))
			return new SpannedString(def);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return StringUtil.trimSpanned(Html.fromHtml(values.get(key).replace("\u009d", ""), null, new ListTagHandler()));
		} else {
			String text = values.get(key).replace("\u009d", "");
			return StringUtil.trimSpanned(Html.fromHtml(text, null, new ListTagHandler()));
		}
	}

	/**
	 * With formatted false, the stored string comes back untouched and may be null or empty. With
	 * formatted true, it goes through the rendering getText(key).
	 */
	public String getText(String key, boolean formatted) {
		if (key == null)
			return null;
		if (!values.containsKey(key))
			return null;
		if (formatted)
			return getText(key);
		return values.get(key);
	}

	public String getText(String key) {
		if (key == null)
			return null;
		try {
			if (!values.containsKey(key))
				return null;
			// Newlines become <br/> because Html.fromHtml collapses raw whitespace, so "a\nb"
			// renders with a line break between a and b. A null stored value makes replace throw,
			// and the catch turns that into null.
			String result = values.get(key).replace("\n", "<br/>")
					.replace("\u009d", "");
			if (result == null)
				return null;
			// Empty text yields null, so getTextOrDefault and getTexts treat it like a missing
			// key.
			if (result.equalsIgnoreCase(""))
				return null;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				result = Html.fromHtml(result, null, new ListTagHandler()).toString();
			} else {
				result = Html.fromHtml(result, null, new ListTagHandler()).toString();
			}

			return result;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same as getTextOrDefault(key, def), for callers that pass the default as the second
	 * argument of getText.
	 */
	public String getText(String key, String def) {
		return getTextOrDefault(key, def);
	}

	public String getTextOrDefault(String key, String def) {
		// def is returned for absent, null-valued, empty and unparseable entries alike.
		if (getText(key) == null)
			return def;
		return getText(key);
	}

	public String getTextOrDefault(String key, String def, boolean formatted) {
		// With formatted false, a present empty string is returned as is. Only an absent key or a
		// null value falls back to def.
		if (getText(key, formatted) == null)
			return def;
		return getText(key, formatted);
	}

	/**
	 * Same preparation as getText minus the HTML parse, so <br/> tags and any markup stay in the
	 * result.
	 */
	public String getValueOrNull(String key) {
		if (key == null)
			return null;
		try {
			if (!values.containsKey(key))
				return null;
			String result = values.get(key).replace("\n", "<br/>")
					.replace("\u009d", "");
			if (result == null)
				return null;
			if (result.equalsIgnoreCase(""))
				return null;
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof DataRecord) {
			DataRecord r = (DataRecord) o;
			// Equality rests only on the rendered id text: two records with id "7" are equal
			// whatever their other fields hold. A record without a usable id is unequal to every
			// record, itself included.
			if (r.hasValue("id") && this.hasValue("id"))
				return r.getText("id").equals(this.getText("id"));
			return false;

		}
		return false;
	}

	public class ValueHolder {
		private String value;

		/**
		 * Captures the value once, so later setValue calls on the record do not change what
		 * getValue returns.
		 */
		public ValueHolder(String key) {
			value = DataRecord.this.getValue(key);
			getEscapedSpanned(key);
			getText(key);
		}

		public String getValue() {
			return value;
		}
	}

	@Override
	public String toString() {
		// The first of name, label or title present as a key wins, even when its value is null;
		// otherwise the whole map is printed.
		if (values.containsKey("name"))
			return values.get("name");
		if (values.containsKey("label"))
			return values.get("label");
		if (values.containsKey("title"))
			return values.get("title");

		return values.toString();
	}

	public String[] getTexts(String... keys) {
		String[] result = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			// Each slot matches the key at the same index and is null where that key is missing or
			// empty.
			result[i] = getText(keys[i]);
		}
		return result;
	}

	public static MutableLiveData<DataRecord> toLiveData(DataRecord record) {

		final MutableLiveData<DataRecord> liveRecord = new MutableLiveData<>();
		// A null record leaves the LiveData without a value. postValue delivers on the main thread
		// later, so reading the value right after this call can still give null.
		if (record != null)
			liveRecord.postValue(record);
		return liveRecord;

	}

}
