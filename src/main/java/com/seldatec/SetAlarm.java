/*
 * Shows and edits one alarm, chosen by the id passed in the intent extra. If no stored alarm has
 * that id, it builds a disabled default alarm one minute ahead and inserts it. Each control writes
 * its change straight into callingAlarm and saves it with Alarm.asyncUpdateAlarm. The alarm's hour
 * field holds two kinds of time: below 100 it is a clock hour; from 100 up it names a prayer (hour
 * - 100), and minutes is then a signed offset from that prayer. updateTime is the one path from
 * the time picker into these fields, and formatToast is a static helper that reports the time left
 * until an alarm.
 */
package com.seldatec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.seldatec.alarm.Alarm;
import com.seldatec.alarm.AlarmStateManager;
import com.seldatec.alarm.DaysOfWeek;

import java.util.Calendar;
import java.util.HashSet;

public class SetAlarm extends Activity {

	/**
	 * Static, so the last onCreate to run sets it for every instance; formatToast takes its
	 * application as a parameter instead.
	 */
	static MyApplication app;    

    
    /**
     * Alarm id from the intent extra, or -1 when the extra is missing; ids 1000 to 1003 also pick
     * the time's text colour.
     */
    private int mId;
    /**
     * Holds minutes since midnight when whenSelectedPosition is 0, otherwise the signed offset in
     * minutes from the chosen prayer.
     */
    private int mMinutes;
    private Alarm callingAlarm;
	private TextView when;
	private TextView clickableTime;
	private Switch onoff;
	private ImageView delete;
	private CheckBox repeat;
	private LinearLayout repeatDays;
	private CheckBox vibrate;
	private TextView ringtone;
    
    private RelativeLayout alarmItem;

    private int mColorLit, mColorDim;
    private Typeface mRobotoBold, mRobotoNormal;

    public static final String ALARM_ID = "alarm_id";

    /**
     * Maps each day button index to a Calendar constant; Calendar.SUNDAY is 1, so DAY_ORDER[i] - 1
     * gives a 0-based index into the app's day name arrays.
     */
    private final int[] DAY_ORDER = new int[] {
            Calendar.SUNDAY,
            Calendar.MONDAY,
            Calendar.TUESDAY,
            Calendar.WEDNESDAY,
            Calendar.THURSDAY,
            Calendar.FRIDAY,
            Calendar.SATURDAY,
    };
    /**
     * Parallel to dayButtons: slot i holds the clickable parent of toggle i, and both refer to the
     * day DAY_ORDER[i].
     */
    ViewGroup[] dayButtonParents = new ViewGroup[7];
    ToggleButton[] dayButtons = new ToggleButton[7];


	// values for the when options dialog
	private String[] mWhenChoices;
    /**
     * 0 means a clock time; values 1 to 6 mean prayerNames[position - 1], matching the order of
     * mWhenChoices.
     */
    private int whenSelectedPosition = 0;        

	private DaysOfWeek mPreviousDaysOfWeek;
	private String[] mRingChoices;
    
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The theme is applied before setContentView so the inflated views pick it up.
        try
        {

        	app = ((MyApplication) getApplication());
        	setTheme(app.themeID);

        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }

        setContentView(R.layout.alarm_item);
        
        setTitle(app.get("addAlarmStr"));

        new Options(app);

        mColorLit = Color.rgb(0, 0, 0);
        mColorDim = Color.argb(128, 0, 0, 0);
        mRobotoBold = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        mRobotoNormal = Typeface.create("sans-serif-condensed", Typeface.NORMAL);

        alarmItem = (RelativeLayout) findViewById(R.id.alarm_item);

        // setLayoutDirection exists only from API 17; Arabic gets right-to-left, every other
        // language left-to-right.
        if (Build.VERSION.SDK_INT >= 17) {
        	
        	if(app.languageAbbr.equals("ar"))
        	{
        		alarmItem.setLayoutDirection(android.util.LayoutDirection.RTL);
        	}
        	else
        	{
        		alarmItem.setLayoutDirection(android.util.LayoutDirection.LTR);
        	}
        }        

