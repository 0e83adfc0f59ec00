package com.seldatec.ringtone;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldatec.MyApplication;
import com.seldatec.Options;
import com.seldatec.R;
import com.seldatec.alarm.Alarm;
import com.seldatec.alarm.AlarmBuzzer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the sound of one alarm (extra com.seldatec.ringtone_picker_extra_alarm_id): Silent, the
 * app's sounds and the sounds the user added (Options.CustomRingtones, a line with the URI then a
 * line with the title for each). A tap plays the sound and saves it into the alarm at once, so the
 * alarm editor shows it when the user comes back.
 */
public class RingtonePickerActivity extends Activity {

	/**
	 * Request code of the system file chooser that adds a sound.
	 */
	private static final int ADD_SOUND_REQUEST = 1;
	/** The app's sounds, in the order of their titles audioOptions0 to audioOptions8. */
	private static final int[] SOUNDS = { R.raw.makkah, R.raw.madina, R.raw.alqods, R.raw.fajr, R.raw.duaa,
			R.raw.iqama, R.raw.takbeer, R.raw.alarm1, R.raw.alarm2 };

	/** A row: a header when icon is 0, the add row when uri is null, else a sound. */
	private static class Item {
		final String title;
		final Uri uri;
		final int icon;

		Item(String title, Uri uri, int icon) {
			this.title = title;
			this.uri = uri;
			this.icon = icon;
		}
	}

	private MyApplication app;
	private Options options;
	private Alarm mAlarm;
	private Uri mPlaying;
	private final List<Item> mItems = new ArrayList<>();
	private ArrayAdapter<Item> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (MyApplication) getApplication();
		options = Options.initialize(app);
		// The font size must be applied before super.onCreate builds the activity.
		app.applyAndroidFontSizeToActivity(this, false);
		super.onCreate(savedInstanceState);
		mAlarm = Alarm.getAlarm(getIntent().getIntExtra("com.seldatec.ringtone_picker_extra_alarm_id", -1));
		// Without the extra the ID is -1; an alarm with a negative ID closes the picker.
		if (mAlarm.ID < 0) {
			finish();
			return;
		}
		setTitle(app.get("soundStr").replace("000", "").trim());
		setContentView(R.layout.ringtone_picker);

		mAdapter = new ArrayAdapter<Item>(this, 0, mItems) {
			@Override
			public int getViewTypeCount() {
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				return getItem(position).icon == 0 ? 0 : 1;
			}

			@Override
			public boolean isEnabled(int position) {
				// Headers cannot be tapped.
				return getItem(position).icon != 0;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				Item item = getItem(position);
				if (item.icon == 0) {
					if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.ringtone_item_header, parent, false);
					((TextView) view.findViewById(R.id.ringtone_item_header)).setText(item.title);
					return view;
				}
				if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.ringtone_item_sound, parent, false);
				boolean playing = item.uri != null && item.uri.equals(mPlaying);
				((ImageView) view.findViewById(R.id.ringtone_image)).setImageResource(playing ? R.drawable.ic_ringtone_active_static : item.icon);
				((TextView) view.findViewById(R.id.ringtone_name)).setText(item.title);
				view.findViewById(R.id.sound_image_selected).setVisibility(
						item.uri != null && item.uri.equals(mAlarm.audioUri) ? View.VISIBLE : View.INVISIBLE);
				return view;
			}
		};
		ListView list = findViewById(R.id.dummy_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener((parent, view, position, id) -> {
			Item item = mItems.get(position);
			if (item.uri == null) {
				// From API 19, ACTION_OPEN_DOCUMENT gives a grant that onActivityResult can make
				// persistent.
				Intent intent = new Intent(Build.VERSION.SDK_INT >= 19 ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT)
						.addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*")
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				startActivityForResult(intent, ADD_SOUND_REQUEST);
			} else {
				select(item);
			}
		});
		fillItems();
	}

	private void fillItems() {
		mItems.clear();
		// The add row must stay last: onActivityResult selects the row just before it, the newest
		// sound.
		mItems.add(new Item(app.appStr, null, 0));
		mItems.add(new Item(app.get("muteOptions0"), Uri.EMPTY, R.drawable.ic_ringtone_silent));
		for (int i = 0; i < SOUNDS.length; ++i)
			mItems.add(new Item(app.get("audioOptions" + i), Alarm.buildAudioUriFromFileRawID(SOUNDS[i]), R.drawable.ic_ringtone));
		mItems.add(new Item(app.get("yourSoundsStr"), null, 0));
		String[] custom = options.CustomRingtones().split("\n");
		// Entries are URI and title pairs, and an unpaired last line is skipped.
		for (int i = 0; i + 1 < custom.length; i += 2) {
			Uri uri = Uri.parse(custom[i]);
			// A sound that can no longer be opened stays listed with a not-found icon, so it can
			// still be chosen.
			mItems.add(new Item(custom[i + 1], uri, canOpen(uri) ? R.drawable.placeholder_album_artwork : R.drawable.ic_ringtone_not_found));
		}
		mItems.add(new Item(app.get("addSoundStr"), null, R.drawable.ic_add));
		mAdapter.notifyDataSetChanged();
	}

	private boolean canOpen(Uri uri) {
		// The stream is opened only to test access and is closed at once.
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			return in != null;
		} catch (Exception e) {
			return false;
		}
	}

	/** Saves the sound into the alarm and plays it; Silent only stops the sound playing. */
	private void select(Item item) {
		// Saves at once, so the alarm editor sees the choice without a result intent. Silent saves
		// Uri.EMPTY.
		mAlarm.audioUri = item.uri;
		mAlarm.audioTitle = item.title;
		mAlarm.save();
		AlarmBuzzer.stopAudio(this);
		mPlaying = null;
		if (!Uri.EMPTY.equals(item.uri)) {
			// A preview plays once, whatever the alarm's own repeat.
			AlarmBuzzer.playAudio(this, mAlarm, 1);
			mPlaying = item.uri;
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != ADD_SOUND_REQUEST || resultCode != RESULT_OK || data == null || data.getData() == null) return;
		Uri uri = data.getData();
		// The URI's last segment is the title when no display name can be read. If that segment is
		// null, String.valueOf below makes it "null".
		String title = uri.getLastPathSegment();
		try {
			// the read grant is kept across restarts, so the alarm can play the sound later
			if (Build.VERSION.SDK_INT >= 19)
				getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try (Cursor c = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
				if (c != null && c.moveToFirst() && c.getString(0) != null) title = c.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// ';' separates the fields of a saved alarm and '\n' the lines of CustomRingtones
		title = String.valueOf(title).replace(';', ',').replace('\n', ' ');
		// Appended as a URI line and a title line, each ending in '\n', which fillItems splits
		// back into pairs.
		options.setCustomRingtones(options.CustomRingtones() + uri + "\n" + title + "\n");
		options.saveToXMLFileAsync();
		fillItems();
		// The second-to-last row is the sound just added, above the add row.
		select(mItems.get(mItems.size() - 2));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the picker stops the preview, and the row icons return to idle.
		AlarmBuzzer.stopAudio(this);
		mPlaying = null;
		mAdapter.notifyDataSetChanged();
	}
}
