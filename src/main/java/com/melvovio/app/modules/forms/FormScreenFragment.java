/*
 * Renders one screen of a multi-screen form as a scrollable vertical list and keeps the hosting
 * FormFragment, found in the activity's content container, in step with it. When the view is
 * created, onViewCreated finds the host and gets this screen's record and saved answers.
 * renderFields then loads the screen's fields from the database, builds a FormFieldView for each,
 * and restores sticky or saved values. Field views report back through setFieldValid and
 * onFieldChanged: the validity map decides whether the host's action button is enabled, and each
 * change goes to the host tagged with this screen's index.
 */
package com.melvovio.app.modules.forms;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.mkusapp300000470.R;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormScreenFragment extends Fragment {

	/**
	 * Stays null until findHostFragment finds a FormFragment, and most host calls return early
	 * while it is null.
	 */
	private WeakReference<FormFragment> hostRef;
	private int screenIndex;
	private String screenTitle;
	/**
	 * Maps field id to its latest validity; required fields start as false when registered, so an
	 * untouched required field keeps the action button disabled.
	 */
	private HashMap<String, Boolean> fieldValidity = new HashMap<>();
	/**
	 * The field view that last called setInputDelegate; only that one receives permission and
	 * activity results.
	 */
	private FormFieldView inputDelegate;
	/**
	 * locked and unlocked record which of lockForm or unlockForm ran last, so
	 * updateNextButton(true) can apply it to the host again; while both are false nothing is
	 * reapplied.
	 */
	private boolean locked = false;
	private boolean unlocked = false;

	public FormScreenFragment() {
	}

	/**
	 *
	 * @return returns true if all fields are valid, else returns false
	 */
	private boolean allFieldsValid() {
		// With no entries at all, for example a screen with no required fields, the button counts
		// as valid.
		if (fieldValidity.isEmpty()) {
			return true;
		}
		boolean allFieldsValid = true;
		Collection<Boolean> validityFlags = fieldValidity.values();
		for (boolean fieldValid : validityFlags) {
			if (fieldValid == false) {
				allFieldsValid = false;
				break;
			}
		}
		return allFieldsValid;
	}

	/**
	 * If association with a form host is needed for operation of this form
	 * screen, use this method to establish that connection. The reference
	 * obtained is weak (i.e. does not play a role in deciding whether host
	 * fragment should be garbage collected or not)
	 */
	private void findHostFragment() {
		Fragment hostFragment = getActivity().
				getSupportFragmentManager().findFragmentById(R.id.contentbox1);
		if (hostFragment instanceof FormFragment) {
			hostRef = new WeakReference<FormFragment>((FormFragment) hostFragment);
		}
	}

	private void registerField(String fieldId) {
		// Keeps an existing entry, so a validity reported before the field is registered is not
		// reset to false.
		if (fieldValidity.containsKey(fieldId)) {
			// do nothing!
		} else {
			fieldValidity.put(fieldId, false);
		}
	}

	public int getScreenIndex() {
		return screenIndex;
	}

	public void lockForm() {
		if (hostRef == null) {
			return;
		}
		// Showing the host's submit button is paired with setting the flags, so a later
		// updateNextButton(true) shows it again.
		hostRef.get().showSubmitButton();
		locked = true;
		unlocked = false;
	}

	public void unlockForm() {
		if (hostRef == null) {
			return;
		}
		hostRef.get().hideSubmitButton();
		locked = false;
		unlocked = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// renderFields depends on this exact shape: a ScrollView whose child at index 0 is the
		// vertical LinearLayout that the fields go into.
		ScrollView scrollview = new ScrollView(getContext());
		scrollview.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		LinearLayout linear = new LinearLayout(getActivity());
		linear.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.setBackgroundColor(Color.WHITE);
		linear.setGravity(Gravity.CENTER_HORIZONTAL);
		scrollview.addView(linear);

		scrollview.setBackgroundColor(Color.WHITE);
		return scrollview;
	}

	/**
	 * Sets field validity. Need to know if a particular field is valid or
	 * invalid. If none of the fields are required, then the next button is
	 * enabled. Just pass the field id and its validity, if the field id is same
	 * as another field in fieldValidity map, then overwrite the entry
	 *
	 * @param fieldId
	 * @param isValid
	 */
	synchronized public void setFieldValid(String fieldId, boolean isValid) {
		// Also adds ids that were never registered, so a field that reports false blocks the
		// button whether or not it is required.
		fieldValidity.put(fieldId, isValid);
		updateNextButton(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps fieldValidity and the lock flags across configuration
		// changes.
		setRetainInstance(true);
		if (getArguments() != null) {
			// A missing index argument gives -1, which makes onViewCreated clear the host screen;
			// with no arguments at all, screenIndex stays 0.
			screenIndex = getArguments().getInt("KEY_FORM_SCREEN_INDEX", -1);
			screenTitle = getArguments().getString("KEY_FORM_SCREEN_TITLE");
		}
	}

	/**
	 * refreshes the next button with updated view conditions
	 *
	 * @param verify if true verifies the validity of fields first, if false does
	 *               not verify field validity
	 */
	public void updateNextButton(boolean verify) {
		if (hostRef == null) {
			return;
		}
		if (verify) {
			if (locked) {
				lockForm();
			} else if (unlocked) {
				unlockForm();
			}
		}
		// Re-evaluated on every call, so the button follows the most recent setFieldValid, e.g.
		// field a registered false then set true leaves all values true and enables it.
		boolean result = allFieldsValid();
		hostRef.get().setActionButtonEnabled(result);
	}

	private void notifyHostField(DataRecord attribs, Object data) {
		if (hostRef == null) {
			return;
		}
		hostRef.get().updateScreenAnswers(screenIndex, attribs, data);
	}

	/**
	 * Calls {@link #renderFields(DataRecord, JSONArray)} by providing the
	 * screen present at position {@code screenIndex} of the owning form and its
	 * saved answer data. If screen is not present, clears screen
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		findHostFragment();
		// -1 means no index was supplied, so the host clears the screen instead of rendering.
		if (-1 == screenIndex) {
			if (hostRef.get() != null) {
				hostRef.get().clearFormScreen();
			}
		} else {
			renderFields(hostRef.get().getScreen(screenIndex),
					hostRef.get().getScreenAnswers(screenIndex));
			updateNextButton(false);
		}
		ViewUtils.applyFonts((ViewGroup) view);
	}

	private void renderFields(DataRecord parseThis, JSONArray data) {
		if (parseThis == null) {
			if (hostRef.get() != null) {
				hostRef.get().clearFormScreen();
			}
			return;
		}
		if (getView() != null) {
			if (getView() instanceof ScrollView) {
				int length;
				if (data == null) {
					length = 0;
				} else {
					length = data.length();
				}
				ScrollView sv = (ScrollView) getView();
				LinearLayout ll = (LinearLayout) sv.getChildAt(0);
				// -1 is MATCH_PARENT, so each divider is a full-width strip 5 pixels high with 24
				// pixels above and below.
				LinearLayout.LayoutParams layout_dit = new LinearLayout.LayoutParams(
						-1, 5);
				layout_dit.setMargins(0, 24, 0, 24);

				DataRecord currentScreen = parseThis;

				// Rows come back in ascending numeric order of order_value; the +0 makes the text
				// column sort as a number.
				List<DataRecord> mRecords = DatabaseHelper.queryRowsFull(false,
						"formfields", null, "formscreenid=?",
						new String[]{currentScreen.getText("id")},
						null, null, "order_value +0 ASC", null);

				boolean lastFormScreen = hostRef.get().isLastScreen(screenIndex);

				FormSubmitter submitter = new FormSubmitter();
				if (!StringUtil.isNullOrBlank(screenTitle)) {
					DataRecord mTitleRecord = new DataRecord();
					mTitleRecord.values.put("formfieldtypeid", "TYPE_FIELD_SCREEN_TITLE");
					mTitleRecord.values.put("defaultvalue", screenTitle);
					// The title record is appended last, and because every view is inserted at
					// index 0, it ends up at the top.
					mRecords.add(mTitleRecord);
				}
				boolean noDividerEntry = false;
				// Each view is added at index 0, so the on-screen order is the reverse of the
				// list, and the field with the highest order_value appears first.
				for (DataRecord mRecord : mRecords) {

					FormFieldView mFormFieldView = new FormFieldView(this, mRecord);
					if (lastFormScreen) {
						mFormFieldView.setLastFormScreen(lastFormScreen);
					}
					// fields of these types are separated from their neighbours by dividers
					boolean toDivide = false;
					switch (mRecord.getText("formfieldtypeid", "")) {
						case "1":
							toDivide = true;
							break;
						case "8":
							toDivide = true;
							break;
						case "5":
							toDivide = true;
							break;
						case "23":
							toDivide = true;
							break;
						case "4":
							toDivide = true;
							break;
						case "3":
							toDivide = true;
							break;
						case "9":
							toDivide = true;
							break;
						case "12":
							toDivide = true;
							break;
						case "24":
							toDivide = true;
							break;
						case "6":
							toDivide = true;
							break;
					}

					if (mFormFieldView.hasField()) {
						// noDividerEntry is true right after a divided field has added its own
						// trailing divider, so the next divided field skips its leading one and no
						// two dividers stack. For fields A and B that are both divided, the result
						// is D, B, D, A, D.
						if (!noDividerEntry && toDivide) {
							if (toDivide) {
								View dividerView = new View(getContext());
								dividerView.setBackgroundColor(Color
										.parseColor("#F4F6F8"));
								dividerView.setLayoutParams(layout_dit);
								ll.addView(dividerView, 0);
							}
						} else {
							noDividerEntry = false;
						}

						// Only required fields start out invalid; optional ones are left out of
						// the map unless they report validity themselves.
						if (mFormFieldView.isRequired()) {
							registerField(mFormFieldView.getFieldId());
						}
						if (mFormFieldView.isSticky()) {
							// A non-blank stored sticky value is prefilled into the field.
							String stickyValue = submitter
									.getStickyValue(getContext(),
											mFormFieldView.getFieldId());
							if (!StringUtil.isNullOrBlank(stickyValue)) {
								mFormFieldView.setStickyValue(stickyValue);
							}
						}
						if (hostRef.get() != null) {
							// Saved answers are matched to fields only when the host has no
							// branching screens.
							if (!hostRef.get().hasBranchingScreens() && length > 0) {
								for (int i = 0; i < length; i++) {
									try {
										JSONObject jsonObj = (JSONObject) data.get(i);
										if (jsonObj != null) {
											String feildId = mRecord.getText("id", "");
											if (!StringUtil.isNullOrBlank(feildId)) {
												if (feildId.equals(jsonObj.optString("formfieldid", ""))) {
													mFormFieldView.setData(jsonObj);
													// Usually the first answer whose formfieldid matches
													// ends the scan, but type "4" fields keep scanning
													// and receive every matching answer.
													if (!"4".equals(mRecord.getText("formfieldtypeid", ""))) {
														break;
													}
												}
											}
										}
									} catch (JSONException e) {
										// An answer entry that fails to parse is logged and
										// skipped, and the scan continues with the next entry.
										AppConfig.DebugLog.log("Form Screen UI", " Error while parsing form data");
									}
								}
							}
						}
						com.melvovio.app.utils.ViewUtils.applyFonts(mFormFieldView);
						ll.addView(mFormFieldView, 0);
						if (toDivide) {
							View dividerView = new View(getContext());
							dividerView.setBackgroundColor(Color
									.parseColor("#F4F6F8"));
							dividerView.setLayoutParams(layout_dit);
							ll.addView(dividerView, 0);
							noDividerEntry = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Synchronized on this fragment, like setFieldValid, so changes are forwarded to the host one
	 * at a time with this screen's index.
	 */
	synchronized public void onFieldChanged(DataRecord attribs, Object data) {
		notifyHostField(attribs, data);
	}

	@Override
	public void onRequestPermissionsResult(int i, String[] strings,
										   int[] ints) {
		super.onRequestPermissionsResult(i, strings, ints);
		// Without a delegate, results are only passed to the default handling in super.
		if (inputDelegate == null) {
			return;

		}
		inputDelegate.onRequestPermissionsResult(i, strings, ints);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (inputDelegate == null) {
			return;

		}
		inputDelegate.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Replaces any earlier delegate, so only the last field view to call this gets the results.
	 */
	public void setInputDelegate(FormFieldView inputDelegate) {
		this.inputDelegate = inputDelegate;
	}
}