        when = (TextView) findViewById(R.id.digital_clock);
        clickableTime = (TextView) findViewById(R.id.edit_label);
        onoff = (Switch) findViewById(R.id.onoff);
        onoff.setTypeface(mRobotoNormal);
        delete = (ImageView) findViewById(R.id.delete);
        repeat = (CheckBox) findViewById(R.id.repeat_onoff);

        repeat.setText(app.get("repeatStr"));

        repeatDays = (LinearLayout) findViewById(R.id.repeat_days);
        
        for (int i = 0; i < 7; i++) {
            // Inflated without attaching to the parent, then added by addView below; the parent
            // takes the clicks and child 0 is the toggle.
            final ViewGroup dayButtonParent = (ViewGroup) LayoutInflater.from(this).inflate(
                    R.layout.day_button, repeatDays, false);
            final ToggleButton dayButton = (ToggleButton) dayButtonParent.getChildAt(0);
            // For example i = 1 gives Calendar.MONDAY = 2, so index 1 selects Monday's name.
            int dayToShowIndex = DAY_ORDER[i] - 1;
            String dayname;
            
            if(app.languageAbbr.equals("ar")){
            	dayname = app.shortestWeekDayNames[dayToShowIndex];	
            }
            else{
            	
            	dayname = app.shortWeekDayNames[dayToShowIndex];
            }
            dayButton.setText(dayname);
            dayButton.setTextOn(dayname);
            dayButton.setTextOff(dayname);
            dayButton.setContentDescription(app.longWeekDayNames[dayToShowIndex]);
            repeatDays.addView(dayButtonParent);
            dayButtons[i] = dayButton;
            dayButtonParents[i] = dayButtonParent;
        }
        
        
        ringtone = (TextView) findViewById(R.id.choose_ringtone);
        vibrate = (CheckBox) findViewById(R.id.vibrate_onoff);	
        
        vibrate.setText(app.get("muteOptions1"));
        
        
        // Get the alarm
        Intent intent = getIntent();
        mId = intent.getIntExtra(SetAlarm.ALARM_ID, -1);
        Log.v("PG.SetAlarm", "Inside SetAlarm, alarm id = " + mId);
        // A null result means no stored alarm has this id, so the branch below creates one.
        callingAlarm = Alarm.getAlarm(getApplicationContext().getContentResolver(), mId);

        // new alarm
        if (callingAlarm == null) {
        	
            callingAlarm = new Alarm();
            // The new alarm keeps the requested id, even -1, so the id-based colouring and later
            // updates refer to the same row.
            callingAlarm.id = mId;

        	Calendar calendar = Calendar.getInstance();
        	calendar.setTimeInMillis(System.currentTimeMillis());
        	
        	// default to the next minute
        	int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
        	int nowMinute = calendar.get(Calendar.MINUTE);
        	
        	int minute = (nowMinute + 1) % 60;
        	// The "+1" minute only rolls into the hour when the current minute is 59, e.g. 10:59
        	// becomes 11:00 with minute 0, and 23:59 becomes 0:00.
        	int hour = (nowHour + (nowMinute == 59 ? 1 : 0)) % 24;

            callingAlarm.hour = hour;
            callingAlarm.minutes = minute;
            // A bit set of 0 means no repeat days; the new alarm starts disabled and without
            // vibration.
            callingAlarm.daysOfWeek.setBitSet(0);
            callingAlarm.enabled = false;
            callingAlarm.vibrate = false;
            // The label is one string of semicolon-separated fields; updateTime rebuilds it in the
            // same layout whenever the time changes.
            callingAlarm.label = "" + app.appStr + ";" + app.get("alarmTimeStr") + " " + app.get("tabToStopStr") + ";" + app.get("dismissStr") + ";" + app.get("snoozeStr");
            
            // ringtone
            callingAlarm.alert = "4";
            // Insert the new alarm into the database.
            Alarm.asyncAddAlarm(app, callingAlarm, false);            	
        	
        }

        
        when.setTextSize(1.35f * app.baseTextSize);
        
        
        // Set the onclick handler for the when.
		mWhenChoices = new String[] { app.timeStr, app.prayerNames[0], app.prayerNames[1], app.prayerNames[2], app.prayerNames[3], app.prayerNames[4], app.prayerNames[5] };
		
