/*
 * Stores one int and lets the user pick among up to three modes: off (stored as 0), a signed
 * number of minutes, or a clock time (stored as 2000 plus minutes after midnight). Tapping the row
 * opens a list of the allowed modes. Picking off applies at once. Picking another mode records it
 * in mIntendedModeIndex and simulates a tap on the value frame, which opens a ValuePicker or a
 * TimePicker. setValue derives the mode from the value, updates the texts, persists and notifies.
 * chooseModeByIndex shows or hides the value frame and forces mValue into the chosen mode's range.
 * Both dialogs index mAllowedModes and mAllowedModeStrings, so setAllowedModes is expected before
 * the row is tapped.
 */
package com.seldatec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seldatec.valuepicker.ValuePicker;

/**
 * DurationOrTimePreference
 * <p/>
 * This is a Preference class which loads a dialog with one of the following three alternatives:
 * a) Never [i.e. a certain function is temporarily disabled]
 * b) Minutes [i.e. duration]
 * c) Time [i.e. time in clock format]
 * <p/>
 * Values from 2000 upward encode a clock time as 2000 + minutes after midnight.
 */

public class DurationOrTimePreference extends Preference
{

    /**
     * Context used both to inflate the row and to build every dialog.
     */
    private Context mContext;
    /**
     * The inflated row is cached so onCreateView wires listeners and view references only once;
     * the child view fields stay null until then, which is why setters test them before use.
     */
    private View mContainer = null;
    private TextView mTitleView = null;
    private TextView mModeView = null;
    private View mModeFrame = null;
    private View mSeparator = null;
    private TextView mValueView = null;
    private View mValueFrame = null;

    private ValuePicker mValuePicker;
    private AlertDialog mValueDialog;

    private String mTitle = "";
    private String mDialogTitle = "";

    /**
     * Mode constants in display order. An index into this array also indexes mAllowedModeStrings,
     * and it is what mSelectedModeIndex and mIntendedModeIndex hold.
     */
    private int[] mAllowedModes;
        public static final int MODE_DISABLED = 1;
        public static final int MODE_DURATION = 2;
        public static final int MODE_TIME = 3;

    private String[] mAllowedModeStrings;

    /**
     * Starts at 0, so whichever mode is listed first counts as selected until setValue or a dialog
     * picks another.
     */
    private int mSelectedModeIndex = 0;

    // When a pop-up dialog is launched to choose the allowed mode, the user may actually choose mode,
    // or maybe just only the value in which case we need to remember *which* mode should be considered
    // as selected after the dialog is closed:
    private int mIntendedModeIndex = -1;

    /**
     * 0 means off when Never is allowed, values below 2000 are minutes and may be negative, and
     * 2000 or more is a clock time; for example 07:30 is 2000 + 450 = 2450.
     */
    private int mValue = 0;

    // Set while onBindView re-applies the value, which then neither persists nor notifies.
    private boolean mBinding = false;

    /**
     * Bounds handed to the ValuePicker; mDurationDefault replaces a clock-time value whenever
     * Minutes is chosen.
     */
    private int mDurationMin = -300;
    private int mDurationMax = 300;
    private int mDurationDefault = 0;
    private String mDurationSuffix = "";

    /**
     * Labels for the mode list and dialog buttons, replaced through setNeverMinutesTimeStrings and
     * setOkCancelStrings.
     */
    private String neverStr = "Never";
    private String minutesStr = "Minutes";
    private String timeStr = "Time";
    private String okStr = "OK";
    private String cancelStr = "Cancel";

    /**
     * Used both to configure the TimePicker and to format clock values in the value text.
     */
    private boolean format24 = false;
    private String amStr = "am";
    private String pmStr = "pm";

