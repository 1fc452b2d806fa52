/*
 * Wraps a MediaPlayer for streamed audio and keeps a SeekBar in step with it. playUrl prepares
 * asynchronously, and onPrepared calls play, which starts playback and begins a progress loop on
 * the main thread. The loop updates the bar each second and reposts itself only while playing.
 * pause, stop and completion cancel the loop, and buffering updates set the bar's secondary
 * progress.
 */
package com.jaltavel.contactcenter.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.SeekBar;

/**
 * Streams an audio URL with a MediaPlayer and moves a SeekBar with the playback position.
 */
public class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnBufferingUpdateListener {
	private static final String TAG = "Player";
	/**
	 * Milliseconds between progress updates.
	 */
	private static final long PROGRESS_INTERVAL = 1000;

	public MediaPlayer mediaPlayer;

	private SeekBar mSeekBar;
	/**
	 * Bound to the main looper so the SeekBar is always touched on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Runnable mUpdateProgress = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			if (mediaPlayer.isPlaying()) {
				mHandler.postDelayed(this, PROGRESS_INTERVAL);
			}
		}
	};

	public Player(SeekBar seekBar) {
		mSeekBar = seekBar;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
	}

	/**
	 * Loads url and starts playing it once enough has been buffered.
	 */
	public void playUrl(String url) {
		try {
			// reset returns the player to its idle state, where setDataSource is allowed. A
			// failure here is only logged, and onPrepared then never fires.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "playUrl " + url, e);
		}
	}

	public void play() {
		mediaPlayer.start();
		// Removing first keeps repeated play calls from running two progress loops.
		mHandler.removeCallbacks(mUpdateProgress);
		mHandler.post(mUpdateProgress);
	}

	public void pause() {
		mediaPlayer.pause();
		mHandler.removeCallbacks(mUpdateProgress);
	}

	/**
	 * Stops playback, or a load still preparing, and leaves the player ready for playUrl.
	 */
	public void stop() {
		mediaPlayer.reset();
		mHandler.removeCallbacks(mUpdateProgress);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		play();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mHandler.removeCallbacks(mUpdateProgress);
		// The last tick can lag up to a second, so completion sets the bar to its end.
		mSeekBar.setProgress(mSeekBar.getMax());
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Scales 0-100 to the bar: with max 1000, 37% gives 370.
		mSeekBar.setSecondaryProgress(mSeekBar.getMax() * percent / 100);
	}

	private void updateProgress() {
		int duration = mediaPlayer.getDuration();
		if (duration > 0) {
			// Long math avoids int overflow: max 1000 × position 3,000,000 ms is 3e9. Example: max
			// 100, position 45000 and duration 180000 give 25.
			mSeekBar.setProgress((int) ((long) mSeekBar.getMax() * mediaPlayer.getCurrentPosition() / duration));
		}
	}
}