		whenSelectedPosition = 0;
		
		// Decodes the stored time: for example hour 102 with minutes -10 gives position 3, which
		// is prayerNames[2], and shows "@ -10" followed by the minute unit.
		if(callingAlarm.hour < 100)
		{
			whenSelectedPosition = 0;
			mMinutes = callingAlarm.hour * 60 + callingAlarm.minutes;
	        clickableTime.setText(Clock.minutesToClock(mMinutes, app.format24));
		}
		else
		{
			whenSelectedPosition = (callingAlarm.hour - 100) + 1;
			mMinutes = callingAlarm.minutes;

	        // Positive offsets get a leading "+", while zero and negative values print as they
	        // are, e.g. 15 becomes "+15" and -5 stays "-5".
	        clickableTime.setText("@ " + (mMinutes > 0 ? ("+" + mMinutes) : mMinutes) + " " + app.minStr);
		}

		when.setText(mWhenChoices[whenSelectedPosition]);
        when.setOnClickListener(new OnClickListener() {
        	
            public void onClick(View view) {

				AlertDialog.Builder builder = new AlertDialog.Builder(SetAlarm.this);
				// Picking an entry only changes the label and position; performClick then opens
				// the time picker, and the alarm itself changes only if that picker's OK is
				// pressed.
				builder.setItems(mWhenChoices, new DialogInterface.OnClickListener() {
												    public void onClick(DialogInterface dialog, int item) {
												    	
												    	{
												    		when.setText(mWhenChoices[item]);
												    		whenSelectedPosition = item;
												    		    
												    		clickableTime.performClick();
												    	}
												    }
							});
				AlertDialog alert = builder.create();
				alert.show();
         	
            }
        });        
        
        clickableTime.setTextSize(1.45f * app.baseTextSize);
        
        // Ids 1000 to 1003 each get a fixed colour for the time text; any other id uses the normal
        // lit colour.
        if(mId == 1000)
        {
        	clickableTime.setTextColor(Color.rgb(0, 0, 0));
        }
        else if(mId == 1001)
        {
        	clickableTime.setTextColor(Color.rgb(218, 165, 32));
        }
        else if(mId == 1002)
        {
        	clickableTime.setTextColor(Color.rgb(34, 139, 34));
        }
        else if(mId == 1003)
        {
        	clickableTime.setTextColor(Color.rgb(255, 215, 0));
        }
        else
        {
        	clickableTime.setTextColor(mColorLit);
        }
        