    public DurationOrTimePreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mContext = context;
        setLayoutResource(R.layout.pref_duration_or_time);
        mContainer = null;
    }

    public DurationOrTimePreference(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DurationOrTimePreference(Context context)
    {
        this(context, null);
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        if( mContainer != null )
            return mContainer;

        LayoutInflater layoutInflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContainer = layoutInflater.inflate(R.layout.pref_duration_or_time, parent, false);
        mTitleView = mContainer.findViewById(R.id.duration_or_time_title);
        mModeFrame = mContainer.findViewById(R.id.duration_or_time_mode_frame);
        mModeView = mContainer.findViewById(R.id.duration_or_time_mode);
        mSeparator = mContainer.findViewById(R.id.duration_or_time_separator);
        mValueFrame = mContainer.findViewById(R.id.duration_or_time_value_frame);
        mValueView = mContainer.findViewById(R.id.duration_or_time_value);

        mTitleView.setText(mTitle);

        // With persistence on, the stored int wins and the current mValue is only the fallback;
        // with it off, the row starts at the duration default.
        mValue = shouldPersist() ? getPersistedInt( mValue ) : mDurationDefault;

        // construct alert dialog on click  //////////////////////////////

        mContainer.setClickable(true);
        mContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                builder.setTitle(mDialogTitle);
                builder.setItems(mAllowedModeStrings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Never needs no second dialog, so the mode and the stored 0 are applied
                        // right away; setValue(0) then persists and keeps Never because the
                        // selected mode is no longer Minutes.
                        if(mAllowedModes[i] == MODE_DISABLED) {
                            chooseModeByIndex(i);
                            setValue(0);
                        }
                        else {
                            // The choice is only remembered here, so Cancel in the value dialog
                            // leaves the shown mode unchanged.
                            mIntendedModeIndex = i;
                            // The following onClick() call forces the right value picker dialog to load
                            mValueFrame.performClick();
                        }
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        mValueFrame.setClickable(true);
        mValueFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                // When the frame is tapped directly, the dialog edits the mode already shown.
                if(mIntendedModeIndex == -1) // intended index is only specified when user uses the pop-up dialog
                    mIntendedModeIndex = mSelectedModeIndex;

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                builder.setTitle(mDialogTitle);

                if(mAllowedModes[mIntendedModeIndex] == MODE_DURATION) {

                    mValuePicker = new ValuePicker(mContext);
                    mValuePicker.setLimits(mDurationMin, mDurationMax);
                    // The picker text is a quarter larger than the configured size, for example 12
                    // becomes 15.
                    mValuePicker.setTxtSize((int) (mPickerTextSize * 1.25));
                    mValuePicker.setTrackProperties(2, Color.parseColor("#607D8B"), Color.parseColor("#48788f"));
                    mValuePicker.setSectionProperties(4, Color.parseColor("#48788f"), 14, 2, false);
                    mValuePicker.setSuffix(mDurationSuffix);
                    // A clock-time value has no meaning as minutes, so the picker starts at the
                    // default instead.
                    mValuePicker.setValue(mValue >= 2000 ? mDurationDefault : mValue);

                    builder.setView(mValuePicker);

                    builder.setPositiveButton(okStr, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mValuePicker.clearFocus();

                            // The order matters. setValue picks a mode from the value, so a
                            // duration of 0 with Never allowed would select Never unless Minutes
                            // is already the mode. The following call then restores the mode the
                            // user chose.
                            setValue(mValuePicker.getValue());
                            chooseModeByIndex(mIntendedModeIndex);

                            // Resetting to -1 makes a later direct tap on the value frame fall
                            // back to the selected mode.
                            mIntendedModeIndex = -1;
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(cancelStr, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mIntendedModeIndex = -1;
                            dialog.dismiss();
                        }
                    });
                }

                else if(mAllowedModes[mIntendedModeIndex] == MODE_TIME) {
                    final TimePicker timePicker = new TimePicker(mContext);

                    // Subtracting 2000 gives minutes after midnight. A duration is not a clock
                    // time, so entering time mode starts the picker at midnight.
                    int[] h_m = Clock.minutesToHoursMinutes(mValue >= 2000 ? mValue - 2000 : 0);

                    // setHour and setMinute exist from API 23; older releases only have
                    // setCurrentHour and setCurrentMinute.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        timePicker.setHour(h_m[0]);
                        timePicker.setMinute(h_m[1]);
                        timePicker.setIs24HourView(format24);
                    }
                    else {
                        timePicker.setCurrentHour(h_m[0]);
                        timePicker.setCurrentMinute(h_m[1]);
                        timePicker.setIs24HourView(format24);
                    }

                    builder.setView(timePicker);

                    builder.setPositiveButton(okStr, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            timePicker.clearFocus();

                            int hour, minute;

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                hour = timePicker.getHour();
                                minute = timePicker.getMinute();
                            }
                            else {
                                hour = timePicker.getCurrentHour();
                                minute = timePicker.getCurrentMinute();
                            }

                            // For 13:05 this stores 2000 + 13 * 60 + 5 = 2785, which setValue
                            // treats as a clock time.
                            setValue(2000 + hour * 60 + minute); // encoded as a clock time
                            chooseModeByIndex(mIntendedModeIndex);

                            mIntendedModeIndex = -1;
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(cancelStr, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mIntendedModeIndex = -1;
                            dialog.dismiss();
                        }
                    });
                }

                // Back or a tap outside cancels as the Cancel button does.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mIntendedModeIndex = -1;
                    }
                });
                // Kept so setOkCancelStrings can relabel the buttons of the last value dialog.
                mValueDialog = builder.create();
                mValueDialog.show();
            }
        });

        return mContainer;
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        // Re-applying the value updates the mode text, the value text and the frame visibility
        // each time the view is bound. A notification would bind the view again, so none is sent.
        mBinding = true;
        setValue( mValue ); // set the actual text to the case
        mBinding = false;
    }

    /**
     * The title is kept for the first inflation and also pushed to the view when it already
     * exists.
     */
    public void setTitle(String title)
    {
        mTitle = title;
        if(mTitleView != null)
            mTitleView.setText(title);
    }

    /**
     * Used as the title of both the mode list and the value dialog.
     */
    public void setDialogTitle(String title)
    {
        mDialogTitle = title;
    }

    public void setDurationSuffix(String suffix)
    {
        mDurationSuffix = suffix;
    }

    /**
     * Base size; the ValuePicker receives 1.25 times this.
     */
    private int mPickerTextSize = 12;
    public void setPickerTextSize(int textSize) {
        mPickerTextSize = textSize;
    }

    /**
     * The labels are rebuilt at once so the next mode list shows them; the mode text on the row
     * changes at the next mode selection.
     */
    public void setNeverMinutesTimeStrings(String neverString, String minutesString, String timeString)
    {
        neverStr = neverString;
        minutesStr = minutesString;
        timeStr = timeString;
        prepareAllowedModeStrings();
    }

    public void setOkCancelStrings(String okString, String cancelString)
    {
        okStr = okString;
        cancelStr = cancelString;
        if (mValueDialog != null)
        {
            mValueDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(okStr);
            mValueDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(cancelStr);
        }
    }

    // This method sets the allowed modes and corresponding strings list
    public void setAllowedModes(int[] modes)
    {
        // Once the row exists, the value is re-applied so the mode text and frame visibility match
        // the new list.
        mAllowedModes = modes;
        prepareAllowedModeStrings();
        if(mModeView != null)
            setValue(mValue);
    }

    /**
     * Labels are built in the same order as the modes so one index serves both arrays.
     */
    private void prepareAllowedModeStrings()
    {
        if(mAllowedModes != null && mAllowedModes.length > 0)
        {
            mAllowedModeStrings = new String[mAllowedModes.length];
            for(int i = 0; i < mAllowedModes.length; i++)
            {
                if(mAllowedModes[i] == MODE_DISABLED)
                    mAllowedModeStrings[i] = neverStr;
                else if(mAllowedModes[i] == MODE_DURATION)
                    mAllowedModeStrings[i] = minutesStr;
                else if(mAllowedModes[i] == MODE_TIME)
                    mAllowedModeStrings[i] = timeStr;
            }
        }
        else
        {
            // A null or empty list becomes one placeholder entry that matches no mode constant, so
            // selecting index 0 only blanks the mode text.
            mAllowedModes = new int[] { -1 };
            mAllowedModeStrings = new String[] { "" };
        }
    }

    public boolean isDisabledModeAllowed()
    {
        if(mAllowedModes != null)
            for (int i = 0; i < mAllowedModes.length; ++i)
                if(mAllowedModes[i] == MODE_DISABLED)
                    return true;

        return false;
    }

    /**
     * Selects the first index holding the given constant; if that mode is not allowed, nothing
     * changes and the previous selection stays.
     */
    public void chooseMode(int mode)
    {
        if(mAllowedModes != null) {
            for (int i = 0; i < mAllowedModes.length; ++i) {
                if (mAllowedModes[i] == mode) {
                    chooseModeByIndex(i);
                    return;
                }
            }
        }
    }

    /**
     * Out-of-range indexes are ignored. This does not persist or notify, so callers that need
     * storage follow it with setValue or call it after setValue.
     */
    private void chooseModeByIndex(int modeIndex)
    {
        if(modeIndex >= 0 && modeIndex < mAllowedModeStrings.length)
        {
            mSelectedModeIndex = modeIndex;

            if(mModeView != null)
            {
                mModeView.setText(mAllowedModeStrings[mSelectedModeIndex]);
            }
            int mode = mAllowedModes[mSelectedModeIndex];

            if (mode == MODE_DISABLED) {
                if(mSeparator != null)
                    mSeparator.setVisibility(View.GONE);
                if(mValueFrame != null)
                    mValueFrame.setVisibility(View.GONE);
                // Never always stores 0, and setValue maps 0 back to Never whenever that mode is
                // allowed and Minutes is not the current mode.
                mValue = 0; /************** force it to 0 ********************/
            }
            else if (mode == MODE_DURATION)
            {
                if(mSeparator != null)
                    mSeparator.setVisibility(View.VISIBLE);
                if(mValueFrame != null)
                    mValueFrame.setVisibility(View.VISIBLE);

                // Leaving time mode replaces a clock value with the duration default, for example
                // 2450 becomes 0 with the default limits.
                if(mValue >= 2000)
                    mValue = mDurationDefault;
            }
            else if (mode == MODE_TIME)
            {
                if(mSeparator != null)
                    mSeparator.setVisibility(View.VISIBLE);
                if(mValueFrame != null)
                    mValueFrame.setVisibility(View.VISIBLE);

                // Entering time mode from a duration starts at 2000, midnight.
                if (mValue < 2000) mValue = 2000;
            }
        }
    }


    public void setLimits(int min, int max)
    {
        mDurationMin = min;
        mDurationMax = max;
    }

    public void setFormat24(boolean state)
    {
        format24 = state;
    }

    public void setAmPmStrings(String am, String pm)
    {
        amStr = am;
        pmStr = pm;
    }

    private boolean mDirectionRTL = false;
    public void setLayoutDirection(boolean dirRTL)
    {
        mDirectionRTL = dirRTL;
    }

    /**
     * The mode follows the value. With Never and Minutes allowed and Never selected, setValue(0)
     * keeps Never; with Minutes selected, setValue(0) shows "0" plus the suffix. setValue(2450)
     * selects Time and shows 07:30 in the chosen clock format.
     */
    public void setValue( int value )
    {
        mValue = value;
        if( mValue >= 2000 )
        {
            chooseMode(MODE_TIME);

            if (mValueView != null)
            {
                String d = Clock.formatClockText(mValue - 2000, format24, amStr, pmStr);
                mValueView.setText(d);
            }
        }
        else if( mValue == 0 && isDisabledModeAllowed() && mAllowedModes[mSelectedModeIndex] != MODE_DURATION )
        {
            chooseMode(MODE_DISABLED);
        }
        else
        {
            chooseMode(MODE_DURATION);

            if( mValueView != null )
            {
                try
                {
                    String d = Integer.toString( mValue ) + " " + mDurationSuffix;
                    mValueView.setText(d);
                }
                catch( Exception e )
                {
                    String d = "-1 " + mDurationSuffix;
                    mValueView.setText(d);
                }
            }
        }
        // The value is persisted on every call but the re-apply in onBindView.
        if (mBinding) return;
        // Persists, lets dependent preferences re-check their enabled state, and asks listeners to
        // rebind the row, which runs onBindView.
        persistInt( mValue );
        notifyDependencyChange(shouldDisableDependents());
        notifyChanged();
    }

    public int getValue()
    {
        return mValue;
    }

    /**
     * Unlike the row text, a duration comes without its suffix, and off reads as "0".
     */
    public String getValueFormatted()
    {
        String d;
        if(mValue >= 2000)
            d = Clock.formatClockText(mValue - 2000, format24, amStr, pmStr);
        else
            d = Integer.toString(mValue);
        return d;
    }

    public String getSelectedModeString()
    {
        return mAllowedModeStrings[mSelectedModeIndex];
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        // The XML default is read as an integer, falling back to the duration default.
        return a.getInteger(index, mDurationDefault);
    }

    @Override
    public void setDefaultValue(Object d)
    {
        super.setDefaultValue(d);
        // Accepts an Integer or anything whose text parses as an int, and updates mValue at once
        // so the row shows it before any restore.
        mValue = d instanceof Integer ? (Integer) d : Integer.parseInt(d.toString());
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        // Restoring reads storage; otherwise the given default is applied and written so later
        // restores find it.
        if (restoreValue)
            mValue = shouldPersist() ? getPersistedInt(mDurationDefault) : mDurationDefault;
        else
        {
            mValue = (Integer) defaultValue;
            persistInt(mValue);
        }
    }

}
