package com.seldatec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * DialogPreference whose dialog lists the entries with a check box each. The values of the checked
 * entries are persisted as one String, each value followed by ';', e.g. "azan;iqama;", so a reader
 * can test a value with contains().
 */
public class MultiSelectPreference extends DialogPreference {

	/**
	 * Both arrays start empty so getSelectedEntries and the dialog work before setEntries and
	 * setEntryValues are called.
	 */
	private String[] mEntries = new String[0];
	private String[] mEntryValues = new String[0];
	private String mValue = "";
	private boolean[] mChecked;

	public MultiSelectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEntries(String[] entries) {
		mEntries = entries;
	}

	public void setEntryValues(String[] entryValues) {
		mEntryValues = entryValues;
	}

	/** The labels of the persisted values, comma separated; "" when none is selected. */
	public String getSelectedEntries() {
		StringBuilder sb = new StringBuilder();
		// Stops at the shorter of the two arrays, so arrays of different lengths do not throw.
		for (int i = 0; i < mEntryValues.length && i < mEntries.length; ++i) {
			if (isSelected(mValue, mEntryValues[i])) {
				if (sb.length() > 0) sb.append(", ");
				sb.append(mEntries[i]);
			}
		}
		return sb.toString();
	}

	private static boolean isSelected(String value, String entryValue) {
		// The leading ";" lets the first value match, and the ";" on both sides keeps "azan" from
		// matching "preazan;" or "azan2;". Example: "azan;iqama;" becomes ";azan;iqama;", which
		// contains ";iqama;".
		return (";" + value).contains(";" + entryValue + ";");
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// Rebuilt from the persisted value each time the dialog opens, so the ticks of a cancelled
		// dialog are dropped.
		mChecked = new boolean[mEntryValues.length];
		for (int i = 0; i < mEntryValues.length; ++i) mChecked[i] = isSelected(mValue, mEntryValues[i]);
		builder.setMultiChoiceItems(mEntries, mChecked, (dialog, which, isChecked) -> mChecked[which] = isChecked);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// mChecked is null when no dialog was ever built.
		if (!positiveResult || mChecked == null) return;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mEntryValues.length; ++i) {
			if (mChecked[i]) sb.append(mEntryValues[i]).append(';');
		}
		String value = sb.toString();
		// A change listener can veto the value; then neither mValue nor storage changes.
		if (callChangeListener(value)) {
			mValue = value;
			persistString(value);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		mValue = restorePersistedValue ? getPersistedString(mValue) : (defaultValue == null ? "" : (String) defaultValue);
		if (!restorePersistedValue) persistString(mValue);
	}
}
