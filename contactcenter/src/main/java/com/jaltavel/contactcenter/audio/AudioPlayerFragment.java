/*
 * A fragment with a single play/pause button and a seek bar that plays audio from a URL given by
 * setUrl through a Player bound to the seek bar. The first tap after a new URL hands it to
 * playUrl, later taps toggle between pause and play, and stop resets everything. A drag on the bar
 * is turned into milliseconds and applied when the touch ends.
 */
package com.jaltavel.contactcenter.audio;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.ui.fragment.base.AbsFragment;

public class AudioPlayerFragment extends AbsFragment implements View.OnClickListener {
	@ViewInject(R.id.btnPlay)
	private Button btnPlay;
	@ViewInject(R.id.sbProgress)
	private SeekBar sbProgress;

	private Player mPlayer;
	private String mUrl;
	/**
	 * mInitialized is true once the current URL has been given to the player; setUrl, stop and
	 * onDestroyView clear it, so the next tap loads the URL again.
	 */
	private boolean mInitialized, mPlaying;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_audio_player, null);
		ViewUtils.inject(this, rootView);
		init();
		return rootView;
	}

	private void init() {
		btnPlay.setOnClickListener(this);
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
		default:
			break;
		}
	}

	public void play() {
		// With a null or empty URL a tap does nothing.
		if (!TextUtils.isEmpty(mUrl)) {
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
				mPlaying = !mPlaying;
			}
		}
	}

	// 停止播放
	public void stop() {
		mPlayer.stop();
		btnPlay.setText(R.string.play);
		sbProgress.setProgress(0);

		mInitialized = false;
		// Clearing the URL makes play do nothing until setUrl is called again.
		mUrl = null;
	}

	private class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		int progress;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Maps the bar position to milliseconds, multiplying before dividing in int
			// arithmetic: progress 50 of max 100 on a 200000 ms track gives 50*200000/100 = 100000
			// ms.
			this.progress = progress * mPlayer.mediaPlayer.getDuration() / seekBar.getMax();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The seek happens only on release, to the last position worked out while dragging.
			mPlayer.mediaPlayer.seekTo(progress);
		}
	}

}
