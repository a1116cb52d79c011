package com.mivorio.dev513556.app519050;

import android.content.Context;
import android.content.Intent;
import android.widget.SeekBar;

/**
 * A station screen's seek bar: where the user lets go of it, the same share of the track is
 * played from, through the audio service's seek action.
 */
abstract class AudioSeekListener implements SeekBar.OnSeekBarChangeListener
{
	/** The bound audio service while it plays the screen's own playlist, otherwise null. */
	abstract AudioService getAudioService();

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	{
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar)
	{
		AudioService audioService = getAudioService();
		int duration = audioService != null ? audioService.getDuration() : -1;
		if (duration > 0 && bar.getMax() > 0)
		{
			Context context = bar.getContext();
			Intent seekIntent = new Intent(audioService.getSeekAction(), null, context, audioService.getClass());
			seekIntent.putExtra(AudioService.EXTRA_SEEK_POSITION, (int)((long)bar.getProgress() * duration / bar.getMax()));
			context.startService(seekIntent);
		}
	}
}
