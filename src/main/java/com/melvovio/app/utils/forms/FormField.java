/*
 * Abstract base for form field views. Each subclass inflates its own layout, reports validity,
 * serializes its answer as a JSON string and colours itself on error. Fields are built through
 * create2, which reads the numeric formfieldtypeid from the field record and picks the subclass.
 * The Fragment's activity becomes the view's context, so the fragment must be attached when a
 * field is created.
 */
package com.melvovio.app.utils.forms;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRecord;

public abstract class FormField extends FrameLayout {

	protected int errorColor;
	
	public FormField(Fragment fragment, DataRecord fieldData, Bundle args) {
        super(fragment.getActivity());
		// Subclasses paint this dark red onto their error container in highlightError.
		errorColor = Color.parseColor("#b31b1b");
	}

	public abstract boolean isValid();
	
	public boolean isReadOnly() {
		return false;
	}
	
	public abstract String getJSONString();
	
	public String getNextPageId() {
		return "0";
	}
	
	public void onShown() {
		
	}
	
	public abstract void highlightError();
	
	public static FormField create2(Fragment fragment, DataRecord fieldData, Bundle args) {
		// A missing formfieldtypeid becomes -1, which matches no branch and yields null. A
		// non-numeric value makes parseInt throw NumberFormatException.
		int typeid = Integer.parseInt(fieldData.getTextOrDefault("formfieldtypeid", "-1"));
		return createForType(typeid, fragment, fieldData, args);
	}

	/**
	 * Ids 11, 14, 15, 18 and 19 have no branch, so they fall through to null like any other
	 * unknown id.
	 */
	private static FormField createForType(int typeid, Fragment fragment, DataRecord fieldData,
			Bundle args) {
		// Text
		if (typeid == 1) {
			return new TextField(fragment, fieldData, args);
		}
		// Password
		else if (typeid == 2) {
			return new PasswordField(fragment, fieldData, args);
		}
		// Radio
		else if (typeid == 3) {
			return new RadioFormField(fragment, fieldData, args);
		}
		// Checkbox
		else if (typeid == 4) {
			return new CheckBoxField(fragment, fieldData, args);
		}
		// Multiline
		else if (typeid == 5) {
			return new MultilineFormField(fragment, fieldData, args);
		}
		// Select
		else if (typeid == 6) {
			return new SelectFormField(fragment, fieldData, args);
		}
		// Telephone
		else if (typeid == 7) {
			return new TelephoneField(fragment, fieldData, args);
		}
		// Email
		else if (typeid == 8) {
			return new EmailField(fragment, fieldData, args);
		}
		// Date
		else if (typeid == 9) {
			return new DateFormField(fragment, fieldData, args);
		}
		// Label
		else if (typeid == 10) {
			return new LabelFormField(fragment, fieldData, args);
		}
		// Time
		else if (typeid == 12) {
			return new TimeFormField(fragment, fieldData, args);
		}
		// Textfield
		else if (typeid == 13) {
			return new TextFormField(fragment, fieldData, args);
		}
		// Barcode
		else if (typeid == 16) {
			return new BarcodeField(fragment, fieldData, args);
		}
		// Lookup
		else if (typeid == 17) {
			return new LookupField(fragment, fieldData, args);
		}
		// Picture
		else if (typeid == 20) {
			return new PictureField(fragment, fieldData, args);
		}		
		// Callers receive null for every unlisted type id and must handle it.
		return null;
	}
	
}
