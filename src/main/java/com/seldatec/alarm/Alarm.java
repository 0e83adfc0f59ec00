/*
 * Stores each alarm as one delimited string in the shared Options preferences, keyed by a name
 * derived from its numeric ID, and rebuilds a fresh Alarm object from that string on every lookup.
 * IDs fall into blocks of 1000 per type, so type and event come from arithmetic on the ID alone.
 * Static helpers walk the fixed ID slots to list, filter and order alarms. Instance methods
 * compute the next firing time from a day schedule and prayer times, register it with
 * AlarmStateManager and persist through save(). A mute alarm reuses its volume field to carry the
 * ringer mode or interruption filter it replaced, so muting and unmuting must alternate.
 */
package com.seldatec.alarm;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.seldatec.Clock;
import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.Prayers;
import com.seldatec.R;
import com.seldatec.lunar.Hijri;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public final class Alarm
{
	private static final String TAG = "PG::Alarm";
	private static final boolean DEBUG = false;
	
	// Do NOT change these ranges unless you plan on restructuring the IDs entirely.
	public static final int ALARM_TYPE         = 1000;
	/**
	 * Thirty general alarm slots, 1000 to 1029; the slot walks in getAlarms, firstActiveAlarm and
	 * getNextAlarmOfType use these bounds, and every block must stay under 1000 wide so type() can
	 * recover it by integer division.
	 */
	public static final int ALARM_TYPE_LAST_ID = ALARM_TYPE + 29;
	
	public static final int FASTING_TYPE         = 3000;
	/**
	 * Eight fasting slots, 3000 to 3007, each given its own yearly or weekly default in
	 * useDefaultsForID.
	 */
	public static final int FASTING_TYPE_LAST_ID = FASTING_TYPE + 7;
	
	/**
	 * The duaa, azan and iqama blocks hold one slot per event, at the type base plus the event
	 * number.
	 */
	public static final int DUAA_TYPE = 5000;
	public static final int AZAN_TYPE = 6000;
	public static final int IQAMA_TYPE = 7000;
	
	/**
	 * Mute alarms share the per-event layout from 9000 and also own a separate reminder page at
	 * 9500 to 9507.
	 */
	public static final int MUTE_TYPE = 9000;
	/**
	 * isInAudioPage stops just below this ID, while useDefaultsForID, periodName and summary treat
	 * any mute ID at or above it as a reminder with its own stored event.
	 */
	public static final int MUTE_REMINDER_PAGE_BEGIN_ID = MUTE_TYPE + 500;
	public static final int MUTE_REMINDER_PAGE_END_ID   = MUTE_TYPE + 507;
	
	// Tricks with URIs and preference names.
	private static final String SEP = ";";
	private static final String AUTHORITY = "com.seldatec";
	/**
	 * Gives each alarm intent a distinct data URI; because Intent.filterEquals compares data,
	 * intents for different alarms with the same target class do not match each other.
	 */
	private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alarms");

	/**
	 * The ID becomes the last path segment of the alarm URI, so pending intents built from two
	 * alarms stay separate.
	 */
	public static Intent buildIntent(Context context, Class<?> cls, int alarmID)
	{
		return new Intent(context, cls)
			     .setData(ContentUris.withAppendedId(CONTENT_URI, alarmID));
	}
	
	/**
	 * Nothing is cached, so each call reflects the current Options contents. If the stored string
	 * has too few fields for either layout, the result keeps the field defaults, including ID -1,
	 * which isActive and save treat as a not-yet-created alarm.
	 */
	public static Alarm getAlarm(final int ID)
	{
		final Options options = Options.getInstance();
		
		String details = options.AlarmInformation(getPreferenceNameFromID(ID));
		
		Alarm alarm = new Alarm();
		alarm.absorbDetails(options, details);
		return alarm;
	}
	
	/**
	 * Returns the first match in the order of the types array and, within a type, in ascending ID
	 * order; it is not the earliest by time. Returns null when no slot is active.
	 */
	public static Alarm firstActiveAlarm(final int[] alarmTypes)
	{
		for (int oneType : alarmTypes)
		{
			if (oneType == ALARM_TYPE)
				for (int ID = ALARM_TYPE; ID <= ALARM_TYPE_LAST_ID; ++ID)
				{
					Alarm alarm = Alarm.getAlarm(ID);
					if (alarm.isActive())
						return alarm;
				}
			else if (oneType == FASTING_TYPE)
				for (int ID = FASTING_TYPE; ID <= FASTING_TYPE_LAST_ID; ++ID)
				{
					Alarm alarm = Alarm.getAlarm(ID);
					if (alarm.isActive())
						return alarm;
				}
			else if (oneType == DUAA_TYPE ||
			         oneType == AZAN_TYPE ||
			         oneType == IQAMA_TYPE ||
			         oneType == MUTE_TYPE)
			{
				// i runs to 9, but only 0 and 3 to 6 pass both tests, so five slots per type are
				// read, e.g. 6000, 6003, 6004, 6005 and 6006 for azans. This matches isReservedID.
				for (int i = 0; i < 10; ++i)
				{
					if (i == 1 || i == 2) // Events 1 and 2 are skipped.
						continue;
					
					if (i < 7) // Only events below 7 are used.
					{
						Alarm alarm = Alarm.getAlarm(oneType+i);
						if (alarm.isActive()) return alarm;
					}
				}
				
				// Mute also has the reminder page, read after its per-event slots.
				if (oneType == MUTE_TYPE)
				{
					for (int ID = MUTE_REMINDER_PAGE_BEGIN_ID; ID <= MUTE_REMINDER_PAGE_END_ID; ++ID)
					{
						Alarm alarm = Alarm.getAlarm(ID);
						if (alarm.isActive()) return alarm;
					}
				}
			}
			
		} // For each type.
		
		return null;
	}
	
	/**
	 * The returned list is a new LinkedList that callers may shrink, as getNextActiveAlarms does.
	 */
	public static List<Alarm> getActiveAlarms()
	{
		return Alarm.getAlarms(new int [] { ALARM_TYPE, FASTING_TYPE, 
				                            DUAA_TYPE, AZAN_TYPE,
				                            IQAMA_TYPE, MUTE_TYPE }, true);
	}

	public static List<Alarm> getAllAlarms()
	{
		return Alarm.getAlarms(new int [] { ALARM_TYPE, FASTING_TYPE, 
				              DUAA_TYPE, AZAN_TYPE, IQAMA_TYPE, MUTE_TYPE }, false);
	}

	/**
	 * Same slot walk as firstActiveAlarm but collects every match. Types outside the six constants
	 * are ignored; order follows the types array, then ascending ID. Each slot costs one Options
	 * read and one parse, so a full listing reads 30 + 8 + 4×5 + 8 = 66 slots.
	 */
	public static List<Alarm> getAlarms(final int[] types, final boolean onlyActive)
	{
		List<Alarm> alarms = new LinkedList<Alarm>();
		
		for (int oneType : types)
		{
			if (oneType == ALARM_TYPE)
			{
				for (int ID = ALARM_TYPE; ID <= ALARM_TYPE_LAST_ID; ++ID)
				{
					Alarm alarm = Alarm.getAlarm(ID);
					if (!onlyActive || alarm.isActive())
						alarms.add(alarm);
				}
			}
			else if (oneType == FASTING_TYPE)
			{
				for (int ID = FASTING_TYPE; ID <= FASTING_TYPE_LAST_ID; ++ID)
				{
					Alarm alarm = Alarm.getAlarm(ID);
					if (!onlyActive || alarm.isActive())
						alarms.add(alarm);
				}
			}
			else if (oneType == DUAA_TYPE ||
			         oneType == AZAN_TYPE ||
			         oneType == IQAMA_TYPE ||
			         oneType == MUTE_TYPE)
			{
				for (int i = 0; i < 10; ++i)
				{
					if (i == 1 || i == 2) // Events 1 and 2 are skipped.
						continue;
					
					if (i < 7) // Only events below 7 are used.
					{
						Alarm alarm = Alarm.getAlarm(oneType+i);
						if (!onlyActive || alarm.isActive())
							alarms.add(alarm);
					}
				}
				
				if (oneType == MUTE_TYPE)
				{
					for (int ID = MUTE_REMINDER_PAGE_BEGIN_ID; ID <= MUTE_REMINDER_PAGE_END_ID; ++ID)
					{
						Alarm alarm = Alarm.getAlarm(ID);
						if (!onlyActive || alarm.isActive())
							alarms.add(alarm);
					}
				}
			}
			
		} // For all types.
		
		return alarms;
	}
	
	/**
	 * Picks, among the type's slots, the enabled alarm whose instance state is below FIRED_STATE
	 * (for example silent or snoozed) and whose instance time is earliest. Unlike getAlarms, the
	 * per-event types here read all ten events, including 1, 2 and 7 to 9, and any type value not
	 * otherwise matched falls into that branch.
	 */
	public static Alarm getNextAlarmOfType(final int type)
	{
		int [] alarmIDs = null;
		
		if (type == ALARM_TYPE)
		{
			alarmIDs = new int [ALARM_TYPE_LAST_ID - ALARM_TYPE + 1];
			for (int i = 0; i < alarmIDs.length; ++i)
				alarmIDs[i] = ALARM_TYPE + i;
		}
		
		else if (type == FASTING_TYPE)
		{
			alarmIDs = new int [FASTING_TYPE_LAST_ID - FASTING_TYPE + 1];
			for (int i = 0; i < alarmIDs.length; ++i)
				alarmIDs[i] = FASTING_TYPE + i;
		}
		
		else if (type != MUTE_TYPE)
		{
			alarmIDs = new int [10]; // All ten events of the type.
			for (int i = 0; i < 10; ++i)
				alarmIDs[i] = type + i;
		}
		
		else
		{
			// Mute reads 18 slots: 9000 to 9009 at indices 0 to 9, then 9500 to 9507 at indices 10
			// to 17.
			alarmIDs = new int [10 + (MUTE_REMINDER_PAGE_END_ID - MUTE_REMINDER_PAGE_BEGIN_ID + 1)];
			for (int i = 0; i < 10; ++i)
				alarmIDs[i] = type + i;
			for (int i = 0; i < MUTE_REMINDER_PAGE_END_ID - MUTE_REMINDER_PAGE_BEGIN_ID + 1; ++i)
				alarmIDs[i + 10] = MUTE_REMINDER_PAGE_BEGIN_ID + i;
		}
		
		Alarm result = null;
		
		for (int alarmID : alarmIDs)
		{
			final Alarm current = Alarm.getAlarm(alarmID);
			if (current.ID >= 0 && current.enabled && 
				current.instanceState < FIRED_STATE)
			{
				// before() is strict, so when two alarms share an instance minute the one with the
				// lower position in alarmIDs is kept.
				if (result == null ||
					current.getInstanceTime().before(result.getInstanceTime()))
				{
					result = current;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Merges the active alarms in instance order, up to max entries, with extraAlarm placed
	 * where its time fits. An azan at the same time stops it from being added a second time.
	 */
	public static Alarm[] getNextActiveAlarms(final int max, final Alarm extraAlarm)
	{
		// Returning early also keeps new Alarm[max] below from throwing for a negative size.
		if (max < 1) return new Alarm[0];
		
		List<Alarm> activeList = Alarm.getActiveAlarms();
		if (activeList.size() == 0 && extraAlarm == null) 
			 return new Alarm[0];
		     
		Alarm [] list = new Alarm[max];
		
		int addedIndex  = 0;
		boolean extraAdded = false;
		
		// Selection sort: each pass scans what remains for the earliest instance by the rough
		// minute count, so the work grows with the square of the number of active alarms. Ties
		// keep the lower index, which is getActiveAlarms order.
		while (addedIndex < max && activeList.size() > 0)
		{
			// Find the alarm with earliest instance time.
			int earliestIndex = 0;
			Alarm earliestAlarm = activeList.get(earliestIndex);
			
			for (int i = 1; i < activeList.size(); ++i)
			{
				if (activeList.get(i).instanceIsBefore(earliestAlarm))
				{
					earliestIndex = i;
					earliestAlarm = activeList.get(i);
				}
			}
			
			// The extra alarm is placed as soon as it is strictly earlier than the best remaining
			// one; continue re-runs the pass without consuming earliestAlarm, which is found again
			// next time.
			if (extraAlarm != null && !extraAdded && 
				extraAlarm.instanceIsBefore(earliestAlarm))
			{
				list[addedIndex++] = extraAlarm;
				extraAdded = true;
				continue;
			}
			
			// When the earliest remaining alarm is an azan in the same minute as extraAlarm, the
			// azan takes the place and the extra is marked added so it never appears. Any other
			// same-minute alarm goes in first and the extra is considered again on the next pass.
			if (extraAlarm != null && !extraAdded)
			{
				if (earliestAlarm.type() == AZAN_TYPE && 
				    extraAlarm.instanceAtSameTimeAs(earliestAlarm))
				{
					extraAdded = true;
				}
			}
			
			list[addedIndex++] = earliestAlarm; // Add.
			
			activeList.remove(earliestIndex);
		}
		
		// Put the extra alarm last if it hasn't been added yet.
		if (extraAlarm != null && !extraAdded)
		{
			// With room left the extra is appended; with all max entries filled it overwrites the
			// last one, so the extra is still shown. Example: max 3 and four active alarms all
			// earlier than the extra give the first two of them followed by the extra.
			if (addedIndex < max)
				list[addedIndex++] = extraAlarm;
			else if (addedIndex > 0) // May happen.
				list[addedIndex-1] = extraAlarm;
		}

		// Put the actual number of active alarms in a list to return back.
		Alarm [] returnList = new Alarm[addedIndex];
		// Only the filled prefix is copied, so callers never see null entries; the length is
		// between 0 and max.
		for (int i = 0; i < addedIndex; ++i)
			returnList[i] = list[i];
		
		return returnList;
	}
	
	/**
	 * Maps the ID to a type word plus its offset in the block, e.g. 6003 gives Azan3 and 9502
	 * gives Mute502. IDs outside the six blocks, such as 2000 or -1, give AlarmUnknown followed by
	 * the ID, which getIDFromPreferenceName turns back into -1 because the text after Alarm does
	 * not parse.
	 */
	public static String getPreferenceNameFromID(int ID)
	{
		if (ID >= ALARM_TYPE && ID <= ALARM_TYPE+999)
			return "Alarm" + (ID - ALARM_TYPE);
		else if (ID >= FASTING_TYPE && ID <= FASTING_TYPE+999)
			return "Fasting" + (ID - FASTING_TYPE);
			
		else if (ID >= DUAA_TYPE && ID <= DUAA_TYPE+999)
			return "Duaa" + (ID - DUAA_TYPE);
		else if (ID >= AZAN_TYPE && ID <= AZAN_TYPE+999)
			return "Azan" + (ID - AZAN_TYPE);
		else if (ID >= IQAMA_TYPE && ID <= IQAMA_TYPE+999)
			return "Iqama" + (ID - IQAMA_TYPE);
		else if (ID >= MUTE_TYPE && ID <= MUTE_TYPE+999)
			return "Mute" + (ID - MUTE_TYPE);
		
		return "AlarmUnknown" + ID;
	}
	
	/**
	 * Inverse of getPreferenceNameFromID: removes the first occurrence of the prefix and adds the
	 * parsed number to the type base, e.g. Iqama4 gives 7004. Unknown prefixes, non-numeric
	 * remainders and a null name all give -1, since every exception is swallowed. The number is
	 * not range-checked, so Alarm1500 gives 2500.
	 */
	public static int getIDFromPreferenceName(final String name)
	{
		try
		{
			if (name.startsWith("Alarm"))
				return ALARM_TYPE + Integer.parseInt(name.replaceFirst("Alarm", ""), 10);
			else if (name.startsWith("Fasting"))
				return FASTING_TYPE + Integer.parseInt(name.replaceFirst("Fasting", ""), 10);
				
			else if (name.startsWith("Duaa"))
				return DUAA_TYPE + Integer.parseInt(name.replaceFirst("Duaa", ""), 10);
			else if (name.startsWith("Azan"))
				return AZAN_TYPE + Integer.parseInt(name.replaceFirst("Azan", ""), 10);
			else if (name.startsWith("Iqama"))
				return IQAMA_TYPE + Integer.parseInt(name.replaceFirst("Iqama", ""), 10);
			else if (name.startsWith("Mute"))
				return MUTE_TYPE + Integer.parseInt(name.replaceFirst("Mute", ""), 10);
		}
		
		catch (Exception e) {}
		return -1;
	}
	
	// -------------------------------------------------------

	public boolean enabled = false;
	/**
	 * -1 marks an alarm that was never loaded or created; save, delete, summary and
	 * createInstanceAfter return early for it, and isActive is false.
	 */
	public int ID = -1;
	
	/**
	 * Negative means minutesEorR is a clock time in minutes after midnight; otherwise it selects a
	 * prayer-time column and minutesEorR is a signed offset from that time.
	 */
	public int event = -1;
	public int minutesEorR = 0;
	/**
	 * Weekly or yearly day mask, persisted by details() as its raw bits.
	 */
	public AlarmSchedule days = new AlarmSchedule(0);
	
	public Uri    audioUri   = Uri.EMPTY;
	public String audioTitle = "Silent";
	public int  volume     = 3; // Also used to store the prior ringer/filter mode for mute alarms.
	public int  repeat     = 60;
	public int  vibrate    = 0;
	public int snoozeInterval = 7;
	public String label    = "";
	
	/**
	 * Date and time of the pending instance, with a zero-based month as copied from Calendar; the
	 * default year 3000 makes an unscheduled alarm sort after any real instance.
	 */
	public int instanceYear   = 3000, 
	           instanceMonth  = 1, 
	           instanceDay    = 1, 
	           instanceHour   = 0, 
	           instanceMinute = 0;
	
	/**
	 * Holds one of the state constants below; getNextAlarmOfType treats values below FIRED_STATE
	 * as still pending.
	 */
	public int instanceState = SILENT_STATE;
	
	static final int SILENT_STATE    = 0;
	static final int SNOOZE_STATE    = 4;
	static final int FIRED_STATE     = 5;
	static final int DISMISSED_STATE = 7;

	/**
	 * Parses either the current 18-field semicolon layout written by details() or an older comma
	 * layout of at least 15 fields; any other string leaves the object unchanged. A parse error
	 * part way through is logged and leaves the fields already read in place, so an alarm can be
	 * partly updated.
	 */
	public void absorbDetails(final Options options, final String str)
	{
		// Limit -1 keeps trailing empty strings, so a record ending in an empty label still yields
		// 18 tokens; the default split would drop it and send the record to the comma branch.
		String[] tokens = str.split(SEP, -1);
		
		if (tokens.length >= 18)
		{
			try
			{
				ID      = Integer.parseInt(tokens[0], 10);
				enabled = Integer.parseInt(tokens[1], 10) == 1;
				event   = Integer.parseInt(tokens[2], 10);
				
				minutesEorR = Integer.parseInt(tokens[3], 10);
				days        = new AlarmSchedule(Long.parseLong(tokens[4], 10));
			
				instanceYear   = Integer.parseInt(tokens[5], 10);
				instanceMonth  = Integer.parseInt(tokens[6], 10);
				instanceDay    = Integer.parseInt(tokens[7], 10);
				instanceHour   = Integer.parseInt(tokens[8], 10);
				instanceMinute = Integer.parseInt(tokens[9], 10);
				
				instanceState = Integer.parseInt(tokens[10], 10);
				
				volume     = Integer.parseInt(tokens[11], 10);
				repeat     = Integer.parseInt(tokens[12], 10);
				  
				vibrate = Integer.parseInt(tokens[13], 10);
				snoozeInterval = Integer.parseInt(tokens[14], 10);
				
				// Fields are not escaped, so the audio URI, title and label must not contain the
				// separator; one inside would shift every later index on the next read.
				audioUri   = Uri.parse(tokens[15]);
				audioTitle = tokens[16];
				label      = tokens[17]; // Should not be null. (But may be empty.)
			}
			catch (Exception e)
			{
				Log.w(TAG, "Could not read alarm details from string: " + str);
			}
		}
		
		else if ((tokens = str.split(",", -1)).length >= 15)
		{
			// The old layout has audio URI and title before volume and vibrate, and no repeat,
			// snooze or label fields, which are filled from options below.
			try
			{
				ID      = Integer.parseInt(tokens[0], 10);
				enabled = Integer.parseInt(tokens[1], 10) == 1;
				event   = Integer.parseInt(tokens[2], 10);
				
				minutesEorR = Integer.parseInt(tokens[3], 10);
				days        = new AlarmSchedule(Long.parseLong(tokens[4], 10));
			
				instanceYear   = Integer.parseInt(tokens[5], 10);
			    instanceMonth  = Integer.parseInt(tokens[6], 10);
				instanceDay    = Integer.parseInt(tokens[7], 10);
			    instanceHour   = Integer.parseInt(tokens[8], 10);
				instanceMinute = Integer.parseInt(tokens[9], 10);
				
				instanceState = Integer.parseInt(tokens[10], 10);
				
				audioUri   = Uri.parse(tokens[11]);
				audioTitle = tokens[12];
				volume     = Integer.parseInt(tokens[13], 10);
				vibrate    = Integer.parseInt(tokens[14], 10);
			}
			catch (Exception e)
			{
				Log.w(TAG, "Could not read alarm details from OLD string: " + str);
			}
			
			// These values will now act as defaults.
			repeat = options.SilenceAfter();
			snoozeInterval = options.SnoozeLength();
			label = "";
			
			// Old weekday layout: shift all weekday bits one bit left
			// and wrap bit 0x40 around to bit 0x01.
			
			long mask = days.allBits();
			// Example: old mask 0x41 (bits 0 and 6) shifts to 0x82; bit 6 was set, so bit 0 is set
			// too and the result is 0x83. The bit carried out of position 6 into position 7 stays
			// in the mask.
			mask <<= 1;
			
			if ((0x40 & days.allBits()) != 0)
				mask |= (1 << 0);
			else
				mask &= (~(1 << 0));
			
			days = new AlarmSchedule(mask);
		}
	}

	/**
	 * Writes the fields in exactly the order the 18-field branch of absorbDetails reads them, so
	 * the two must change together; enabled is written as 1 or 0. If building the string throws, a
	 * fixed default record is returned instead.
	 */
	public String details()
	{
		try
		{
			final char sep = ';';
			
			final StringBuilder str = new StringBuilder();
			str.append(ID);
			str.append(sep);
			str.append(enabled ? '1' : '0');
			str.append(sep);
			str.append(event);
			str.append(sep);
			str.append(minutesEorR);
			str.append(sep);
			str.append(days.allBits());
			str.append(sep);
			str.append(instanceYear);
			str.append(sep);
			str.append(instanceMonth);
			str.append(sep);
			str.append(instanceDay);
			str.append(sep);
			str.append(instanceHour);
			str.append(sep);
			str.append(instanceMinute);
			str.append(sep);
			str.append(instanceState);
			str.append(sep);
			str.append(volume);
			str.append(sep);
			str.append(repeat);
			str.append(sep);
			str.append(vibrate);
			str.append(sep);
			str.append(snoozeInterval);
			str.append(sep);
			str.append(audioUri.toString());
			str.append(sep);
			str.append(audioTitle);
			str.append(sep);
			str.append(label); // OK if null.
			
			return str.toString();
		}
		catch (Exception e) { }
		
		// Fallback record in the current layout; it splits into 18 fields and parses back to an
		// alarm with ID -1, which save and isActive ignore.
		return "-1;0;-1;0;0;3000;1;1;0;0;0;1;0;0;0;;Silent;";
	}
	
	/**
	 * Updates the in-memory preference and queues an asynchronous flush, so true only means the
	 * write was queued; returns false for an ID below 0.
	 */
	public boolean save()
	{
		// Do not bother saving a not-yet-created (new) alarm.
		if (ID < 0) return false;
		
		final Options options = Options.getInstance();
		
		options.setAlarmInformation(getPreferenceNameFromID(ID), details());
		options.saveToXMLFileAsync(); // Flush to disk, asynchronously.
		
		return true;
	}
	
	/**
	 * Cancels a registered instance first when enabled, then removes the stored string. The object
	 * keeps its ID, so calling save afterwards would write it back.
	 */
	public boolean delete(final Context context)
	{
		// Do not bother deleting a not-yet-created (new) alarm.
		if (ID < 0) return false;
		
		// Unregister the instance of this alarm if it's enabled.
		if (enabled)
		{
			AlarmStateManager.unregisterInstance(context, this);
			enabled = false;
		}
		
		Options options = Options.getInstance();
		options.deleteAlarmInformation(getPreferenceNameFromID(ID));
		options.saveToXMLFileAsync(); // Flush to disk, asynchronously.
		
		return true;
	}
	
	/**
	 * Integer division truncates toward zero, e.g. 6003 gives 6000 and 9502 gives 9000; ID -1
	 * gives 0, which matches no type constant.
	 */
	public int type()
	{
		return (ID / 1000) * 1000;
	}
	
	public static int typeForID(final int ID)
	{
		return (ID / 1000) * 1000;
	}
	
	/**
	 * True for the IDs that have an editor: the slots that getAllAlarms walks.
	 */
	public static boolean isReservedID(final int ID)
	{
		// event here is the whole offset in the block, not taken modulo 10, so 9502 has event 502
		// and passes only through the reminder-page range, while 6010 has event 10 and is not
		// reserved.
		final int type = typeForID(ID), event = ID - type;
		
		return (type == ALARM_TYPE && ID <= ALARM_TYPE_LAST_ID) ||
		       (type == FASTING_TYPE && ID <= FASTING_TYPE_LAST_ID) ||
		       (ID >= MUTE_REMINDER_PAGE_BEGIN_ID && ID <= MUTE_REMINDER_PAGE_END_ID) ||
		       ((type == DUAA_TYPE || type == AZAN_TYPE || type == IQAMA_TYPE || type == MUTE_TYPE) &&
		        (event == 0 || (event >= 3 && event <= 6)));
	}
	
	/**
	 * The CSS colour of an alarm slot, by type: the duaa, azan and iqama colours of the time pages.
	 */
	public static String color(final MyApplication app, final int ID)
	{
		// IDs outside the six blocks, including -1, get white.
		switch (typeForID(ID))
		{
			case ALARM_TYPE:   return app.lightblue;
			case FASTING_TYPE: return app.lightgreen;
			case DUAA_TYPE:    return app.orange;
			case AZAN_TYPE:    return app.green;
			case IQAMA_TYPE:   return app.yellow;
			case MUTE_TYPE:    return app.red;
			default:           return app.white;
		}
	}
	
	/**
	 * Compares against the block base, so the argument must be a type constant such as AZAN_TYPE,
	 * not a full ID.
	 */
	public boolean is(final int ALARM_TYPE_XXX)
	{
		return ALARM_TYPE_XXX == this.type();
	}
	
	/**
	 * One range covers 5000 to 7999 because the duaa, azan and iqama blocks are adjacent.
	 */
	public boolean isDuaaAzanIqamaType()
	{
		return ID >= DUAA_TYPE && ID <= IQAMA_TYPE+999;
	}
	
	/**
	 * Adds the per-event mute slots 9000 to 9499 but leaves out the reminder page from 9500.
	 */
	public boolean isInAudioPage()
	{
		return (ID >= DUAA_TYPE && ID <= IQAMA_TYPE+999) || 
			   (ID >= MUTE_TYPE && ID <= MUTE_REMINDER_PAGE_BEGIN_ID-1);
	}
	
	/**
	 * instanceState is not consulted, so an enabled alarm whose instance has fired or been
	 * dismissed still counts as active.
	 */
	public boolean isActive()
	{
		return ID >= 0 && enabled;
	}
	
	/**
	 * Block offset modulo 10, e.g. 9503 gives 3 and 1012 gives 2; for general, fasting and
	 * reminder alarms this differs from the stored event field, which is chosen separately.
	 */
	public int eventFromID()
	{
		return (ID - this.type()) % 10;
	}
	
	public static int eventForID(final int ID)
	{
		return (ID - typeForID(ID)) % 10;
	}

	/**
	 * Acts only on mute IDs. With volume -1 the device is not yet muted: the current ringer mode
	 * or interruption filter is saved into volume and the mode named by audioTitle is applied. Any
	 * other volume means muted: the saved value is restored and volume reset to -1. Returns true
	 * only on the muting path, even when the change failed.
	 */
	@SuppressWarnings("deprecation")
	public boolean setRingerModeOrFilterModeBasedOnAlarm(final Context context)
	{
		boolean toReturn = false;
		
		if (ID >= MUTE_TYPE && ID <= MUTE_TYPE+999)
		{
			AudioManager audioManager       = null; /// Ringer modes (silent/vibrate).
			NotificationManager notificationManager = null; /// Interruption filter (Do Not Disturb, Nougat and later).
			
			if (this.volume == -1) // Mute.
			{
				toReturn = true;
				
				try
				{
					// The interruption filter API needs Android 7.0 (N). On older devices a
					// DoNotDisturb title matches no branch, so nothing changes although true is
					// still returned. Without notification policy access setInterruptionFilter
					// throws SecurityException, which lands in the catch and posts an error
					// notification.
					if (Build.VERSION.SDK_INT >= 
						Build.VERSION_CODES.N && isMuteModeDoNotDisturb())
					{
						notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
						
						// The previous state is read before it is overwritten; the unmute path
						// restores exactly this value.
						this.volume = notificationManager.getCurrentInterruptionFilter();
						notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
					}
					
					else if (isMuteModeSilent())
					{
						audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
						
						this.volume = audioManager.getRingerMode();
						audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					}
					
					else if (isMuteModeVibrate())
					{
						audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
						
						this.volume = audioManager.getRingerMode();
						audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
					}
				}
				catch (Exception e)
				{
					AlarmNotifications.notifyAboutError(context, audioTitle);
				}
			}
			
			else // Unmute.
			{
			    try
			    {
				    if (Build.VERSION.SDK_INT >= 
					    Build.VERSION_CODES.N && isMuteModeDoNotDisturb())
				    {
					    int filterMode = NotificationManager.INTERRUPTION_FILTER_ALL;
					    
					    // Values 0 to 4 are taken as a saved filter; anything else, including -1,
					    // falls back to INTERRUPTION_FILTER_ALL.
					    if (volume >= NotificationManager.INTERRUPTION_FILTER_UNKNOWN/* 0 */ && 
			                volume <= NotificationManager.INTERRUPTION_FILTER_ALARMS/* 4 */)
						    filterMode = volume;
					    
					    notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				        notificationManager.setInterruptionFilter(filterMode);
				    }
				    
				    else if (isMuteModeSilent() || isMuteModeVibrate())
			  	    {
						int mode = AudioManager.RINGER_MODE_NORMAL;
						
						// Any value other than 0 to 2 restores the normal ringer mode.
						if (volume >= AudioManager.RINGER_MODE_SILENT/* 0 */ && 
				            volume <= AudioManager.RINGER_MODE_NORMAL/* 2 */)
							mode = volume;
						
						audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
					    audioManager.setRingerMode(mode);
				    }
				    
					// Reset only after the restore succeeded; when an exception is thrown, volume
					// keeps the saved mode, so the next call tries to restore again instead of
					// muting.
					this.volume = -1;
			    }
			    catch (Exception e)
			    {
			    	AlarmNotifications.notifyAboutError(context, audioTitle);
			    }
			}
		}
		
		return toReturn;
	}
	
	/**
	 * The mute mode is chosen by fixed audioTitle strings; a title matching none of these checks
	 * leaves the device untouched in both directions, apart from resetting volume when unmuting.
	 */
	public boolean isMuteModeDoNotDisturb()
	{
		return audioTitle.equals("DoNotDisturb");
	}
	
	public boolean isMuteModeSilent()
	{
		return audioTitle.equals("Silent");
	}
	
	public boolean isMuteModeVibrate()
	{
		return audioTitle.equals("Vibrate");
	}
	
	public boolean isMuteModeNormal()
	{
		return audioTitle.equals("Normal");
	}
	
	/**
	 * Resets this object to the default settings for newID, always disabled, and saves it. The
	 * type must be derived after ID is assigned. General slots map to events by ID % 10, e.g. 1016
	 * gets event 5 at -30 minutes, while remainders 5 and 7 get a clock time one minute from now.
	 */
	public void useDefaultsForID(MyApplication app, final int newID)
	{
		this.ID          = newID;
		this.enabled     = false;
		this.repeat      = 0;
		this.vibrate     = 0;
		this.snoozeInterval = 0;
		
		final int type   = this.type(); // Needs ID to be set first.

		if (type == Alarm.ALARM_TYPE)
		{
			days.setAllWeekdaysOn();
			
			// Only 1000 and 1004 get a negative offset for events 0 and 4; later slots with the
			// same remainder, such as 1010 or 1024, get +45.
			if (ID % 10 == 0)
			{
				event = 0;
				if (ID == Alarm.ALARM_TYPE)
					minutesEorR = -40; // Make the first default slightly before the event.
				else
					minutesEorR = 45;
			}
			else if (ID % 10 == 1)
			{
				event = 1;
				minutesEorR = -40;
			}
			else if (ID % 10 == 2)
			{
				event = 2;
				minutesEorR = 60;
			}
			else if (ID % 10 == 3)
			{
				event = 3;
				minutesEorR = -30;
			}
			else if (ID % 10 == 4)
			{
				event = 4;
				if (ID == ALARM_TYPE + 4)
					minutesEorR = -30; // Make the first default slightly before the event.
				else
					minutesEorR = 45;
			}
			else if (ID % 10 == 6)
			{
				event = 5;
				minutesEorR = -30;
			}
			else if (ID % 10 == 8)
			{
				event = 6;
				minutesEorR = -30;
			}
			else if (ID % 10 == 9)
			{
				event = 9;
				minutesEorR = -10;
			}
			else
			{
				event = -1;
			    Calendar c = Calendar.getInstance();
			    // The next line carries the hour when the minute is 59 and wraps at 24, e.g. 23:59
			    // gives (23+1)%24*60 + 0 = 0, midnight, and 14:20 gives 14*60 + 21 = 861.
			    c.setTimeInMillis(System.currentTimeMillis());
				// One minute from now.
				minutesEorR = (c.get(Calendar.HOUR_OF_DAY) + (c.get(Calendar.MINUTE) == 59 ? 1 : 0)) % 24 * 60 + (c.get(Calendar.MINUTE)+1) % 60;
			}
			
			this.repeat      = 2 * 60;
			this.vibrate     = 0;
			this.snoozeInterval = 7;
		}
		
		else if (type == Alarm.FASTING_TYPE)
		{
			// Every fasting default sits 60 minutes before event 0; the IDs differ only in their
			// day schedule, and +4/+5 as well as +6/+7 get identical schedules.
			event = 0;
			minutesEorR = -60;
			
			if (ID == Alarm.FASTING_TYPE) // Ramadan:
			{
				days.configureAsYearlySchedule(true);
				days.setMonth(8, true);
				days.setDaysOfMonth(1, 30, true);
			}
			else if (ID == Alarm.FASTING_TYPE+1) // Shawwal:
			{
				days.configureAsYearlySchedule(true);
				days.setMonth(9, true);
				days.setDaysOfMonth(2, 7, true);
			}
			else if (ID == Alarm.FASTING_TYPE+2) // Muharram:
			{
				days.configureAsYearlySchedule(true);
				days.setMonth(0, true);
				days.setDaysOfMonth(9, 10, true);
			}
			else if (ID == Alarm.FASTING_TYPE+3) // Dhu-AlHijjah:
			{
				days.configureAsYearlySchedule(true);
				days.setMonth(11, true);
				days.setDayOfMonth(9, true);
			}
			else if (ID == Alarm.FASTING_TYPE+4 ||
			         ID == Alarm.FASTING_TYPE+5)
			{
				days.configureAsYearlySchedule(true);
				days.setMonths(0, 11, true);
				days.setDaysOfMonth(13, 15, true);
			}
			else if (ID == Alarm.FASTING_TYPE+6 ||
			         ID == Alarm.FASTING_TYPE+7)
			{
				days.configureAsWeeklySchedule();
				days.setWeekday(Calendar.MONDAY, true);
				days.setWeekday(Calendar.THURSDAY, true);
			}
			
			this.repeat      = 2 * 60;
			this.vibrate     = 0;
			this.snoozeInterval = 7;
		}
		
		else if (type == Alarm.MUTE_TYPE && (newID >= Alarm.MUTE_REMINDER_PAGE_BEGIN_ID))
		{
			// Reminder-page slots get fixed defaults; for them snoozeInterval holds the mute
			// length in minutes, which summary prints after mutePeriodStr.
			days.setAllWeekdaysOn();

			// A series of reminders for the whole day.
			if (ID == Alarm.MUTE_REMINDER_PAGE_BEGIN_ID)
			{
				event = 8;
				minutesEorR = 0;
				snoozeInterval = 60 * 4; // 4-hour mute.
			}
			else if (ID == Alarm.MUTE_REMINDER_PAGE_BEGIN_ID + 1)
			{
				event = 3;
				minutesEorR = 0;
				snoozeInterval = 60 * 1; // 1-hour mute.
				
				days.setAllWeekdaysOff();
				days.setWeekday(Calendar.FRIDAY, true); // Default: only on Friday.
			}
			
			else if (ID == Alarm.MUTE_REMINDER_PAGE_BEGIN_ID + 2)
			{
				event = -1;
				minutesEorR = 10 * 60; // 10:00am.
				snoozeInterval = 60 * 4; // 4-hour mute.
			}
			
			else if (ID == Alarm.MUTE_REMINDER_PAGE_BEGIN_ID + 3)
			{
				event = -1;
				minutesEorR = 14 * 60; // 2:00pm.
				snoozeInterval = 60 * 1; // 1-hour.
			}
			
			else if (ID == Alarm.MUTE_REMINDER_PAGE_BEGIN_ID + 4)
			{
				event = 7;
				minutesEorR = 0;
				snoozeInterval = 60 * 4; // 4-hour mute.
			}
			
			else if (ID == Alarm.MUTE_REMINDER_PAGE_BEGIN_ID + 5)
			{
				event = -1;
				minutesEorR = 23 * 60; // 11:00pm.
				snoozeInterval = 60 * 4; // 4-hour mute.
			}
			
			else if (ID == Alarm.MUTE_REMINDER_PAGE_BEGIN_ID + 6)
			{
				event = -1;
				minutesEorR = 0; // Midnight.
				snoozeInterval = 60 * 4; // 4-hour mute.
			}
			
			else if (ID == Alarm.MUTE_REMINDER_PAGE_BEGIN_ID + 7)
			{
				event = -1;
				minutesEorR = 1 * 60; // 1:00am.
				snoozeInterval = 60 * 4; // 4-hour mute.
			}
		}
		
		else
		{
			// Per-event duaa, azan, iqama and mute slots take their event from the ID and a fixed
			// offset of -5, 0 or +5 minutes; mute falls in the +5 case and gets a 15-minute
			// snoozeInterval.
			days.setAllWeekdaysOn();
			
			event = eventFromID(); // This implies that some alarm types must have all their events defined.
			if (type == Alarm.DUAA_TYPE)
				minutesEorR = -5;
			else if (type == Alarm.AZAN_TYPE)
				minutesEorR = 0;
			else
				minutesEorR = 5;
			
			if (type == Alarm.MUTE_TYPE)
				snoozeInterval = 15; // Minutes.
		}
		
		useDefaultAudio(app);
		
		// Volume is set after the audio defaults; mute alarms must end with -1, the not-muted
		// marker that setRingerModeOrFilterModeBasedOnAlarm expects.
		if (type == Alarm.MUTE_TYPE)
			// This volume value have no meaning in mute alarms so set it to a nice default.
			volume = -1;
		else
			// Get limits for the alarm stream.
			volume = app.getAlarmStreamVolumeLimits()[2];
		
		// Persists at once; nothing is written when newID is negative.
		save();
	}
	
	/**
	 * Points audioUri at a bundled raw resource chosen by type, with a localized title; for mute
	 * alarms the title instead selects the mute mode, so Silent here means the ringer silent mode.
	 */
	public void useDefaultAudio(MyApplication app)
	{
		int type = type();
		
		if (type == Alarm.ALARM_TYPE)
		{
			audioUri   = buildAudioUriFromFileRawID(R.raw.alarm1);
			audioTitle = app.get("audioOptions7");
		}
		else if (type == Alarm.FASTING_TYPE)
		{
			audioUri   = buildAudioUriFromFileRawID(R.raw.takbeer);
			audioTitle = app.get("audioOptions6");
		}
		else if (type == Alarm.DUAA_TYPE)
		{
			audioUri   = buildAudioUriFromFileRawID(R.raw.duaa);
			audioTitle = app.get("audioOptions4");
		}
		else if (type == Alarm.AZAN_TYPE)
		{
			if (ID == Alarm.AZAN_TYPE)
			{
				audioUri   = buildAudioUriFromFileRawID(R.raw.fajr);
				audioTitle = app.get("audioOptions3");
			}
			else // All other azans use the Makkah recording.
			{
				audioUri   = buildAudioUriFromFileRawID(R.raw.makkah);
				audioTitle = app.get("audioOptions0");
			}
		}
		else if (type == Alarm.IQAMA_TYPE)
		{
			audioUri   = buildAudioUriFromFileRawID(R.raw.iqama);
			audioTitle = app.get("audioOptions5");
		}
		else if (type == Alarm.MUTE_TYPE)
		{
			audioUri   = Uri.EMPTY;
			audioTitle = "Silent";
		}
		else
		{
			audioUri = Uri.EMPTY;
			audioTitle = "";
		}
	}

	public String name(MyApplication app)
	{
		return name(app, false);
	}

	/**
	 * Any ID outside the five named types, mute and unknown alike, falls through to the mute
	 * strings.
	 */
	public String name(MyApplication app, boolean detailed)
	{
		int type = type();
		
		if (type == Alarm.ALARM_TYPE)
			return app.get("alarmStr");
		else if (type == Alarm.FASTING_TYPE)
			return app.get("suhoorStr");
		else if (type == Alarm.DUAA_TYPE)
			return app.get("duaaStr");
		else if (type == Alarm.AZAN_TYPE)
			return app.azanStr;
		else if (type == Alarm.IQAMA_TYPE)
			return app.iqamaStr;
		
		// Mute in case of neither & detailed.
		return detailed ? app.get("muteOptions0") : app.get("muteDeviceStr");
	}

	/**
	 * General, fasting and reminder alarms use the stored event, giving an empty name for a
	 * negative event; other alarms index by eventFromID, which is 0 to 9 for any non-negative ID.
	 */
	public String periodName(MyApplication app)
	{
		final int type = this.type();
		
		if (type == Alarm.ALARM_TYPE ||
			type == Alarm.FASTING_TYPE ||
			(type == Alarm.MUTE_TYPE && ID >= Alarm.MUTE_REMINDER_PAGE_BEGIN_ID))
		{
			if (event >= 0 && event < 10)
				return app.periodNames[event];
			else
				return "";
		}
		else
			return app.periodNames[this.eventFromID()];
	}
	
	/**
	 * Builds an HTML fragment: the alarm name where one is shown, the time part, and the schedule
	 * summary, with an on or off marker when the schedule summary is empty. Fasting alarms put the
	 * schedule first; mute alarms append the mute length.
	 */
	public String summary(MyApplication app, boolean is24Hour)
	{
		if (ID < 0) return "";
		
		String summary = "";
		String time = "";
		int type = type();
		
		if (type == Alarm.ALARM_TYPE ||
			(type == Alarm.MUTE_TYPE && ID >= Alarm.MUTE_REMINDER_PAGE_BEGIN_ID))
		{
			; // Alarm type & mute reminder don't name the alarm.
		}
		else
			time = name(app, true) + " ";
		
		if (type == Alarm.AZAN_TYPE) // skip time ^_^
			;
		else if (event < 0)
		{
			// Clock-time form: minutesEorR is minutes after midnight, formatted with the am and pm
			// labels.
			int[] hhmm = Clock.minutesToHoursMinutes(minutesEorR);
			time += Clock.formatClockHTML(hhmm[0], hhmm[1], is24Hour, app.amStr, app.pmStr);
		}
		else
		{
			if (type == Alarm.ALARM_TYPE ||
				type == Alarm.FASTING_TYPE ||
				(type == Alarm.MUTE_TYPE && ID >= Alarm.MUTE_REMINDER_PAGE_BEGIN_ID))
			{
				// Event-relative form, e.g. an offset of 45 appends +45 and -40 appends -40 as is;
				// the minutes label is added only while the whole string is shorter than 11
				// characters.
				time += app.periodNames[event%10] + 
				        (minutesEorR >= 0 ? "+"+minutesEorR : minutesEorR);
				
				if (time.length() < 11) time += " " + app.minStr;
			}
			
			else
				time += Math.abs(minutesEorR) + " " + app.minStr + " " +
						(minutesEorR >= 0 ? app.get("afterStr").replace("000", app.azanStr) : 
						                    app.get("beforeStr").replace("000", app.azanStr));
		}
		
		if (days != null)
			summary += days.summary(app);
		
		if (enabled)
		{
			if (summary.length() == 0) summary += '[' + app.get("onStr")  + ']';
		}
		else
		{
			if (summary.length() == 0) summary += '[' + app.get("offStr") + ']';
		}
		
		if (type == Alarm.FASTING_TYPE)
			return summary + "<br>" + time;
		else if (type == Alarm.MUTE_TYPE)
			return time + "<br>[" + summary + "] (" + 
			                          app.get("mutePeriodStr") + ": " + snoozeInterval + ')';
		else
			return time + "<br>[" + summary + "]";
	}
	
	/**
	 * Formats the pending instance time from instanceHour and instanceMinute with preloaded
	 * labels. Duaa, azan and iqama put the period name in place of 000; a mute alarm shows
	 * silentOffStr while snoozed. Multi-line mode breaks before the time only when event is
	 * non-negative.
	 */
	public String summaryFromLabels(AlarmLabels labels, boolean use24Hour, 
			                        /*otherwise, multi-line time mode*/ boolean singleLineFormat)
	{
		String time = Clock.formatClockText(instanceHour, instanceMinute, use24Hour, labels.amStr, labels.pmStr);
		
		int type = this.type();
		
		String str = "";
		
		if (type == Alarm.DUAA_TYPE)
		{
			str = labels.duaaTimeStr.replace("000", labels.periodNames[this.eventFromID()]);
		}
		
		else if (type == Alarm.AZAN_TYPE)
		{
			str = labels.prayerAzanStr.replace("000", labels.periodNames[this.eventFromID()]);
		}
		
		else if (type == Alarm.IQAMA_TYPE)
		{
			str = labels.prayerIqamaStr.replace("000", labels.periodNames[this.eventFromID()]);
		}
		
		else if (type == Alarm.FASTING_TYPE || type == Alarm.ALARM_TYPE)
		{
			str = type == Alarm.ALARM_TYPE ? labels.alarmStr : labels.suhoorStr;
			if (this.event >= 0)
			{
				str += " @ " + labels.periodNames[this.event] + (minutesEorR >= 0 ? " +" : " ") +
				                this.minutesEorR + " " + labels.minStr;
			}
		}
		
		else if (type == Alarm.MUTE_TYPE)
		{
			if (instanceState == Alarm.SNOOZE_STATE)
				str = labels.silentOffStr;
			else
				str = labels.silentStr;
		}
		
		else
			 str = labels.alarmStr;
		
		if (singleLineFormat)
			return time + " - " + str;
		else
			return (this.event < 0) ? (str + " @ " + time) :
				   (str + "\n@ " + time); // Two lines.
	}
	
	/**
	 * Fills 000 with the alarm name, adding the via-alarm note for every non-general type, and 111
	 * with the notifications word, then appends a full stop.
	 */
	public String permissionStr(MyApplication app)
	{
		String str = this.name(app);
		
		if (this.type() != Alarm.ALARM_TYPE)
			str += " [" + app.get("viaStr") + ' ' + app.get("alarmStr") + "]";
	
		return app.get("requestPermissionStr").replace("000", str).replace("111", app.get("notificationsStr")) + '.';
	}
	
	/**
	 * Enabled alarms get a new instance after the current time, which also registers and saves;
	 * disabled alarms are saved first and then any pending instance is removed through
	 * AlarmStateManager.
	 */
	public void updateInstance(MyApplication app)
	{
		if (enabled)
			createInstanceAfter(app, Calendar.getInstance(), true);
		else
		{
			save();
			
			// If it was disabled, there is a possibility that the user deleted a pending instance.
			AlarmStateManager.deleteInstanceAndUpdateParent(app, this, true);
		}
	}
	
	/**
	 * Builds an android.resource URI whose path is the numeric raw resource ID; its string form is
	 * what details() stores as audioUri.
	 */
	public static Uri buildAudioUriFromFileRawID(final int fileID)
	{
		return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
										 .authority(AUTHORITY).path(String.valueOf(fileID))
										 .build();
	}
	
	/**
	 * Walks forward through the schedule's active days from a start before now, so a candidate
	 * whose computed time rolls past midnight into the future can still be chosen. For each
	 * candidate the time comes from the clock value or from prayer times; the first one strictly
	 * after now that, for fasting, isEID rejects not, is returned. After ten candidates it falls
	 * back to 100 days ahead.
	 */
	public Calendar nextInstanceTimeAfter(final Calendar now)
	{
		final Options options = Options.getInstance();
		final int adjustDays = options.AdjustHijri();
		
		final boolean fasting = this.type() == Alarm.FASTING_TYPE;
		
		final int YYYY = now.get(Calendar.YEAR),
	    	      MM = now.get(Calendar.MONTH),
	    	      DD = now.get(Calendar.DAY_OF_MONTH);
	
		// Fasting alarms start the search two days back, all others one day back.
		Hijri.Date previousDay = fasting ?
				         Hijri.gregorianAddNDays(YYYY, MM, DD, -2) :
				         Hijri.gregorianPreviousDay(YYYY, MM, DD);
				
		int[][] prayerTimes;
		// Three rows of ten per-event times in minutes from day start, as buildCalendarFrom reads
		// them; allocated once and refilled for each candidate day.
		prayerTimes = new int[3][10];
		
		// Try up to ten active days of the schedule.
		for (int dayAttempts = 0; dayAttempts < 10; ++dayAttempts)
		{
			// Each pass asks the schedule for its next active day from previousDay on, with the
			// configured Hijri adjustment; previousDay moves past that day at the end of the pass,
			// so candidates only advance.
			Hijri.Date supportedDay = days.nextActiveDayInSchedule(previousDay.year, previousDay.month, previousDay.day, adjustDays);
				
			Calendar instanceTime = null;
			
			if (event < 0) // Independent of prayer time.
			{
				instanceTime = buildCalendarFrom(supportedDay, minutesEorR, 0);
			}
			
			else
			{
				// Prayer times of yesterday/today/tomorrow, relative to the supported day.
				Hijri.Date todaysDate = supportedDay;
				Hijri.Date yesterdayDate = Hijri.gregorianPreviousDay(todaysDate.year, todaysDate.month, todaysDate.day);
				
				Prayers.getTimes(options, yesterdayDate.year, yesterdayDate.month, yesterdayDate.day, prayerTimes, null);
				
				// Fasting alarms on events 5 to 9 take the time from the day before the candidate
				// and move one day ahead when it is earlier than the candidate day's event 0 time,
				// e.g. yesterday's 00:30 lands on the candidate day at 00:30 plus the offset.
				if (fasting && event >= 5 && event <= 9)
				{
					instanceTime = buildCalendarFrom(yesterdayDate, prayerTimes[0][event], minutesEorR);
					
					if (prayerTimes[0][event] < prayerTimes[1][0])
						instanceTime.add(Calendar.DATE, 1);
				}
				
				else
				{
					// For events 5 to 9 a time earlier than the next day's event 0 moves to the
					// next day, e.g. 1320 (22:00) against 300 stays, while 10 (00:10) moves ahead.
					instanceTime = buildCalendarFrom(todaysDate, prayerTimes[1][event], minutesEorR);
					
					if (event >= 5 && event <= 9 &&
						prayerTimes[1][event] < prayerTimes[2][0])
						instanceTime.add(Calendar.DATE, 1);
				}
				
			} // Fasting or Salah.

			// Strictly later than now, so an instance equal to now is skipped; fasting candidates
			// on dates isEID matches are rejected and the search continues.
			if (instanceTime.getTimeInMillis() > now.getTimeInMillis() && (
				          !fasting || !isEID(instanceTime, adjustDays)))
				return instanceTime;
			
			// Continue searching from the day after this one.
			previousDay = Hijri.gregorianNextDay(supportedDay.year, supportedDay.month, supportedDay.day);
			
		}
		
		// No instance found: at least advance it by 100 days
		// otherwise it may be lost forever.
		Calendar worstCase = Calendar.getInstance();
		// Measured from the system clock rather than from the now argument, keeping the current
		// time of day.
		worstCase.add(Calendar.DATE, 100);
		
		return worstCase;
	}

	/**
	 * Date fields go into Calendar as they are, so they must hold a Gregorian date with a
	 * zero-based month, as read from now in nextInstanceTimeAfter. offsetMins is added through
	 * Calendar, so negative offsets or sums past a day roll the date, e.g. 00:20 with -40 gives
	 * 23:40 the day before.
	 */
	public Calendar buildCalendarFrom(final Hijri.Date date, final int timeFromDayStart, final int offsetMins)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR,      date.year);
		calendar.set(Calendar.MONTH, 	 date.month);
		calendar.set(Calendar.DAY_OF_MONTH,   date.day);
		   
		int[] hhmm = Clock.minutesToHoursMinutes(timeFromDayStart);
		calendar.set(Calendar.HOUR_OF_DAY, hhmm[0]);
		calendar.set(Calendar.MINUTE,      hhmm[1]);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		calendar.add(Calendar.MINUTE, offsetMins);
		
		return calendar;
	}

	/**
	 * Month and day are compared as GregorianToHijri returns them after the adjustment, in the
	 * same month numbering the fasting defaults pass to setMonth.
	 */
	public boolean isEID(final Calendar instanceTime, final int adjustDays)
	{
		Hijri.Date EID = Hijri.GregorianToHijri(instanceTime.get(Calendar.YEAR),
				  			              instanceTime.get(Calendar.MONTH),
				  			              instanceTime.get(Calendar.DAY_OF_MONTH), 
				  			              adjustDays);
		
		return (EID.month == 9 && EID.day == 1) || // Eid al-Fitr.
			   (EID.month == 11 &&
			    EID.day >= 10 && EID.day <= 13);					// Hajj days.
	}

	/**
	 * Stores the next instance after time with state reset to silent, forces enabled, registers
	 * it, and saves last so the stored record includes the new instance. The enable flag only goes
	 * to AlarmStateManager; the alarm is enabled either way.
	 */
	public void createInstanceAfter(Context context, Calendar time, final boolean enable)
	{
		if (ID < 0) return;
		
    	Calendar instanceTime = nextInstanceTimeAfter(time);
    	
		updateInstanceTime(instanceTime);
		instanceState = Alarm.SILENT_STATE;
		enabled       = true;
    	
		// Marks the alarm as not muted, so the next setRingerModeOrFilterModeBasedOnAlarm call
		// takes the muting path.
		if (type() == Alarm.MUTE_TYPE)
			// This volume value have no meaning in mute alarms so set it to a nice default.
			volume = -1;
		
		AlarmStateManager.registerInstance(context, this, enable);
		
		save(); // This also saves enabled state.
	}
	
	/**
	 * Fields are copied straight from Calendar, so instanceMonth is zero-based and hour is 0 to
	 * 23.
	 */
	public void updateInstanceTime(final Calendar instanceTime)
	{
		instanceYear = instanceTime.get(Calendar.YEAR);
		instanceMonth = instanceTime.get(Calendar.MONTH);
		instanceDay = instanceTime.get(Calendar.DAY_OF_MONTH);
		instanceHour = instanceTime.get(Calendar.HOUR_OF_DAY);
		instanceMinute = instanceTime.get(Calendar.MINUTE);
	}
	
	/**
	 * Treats every month as 31 days, which keeps order for valid dates but does not give real
	 * durations, e.g. 28 February 23:00 to 1 March 00:00 counts 4380 minutes, three days and one
	 * hour. Twelve 31-day months equal the year factor, so December never overlaps the next
	 * January.
	 */
	public long instanceTimeInMinutesRoughly()
	{
		// 535680 minutes in twelve 31-day months,
		// 44640  minutes in a 31-day month,
		//  1440  minutes in a day.

	    return instanceYear*535680L + (instanceMonth*44640L) + (instanceDay-1)*1440L +
	    		instanceHour*60L + instanceMinute; 
	}

	public boolean instanceIsAfter(Alarm alarm)
	{
		return instanceTimeInMinutesRoughly() > alarm.instanceTimeInMinutesRoughly();
	}

	public boolean instanceIsBefore(Alarm alarm)
	{
		return instanceTimeInMinutesRoughly() < alarm.instanceTimeInMinutesRoughly();
	}

	/**
	 * Same minute on the rough scale; getNextActiveAlarms uses it to spot an azan coinciding with
	 * the extra alarm.
	 */
	public boolean instanceAtSameTimeAs(Alarm alarm)
	{
		return instanceTimeInMinutesRoughly() == alarm.instanceTimeInMinutesRoughly();
	}

	/**
	 * Rebuilds a Calendar in the default time zone with seconds and milliseconds cleared, matching
	 * what nextInstanceTimeAfter produced down to the minute; with the default year 3000 it lies
	 * far in the future.
	 */
	public Calendar getInstanceTime()
	{
		Calendar instanceTime = Calendar.getInstance();
		instanceTime.set(Calendar.YEAR,   instanceYear);
		instanceTime.set(Calendar.MONTH,  instanceMonth);
		instanceTime.set(Calendar.DATE,   instanceDay);
		instanceTime.set(Calendar.HOUR_OF_DAY, instanceHour);
		instanceTime.set(Calendar.MINUTE,      instanceMinute);
		instanceTime.set(Calendar.SECOND, 0);
		instanceTime.set(Calendar.MILLISECOND, 0);
		
		return instanceTime;
	}

	/**
	 * DAY_OF_WEEK is 1 for Sunday through 7 for Saturday, so arrayDoW needs seven entries starting
	 * with Sunday.
	 */
	public String getInstanceTimeHMDoW(final boolean is24Hour, String am, String pm, final String[] arrayDoW) 
	{
		Calendar instanceTime = Calendar.getInstance();
		instanceTime.set(instanceYear, instanceMonth, instanceDay);
		int dow = instanceTime.get(Calendar.DAY_OF_WEEK) - 1;
		
		return  "@ " + Clock.formatClockText(instanceHour, instanceMinute, is24Hour, am, pm) + ' ' + arrayDoW[dow];
	}

	/**
	 * For a negative event minutesEorR is formatted as a clock time. Otherwise positive offsets
	 * get afterStr and zero or negative ones beforeStr, keeping the sign, so -30 gives beforeStr
	 * followed by -30 and the minutes label.
	 */
	public String getTimeFormatted(final boolean is24Hour,
			                       final String amStr, final String pmStr,
			                       final String minStr, 
			                       final String afterStr, final String beforeStr)
	{
		return
			
			(this.event < 0) ? 
			Clock.formatClockText(this.minutesEorR, 
					 is24Hour, amStr, pmStr) : 
				     
				     (this.minutesEorR > 0 ? afterStr  + this.minutesEorR : 
				                             beforeStr + this.minutesEorR) + ' ' + minStr;
	}
	
	/**
	 * Identity is the ID alone, so two objects read from the same slot are equal even when their
	 * settings differ; hashCode hashes the same ID to agree.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean isSame = false;
		
		if  (o instanceof Alarm) 
			isSame = this.ID == ((Alarm)o).ID;

		return isSame;
	}
	
	@Override
	public int hashCode()
	{
		// It is ok to use a special property as hash.
	    return Long.valueOf(ID).hashCode();
	}
}
