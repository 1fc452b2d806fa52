/*
 * Drives one audio URL through a Player with a play/pause button, a stop button and a seek bar.
 * The Player is rebuilt with each view in init and given the seek bar. mInitialized records
 * whether the current URL has been handed to playUrl. Later presses only pause or resume, as
 * tracked by mPlaying. Seek bar moves are turned into milliseconds, and the seek happens when the
 * touch ends.
 */
package com.jaltavel.callcenter.audio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.ui.fragment.base.AbsFragment;

public class AudioPlayerFragment extends AbsFragment implements View.OnClickListener {


	@ViewInject(R.id.btnPlay)
	private Button btnPlay;

	@ViewInject(R.id.sbProgress)
	private SeekBar sbProgress;

	@ViewInject(R.id.btnStop)
	private Button btnStop;

	private Player mPlayer;

	private String mUrl;

	/**
	 * False until playUrl has run for the current URL; setUrl and onDestroyView clear it so the
	 * next play loads the URL again.
	 */
	private boolean mInitialized;

	private boolean mPlaying;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_audio_player, null);

		ViewUtils.inject(this, rootView);

		init();

		return rootView;
	}

	private void init() {

		btnStop.setOnClickListener(this);
		btnPlay.setOnClickListener(this);

		// The listener reads mPlayer lazily, so it must not fire before mPlayer is set on the next
		// line.
		sbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());

		mPlayer = new Player(sbProgress);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The player is made with each view, so it goes with it, and the next one loads the URL again
		mPlayer.stop();
		mPlayer.mediaPlayer.release();
		mInitialized = false;
	}

	public void setUrl(String url) {
		mUrl = url;
		mInitialized = false;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnPlay:
			play();
			break;
		case R.id.btnStop:
			stop();
			break;
		}

	}

	/**
	 * The first press after a reset loads and starts the URL; later presses toggle between pause
	 * and resume.
	 */
	private void play() {

		if (!mInitialized) {
			mPlayer.playUrl(mUrl);
			mInitialized = true;
			mPlaying = true;
			btnPlay.setText(R.string.pause);
		} else {

			if (mPlaying) {
				mPlayer.pause();
				btnPlay.setText(R.string.play);
			} else {
				mPlayer.play();
				btnPlay.setText(R.string.pause);
			}

			// Flipped after the branch, so the branch above acts on the state before this press.
			mPlaying = !mPlaying;
		}

	}

	private void stop() {

		mPlayer.stop();
		// The bar is reset by hand, because stop alone leaves it where it was.
		sbProgress.setProgress(0);
		mPlaying = false;
		btnPlay.setText(R.string.play);

	}

	private class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		int progress;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Bar position is scaled to milliseconds; e.g. 50 on a max of 100 for a 200000 ms
			// track gives 50*200000/100 = 100000.
			this.progress = progress * mPlayer.mediaPlayer.getDuration()
					/ seekBar.getMax();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeks only once, on release, to the last value computed while dragging.
			mPlayer.mediaPlayer.seekTo(progress);
		}
	}

}