        clickableTime.setClickable(true);
        clickableTime.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {

                String title = app.get("alarmStr") + " @ " + mWhenChoices[whenSelectedPosition];
                String suffix = app.minStr;  
                
                // The picker gets the current mode and mMinutes, so it starts from the existing
                // clock time or prayer offset.
                final AlarmPickerDialog dialog = new AlarmPickerDialog(SetAlarm.this, title, suffix, whenSelectedPosition, mMinutes);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, app.get("okStr"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	
                    	((AlarmPickerDialog)dialog).calculateValues();
                    	
                    	// calculateValues runs first, so the picker's mMinutes is read only after
                    	// it has been computed from the picker's current state.
                    	mMinutes = ((AlarmPickerDialog)dialog).mMinutes;
                    	
                    	// Copies the new value into the alarm and saves it; see updateTime.
                    	updateTime();
                        dialog.dismiss();
                    }
                });
                // Cancel leaves mMinutes and the alarm unchanged.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, app.get("cancelStr"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();              
                
            }
        });        
        
        onoff.setEnabled(true);
        onoff.setChecked(callingAlarm.enabled);
        OnCheckedChangeListener onOffListener = new OnCheckedChangeListener() {
            
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	// Saves only on a real change, so calling setChecked with the alarm's current
            	// state does not trigger another database write.
            	if(isChecked != callingAlarm.enabled){
            		callingAlarm.enabled = isChecked;
            		Alarm.asyncUpdateAlarm(app, callingAlarm, callingAlarm.enabled);
            	}                				
            }
        };
        
        onoff.setOnCheckedChangeListener(onOffListener);

        
        
    	// Removes every scheduled instance of the alarm before deleting its database row, then
    	// closes the screen in all cases.
    	delete.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
            	Context appContext = app.getApplicationContext();
        		if (appContext != null) {

        			if (callingAlarm == null) {

        			} 
        			else 
        			{
        				final ContentResolver cr = appContext.getContentResolver();

        				
    					// Delete all instances from all states
    					AlarmStateManager.deleteAllInstances(appContext, callingAlarm.id);
    					
    					// finally delete the alarm from database
    				    Alarm.deleteAlarm(cr, callingAlarm.id);
        			}
        		}            	
            	finish();
            }
        });        
        
        
        
        
        // Sets the repeat checkbox and the day row to match the stored days before any listener is
        // attached.
        if (callingAlarm.daysOfWeek.isRepeating()) {
            repeat.setChecked(true);
            repeat.setTextColor(mColorLit);
            repeatDays.setVisibility(View.VISIBLE);
        } 
        else 
        {
            repeat.setChecked(false);
            repeat.setTextColor(mColorDim);
            repeatDays.setVisibility(View.GONE);
        }

        repeat.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // By the time onClick runs, the CheckBox has already flipped, so isChecked gives
                // the new state.
                boolean bRepeat = ((CheckBox) view).isChecked();
                
                if(bRepeat)
                {
                	 repeat.setTextColor(mColorLit);
                	 repeatDays.setVisibility(View.VISIBLE);
                	 
                     // Turning repeat on when no day is set selects all seven days; days that are
                     // already set are kept.
                     if (!callingAlarm.daysOfWeek.isRepeating()) {
                    	 callingAlarm.daysOfWeek.setDaysOfWeek(true, DAY_ORDER);
                     }
                     updateDaysOfWeekButtons(callingAlarm.daysOfWeek);
                }
                else
                {
                	
                	 repeat.setTextColor(mColorDim);
                     repeatDays.setVisibility(View.GONE);

                     callingAlarm.daysOfWeek.getBitSet();
                     // Clearing every day makes the alarm non-repeating, which is how "repeat off"
                     // is stored.
                     callingAlarm.daysOfWeek.clearAllDays();
                }

                Alarm.asyncUpdateAlarm(app, callingAlarm, false);
            }
        });
        
        /////////////////////////////////////////////////////////////////////////////
        // Days of week section of the alarm
        /////////////////////////////////////////////////////////////////////////////

        updateDaysOfWeekButtons(callingAlarm.daysOfWeek);
        // The click is handled on the parent, so the toggle is flipped here by hand and then read
        // back.
        for (int i = 0; i < 7; i++) {
            final int buttonIndex = i;
            dayButtonParents[i].setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    dayButtons[buttonIndex].toggle();
                    final boolean checked = dayButtons[buttonIndex].isChecked();
                    int day = DAY_ORDER[buttonIndex];
                    // Updates only the bit for this button's Calendar day, leaving the other days
                    // as they are.
                    callingAlarm.daysOfWeek.setDaysOfWeek(checked, day);
                    if (checked) {
                        turnOnDayOfWeek(buttonIndex);
                    } else {
                        turnOffDayOfWeek(buttonIndex);
                        // no day left: the alarm no longer repeats
                        if (!callingAlarm.daysOfWeek.isRepeating()) {
                            // Once the last day is unticked, the day row hides and the repeat
                            // checkbox turns off, matching the state set by the repeat listener.
                            repeatDays.setVisibility(View.GONE);
                            repeat.setChecked(false);
                            repeat.setTextColor(mColorDim);
                        }
                    }
                    Alarm.asyncUpdateAlarm(app, callingAlarm, false);
                }
            });
        }
        
        /////////////////////////////////////////////////////////////////////////////
        // Vibrate section of the alarm
        /////////////////////////////////////////////////////////////////////////////

        vibrate.setVisibility(View.VISIBLE);
        // Sets the checkbox and its text colour from the stored vibrate flag.
        if (!callingAlarm.vibrate) {
            vibrate.setChecked(false);
            vibrate.setTextColor(mColorDim);
        } else {
            vibrate.setChecked(true);
            vibrate.setTextColor(mColorLit);
        }   
        
        vibrate.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // This local variable shadows the field of the same name, so the CheckBox is
                // reached through SetAlarm.this.vibrate.
                boolean vibrate = ((CheckBox) v).isChecked();

                if(vibrate)
                {
                	SetAlarm.this.vibrate.setTextColor(mColorLit);
                }
                else
                {
                	SetAlarm.this.vibrate.setTextColor(mColorDim);
                }

                callingAlarm.vibrate = vibrate;
                Alarm.asyncUpdateAlarm(app, callingAlarm, false);
                
            }
        });

        /////////////////////////////////////////////////////////////////////////////
        // Ringtone section of the alarm
        /////////////////////////////////////////////////////////////////////////////

        mRingChoices = new String[] { app.get("soundFileOptions0") , 
        							  app.get("soundFileOptions1") , 
        							  app.get("soundFileOptions2"), 
        							  app.get("soundFileOptions3"), 
        							  app.get("soundFileOptions4") 
       								};

        // Defaults to the last choice, so an index outside 0 to 4 still shows a label.
        String ringtoneSelected = mRingChoices[4];
        
        // alert must hold the choice index as a decimal string; Integer.parseInt throws on
        // anything else.
        int alertIndex = Integer.parseInt(callingAlarm.alert);
        
        if(alertIndex >= 0 && alertIndex <= 4)
        	ringtoneSelected = mRingChoices[alertIndex];
        
        ringtone.setText(ringtoneSelected );        
        
        ringtone.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	
				AlertDialog.Builder builder = new AlertDialog.Builder(SetAlarm.this);
				builder.setItems(mRingChoices, new DialogInterface.OnClickListener() {
												    public void onClick(DialogInterface dialog, int item) {
												    	
												    	ringtone.setText(mRingChoices[item] );
												    	
												    	// Stores the position in the list as a string, the
												    	// same form that is parsed above when the screen
												    	// opens.
												    	callingAlarm.alert = "" + item;
												    	
												    	Alarm.asyncUpdateAlarm(app, callingAlarm, false);

												    }
							});
				AlertDialog alert = builder.create();
				alert.show();
            	
            }
        });

    } 
    
    
    /**
     * Writes mMinutes into the alarm according to whenSelectedPosition, refreshes the time text
     * and label, and makes sure the alarm ends up enabled and saved.
     */
    public void updateTime() {
		
		if (whenSelectedPosition == 0) {
			
			
			clickableTime.setText(Clock.minutesToClock(mMinutes, app.format24));

			// The minutes since midnight are split into an hour and a minute, e.g. 450 becomes 7
			// and 30.
			int[] hourAndMinutes = Clock.minutesToHoursMinutes(mMinutes);
			
			callingAlarm.hour = hourAndMinutes[0];
			callingAlarm.minutes = hourAndMinutes[1];
	
	        
	        
	        callingAlarm.label =  "" + app.appStr + ";" + app.get("alarmTimeStr") + " " + app.get("tabToStopStr") + ";" + app.get("dismissStr") + ";" + app.get("snoozeStr");
		}
		else {
			clickableTime.setText("@ " + (mMinutes > 0 ? ("+" + mMinutes) : mMinutes) + " " + app.minStr);			
			// Stores the prayer choice as an offset hour, e.g. position 3 becomes hour 102, which
			// onCreate decodes back to position 3.
			callingAlarm.hour =  100 + (whenSelectedPosition - 1);
			callingAlarm.minutes = mMinutes;
			
		       // Unlike the clock-time label, this one names the prayer and the signed offset in
		       // its second field.
		       callingAlarm.label =  "" + app.appStr + ";" + app.get("alarmTimeStr") + " " + 
		       						 app.prayerNames[whenSelectedPosition - 1] + " " 
		       						 + (mMinutes > 0 ? ("+" + mMinutes) : mMinutes) + " " 
		       						 + app.minStr + ";" + app.get("dismissStr") + ";" + app.get("snoozeStr");

		}
		

        
		// An enabled alarm is saved here directly; a disabled one is switched on, and onoff's
		// listener then sets enabled and saves it with true.
		if (callingAlarm.enabled) Alarm.asyncUpdateAlarm(app, callingAlarm, true);
		else
		{
			onoff.setChecked(true);
		}



	}
    
    

    /**
     * Sets each button on or off by whether its Calendar day is in the alarm's set of days.
     */
    private void updateDaysOfWeekButtons(DaysOfWeek daysOfWeek) {
        HashSet<Integer> setDays = daysOfWeek.getSetDays();
        for (int i = 0; i < 7; i++) {
            if (setDays.contains(DAY_ORDER[i])) {
            	turnOnDayOfWeek(i);
            } else {
            	turnOffDayOfWeek(i);
            }
        }
    }

    /**
     * Unchecked days are drawn in the dim colour, checked ones in the lit colour.
     */
    private void turnOffDayOfWeek(int dayButtonIndex) {
    	dayButtons[dayButtonIndex].setChecked(false);
    	dayButtons[dayButtonIndex].setTextColor(mColorDim);
      
    }

    private void turnOnDayOfWeek(int dayButtonIndex) {

    	dayButtons[dayButtonIndex].setChecked(true);
    	dayButtons[dayButtonIndex].setTextColor(mColorLit);
    }    
    
	/**
	 * Shows a toast with the time left until atMillis, using hours and minutes, whole minutes, or
	 * a one-decimal minute count.
	 */
	public static void formatToast(MyApplication myapp, long atMillis) {
		
	    long delta = atMillis - System.currentTimeMillis();
	    // Integer division discards the remainder; e.g. a delta of 5,400,000 ms gives 1 hour, and
	    // the minutes below give 90 % 60 = 30.
	    long hours = delta / (1000 * 3600);
	    // The double keeps fractions of a minute for the short case, e.g. 150,000 ms gives 2.5.
	    double minutes = (delta / (1000.0 * 60)) % 60;
	    
	    String message;
	    // Hours are shown only when at least one full hour remains; from 5 minutes up whole
	    // minutes are shown, and below 5 minutes the value has one decimal place, e.g. "2.5".
	    if (hours > 0L) {
	        message = Long.toString(hours) + " " + myapp.hrStr
	                + " " + Long.toString((long) minutes) + " " + myapp.minStr + " " + myapp.toStr + " " + myapp.get("alarmStr");
	    } else if (minutes  >= 5.0)
	    {	        
	        message = Long.toString((long) minutes)  + " "
	            + myapp.minStr + " " + myapp.toStr + " " + myapp.get("alarmStr");
	    } 
	    else {
	        message = String.format("%.1f", minutes) + " " + myapp.minStr + " " + myapp.toStr + " " + myapp.get("alarmStr");
	    }
	    
        Toast toast = Toast.makeText(myapp, message, Toast.LENGTH_LONG);
        toast.show();
	}    

}
