/*
 * Records mono 16-bit microphone audio on a background thread while Run is checked, and cuts it
 * into overlapping frames. Each frame gets a Hanning window and an FFT, and when the strongest bin
 * clears a threshold, its frequency and note name are shown. startAnalysis reads the preferences
 * and starts the recorder and the thread, the thread loops through read, the spectrum and show,
 * and stopAnalysis ends it. The volatile running flag is shared by all three: it ends the read
 * loop and gates the UI updates posted from the thread.
 */
package com.vellatro.audioanalyzer.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.vellatro.soundanalyzer.R;

import org.jtransforms.fft.DoubleFFT_1D;

public class AnalyzerActivity extends Activity {
	private static final String[] NOTES = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };

	TextView tvPeak, tvNote;
	private Unbinder unbinder;
	private AudioRecord recorder;
	private Thread analysis;
	private volatile boolean running;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_analyzer);
		unbinder = ButterKnife.bind(this);
		// The microphone is granted at run time on Android 6 and later.
		requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 0);
	}

	@Override
	protected void onDestroy() {
		stopAnalysis();
		unbinder.unbind();
		super.onDestroy();
	}

	void onSettingClick() {
		startActivity(new Intent(this, SettingActivity.class));
	}

	void onRunCheckedChanged(final boolean isChecked) {
		if (isChecked) {
			startAnalysis();
		} else {
			stopAnalysis();
		}
	}

	/**
	 * Preferences hold these values as strings, so the stored or default text is parsed, and a
	 * non-numeric value throws NumberFormatException.
	 */
	private int intSetting(final int keyId, final int defaultId) {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(keyId), getString(defaultId)));
	}

	private void startAnalysis() {
		final int sampleRate = intSetting(R.string.key_sampleRate, R.string.sample_rate_default);
		// Milliseconds become samples: at 48000 Hz a 100 ms frame is 4800 samples and a 50 ms hop
		// is 2400.
		final int frameLen = sampleRate * intSetting(R.string.key_frameSize, R.string.frame_size_default) / 1000;
		final int hopLen = sampleRate * intSetting(R.string.key_hopSize, R.string.hop_size_default) / 1000;
		// fftLen must be at least frameLen, as the frame is copied into an fftLen array, and the
		// entries past the frame stay zero as padding.
		final int fftLen = intSetting(R.string.key_fftLen, R.string.fft_len_default);
		final int threshold = intSetting(R.string.key_threshold, R.string.threshold_default);

		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
		recorder.startRecording();
		running = true;
		analysis = new Thread(new Runnable() {
			@Override
			public void run() {
				final DoubleFFT_1D fft = new DoubleFFT_1D(fftLen);
				// Holds a frame, or a whole hop when the hop is longer; the frame is always its last frameLen samples.
				final short[] samples = new short[Math.max(frameLen, hopLen)];
				int start = 0;
				while (read(samples, start)) {
					final double[] spectrum = new double[fftLen];
					double windowSum = 0;
					for (int i = 0; i < frameLen; i++) {
						final double hanning = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (frameLen - 1));
						spectrum[i] = hanning * samples[samples.length - frameLen + i];
						windowSum += hanning;
					}
					fft.realForward(spectrum);
					// Bin 0 is skipped so the DC level is never the peak, and the loop stops below
					// fftLen / 2 because that bin's index 2k + 1 would fall outside the array.
					int peak = 1;
					for (int k = 2; k < fftLen / 2; k++) {
						if (magnitude(spectrum, k) > magnitude(spectrum, peak)) peak = k;
					}
					// A full-scale sine peaks at half the window's sum times 32768, which reads 0 dB.
					if (20 * Math.log10(magnitude(spectrum, peak) / (16384 * windowSum)) >= threshold) {
						// Bins are sampleRate / fftLen apart: at 48000 Hz and 16384 points, bin
						// 150 is 439.45 Hz.
						show(peak * (double) sampleRate / fftLen);
					}
					// The samples that the next frame shares with this one move to the front.
					System.arraycopy(samples, hopLen, samples, 0, samples.length - hopLen);
					// With a 4800-sample frame and a 2400-sample hop, 2400 samples are kept and
					// the next read fills from index 2400; when the hop is at least the frame,
					// nothing is kept and start is 0.
					start = samples.length - hopLen;
				}
			}
		});
		analysis.start();
	}

	/**
	 * Fills samples from start on; false once Run is unchecked or the recorder fails.
	 */
	private boolean read(final short[] samples, final int start) {
		// AudioRecord.read may return fewer samples than asked, so it is called until the array is
		// full, and a negative count is an error code.
		for (int n = start; n < samples.length;) {
			final int count = recorder.read(samples, n, samples.length - n);
			if (count < 0 || !running) return false;
			n += count;
		}
		// running is checked again so that a stop during the last read ends the loop instead of
		// analysing one more frame.
		return running;
	}

	// realForward stores bin k as its real part at 2k and its imaginary part at 2k + 1.
	private static double magnitude(final double[] spectrum, final int k) {
		return Math.hypot(spectrum[2 * k], spectrum[2 * k + 1]);
	}

	private void show(final double frequency) {
		// MIDI numbering: A4 = 440 Hz is 69, one step a semitone, octaves start at C.
		final int midi = (int) Math.round(69 + 12 * Math.log(frequency / 440) / Math.log(2));
		// floorMod and floorDiv keep negative numbers in range: 440 Hz gives 69, NOTES[9] is A and
		// 69 / 12 - 1 is 4, so A4; 261.6 Hz gives 60, so C4.
		final String note = NOTES[Math.floorMod(midi, 12)] + (Math.floorDiv(midi, 12) - 1);
		final String peak = String.format("%.1f Hz", frequency);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A frame that arrives after Run is unchecked is dropped, as the views may be unbound.
				if (running) {
					tvPeak.setText(peak);
					tvNote.setText(note);
				}
			}
		});
	}

	private void stopAnalysis() {
		// There is nothing to stop if the analysis never started, as when the activity is
		// destroyed with Run unchecked.
		if (analysis == null) return;
		// running is cleared before stop() so the unblocked read returns false, and the thread is
		// joined before release() so it never reads a released recorder.
		running = false;
		// stop() also ends a read that waits for samples, so the join is short.
		recorder.stop();
		try {
			analysis.join();
		} catch (final InterruptedException e) {
			// The interrupt flag is restored, and the recorder is still released.
			Thread.currentThread().interrupt();
		}
		recorder.release();
		recorder = null;
		analysis = null;
	}
}
