package com.seldatec;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.seldatec.valuepicker.ValuePicker;

/**
 * ValuePreference extends DialogPreference and shows a ValuePicker
 * dialog to choose an integer or float value between limits,
 * with an optional suffix string. The value is persisted as a string.
 * 
 */
public class ValuePreference extends DialogPreference
{
	/*
	 * Views Used
	 */
	private com.seldatec.valuepicker.ValuePicker mValuePicker;
	/**
	 * Kept so onCreateDialogView can build a new picker each time the dialog opens.
	 */
	private Context mContext;

	/*
	 * Values of limits and current
	 */
	private boolean isFloatType;
	/**
	 * Limits default to -300..300 and apply only once pushed into the picker in onBindDialogView
	 * or setLimits.
	 */
	private float mValueMin;
	private float mValueMax;
	private float mValueDefault;
	private float mValue;

	/*
	 * looks
	 */
	private int mPickerTextSize;
	private boolean mDirectionRTL;
	private String mSuffixStr;
	private String okStr;
	private String cancelStr;

	/**
	 * @param context
	 *            The Context this is associated with.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the
	 *            preference.
	 * @param defStyle
	 *            An attribute in the current theme that contains a reference
	 *            to a style resource that supplies default values for the
	 *            view. Can be 0 to not look for defaults.
	 */
	public ValuePreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		isFloatType = false;
		mValueMin = -300;
		mValueMax = 300;
		mValueDefault = 0;
		mValue = 0;

		mPickerTextSize = 12;
		mDirectionRTL = false;
		mSuffixStr = "";
		okStr = "OK";
		cancelStr = "Cancel";

		mContext = context;

