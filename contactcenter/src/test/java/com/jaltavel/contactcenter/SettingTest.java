package com.jaltavel.contactcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.jaltavel.contactcenter.ui.activity.LeaderActivity;
import com.normetix.utils.PreferencesProviderWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	@Test
	public void gainBarsReadAndWriteStackPreferencesVersionShows() {
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(RuntimeEnvironment.getApplication());
		// The stack stores a gain g, and its dB value is 10·log10 g. So 10^0.9 ≈ 7.94 is +9.0 dB,
		// and progress (9 + 15) / 0.2 = 120.
		prefs.setPreferenceFloatValue("snd_speaker_level", (float) Math.pow(10, 0.9)); // +9.0 dB
		LeaderActivity leader = AppHost.login();
		AppHost.click(leader, R.id.rlRightTitle);
		Host.runUntil(() -> leader.findViewById(R.id.sbSpeakerLevel) != null, 5000);
		SeekBar speaker = (SeekBar) leader.findViewById(R.id.sbSpeakerLevel);
		SeekBar mic = (SeekBar) leader.findViewById(R.id.sbMicLevel);

		// The bars show the stack's levels: 0 to 150 for -15 to +15 dB in steps of 0.2 dB
		assertEquals(120, speaker.getProgress()); // the nearest step, not one below it
		assertEquals("Speaker volume(9.0dB)", CallJobs.text(leader, R.id.tvSpeakerLevel));
		assertEquals(75, mic.getProgress()); // no level stored: gain 1.0
		assertEquals("Microphone volume(0.0dB)", CallJobs.text(leader, R.id.tvMicLevel));
		assertEquals("Current version: 1.0", CallJobs.text(leader, R.id.tvCurrentVersion));

		// A tap on the mic bar at a third of its width stores that level in the stack's preferences
		tap(mic, 33);
		int progress = mic.getProgress();
		// The touch position can round to the next step on either side, so ±1 is accepted.
		assertTrue(Math.abs(progress - 33) <= 1);
		// Progress p stands for p / 5 − 15 dB. For example, 33 gives −8.4 dB, stored as a gain of
		// 10^−0.84 ≈ 0.145.
		double dB = progress / 5.0 - 15;
		assertEquals(Math.pow(10, dB / 10), prefs.getPreferenceFloatValue("snd_mic_level", 0f), 1e-4);
		assertEquals(String.format("Microphone volume(%.1fdB)", dB), CallJobs.text(leader, R.id.tvMicLevel));
		// The speaker level must stay as it was when only the mic bar changes.
		assertEquals(Math.pow(10, 0.9), prefs.getPreferenceFloatValue("snd_speaker_level", 0f), 1e-4);
	}

	/** A finger down and up on the bar where it shows the given progress. */
	private static void tap(SeekBar bar, int progress) {
		// The bar has no width until layout has run, and the tap position is computed from that
		// width.
		Host.runUntil(() -> bar.getWidth() > 0, 2000);
		int available = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		// x is measured from the left padding. With 300 px usable, no padding and a max of 150,
		// progress 33 lands at x = 66.
		float x = bar.getPaddingLeft() + available * progress / (float) bar.getMax();
		float y = bar.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The finger lifts 50 ms later at the same spot, so this is a tap, not a drag.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.follow();
	}
}
