package com.torranor.tangsong.tools;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;

/**
 * Plays one audio URL and moves the seek bar along. playUrl is called on a background thread, so
 * the seek bar is only touched through a Handler on the main looper.
 */
public class Player {
	public MediaPlayer mediaPlayer;
	private SeekBar skbProgress;
	private Handler handler = new Handler(Looper.getMainLooper());
	// play() comes from onResume before any playUrl: start only a prepared player
	private volatile boolean prepared = false;

	// Every second while playing: progress is the played share of the seek bar's max.
	private Runnable updateProgress = new Runnable() {
		@Override
		public void run() {
			if (mediaPlayer.isPlaying()) {
				int duration = mediaPlayer.getDuration();
				if (duration > 0) {
					skbProgress.setProgress((int) ((long) skbProgress.getMax() * mediaPlayer.getCurrentPosition() / duration));
				}
				handler.postDelayed(this, 1000);
			}
		}
	};

	public Player(SeekBar skbProgress) {
		this.skbProgress = skbProgress;
		mediaPlayer = new MediaPlayer();
	}

	public void playUrl(String url) {
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepare();
			prepared = true;
			play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void play() {
		if (prepared) {
			mediaPlayer.start();
			handler.removeCallbacks(updateProgress);
			handler.post(updateProgress);
		}
	}

	public void pause() {
		mediaPlayer.pause();
	}

	// Ends playback for good (the screen is closing); release() is valid in every state.
	public void stop() {
		handler.removeCallbacks(updateProgress);
		mediaPlayer.release();
	}
}
