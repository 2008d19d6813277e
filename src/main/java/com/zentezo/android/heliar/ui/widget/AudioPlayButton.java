/*
 * Shows a play/stop toggle button that plays one audio file by path through a MediaPlayer. The
 * button listens to its own clicks and to the player's completion. The isPlaying flag decides
 * whether a click starts or stops playback. stopPlaying, onCompletion and the stop branch of
 * onClick each put the icon, label and flag back into the play state. The path must be set with
 * setAudioFilename before the first click.
 */
package com.zentezo.android.heliar.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;

import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.utils.ContextFactory;

import java.io.IOException;

public class AudioPlayButton extends Button implements View.OnClickListener,
		MediaPlayer.OnCompletionListener {
	/**
	 * Pixel bounds given to setBounds, so the icon is drawn 30 by 30 whatever the drawable's own
	 * size.
	 */
	private static final int ICON_HEIGHT = 30;
	private static final int ICON_WIDTH = 30;
	/**
	 * Set by a start click and cleared by stop or completion; onClick reads it to choose its
	 * branch.
	 */
	private boolean isPlaying = false;
	private MediaPlayer mplayer;
	private String audioFilename;

	public AudioPlayButton(Context context) {
		super(context);

		setText(R.string.outline_frame_render_play_button);
		setIcon(R.drawable.play);
		isPlaying = false;

		this.setOnClickListener(this);

	}

	public String getAudioFilename() {
		return audioFilename;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	/**
	 * Does nothing while the flag is false, so a call after completion or a second call never
	 * touches the already released player.
	 */
	public void stopPlaying() {
		if (isPlaying()) {
			setIcon(R.drawable.play);
			this.setText(R.string.outline_frame_render_play_button);
			if (mplayer != null) {
				mplayer.stop();
				mplayer.release();
			}
			isPlaying = false;
		}
	}

	public void setAudioFilename(String audioFilename) {
		this.audioFilename = audioFilename;
	}

	/**
	 * The player calls this at the end of playback; it releases that player and resets the button
	 * so the next click builds a new one.
	 */
	public void onCompletion(MediaPlayer mp) {
		mp.release();
		this.setText(R.string.outline_frame_render_play_button);
		setIcon(R.drawable.play);
		isPlaying = false;
	}

	public void onClick(View v) {
		// The cast relies on the click coming from this button, which registered itself as the
		// listener in the constructor.
		Button btn = (Button) v;
		if (!isPlaying) {
			setIcon(R.drawable.stop);

			btn.setText(R.string.outline_frame_render_stop_button);

			try {
				// A new player is created on every start; the previous one was released when it
				// stopped or completed.
				mplayer = new MediaPlayer();

				mplayer.setDataSource(audioFilename);
				mplayer.setOnCompletionListener(this);
				// prepare is synchronous and returns only when the file is ready, so start can
				// follow at once; a bad path surfaces as one of the exceptions caught below.
				mplayer.prepare();
				mplayer.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			isPlaying = true;

		} else {

			setIcon(R.drawable.play);

			btn.setText(R.string.outline_frame_render_play_button);
			if (mplayer != null) {
				mplayer.stop();
				mplayer.release();
			}
			isPlaying = false;

		}
	}
	
	/**
	 * Loads the drawable through ContextFactory's shared instance and puts it above the text;
	 * setCompoundDrawables uses the drawable's own bounds, so setBounds must run first or nothing
	 * sensible is drawn.
	 */
	private void setIcon(int resId){
		Drawable img = ContextFactory.getInstance().getResources().getDrawable(resId);  
        img.setBounds(0, 0, ICON_WIDTH, ICON_HEIGHT);  
        this.setCompoundDrawables(null, img, null, null);  
	}
}
