package com.seldatec;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * StringPreference extends Preference and is used to store
 * a String value with a default. It has no dialog or UI of its own.
 *
 */
public class StringPreference extends Preference
{
	/**
	 * Fallback returned by getValue and onSetInitialValue when the persisted string cannot be
	 * read; replaced by setDefaultValue or by the XML default.
	 */
	private String mValueDefault = "";
	private String mValue = "";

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
	public StringPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

	}

	public StringPreference(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public StringPreference(Context context)
	{
		this(context, null);
	}

	/**
	 * Sets the String value of this Preference.
	 * 
	 * @param value
	 *            the new value for this Preference
	 */
	public void setValue(String value)
	{
		// nothing to do if the stored value is unchanged
		if (TextUtils.equals(getValue(), value)) return;

		mValue = value;

		// Save to persistent storage (this method will make sure this
		// preference should be persistent, along with other useful checks)
		persistString(mValue);

		// Data has changed, notify so UI can be refreshed
		notifyDependencyChange(shouldDisableDependents());

		// Send out a Preference.OnPreferenceChangeEvent
		notifyChanged();
	}

	/**
	 * Rereads the persisted string on every call when persistence is on, so the result follows
	 * values written elsewhere; on a read failure the default replaces the cached value.
	 */
	public String getValue()
	{
		if (shouldPersist()) try
		{
			mValue = getPersistedString(mValue);
		}
		catch (Exception e)
		{
			mValue = mValueDefault;
		}

		return mValue;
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

		// Throws NullPointerException for a null default; a null argument never reaches the field.
		mValueDefault = value.toString();
	}

	/**
	 * With restoreValue the stored string wins over mValueDefault; otherwise a non-null XML
	 * default becomes both the current value and the fallback.
	 */
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		if (restoreValue)
		{
			try
			{
				// Restore existing state
				mValue = shouldPersist() ? getPersistedString(mValueDefault) : mValueDefault;
			}
			catch (Exception e)
			{
				mValue = mValueDefault;
			}

		}
		else
		{
			// Set default state from the XML attribute
			if (defaultValue != null) mValue = mValueDefault = (String) defaultValue;
		}
	}

	/**
	 * Both fields are saved so a recreated preference keeps an unpersisted value and its fallback.
	 */
	@Override
	protected Parcelable onSaveInstanceState()
	{
		final Parcelable superState = super.onSaveInstanceState();
		final SavedState myState = new SavedState(superState);
		myState.sValue = mValue;
		myState.sValueDefault = mValueDefault;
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
		// Order must match writeToParcel: value first, then default.
		mValue = myState.sValue;
		mValueDefault = myState.sValueDefault;
		super.onRestoreInstanceState(myState.getSuperState());
	}

	/**
	 * Simple utility Saved State class for internal usage only.
	 */
	private static class SavedState extends BaseSavedState
	{
		String sValue;
		String sValueDefault;

		public SavedState(Parcelable superState)
		{
			super(superState);
		}

		/**
		 * Reads in the same order writeToParcel writes; swapping either side exchanges value and
		 * default.
		 */
		public SavedState(Parcel source)
		{
			super(source);
			sValue = source.readString();
			sValueDefault = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeString(sValue);
			dest.writeString(sValueDefault);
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
