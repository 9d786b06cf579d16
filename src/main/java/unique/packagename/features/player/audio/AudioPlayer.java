/*
 * Wraps one Android MediaPlayer for a single Uri and keeps optional views in step with playback:
 * play and pause buttons, a progress bar, time labels, a connecting view and a loudspeaker toggle.
 * Callers attach views and options with the chained with* setters and then call build(), which
 * wires clicks, sets the data source and applies looping and audio routing. prepare() or play()
 * then prepares asynchronously. The connection state moves between STATE_NONE, STATE_CONNECTING
 * and STATE_CONNECTED through setState, which changes view visibility and tells the listener.
 * While playing, updateTimerView reschedules itself through one-shot Timer tasks posted back to
 * the UI thread, and cleanup() restores the saved audio settings and releases the player.
 */
package unique.packagename.features.player.audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class AudioPlayer {

    /**
     * onState gets a STATE_ constant only when the state actually changes. errorOnSetDataSource
     * fires when setting the data source throws IOException. onPrepare(true) comes from the
     * prepare() callback, and onPrepare(false) comes when prepareAsync throws or an error arrives
     * before preparation.
     */
    public interface AudioPlayerListener {
        void onState(int state);
        void errorOnSetDataSource();
        void onPrepare(boolean success);
    }

    private static final int MS_IN_S = 1000;
    private static final int S_IN_M = 60;

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    protected Activity activity;
    /**
     * Saved by setupPlayerWithLoudSpeaker before it changes them and written back by
     * cleanupLoudspeaker, in both cases only when loudspeaker routing is in use.
     */
    private boolean originalSpeakerphoneOn;
    private int originalAudioMode;

    private View play, pause;
    protected ProgressBar progressBar;
    protected TextView progressText;
    protected TextView leftText;
    protected MediaPlayer mediaPlayer;
    protected Handler mHandler = new Handler();
    /**
     * Delay in milliseconds between timer-driven refreshes while playing. It is read on each
     * scheduling, so changing it takes effect on the next tick.
     */
    private int updatePeriod = 1000;
    protected AudioManager audioManager;
    protected View loudspeakerView;
    /**
     * Uses voice-call routing with the speakerphone forced on at build time, with no toggle view.
     */
    private boolean loudspeakerWithoutView;
    protected AudioPlayerListener audioPlayerListener;
    protected TextView currentTime;
    protected TextView leftTime;
    protected TextView durationText;
    MediaPlayer.OnCompletionListener mCustomCompletionListener;
    /**
     * Created lazily by scheduleUiUpdate; cancelled and set to null by stopUiUpdates.
     */
    Timer timer;
    protected Uri uri;
    /**
     * Set true in the prepared callbacks and cleared by reset(); play() uses it to decide whether
     * to prepare first.
     */
    protected boolean isPrepared = false;
    private boolean loopingEnabled;
    private int mStateConnect = STATE_NONE;

    protected View connectingView;

    /**
     * Starts on the music stream. setupPlayerWithLoudSpeaker may switch it to the voice-call
     * stream, which MediaPlayer only honours before preparation.
     */
    public AudioPlayer(Activity activity) {
        this.activity = activity;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    protected void setupPlayerWithLoudSpeaker() {
        if (loudspeakerView != null || loudspeakerWithoutView) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            originalAudioMode = audioManager.getMode();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            originalSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        }
        if (loudspeakerWithoutView) {
            setLoudspeakerOn(true);
        }
    }

    /**
     * These setters only store values that build() and the later calls read, so they must be
     * called before build() to affect wiring or the data source.
     */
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

    public AudioPlayer withCurrentAndLeftTime(TextView currentTime, TextView leftTime) {
        this.currentTime = currentTime;
        this.leftTime = leftTime;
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

    public AudioPlayer withDurationText(TextView durationText) {
        this.durationText = durationText;
        return this;
    }

    public AudioPlayer withConnectingView(View connectingView) {
        this.connectingView = connectingView;
        return this;
    }

    public AudioPlayer withUpdatePeriodMs(int updatePeriod) {
        this.updatePeriod = updatePeriod;
        return this;
    }

    public AudioPlayer withLoudspeaker(LinearLayout loudspeakerView) {
        this.loudspeakerView = loudspeakerView;
        return this;
    }

    public AudioPlayer withLooping(Boolean loopingEnabled) {
        this.loopingEnabled = loopingEnabled;
        return this;
    }

    public AudioPlayer withLoudspeakerWithoutView(boolean loudspeaker) {
        this.loudspeakerWithoutView = loudspeaker;
        return this;
    }

    public AudioPlayer withAudioPlayerListener(AudioPlayerListener
                                                       audioPlayerListener) {
        this.audioPlayerListener = audioPlayerListener;
        return this;
    }


    /**
     * value is a percentage of the duration. For example, with a duration of 200000 ms and value
     * 25, the player seeks to 50000 ms; if it reports that position, the labels show "50s" and
     * "-2m 30s".
     */
    public void startFromPosiotn(int value) {
        float f = (float) mediaPlayer.getDuration() * value / 100.0F;
        int currentPosition = (int) f;
        mediaPlayer.seekTo(currentPosition);
        if (progressText != null)
            progressText.setText(getProgressString(mediaPlayer.getCurrentPosition()));
        if (leftText != null)
            leftText.setText("-" + getProgressString(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()));


    }


    /**
     * Does not prepare; the caller must still call prepare() or play(). Audio routing comes last,
     * after the data source and looping are set.
     */
    public AudioPlayer build() {
        setupClickListeners();
        setupDataSource();
        setupLoudspeaker();
        setupLooping();
        setupPlayerWithLoudSpeaker();
        return this;
    }

    /**
     * On IOException the player stays without a data source, so any later prepare attempt fails.
     */
    protected void setupDataSource() {
        try {
            mediaPlayer.setDataSource(activity, uri);
        } catch (IOException e) {
            Log.e("Audio Play Exception ", e);
            if (audioPlayerListener != null) {
                audioPlayerListener.errorOnSetDataSource();
            }
        }
        // Syncs the toggle's selected state with the system speakerphone even if setting the
        // source failed.
        setupLoudspeaker();
    }

    protected void setupClickListeners() {
        if (play != null) {
            // Playing also re-syncs the loudspeaker toggle, since the routing may have changed
            // since build.
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play();
                    setupLoudspeaker();
                }
            });
        }
        if (pause != null) {
            pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pause();
                }
            });
        }
        if (loudspeakerView != null) {
            loudspeakerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickLoudspeaker();
                }
            });
        }
    }

    /**
     * Pausing first cancels the timer and flips the buttons. After MediaPlayer.reset the player is
     * idle and needs a new data source before it can be prepared again.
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
     * mediaPlayer and activity become null here. Methods such as play() or isPlaying() use
     * mediaPlayer without a check, so the instance must not be used afterwards.
     */
    public void cleanup() {
        reset();
        cleanupLoudspeaker();
        mCustomCompletionListener = null;
        mediaPlayer.release();
        mediaPlayer = null;
        activity = null;
    }

    private void cleanupLoudspeaker() {
        if (loudspeakerView != null || loudspeakerWithoutView) {
            audioManager.setSpeakerphoneOn(originalSpeakerphoneOn);
            audioManager.setMode(originalAudioMode);
        }
    }

    /**
     * Unlike play(), the prepared callback here does not start playback. Its updateTimerView call
     * shows the duration and position 0 once, and does not reschedule because nothing is playing.
     */
    public void prepare() {
        setState(STATE_CONNECTING);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onMpPrepared();
                isPrepared = true;
                updateTimerView();
                setState(STATE_CONNECTED);
                if (audioPlayerListener != null) {
                    audioPlayerListener.onPrepare(true);
                }
            }
        });
        mediaPlayer.setOnErrorListener(getOnErrorListener());
        try {
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("AudioPlayer: prepare()", e);
            if (audioPlayerListener != null) {
                audioPlayerListener.onPrepare(false);
            }
        }
    }

    /**
     * Hook run inside the prepared callback before isPrepared is set; subclasses override it, for
     * example to resize a video surface.
     */
    protected void onMpPrepared() {

    }

    /**
     * When not yet prepared, playback starts from the prepared callback. That callback replaces
     * any listener set by prepare() and does not call onPrepare.
     */
    public void play() {
        if (!isPrepared) {
            setState(STATE_CONNECTING);
            try {
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                Log.e("AudioPlayer: play()", e);
                setState(STATE_NONE);
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer p) {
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


    /**
     * Reports onPrepare(false) only while not prepared. Returning false makes MediaPlayer also
     * call its completion listener, if start() has set one, so the UI is finished too.
     */
    private MediaPlayer.OnErrorListener getOnErrorListener() {
        return new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                setState(STATE_NONE);
                if (!isPrepared && audioPlayerListener != null) {
                    audioPlayerListener.onPrepare(false);
                }
                return false;
            }
        };
    }

    /**
     * The custom listener runs before the timer is stopped, the play button is shown and the bar
     * is set to 100.
     */
    private MediaPlayer.OnCompletionListener getOnCompletionListener() {
        return new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mCustomCompletionListener != null) {
                    mCustomCompletionListener.onCompletion(mp);
                }
                setUIFinished();
                Log.d("AudioPlayer: onCompletion");
            }
        };
    }

    public void setCustomOncompletionListener(MediaPlayer.OnCompletionListener listener) {
        mCustomCompletionListener = listener;
    }

    /**
     * Toggles against the current system speakerphone state rather than a stored flag, so changes
     * made elsewhere are respected.
     */
    final void onClickLoudspeaker() {
        boolean isSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        setLoudspeakerOn(!isSpeakerPhoneOn);

    }

    private void setLoudspeakerOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
        setupLoudspeaker();
    }

    protected void setupLoudspeaker() {
        if (loudspeakerView != null) {
            Log.d("AudioPlayer setupLoudspeaker isSpeakerphoneOn: " + audioManager.isSpeakerphoneOn());
            loudspeakerView.setSelected(audioManager.isSpeakerphoneOn());
        }
    }

    public void setupLooping() {
        mediaPlayer.setLooping(loopingEnabled);
    }

    /**
     * The player is already playing when updateTimerView runs, so that call starts the periodic
     * refresh chain.
     */
    protected void start() {
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(getOnCompletionListener());
        updateTimerView();
        setPlayingFromUiThread(true);
    }

    /**
     * Visibility changes must run on the UI thread; posting lets this be reached from any thread.
     */
    private void setPlayingFromUiThread(final boolean isPlaying) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPlaying(isPlaying);
            }
        });
    }

    /**
     * Keeps exactly one of the play and pause buttons visible when both are set.
     */
    final void setPlaying(boolean isPlaying) {
        if (play != null) {
            play.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pause != null) {
            pause.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stopping the timer first means no refresh runs after playback stops.
     */
    public void pause() {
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
     * Formats truncated whole seconds, leaving out minutes under 60 s. For example, 65000 ms gives
     * "1m 05s" and 7000 ms gives "07s".
     */
    private String getProgressString(int progressMs) {
        StringBuilder result = new StringBuilder(5);
        int durationSeconds = progressMs / MS_IN_S;
        int minutes = durationSeconds / S_IN_M;
        int seconds = durationSeconds % S_IN_M;
        if (minutes > 0) {
            result.append(minutes).append("m ");
        }
        if (seconds < 10) {
            result.append("0");
        }
        result.append(seconds).append("s");
        return result.toString();
    }

    /**
     * Progress is a percentage: 30000 ms of 120000 ms gives 25. A zero duration leaves it at 0
     * instead of dividing by zero.
     */
    final void updateTimerView() {
        if (mediaPlayer != null) {
            boolean isOngoing = mediaPlayer.isPlaying();
            int currentPosition = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();
            float progress = 0;
            if (duration != 0) {
                progress = (float) currentPosition / (float) duration * 100;
            }

            if (progressBar != null) {
                progressBar.setProgress((int) progress);
            }
            Log.d("AudioPlayer updateTimerView() isOngoing: " + isOngoing
                    + " duration: " + duration + " progress: " + progress + " currentPosition: " + currentPosition);

            if (currentTime != null)
                currentTime.setText(updateAttachmentDuration(currentPosition));
            if (leftTime != null)
                leftTime.setText("-" + updateAttachmentDuration(duration - currentPosition));

            if (progressText != null) {
                progressText.setText(getProgressString(currentPosition));
            }
            if (leftText != null) {
                leftText.setText("-" + getProgressString(duration - currentPosition));
            }

            setupDurationTime();

            // Rescheduling only while playing makes the chain end by itself after pause or
            // completion.
            if (isOngoing) {
                scheduleUiUpdate();
            }
        }
    }

    /**
     * Formats as m:ss with unbounded minutes: 125000 ms gives "2:05" and 3720000 ms gives "62:00".
     */
    public String updateAttachmentDuration(int milis) {
        int secs = milis / 1000;
        int min = secs / 60;
        secs = secs % 60;

        String timeString = Integer.toString(min) + ":";

        if (secs < 10) {
            timeString += "0" + Integer.toString(secs);
        } else
            timeString += Integer.toString(secs);

        return timeString;
    }

    /**
     * The bar is forced to 100 because the last tick may have stopped short of the end.
     */
    final void setUIFinished() {
        stopUiUpdates();
        if (progressBar != null) {
            progressBar.setProgress(100);
        }
    }

    private void setupDurationTime() {
        if (durationText != null) {
            durationText.setText(getProgressString(mediaPlayer.getDuration()));
        }
    }

    /**
     * Callbacks fire only on a real change, so repeated calls with the same state, such as
     * CONNECTED from play() twice, are silent.
     */
    final void setState(int stateConnected) {
        if (mStateConnect != stateConnected) {
            onChangeState(stateConnected);
            onStateListener(stateConnected);
        }
        mStateConnect = stateConnected;

    }

    /**
     * Each task runs once after updatePeriod ms, and the next one is scheduled by updateTimerView
     * itself. Timer runs tasks on its own thread, so the refresh is posted to the UI thread.
     */
    private void scheduleUiUpdate() {
        if (timer == null) {
            timer = new Timer();
        }

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // activity becomes null in cleanup(), so a tick that is already pending skips the
                // refresh.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            updateTimerView();

                        }
                    });
                }
            }
        };
        timer.schedule(timerTask, updatePeriod);
    }

    private void onStateListener(int stateConnected) {
        if (audioPlayerListener != null) {
            audioPlayerListener.onState(stateConnected);
        }
    }

    /**
     * STATE_NONE falls through both cases and leaves visibility as it was.
     */
    protected void onChangeState(int stateConnected) {
        switch (stateConnected) {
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

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public boolean isPrepared() {
        return isPrepared;
    }
}
