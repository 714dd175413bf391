/*
 * Shows the analysis settings screen from a preferences XML resource, with the frame and hop sizes
 * shown in milliseconds. While the activity is resumed, a shared-preference listener reacts to a
 * change of instrument by writing a fixed set of analysis values and refreshing the size fields.
 * When the user edits a size, the same listener rewrites that size's summary. Leaving through the
 * custom title's back area or the back button runs normalizeAnalysisSettings. It caps the frame
 * and hop sizes and doubles the FFT length until one frame of samples fits, then stores all three
 * values.
 */
package com.vellatro.audioanalyzer.ui;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.vellatro.soundanalyzer.R;

public class SettingActivity extends PreferenceActivity {
	/**
	 * The keys are read from string resources in onCreate, and the listener compares incoming keys
	 * against them, so they must be set before onResume registers it.
	 */
	private String musicalInstrumentKey, frameSizeKey, hopSizeKey;
	private EditTextPreference frameSizePreference, hopSizePreference;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// This is requested before super.onCreate because a window feature has to be requested
		// before the content view is installed.
		final boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.setting_title);

			// rlBack only exists in the custom title layout, so it is looked up and wired only
			// when that title is active.
			final RelativeLayout rlBack = findViewById(R.id.rlBack);
			rlBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					normalizeAnalysisSettings();
					finish();
				}
			});
		}

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);
		musicalInstrumentKey = getString(R.string.key_musicalInstruments);
		hopSizeKey = getString(R.string.key_hopSize);
		frameSizeKey = getString(R.string.key_frameSize);
		// This relies on findPreference, so it must come after addPreferencesFromResource has
		// loaded the screen.
		updateSizeSummaries();

		// A transparent cache hint keeps the list from painting a solid colour while scrolling.
		// The background below is grey at alpha 50 of 255.
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setBackgroundColor(Color.argb(50, 76, 76, 76));
	}

	@Override
	protected void onResume() {
		// Registering here and removing the listener in onPause means preference changes are
		// handled only while the screen is in the foreground.
		super.onResume();
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister the listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
	}

	private final OnSharedPreferenceChangeListener preferenceChangeListener = new OnSharedPreferenceChangeListener() {

		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
			// Every instrument choice stores a full preset. Guitar uses 180 ms frames, 90 ms hops
			// and a threshold of -60. Piano and any other entry use 100 ms, 50 ms and -40. All of
			// them share 48000 Hz, an FFT length of 8192, fftw, Hanning and lines shown.
			if (musicalInstrumentKey.equals(key)) {
				final ListPreference pref = (ListPreference) findPreference(key);
				// getEntry is the label shown in the list, not the stored value, so this match
				// depends on the displayed text.
				if ("Guitar".equals(pref.getEntry())) {
					final SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this).edit();

					ed.putString(SettingActivity.this.getString(R.string.key_sampleRate), "48000");
					ed.putString(SettingActivity.this.getString(R.string.key_fftLen), "8192");
					ed.putString(SettingActivity.this.getString(R.string.key_fftAlgorithm), "fftw");
					ed.putString(SettingActivity.this.getString(R.string.key_frameSize), "180");
					ed.putString(SettingActivity.this.getString(R.string.key_hopSize), "90");
					ed.putString(SettingActivity.this.getString(R.string.key_windowFunction), "Hanning");
					ed.putString(SettingActivity.this.getString(R.string.key_threshold), "-60");
					ed.putBoolean(SettingActivity.this.getString(R.string.key_spectrumShowLines), true);

					ed.commit();
					// After the synchronous commit, this pushes the preset sizes into both the
					// summaries and the edit-text fields, so each dialog opens with the new value.
					updateSizeSummaries();
				} else if ("Piano".equals(pref.getEntry())) {

					final SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this).edit();

					ed.putString(SettingActivity.this.getString(R.string.key_sampleRate), "48000");
					ed.putString(SettingActivity.this.getString(R.string.key_fftLen), "8192");
					ed.putString(SettingActivity.this.getString(R.string.key_fftAlgorithm), "fftw");
					ed.putString(SettingActivity.this.getString(R.string.key_frameSize), "100");
					ed.putString(SettingActivity.this.getString(R.string.key_hopSize), "50");
					ed.putString(SettingActivity.this.getString(R.string.key_windowFunction), "Hanning");
					ed.putString(SettingActivity.this.getString(R.string.key_threshold), "-40");
					ed.putBoolean(SettingActivity.this.getString(R.string.key_spectrumShowLines), true);

					ed.commit();
					updateSizeSummaries();
				} else {

					final SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this).edit();

					ed.putString(SettingActivity.this.getString(R.string.key_sampleRate), "48000");
					ed.putString(SettingActivity.this.getString(R.string.key_fftLen), "8192");
					ed.putString(SettingActivity.this.getString(R.string.key_fftAlgorithm), "fftw");
					ed.putString(SettingActivity.this.getString(R.string.key_frameSize), "100");
					ed.putString(SettingActivity.this.getString(R.string.key_hopSize), "50");
					ed.putString(SettingActivity.this.getString(R.string.key_windowFunction), "Hanning");
					ed.putString(SettingActivity.this.getString(R.string.key_threshold), "-40");
					ed.putBoolean(SettingActivity.this.getString(R.string.key_spectrumShowLines), true);

					ed.commit();
					updateSizeSummaries();

				}

			} else if (hopSizeKey.equals(key) || frameSizeKey.equals(key)) {
				final EditTextPreference pref = (EditTextPreference) findPreference(key);
				// The summary comes from the text just edited, so "120" is shown as "120ms".
				pref.setSummary(String.format("%sms", pref.getText()));
			}
		}
	};

	// This is regarding the back button
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity, but the rest of this method still runs, so
		// normalization happens on the way out.
		super.onBackPressed();
		normalizeAnalysisSettings();
	}

	/**
	 * Reads both sizes from storage, using the resource defaults when absent. It caches the two
	 * preference objects in fields and sets each one's "ms" summary and its dialog text.
	 */
	private void updateSizeSummaries() {
		final SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
		frameSizePreference = (EditTextPreference) findPreference(frameSizeKey);
		hopSizePreference = (EditTextPreference) findPreference(hopSizeKey);
		// setSummary Sets the summary for this Preference with a CharSequence.  strings format used
		frameSizePreference.setSummary(String.format("%sms", prefs.getString(frameSizeKey, getString(R.string.frame_size_default))));
		hopSizePreference.setSummary(String.format("%sms", prefs.getString(hopSizeKey, getString(R.string.hop_size_default))));

		// setText Sets the text that is displayed in the edit text within the dialog. This will be saved as the shared preference value when the user
		// clicks the positive button.
		frameSizePreference.setText(prefs.getString(frameSizeKey, getString(R.string.frame_size_default)));
		hopSizePreference.setText(prefs.getString(hopSizeKey, getString(R.string.hop_size_default)));
	}

	/**
	 * Clamps the frame and hop sizes and doubles the FFT length until it holds at least one frame in samples.
	 */
	private void normalizeAnalysisSettings() {
		final SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();

		// Integer.parseInt throws NumberFormatException if the stored sample rate is not a plain
		// integer.
		final int sampleRate = Integer.parseInt(prefs.getString(getString(R.string.key_sampleRate), getString(R.string.sample_rate_default)));

		// Do not allow to set Frame Size to over 1 sec and the Hop Size to over 10 secs
		// A cleared size field is stored as "", which counts as unset.
		final String frameText = prefs.getString(getString(R.string.key_frameSize), "");
		final String hopText = prefs.getString(getString(R.string.key_hopSize), "");
		// An empty size field falls back to the resource default before parsing, so "" does not
		// reach parseInt.
		int frameSize = Integer.parseInt(frameText.isEmpty() ? getString(R.string.frame_size_default) : frameText);
		int hopSize = Integer.parseInt(hopText.isEmpty() ? getString(R.string.hop_size_default) : hopText);

		int fftLen = Integer.parseInt(prefs.getString(getString(R.string.key_fftLen), getString(R.string.fft_len_default)));
		// Only upper caps are applied: frames above 1000 ms become 1000 and hops above 10000 ms
		// become 10000. Smaller values pass unchanged.
		frameSize = frameSize <= 1000 ? frameSize : 1000;
		hopSize = hopSize <= 10000 ? hopSize : 10000;

		// If the Frame size is bigger than the FFT length, make the FFT Length size to be bigger than the FrameSize
		while (((sampleRate * frameSize) / 1000) > fftLen)
			fftLen = fftLen * 2;

		// At this point fftLen holds at least sampleRate*frameSize/1000 samples, using integer
		// division. For example, 48000 Hz and 180 ms need 8640 samples, so 8192 doubles once to
		// 16384. All three values are written back, replacing what the user entered.
		final SharedPreferences.Editor ed = prefs.edit();
		ed.putString(getString(R.string.key_fftLen), String.valueOf(fftLen));
		ed.putString(getString(R.string.key_frameSize), String.valueOf(frameSize));
		ed.putString(getString(R.string.key_hopSize), String.valueOf(hopSize));
		ed.commit();

	}

}
