/*
 * Plays one media URI through a MediaPlayer and keeps optional views in step with it: play and
 * pause buttons, a progress bar, elapsed and remaining time texts, a connecting indicator and a
 * loudspeaker toggle. Callers set views and the URI with the chained with* methods, then call
 * build(), which wires click listeners, sets the data source, looping and audio routing. The first
 * play() prepares asynchronously and starts in the prepared callback; later calls start at once.
 * While playing, a Timer posts updateTimerView to the UI thread every updatePeriod ms, and each
 * update schedules the next. cleanup() must come last, since it releases the player and drops the
 * activity.
 */
package unique.packagename.features.audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer {

	/**
	 * Used with S_IN_M by getProgressString to split milliseconds into minutes and seconds.
	 */
	private static final int MS_IN_S = 1000;
	/**
	 * mStateConnect starts here; onChangeState has no case for it, so returning to STATE_NONE
	 * leaves view visibility unchanged.
	 */
	protected static final int STATE_NONE = 0;
	protected static final int STATE_CONNECTING = 1;
	protected static final int STATE_CONNECTED = 2;
	private static final int S_IN_M = 60;

	protected Uri uri;
	/**
	 * Delay in ms between progress refreshes; each refresh is a one-shot task, not a fixed-rate
	 * schedule.
	 */
	private int updatePeriod = 1000;
	protected AudioPlayerListener audioPlayerListener;
	/**
	 * Set to null when updates stop, and scheduleUiUpdate makes a new one, because a cancelled
	 * Timer cannot take new tasks.
	 */
	Timer timer = new Timer();

	protected Activity activity;
	/**
	 * Set by the prepared callbacks and cleared by reset(); play() reads it to choose between
	 * prepareAsync and an immediate start.
	 */
	boolean isPrepared = false;

	/**
	 * Saved by setupPlayerWithLoudSpeaker and restored by cleanupLoudspeaker.
	 */
	private int originalAudioMode;
	private boolean originalSpeakerphoneOn;
	private boolean loopingEnabled;
	private boolean loudspeakerWithoutView;

	protected MediaPlayer mediaPlayer;
	protected AudioManager audioManager;

	private ProgressBar progressBar;
	private TextView progressText;
	private TextView leftText;
	private View play;
	private View pause;
	private View loudspeakerView;
	private View connectingView;
	private int mStateConnect = STATE_NONE;

	/**
	 * errorOnSetDataSource is called for setDataSource failures, player errors and a failing
	 * prepareAsync in play(); onPrepare is called with true by prepare().
	 */
	public interface AudioPlayerListener {
		void onPrepare(boolean isPrepared);

		void onState(int state);
		void errorOnSetDataSource();
	}

	public AudioPlayer(Activity activity) {
		this.activity = activity;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Routes playback to the voice-call stream in communication mode, first saving the current
	 * mode and speakerphone flag for cleanupLoudspeaker.
	 */
	protected void setupPlayerWithLoudSpeaker() {
		if (loudspeakerView != null || loudspeakerWithoutView) {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			originalAudioMode = audioManager.getMode();
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			originalSpeakerphoneOn = audioManager.isSpeakerphoneOn();
		}
	}

	public AudioPlayer withPlayView(View play) {
		this.play = play;
		return this;
	}

	public AudioPlayer withPauseView(View pause) {
		this.pause = pause;
		return this;
	}

	public AudioPlayer withProgressbar(ProgressBar progressBar) {
		this.progressBar = progressBar;
		return this;
	}

	public AudioPlayer withUri(Uri uri) {
		this.uri = uri;
		return this;
	}

	public AudioPlayer withProgressText(TextView progressText) {
		this.progressText = progressText;
		return this;
	}
	
	public AudioPlayer withLeftText(TextView leftText) {
		this.leftText = leftText;
		return this;
	}

	public AudioPlayer withConnectingView(View view) {
		this.connectingView = view;
		return this;
	}

	public AudioPlayer withUpdatePeriodMs(int period) {
		this.updatePeriod = period;
		return this;
	}

	public AudioPlayer withLoudspeaker(LinearLayout viewById) {
		loudspeakerView = viewById;
		return this;
	}

	/**
	 * The Boolean is unboxed here, so null throws NullPointerException.
	 */
	public AudioPlayer withLooping(Boolean looping) {
		loopingEnabled = looping;
		return this;
	}

	/**
	 * withUri must come before this, because setupDataSource reads uri; stream routing runs after
	 * setDataSource.
	 */
	public AudioPlayer build() {
		setupClickListeners();
		setupDataSource();
		setupLoudspeaker();
		setupLooping();
		setupPlayerWithLoudSpeaker();
		return this;
	}

	protected void setupDataSource()  {
		try {
			// Returning false leaves the error unhandled, so the MediaPlayer goes on to its
			// completion handling.
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (audioPlayerListener != null) {
						audioPlayerListener.errorOnSetDataSource();
					}
					return false;
				}
			});
			mediaPlayer.setDataSource(activity, uri);
		} catch (IOException e) {
			// An unreadable source is reported through the same callback as a player error.
			Log.e("Audio Play Exception ", e);
			if (audioPlayerListener != null) {
				audioPlayerListener.errorOnSetDataSource();
			}
		}
		setupLoudspeaker();
	}

	protected void setupClickListeners() {
		if (play != null) {
			play.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					play();
					// Refreshes the loudspeaker view's selected state on each play tap.
					setupLoudspeaker();
				}
			});
		}
		if (pause != null) {
			pause.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pause();
				}
			});
		}
		if (loudspeakerView != null) {
			loudspeakerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickLoudspeaker();
				}
			});
		}
	}

	/**
	 * Pausing first stops the timer and restores the play button before MediaPlayer.reset() drops
	 * the source; isPrepared is cleared so the next play prepares again.
	 */
	public void reset() {
		if (mediaPlayer.isPlaying()) {
			pause();
		}
		setState(STATE_NONE);
		mediaPlayer.reset();
		isPrepared = false;
	}

	/**
	 * After this mediaPlayer and activity are null: updateTimerView and pending timer tasks check
	 * for that, but other calls would fail.
	 */
	public void cleanup() {
		reset();
		cleanupLoudspeaker();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		mediaPlayer.release();
		mediaPlayer = null;
		activity = null;
	}

	private void cleanupLoudspeaker() {
		if (loudspeakerView != null) {
			audioManager.setSpeakerphoneOn(originalSpeakerphoneOn);
			audioManager.setMode(originalAudioMode);
		}
	}

	/**
	 * Shows the connecting view, then on preparation starts and pauses the player, marks it
	 * prepared, switches views to connected and notifies the listener.
	 */
	public void prepare() {
		setState(STATE_CONNECTING);
		mediaPlayer.prepareAsync();
		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				onMpPrepared();
				// start and pause right away so the player is ready at position 0
				mp.start();
				mp.pause();
				isPrepared = true;
				setState(STATE_CONNECTED);
				if (audioPlayerListener != null)
					audioPlayerListener.onPrepare(true);
			}
		});
	}

	/**
	 * Hook run first in each prepared callback, before any start; the video subclass resizes its
	 * surface here.
	 */
	protected void onMpPrepared() {
	}

	public void play() {
		if (!isPrepared) {
			setState(STATE_CONNECTING);
			try {
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
				Log.e("AudioPlayer: play()", e);
				setState(STATE_NONE);
				if (connectingView != null)
					connectingView.setVisibility(View.GONE);
				if (audioPlayerListener != null)
					audioPlayerListener.errorOnSetDataSource();
				return;
			}
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					onMpPrepared();
					isPrepared = true;
					setState(STATE_CONNECTED);
					start();
				}
			});
		} else {
			setState(STATE_CONNECTED);
			start();
		}
	}

	final void onClickLoudspeaker() {
		audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
		setupLoudspeaker();
	}

	protected void setupLoudspeaker() {
		if (loudspeakerView != null) {
			Log.d("AudioPlayer setupLoudspeaker isSpeakerphoneOn: "
					+ audioManager.isSpeakerphoneOn());
			loudspeakerView.setSelected(audioManager.isSpeakerphoneOn());
		}
	}

	public void setupLooping() {
		mediaPlayer.setLooping(loopingEnabled);
	}

	/**
	 * updateTimerView begins the refresh chain, which only continues while isPlaying() is true.
	 */
	final void start() {
		mediaPlayer.start();
		updateTimerView();
		setPlayingFromUiThread(true);
	}

	/**
	 * Needed because callers include the Timer thread.
	 */
	private void setPlayingFromUiThread(final boolean playing) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setPlaying(playing);
			}
		});
	}

	final void setPlaying(boolean playing) {
		if (play != null)
			play.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pause != null)
			pause.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Stops the refresh chain before pausing so no update reschedules itself.
	 */
	final void pause() {
		stopUiUpdates();
		mediaPlayer.pause();
	}

	private void stopUiUpdates() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		setPlayingFromUiThread(false);
	}

	/**
	 * Example: 75500 ms gives 75 s, so 1 minute and 15 seconds, "1m 15s"; 5000 ms gives "05s" with
	 * no minute part.
	 */
	private String getProgressString(int progressMs) {
		StringBuilder sb = new StringBuilder(5);
		int timeS = progressMs / MS_IN_S;
		int progressM = timeS / S_IN_M;
		int progressS = timeS % S_IN_M;
		if (progressM > 0) {
			sb.append(progressM).append("m ");
		}
		if (progressS < 10) {
			sb.append("0");
		}
		sb.append(progressS).append("s");
		return sb.toString();
	}

	/**
	 * Progress is a percentage: 30000 ms of 120000 gives 25 and remaining text "-1m 30s"; a zero
	 * duration leaves progress at 0.
	 */
	final void updateTimerView() {
		if (mediaPlayer == null) {
			return;
		}
		boolean isOngoing = mediaPlayer.isPlaying();
		float progress = 0;
		int currentPosition = mediaPlayer.getCurrentPosition();
		int duration = mediaPlayer.getDuration();
		if (duration != 0) {
			progress = ((float) currentPosition) / duration * 100;
		}
		if (progressBar != null) {
			progressBar.setProgress((int) progress);
		}
		Log.d("AudioPlayer updateTimerView() isOngoing: " + isOngoing
				+ " duration: " + duration + " progress: " + progress
				+ " currentPosition: " + currentPosition);
		if (progressText != null)
			progressText.setText(getProgressString(currentPosition));
		if (leftText != null)
			leftText.setText("-" + getProgressString(duration - currentPosition));
		// Each update schedules exactly one more, so the chain ends on the first update after
		// playback stops.
		if (isOngoing) {
			scheduleUiUpdate();
		}
		// Near the end, for example at 99.2, the buttons switch back to play.
		if (progress >= 99.f) {
			setPlayingFromUiThread(false);
		}
	}

	/**
	 * onChangeState runs only on a real change, so repeated STATE_CONNECTED calls do not touch
	 * views again.
	 */
	final void setState(int state) {
		if (mStateConnect != state) {
			onChangeState(state);
		}
		mStateConnect = state;
	}

	/**
	 * One-shot task after updatePeriod that hops to the UI thread; a null activity after cleanup
	 * skips the update.
	 */
	private void scheduleUiUpdate() {
		if (timer == null) {
			timer = new Timer();
		}
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							updateTimerView();
						}
					});
				}
			}
		}, updatePeriod);
	}

	/**
	 * Connecting hides progress views and loudspeaker and shows the connecting view; connected
	 * does the reverse.
	 */
	protected void onChangeState(int state) {
		switch (state) {
		case STATE_CONNECTING:
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			if (progressText != null)
				progressText.setVisibility(View.GONE);
			if (leftText != null)
				leftText.setVisibility(View.GONE);
			if (connectingView != null)
				connectingView.setVisibility(View.VISIBLE);
			if (loudspeakerView != null)
				loudspeakerView.setVisibility(View.GONE);
			break;
		case STATE_CONNECTED:
			if (progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
			if (progressText != null)
				progressText.setVisibility(View.VISIBLE);
			if (leftText != null)
				leftText.setVisibility(View.VISIBLE);
			if (connectingView != null)
				connectingView.setVisibility(View.GONE);
			if (loudspeakerView != null)
				loudspeakerView.setVisibility(View.VISIBLE);
			break;

		}
	}

	public boolean isPrepared() {
		return isPrepared;
	}
}
