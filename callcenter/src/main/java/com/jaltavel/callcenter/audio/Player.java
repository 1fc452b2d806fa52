/*
 * Streams a URL through one reused MediaPlayer and drives a SeekBar from it. playUrl resets the
 * player and prepares it asynchronously. onPrepared sets mPrepared and starts playback through
 * play(). play, pause and stop do nothing until mPrepared is true. While playing, a main-thread
 * Runnable reposts itself every second to move the main progress. Buffering callbacks move the
 * secondary progress, and completion pins the bar at its maximum.
 */
package com.jaltavel.callcenter.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.SeekBar;

import java.io.IOException;

/**
 * Streams audio from a URL with MediaPlayer and moves the SeekBar along with the playback
 * position (checked once a second while playing).
 */
public class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnBufferingUpdateListener {
	private static final long PROGRESS_INTERVAL = 1000;

	public MediaPlayer mediaPlayer;
	private SeekBar mSeekBar;
	/**
	 * False from playUrl until onPrepared, so control calls made while preparing are ignored.
	 */
	private boolean mPrepared;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Keeps reposting itself even while paused, only skipping the update, until removeCallbacks
	 * stops the chain.
	 */
	private Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			if (mPrepared && mediaPlayer.isPlaying()) {
				int duration = mediaPlayer.getDuration();
				if (duration > 0) {
					// Uses long arithmetic because max times position can overflow int: max 1000
					// at 3,000,000 ms gives 3e9.
					mSeekBar.setProgress((int) ((long) mSeekBar.getMax() * mediaPlayer.getCurrentPosition() / duration));
				}
			}
			mHandler.postDelayed(this, PROGRESS_INTERVAL);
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
	 * Starts loading url; playback begins once it is prepared.
	 */
	public void playUrl(String url) {
		mHandler.removeCallbacks(mProgressUpdater);
		mPrepared = false;
		try {
			// reset() makes the player reusable from any previous state before the new data source
			// is set.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			Log.w("Player", "playUrl " + url, e);
		} catch (IllegalArgumentException e) {
			Log.w("Player", "playUrl " + url, e);
		} catch (IllegalStateException e) {
			Log.w("Player", "playUrl " + url, e);
		}
	}

	public void play() {
		if (mPrepared) {
			mediaPlayer.start();
			// Removes before posting so that repeated play() calls never run two updater chains.
			mHandler.removeCallbacks(mProgressUpdater);
			mHandler.post(mProgressUpdater);
		}
	}

	public void pause() {
		if (mPrepared && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	/**
	 * Stops at the start of the track; play() starts it again from there.
	 */
	public void stop() {
		mHandler.removeCallbacks(mProgressUpdater);
		if (mPrepared) {
			mediaPlayer.pause();
			mediaPlayer.seekTo(0);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		play();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mHandler.removeCallbacks(mProgressUpdater);
		mSeekBar.setProgress(mSeekBar.getMax());
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// percent runs from 0 to 100; with a max of 200, 45% gives 90.
		mSeekBar.setSecondaryProgress(mSeekBar.getMax() * percent / 100);
	}
}
