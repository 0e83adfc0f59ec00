/*
 * A dialog that lets the user enter a time in one of two ways. When mWhen is 0 it shows a
 * TimePicker for a time of day. Otherwise it shows a slider with "-" and "+" taps for a signed
 * offset in minutes. The slider's progress is always the value minus mMin, so progress 0 stands
 * for mMin. The constructor loads mMinutes into whichever control is visible. The caller must call
 * calculateValues before reading mMinutes back.
 */
package com.seldatec;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

public class AlarmPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {
    private Context mContext;
    private String mSuffix = "";
    /**
     * Slider bounds. The constructor narrows them to -120..120 through setLimits, so a slider
     * value v sits at progress v - mMin: with mMin -120, a value of 30 is progress 150.
     */
    private int mMin = -300;
    private int mMax = 300;
    private LinearLayout mSeekBarHelper;
    private TimePicker mTimePicker = null;
    private SeekBar mSeekBar;
    private TextView mValueText;
    private boolean format24 = false;
    /**
     * Picks the entry mode: 0 means a time of day in the TimePicker, any other value means an
     * offset on the slider.
     */
    public int mWhen;
    public int mMinutes; // time in minutes, to hold all the values    
    private TextView mLeft = null;
    private TextView mRight = null;    
        
    public AlarmPickerDialog(Context context, String message, String suffix, int when,
                             int currMinutes) {
        super(context);
        mContext = context;
        mWhen = when;
        mMinutes = currMinutes;

        setTitle(message);
        mSuffix = suffix;
        
        LinearLayout ver = new LinearLayout(mContext);
        ver.setOrientation(LinearLayout.VERTICAL);
        ver.setPadding(6, 6, 6, 6);

        // + and - are here
        mSeekBarHelper = new LinearLayout(mContext);
        mSeekBarHelper.setOrientation(LinearLayout.HORIZONTAL);
        mSeekBarHelper.setPadding(30, 22, 30, 0);         
        ver.addView(mSeekBarHelper);         
        
        mLeft = new TextView(mContext);
        mLeft.setId(100);
        // The weights 1, 8 and 1 give the value text most of the row's spare width. That pushes
        // the "-" and "+" labels out to the row's edges.
        LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, 1f);
        mLeft.setText("-");
        mLeft.setGravity(Gravity.LEFT);
        mLeft.setTextSize(29);

        mSeekBarHelper.addView(mLeft, params1);
        
        mValueText = new TextView(mContext);
        LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, 8f);
        mValueText.setGravity(Gravity.CENTER);
        mValueText.setTextSize(31);
        mSeekBarHelper.addView(mValueText, params2);
        
        mRight = new TextView(mContext);
        mRight.setId(101);
        LayoutParams params3 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, 1f);
        mRight.setText("+");
        mRight.setGravity(Gravity.RIGHT);
        mRight.setTextSize(28);
        mSeekBarHelper.addView(mRight, params3);
                 


        mSeekBar = new SeekBar(mContext);
        mSeekBar.setPadding(30, 0, 30, 24);
        mSeekBar.setOnSeekBarChangeListener(this);
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        ver.addView(mSeekBar, params);
        
        
        // This first sizing uses the field defaults of -300..300; the setLimits call below
        // replaces it.
        mSeekBar.setMax(mMax - mMin);
        mSeekBar.setProgress(mMinutes - mMin);
        
        mLeft.setOnClickListener(new View.OnClickListener() {            
            public void onClick(View v) {
                int pos = mSeekBar.getProgress();
                // Clamps at 0, so repeated taps on "-" stop at mMin instead of going below the
                // slider's range.
                pos = Math.max(pos-1, 0);
                mSeekBar.setProgress(pos);    
            }
        });
        
        mRight.setOnClickListener(new View.OnClickListener() {            
            public void onClick(View v) {
                int pos = mSeekBar.getProgress();
                // Clamps at mMax - mMin, the slider's top, which is the value mMax.
                pos = Math.min(pos+1, mMax-mMin);
                mSeekBar.setProgress(pos);    
            }
        });
        
        mTimePicker = new TimePicker(getContext());
        ver.addView(mTimePicker);
        setView(ver);
        // Resets the bounds to -120..120 and the slider max to 240. From here on, progress is
        // counted from -120.
        setLimits(-120, 120);

        // 0 = absolute time of day, otherwise a relative offset in minutes
        if (mWhen == 0) {
            // The result is used as hours at index 0 and minutes at index 1.
            int hh[] = Clock.minutesToHoursMinutes(mMinutes);
            mTimePicker.setCurrentHour(hh[0]);
            mTimePicker.setCurrentMinute(hh[1]);
            // format24 is false here, so the picker shows a 12-hour clock.
            mTimePicker.setIs24HourView(format24);

        }
        else 
            mSeekBar.setProgress(mMinutes - mMin);
        
        // Shows only the control that matches mWhen and hides the other.
        enableDataEntry(mWhen);
    }

    // show either the time picker or the offset slider
    public void enableDataEntry(int enableOpt)
    { 
        if (enableOpt == 0) {            
            mSeekBarHelper.setVisibility(View.GONE);
            mSeekBar.setVisibility(View.GONE);
            mTimePicker.setVisibility(View.VISIBLE);
        }
        else  {
            mSeekBarHelper.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.VISIBLE);
            mTimePicker.setVisibility(View.GONE);
        }
    }
   
    /*
     * required method on slider
     */
    public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
        // Shows the value rather than the raw progress. Progress 150 with mMin -120 gives "30",
        // plus a space and the suffix when the suffix is not null.
        String t = String.valueOf(mMin + progress);
        mValueText.setText(mSuffix == null ? t : t.concat(" " + mSuffix));
    }
    
    /*
     * required method on slider
     */
    public void onStartTrackingTouch(SeekBar seek) {}

    /*
     * required method on slider
     */
    public void onStopTrackingTouch(SeekBar seek) {}

    
    public void setSuffix(String newSuffix) {
        mSuffix = newSuffix;
    }
    
    /**
     * Only the slider's max is changed. The current progress is kept as it is, so the value it
     * shows shifts if mMin changes.
     */
    public void setLimits(int min, int max) {
        mMin = min;
        mMax = max;
        if (mSeekBar != null) {
            mSeekBar.setMax(mMax - mMin);
        }
    }

    /**
     * Copies the visible control into mMinutes. In time mode, 14:05 becomes 14 * 60 + 5 = 845. In
     * offset mode, progress 150 with mMin -120 becomes 30.
     */
    public void calculateValues() {
        if (mWhen == 0) {    
            // Clearing focus makes the picker take in a number still being typed before its fields
            // are read.
            mTimePicker.clearFocus();
            mMinutes = mTimePicker.getCurrentHour() * 60 +
                    mTimePicker.getCurrentMinute();   
        } 
        else 
            mMinutes = mSeekBar.getProgress() + mMin;           
    }

}
