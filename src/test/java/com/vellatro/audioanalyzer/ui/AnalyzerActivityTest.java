/*
 * Drives the activity under Robolectric with a ShadowAudioRecord source that feeds a synthetic
 * sine, then checks the peak and note text, the threshold and the settings button. runOnTone sets
 * the source, checks Run and waits on a counter that the analysis thread advances. It then drains
 * the main looper so the posted UI updates land while running is still true, and unchecks Run.
 * tearDown clears the source so the next test's recorder starts fresh.
 */
package com.vellatro.audioanalyzer.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import java.util.concurrent.atomic.AtomicInteger;

import com.vellatro.soundanalyzer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AnalyzerActivityTest {

	private final AnalyzerActivity activity = Robolectric.setupActivity(AnalyzerActivity.class);

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	/** Runs the analysis on a sine until a few frames are read, then lets the UI show what it found. */
	private void runOnTone(final double frequency, final double amplitude) throws InterruptedException {
		// Written by the analysis thread, read here.
		final AtomicInteger read = new AtomicInteger();
		final ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(final short[] data, final int offset, final int size, final boolean isBlocking) {
				for (int i = 0; i < size; i++) {
					// The counter is shared across reads, so the sine stays continuous from one
					// read to the next; it is generated as if at 48000 Hz.
					data[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * frequency * read.getAndIncrement() / 48000));
				}
				return size;
			}
		};
		ShadowAudioRecord.setSourceProvider(record -> source);
		final CheckBox run = activity.findViewById(R.id.chbRun);
		run.setChecked(true);
		while (read.get() < 48000) Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
		run.setChecked(false);
	}

	@Test
	public void launcherShowsPeakAndNoteOfTone() throws InterruptedException {
		final Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		assertEquals(AnalyzerActivity.class.getName(), launch.getComponent().getClassName());
		runOnTone(440, 16384);
		// The shown frequency is a bin's, k × sampleRate / fftLen, e.g. 150 × 48000 / 16384 =
		// 439.45, not 440.
		assertEquals("439.5 Hz", activity.tvPeak.getText().toString());
		assertEquals("A4", activity.tvNote.getText().toString());
	}

	@Test
	public void skipsToneBelowThreshold() throws InterruptedException {
		// This is an amplitude of about 104, 50 dB below full scale; the threshold must reject it,
		// which leaves both texts empty.
		runOnTone(440, 32768 * Math.pow(10, -50 / 20.0));
		assertEquals("", activity.tvPeak.getText().toString());
		assertEquals("", activity.tvNote.getText().toString());
	}

	@Test
	public void settingButtonOpensSettings() {
		activity.findViewById(R.id.btnSetting).performClick();
		final Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
		// ButterKnife's debounce is re-enabled by a posted task; run it so later clicks go through.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
