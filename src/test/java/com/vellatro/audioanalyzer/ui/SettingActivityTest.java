/*
 * Checks the settings screen under Robolectric: the custom back title, the ms summaries of the
 * size fields, the presets that an instrument choice writes, and the normalizing done on leaving.
 * Each test builds a fresh activity, but all of them read and write the same default
 * SharedPreferences. Values a test leaves there are therefore visible to the activities it creates
 * later.
 */
package com.vellatro.audioanalyzer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.vellatro.soundanalyzer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private final SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

	private String summary(final String key) {
		return activity.findPreference(key).getSummary().toString();
	}

	private void choose(final String instrument) {
		((ListPreference) activity.findPreference("musicalInstruments")).setValue(instrument);
	}

	@Test
	public void opensWithCustomTitleAndDefaultSizes() {
		assertTrue(activity.findViewById(R.id.rlBack).isShown());
		assertEquals("100ms", summary("frameSize"));
		assertEquals("50ms", summary("hopSize"));
	}

	@Test
	public void instrumentStoresItsPreset() {
		choose("Guitar");
		assertEquals("-60", prefs.getString("threshold", null));
		assertEquals("180ms", summary("frameSize"));
		assertEquals("90ms", summary("hopSize"));
		choose("Piano");
		assertEquals("100", prefs.getString("frameSize", null));
		choose("Guitar");
		// Choosing Violin after Guitar must overwrite Guitar's hop and threshold with its own.
		choose("Violin");
		assertEquals("50", prefs.getString("hopSize", null));
		assertEquals("-40", prefs.getString("threshold", null));
	}

	@Test
	public void editedSizeShowsInSummary() {
		((EditTextPreference) activity.findPreference("hopSize")).setText("75");
		assertEquals("75ms", summary("hopSize"));
	}

	@Test
	public void leavingNormalizesSizes() {
		choose("Guitar");
		((EditTextPreference) activity.findPreference("hopSize")).setText("");
		// Leaving restores the empty hop to 50.
		activity.onBackPressed();
		// This matches the next power of two at or above the frame at 48000 Hz: Guitar's 180 ms is
		// 8640 samples, so 16384.
		assertEquals("16384", prefs.getString("fftLen", null));
		assertEquals("50", prefs.getString("hopSize", null));

		// This second activity works on the same stored preferences that the first one just
		// normalized.
		final SettingActivity other = Robolectric.setupActivity(SettingActivity.class);
		((EditTextPreference) other.findPreference("frameSize")).setText("5000");
		((EditTextPreference) other.findPreference("hopSize")).setText("20000");
		// The back row triggers the same normalizing as the back key and also finishes the
		// activity.
		other.findViewById(R.id.rlBack).performClick();
		// Sizes over range are clamped: a 5000 ms frame becomes 1000 and a 20000 ms hop becomes
		// 10000.
		assertEquals("1000", prefs.getString("frameSize", null));
		assertEquals("10000", prefs.getString("hopSize", null));
		// A 1000 ms frame at 48000 Hz is 48000 samples, and 65536 is the next power of two.
		assertEquals("65536", prefs.getString("fftLen", null));
		assertTrue(other.isFinishing());
	}
}
