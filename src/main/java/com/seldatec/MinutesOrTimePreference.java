/*
 * A dialog preference that stores one int, which is either a signed minute offset picked with a
 * seek bar and -/+ buttons, an exact time of day stored as 2000 plus minutes since midnight, or 0
 * when an optional enable checkbox is cleared. Callers set the messages, suffix and limits before
 * the dialog opens, because onCreateDialogView builds only the views whose messages are non-null.
 * onBindDialogView and setValue push mValue into those views, and onDialogClosed reads them back
 * and persists the result. Min, max and value survive recreation through SavedState.
 */
package com.seldatec;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * Seek bar progress is the value shifted by mMin, so progress 0..mMax-mMin maps to values
 * mMin..mMax; with the default limits -300..300, progress 300 is value 0.
 */
public class MinutesOrTimePreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    
    private Context mContext;
    
    private String mTopMessage = null;
    private String mEnableMessage = null;
    private CheckBox mEnableBox = null;
    
    private String mSuffix = "";
    private int mMin = -300;
    private int mMax = 300;
    /**
     * When an enable message is set, 0 doubles as the "disabled" value.
     */
    private int mValue = 0;
    private int mDefault = 0;
    
    private SeekBar mSeekBar;
    private TextView mValueText;
    private TextView mLeft;
    private TextView mRight;
    
    private String mExactTimeMessage = null;
    private CheckBox mExactTimeBox = null;
    private TimePicker mTimePicker = null;
    private boolean format24 = false;
    
    private MyApplication app;
    
    public MinutesOrTimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        
        // The cast requires the application object to be a MyApplication; its baseTextSize scales
        // the text views below.
        app = (MyApplication)mContext.getApplicationContext();
    }
    
    @Override
    protected View onCreateDialogView() {
        
        LinearLayout ver = new LinearLayout(mContext);
        ver.setOrientation(LinearLayout.VERTICAL);
        ver.setPadding(6, 6, 6, 6);
        
        // The enable checkbox takes precedence, so the top message is shown only when no enable
        // message is set.
        if (mEnableMessage != null) {
            mEnableBox = new CheckBox(mContext);
            mEnableBox.setText(mEnableMessage);
            mEnableBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    enableDataEntry(isChecked);
                    // A cleared checkbox zeroes mValue, which getValue and onDialogClosed treat as
                    // off.
                    if (!isChecked) mValue = 0;
                }});
            ver.addView(mEnableBox);
        }
        else if (mTopMessage != null) {
            TextView txt = new TextView(mContext);
            txt.setPadding(30, 10, 30, 10);
            txt.setText(mTopMessage);
            ver.addView(txt);
        }
        
        LinearLayout hor = new LinearLayout(mContext);
        hor.setOrientation(LinearLayout.HORIZONTAL);
        hor.setPadding(10, 10, 10, 10);
        ver.addView(hor);

        mLeft = new TextView(mContext);
        mLeft.setId(100);
        // Weights 1, 8 and 1 give the value text most of the row between the minus and plus
        // labels.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        mLeft.setText("-");
        mLeft.setGravity(Gravity.LEFT);
        mLeft.setTextSize(app.baseTextSize * 1.77f);
        
        hor.addView(mLeft, params1);

        mValueText = new TextView(mContext);
        
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 8.0f);
        mValueText.setGravity(Gravity.CENTER);
        mValueText.setTextSize(app.baseTextSize * 1.6f);
        hor.addView(mValueText, params2);

        mRight = new TextView(mContext);
        mRight.setId(101);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        mRight.setText("+");
        mRight.setGravity(Gravity.RIGHT);
        mRight.setTextSize(app.baseTextSize * 1.67f);

        hor.addView(mRight, params3);

        mSeekBar = new SeekBar(mContext);
        mSeekBar.setOnSeekBarChangeListener(this);
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ver.addView(mSeekBar, params4);

        // mValue is the recovered value of a previous selection, or the persisted data
        if (shouldPersist()) {
            // The persisted value replaces whatever mValue held, falling back to mDefault when
            // nothing is stored.
            mValue = getPersistedInt(mDefault);
        }
        mSeekBar.setMax(mMax - mMin);
        // For example, mValue 15 with mMin -300 becomes progress 315.
        mSeekBar.setProgress(mValue - mMin);
        
        mLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = mSeekBar.getProgress();
                // Clamping at 0 keeps the minus button from going below mMin.
                progress = Math.max(progress - 1, 0);
                mSeekBar.setProgress(progress);
            }
        });

        mRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = mSeekBar.getProgress();
                // The upper clamp mMax - mMin keeps the plus button at or below mMax.
                progress = Math.min(progress + 1, mMax - mMin);
                mSeekBar.setProgress(progress);
            }
        });
        
        // The box and picker exist only when this message is set, which is why every other method
        // checks mExactTimeMessage before touching them.
        if (mExactTimeMessage != null) {
            mExactTimeBox = new CheckBox(mContext);
            mExactTimeBox.setText(mExactTimeMessage);
            mExactTimeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    enableExactTime(isChecked);
                }});
            ver.addView(mExactTimeBox);
            
            mTimePicker = new TimePicker(getContext());
            ver.addView(mTimePicker);
        }
        
        return ver;
    }
    
    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        mSeekBar.setProgress(mValue - mMin);
       // Without an enable checkbox, data entry is switched on unconditionally before setValue
       // syncs the views.
       if (mEnableMessage == null) enableDataEntry(true);
       setValue(mValue);
       // Checking the box fires its listener, which calls enableDataEntry(true).
       if (mEnableMessage != null && !mEnableBox.isChecked()) mEnableBox.setChecked(true);
    }
    
    /**
     * Enabling hands off to enableExactTime, which turns on either the seek-bar controls or the
     * time picker according to the exact-time box. Disabling turns off every control.
     */
    public void enableDataEntry(boolean enable) {
        if (enable) {
            // enable data entry
            if (mExactTimeMessage == null) {
                enableExactTime(false);
            } else {
                // recover previous checkbox selection
                enableExactTime(mExactTimeBox.isChecked());
                mExactTimeBox.setEnabled(true);
            }
        }
        else {
            // disable data entry
            mLeft.setEnabled(false);
            mRight.setEnabled(false);
            mSeekBar.setEnabled(false);
            if (mExactTimeMessage != null) {
                mExactTimeBox.setEnabled(false);
                mTimePicker.setEnabled(false);
            }            
        }
    }
    
    /**
     * The seek-bar controls and the time picker are mutually exclusive. Changing the box state
     * re-fires its listener with the same flag, and the repeated setChecked then changes nothing.
     */
    public void enableExactTime(boolean exactTime) {
        if (exactTime) {
            // enable exact time
            mLeft.setEnabled(false);
            mRight.setEnabled(false);
            mSeekBar.setEnabled(false);
            if (mExactTimeMessage != null) {
                mExactTimeBox.setChecked(true);
                mTimePicker.setEnabled(true);
            }
        } else {
            // disable exact time
            mLeft.setEnabled(true);
            mRight.setEnabled(true);
            mSeekBar.setEnabled(true);
            if (mExactTimeMessage != null) {
                mExactTimeBox.setChecked(false);
                mTimePicker.setEnabled(false);
            }            
        }
    }
    
    @Override
    public void showDialog(Bundle state) {
        super.showDialog(state);
    }
    
    @Override
    public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
        // The shown number is mMin + progress, so progress 330 with mMin -300 and suffix "min"
        // shows "30 min". A null suffix shows the number alone, while an empty suffix still adds a
        // trailing space.
        String t = String.valueOf(mMin + progress);
        mValueText.setText(mSuffix == null ? t : t.concat(" " + mSuffix));
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }
    
    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }
    
    public void setTopMessage(String msg) {
        mTopMessage = msg;
    }
    
    public void setEnableMessage(String msg) {
        mEnableMessage = msg;
    }
    
    public void setSuffix(String suffix) {
        mSuffix = suffix;
    }
    
    public String getSuffix() {
        return mSuffix;
    }
    
    public void setExactTimeMessage(String msg) {
        mExactTimeMessage = msg;
    }
    
    /**
     * Only the seek bar's max is updated here. Its progress is left as it was, so the shown value
     * can shift until the progress is set again.
     */
    public void setLimits(int min, int max) {
        mMin = min;
        mMax = max;
        if (mSeekBar != null) {
            mSeekBar.setMax(mMax - mMin);
        }
    }
    
    /**
     * Besides updating the views, this always persists the new value.
     */
    public void setValue(int value) {
        mValue = value;
        if (mEnableMessage != null) {
            // Any non-zero value counts as enabled.
            mEnableBox.setChecked(mValue != 0);
            enableDataEntry(mValue != 0);
        }
        if (mValue != 0 || mEnableMessage == null) {
            // The decoding mirrors the encoding in onDialogClosed: 2510 gives 510 minutes, which
            // the Clock helper splits into hour and minute fields.
            if (mValue >= 2000 && mExactTimeMessage != null) {
                // values from 2000 on hold an exact time of day: minutes since midnight plus 2000
                int[] result = Clock.minutesToHoursMinutes(mValue - 2000);
                mTimePicker.setCurrentHour(result[0]);
                mTimePicker.setCurrentMinute(result[1]);
                mTimePicker.setIs24HourView(format24);

                enableExactTime(true);
            } else if (mSeekBar != null) {
                // plain minutes; only once the seek bar exists
                mSeekBar.setProgress(value - mMin);
                enableExactTime(false);
            }
        }
        // Persisting happens even when no view was updated, for example when the value is 0 and
        // the enable box is cleared.
        persistInt(mValue);
    }
    
    public int getValue() {
        // A cleared enable box forces the result to 0 and also stores that 0 in mValue.
        if (mEnableMessage != null && mEnableBox != null) {
            if (!mEnableBox.isChecked()) mValue = 0;
        }
        return mValue;
    }

    public String getValueFormatted() {
        String str = null;
        // The order of checks matters here: a disabled preference reads "0" even if mValue holds
        // an exact time.
        if (mEnableMessage != null && mEnableBox != null && !mEnableBox.isChecked()) {
            str = "0";
        }
        else if (mExactTimeMessage != null && mValue >= 2000) {
            // Only values from 2000 upward are formatted as clock times, and only when the
            // exact-time option exists.
            str = Clock.formatClockNS(mValue - 2000, format24); 
        }
        else {
            str = Integer.toString(mValue);
        }
        return str;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        // The default is read as an integer attribute, and mDefault is used when the attribute is
        // absent.
        return typedArray.getInteger(index, mDefault);
    }
    
    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        if (defaultValue instanceof Integer) {
            mValue = (Integer)defaultValue;
        } else {
            // Non-Integer defaults go through toString and parseInt, which throws
            // NumberFormatException on non-numeric text.
            mValue = Integer.parseInt(defaultValue.toString());
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // mValue is the recovered value of the persisted data,
            // or the default value if it is a new preference
            mValue = shouldPersist() ? getPersistedInt(mDefault) : 0;
        }
        else {
            // use the given default value
            mValue =  (Integer)defaultValue;
            persistInt(mValue);
        }
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // A cancelled dialog, or one whose preference does not persist, leaves mValue unchanged.
        if (positiveResult && shouldPersist()) {
            if (mEnableMessage != null && !mEnableBox.isChecked()) {
                mValue = 0;
            } else if (mExactTimeMessage != null && mExactTimeBox.isChecked()) {
                // Clearing focus makes the picker commit any half-typed field before its hour and
                // minute are read.
                mTimePicker.clearFocus();
                int hh = mTimePicker.getCurrentHour();
                int mm = mTimePicker.getCurrentMinute();
                
                // For example, 8:30 becomes 8*60 + 2000 + 30 = 2510, and 23:59 gives the largest
                // value, 3439. Seek-bar values of 2000 or more would be read back as times.
                mValue = hh * 60 + 2000 + mm;
            } else {
                // Converts progress back to a value, so progress 315 with mMin -300 gives 15.
                mValue = mSeekBar.getProgress() + mMin;
            }

            // The change listener can veto persisting, but mValue already holds the new value in
            // memory.
            if (callChangeListener(mValue)) {
                persistInt(mValue);
            }
        }
        super.onDialogClosed(positiveResult);
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass state is wrapped so that Preference's own saved data is kept alongside
        // ours.
        final Parcelable superState = super.onSaveInstanceState();
        
        final SavedState myState = new SavedState(superState);
        myState.sMin = mMin;
        myState.sMax = mMax;
        myState.sValue = mValue;
        return myState;
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State of any other class did not come from this preference and is passed up untouched.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }
        
        SavedState myState = (SavedState) state;
        mMin = myState.sMin;
        mMax = myState.sMax;
        mValue = myState.sValue;
        // The wrapped parent state must be handed back to the superclass after our fields are
        // read.
        super.onRestoreInstanceState(myState.getSuperState());
    }
    
    /**
     * Carries the limits and current value across activity recreation, inside the parent's saved
     * state.
     */
    private static class SavedState extends Preference.BaseSavedState {
        int sMin;
        int sMax;
        int sValue;
        
        public SavedState(Parcel source) {
            super(source);
            // These reads must follow the same order as the writes in writeToParcel.
            sMin = source.readInt();
            sMax = source.readInt();
            sValue = source.readInt();
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(sMin);
            dest.writeInt(sMax);
            dest.writeInt(sValue);
        }
        
        public SavedState(Parcelable superState) {
            super(superState);
        }
        
        /**
         * Android's Parcelable contract requires this static CREATOR field to rebuild the state
         * from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
        new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