		setPositiveButtonText(okStr);
		setNegativeButtonText(cancelStr);
	}

	public ValuePreference(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ValuePreference(Context context)
	{
		this(context, null);
	}

	@Override
	protected View onCreateDialogView()
	{
		mValuePicker = new ValuePicker(mContext);

		return mValuePicker;
	}

	@Override
	protected void onBindDialogView(View v)
	{
		super.onBindDialogView(v);

		// put values
		mValuePicker.setType(isFloatType);
		mValuePicker.setLimits(mValueMin, mValueMax);
		mValuePicker.setTxtSize(mPickerTextSize);
		mValuePicker.setTrackProperties(2, Color.parseColor("#607D8B"), Color.parseColor("#48788f"));
		mValuePicker.setSectionProperties(4, Color.parseColor("#48788f"), 14, 2, false);
		mValuePicker.setSuffix(mSuffixStr);

		// The persisted string overrides mValue before display, so the dialog always opens on the
		// stored value; unparsable text falls back to mValueDefault.
		if (shouldPersist()) try
		{
			mValue = Float.parseFloat(getPersistedString(Float.toString(mValue)));
		}
		catch (Exception e)
		{
			mValue = mValueDefault;
		}

		mValuePicker.setValue(mValue);
	}

	@Override
	public void showDialog(Bundle state)
	{
		super.showDialog(state);
	}

	public void setPickerTextSize(int size)
	{
		mPickerTextSize = size;
	}

	public void setSuffix(String suffixStr)
	{
		mSuffixStr = suffixStr;

		// Setters push to the picker only while one exists; otherwise the value is applied at the
		// next bind.
		if (mValuePicker != null) mValuePicker.setSuffix(suffixStr);
	}

	public String getSuffix()
	{
		return mSuffixStr;
	}

	public void setOkCancelStrings(String okStr, String cancelStr)
	{
		this.okStr = okStr;
		this.cancelStr = cancelStr;
		setPositiveButtonText(okStr);
		setNegativeButtonText(cancelStr);
	}

	public void setFloatType(boolean isFloat)
	{
		isFloatType = isFloat;

		if (mValuePicker != null) mValuePicker.setType(isFloatType);
	}

	public void setLimits(float floatMin, float floatMax)
	{
		mValueMin = floatMin;
		mValueMax = floatMax;

		if (mValuePicker != null) mValuePicker.setLimits(mValueMin, mValueMax);
	}

	public void setLayoutDirection(boolean isRTL)
	{
		mDirectionRTL = isRTL;
	}

	/**
	 * Integer mode rounds before storing, so 2.6 is saved as "3.0".
	 */
	public void setValue(float value)
	{
		// round if int
		if (!isFloatType) value = Math.round(value);

		mValue = value;

		if (mValuePicker != null) mValuePicker.setValue(mValue);

		// Save to persistent storage (this method will make sure this
		// preference should be persistent, along with other useful checks)
		persistString(Float.toString(mValue));

		// Data has changed, notify so UI can be refreshed
		notifyDependencyChange(shouldDisableDependents());

		// Send out a Preference.OnPreferenceChangeEvent
		notifyChanged();
	}

	/**
	 * Integer mode drops the ".0" by rounding: stored "5.0" returns "5", "-2.5" returns "-2"
	 * (Math.round rounds half up).
	 */
	public String getValueFormatted()
	{
		if (shouldPersist()) try
		{
			mValue = Float.parseFloat(getPersistedString(Float.toString(mValue)));
		}
		catch (Exception e)
		{
			mValue = mValueDefault;
		}

		if (isFloatType)
			return Float.toString(mValue);
		else
			return Integer.toString(Math.round(mValue));
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getString(index);
	}

	@Override
	public void setDefaultValue(Object value)
	{
		super.setDefaultValue(value);

		// The default must be numeric text; a non-numeric or null default throws here.
		mValueDefault = Float.parseFloat(value.toString());
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		if (restoreValue)
		{
			try
			{
				String str = Float.toString(mValueDefault);
				// A persisted value that fails to parse falls back to mValueDefault via the catch.
				mValue = Float.parseFloat(shouldPersist() ? getPersistedString(str) : str);

				// Rounding is applied here but not in the catch branch, so a fractional default
				// stays fractional.
				if (!isFloatType) mValue = Math.round(mValue);
			}
			catch (Exception e)
			{
				mValue = mValueDefault;
			}

		}
		else
		{
			// Set default state from the XML attribute
			if (defaultValue != null) mValue = mValueDefault = Float.parseFloat((String) defaultValue);
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{

		// Cancel or non-persistent preferences leave mValue untouched; the picker value is
		// discarded.
		super.onDialogClosed(positiveResult);

		// Persist current value if needed
		if (positiveResult && shouldPersist())
		{
			if (mValuePicker != null)
			{
				// Clearing focus first is meant to commit any typed text in the picker before its
				// value is read.
				mValuePicker.clearFocus();

				if (isFloatType)
					mValue = mValuePicker.getValueFloat();
				else
					mValue = mValuePicker.getValue();
			}

			// A listener returning false keeps the new value in mValue but leaves the stored
			// string unchanged, and no change notification is sent.
			if (callChangeListener(mValue))
			{
				persistString(Float.toString(mValue));
				notifyDependencyChange(shouldDisableDependents());
				notifyChanged();
			}
		}

	}

	/**
	 * Limits travel with the value so a runtime setLimits survives recreation; the float type,
	 * suffix and default are not saved.
	 */
	@Override
	protected Parcelable onSaveInstanceState()
	{
		final Parcelable superState = super.onSaveInstanceState();
		final SavedState myState = new SavedState(superState);
		myState.sMin = mValueMin;
		myState.sMax = mValueMax;
		myState.sValue = mValue;
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// Check whether we saved the state in onSaveInstanceState
		if (state == null || !state.getClass().equals(SavedState.class))
		{
			// Didn't save the state, so call superclass
			super.onRestoreInstanceState(state);
			return;
		}

		// Restore the state
		SavedState myState = (SavedState) state;
		mValueMin = myState.sMin;
		mValueMax = myState.sMax;
		mValue = myState.sValue;
		super.onRestoreInstanceState(myState.getSuperState());
	}

	/**
	 * Simple utility Saved State class for internal usage only.
	 */
	private static class SavedState extends BaseSavedState
	{
		float sMin;
		float sMax;
		float sValue;

		public SavedState(Parcelable superState)
		{
			super(superState);
		}

		/**
		 * Field order must match writeToParcel: min, max, value.
		 */
		public SavedState(Parcel source)
		{
			super(source);
			sMin = source.readFloat();
			sMax = source.readFloat();
			sValue = source.readFloat();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeFloat(sMin);
			dest.writeFloat(sMax);
			dest.writeFloat(sValue);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
	}
}
