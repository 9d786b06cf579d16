/*
 * Plays gallery audio through one MediaPlayer that is reused for each track and released at the
 * end. Setting a source prepares it asynchronously, and once prepared, playback starts and the
 * progress listener is notified. Moving to another track resets the player first, seeking works by
 * percentage of the duration, and finish stops the timer and releases the player, which must not
 * be used again.
 */
package unique.packagename.features.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

class GalleryAudioPlayer {
    private static final String TAG = "GalleryAudioPlayer";
    /**
     * Delay in milliseconds before the progress callback runs.
     */
    private static final int AUDIO_PROGRESS_REFRESH_PERIOD = 100;
    private Timer timer;
    MediaPlayer mPlayer = new MediaPlayer();
    IAudioProgressListener mProgressListener;
    
    public void pause() {
        mPlayer.pause();
    }
    
    public void start(int percentage) {
        // The percentage maps to milliseconds of the duration: 25 percent of a 200000 ms track
        // seeks to 50000. Multiplying before dividing keeps integer precision, and the product
        // fits in an int for tracks shorter than about 5.9 hours.
        int seekPosition = mPlayer.getDuration() * percentage / 100;
        mPlayer.seekTo(seekPosition);
        mPlayer.start();
    }

    void startNextAudio(String dataSource) {
        // Reset returns the player to its idle state, since MediaPlayer only accepts a new data
        // source when idle.
        mPlayer.pause();
        mPlayer.reset();
        setDataSource(dataSource);
    }
    
    public void finish() {
        mPlayer.pause();
        // The timer is cancelled before release so a pending task cannot hand the listener a
        // released player.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        mPlayer.release();
    }

    interface IAudioProgressListener {
        void onProgressChanged(MediaPlayer player);

        void onCompleteListener(MediaPlayer player);
    }

    GalleryAudioPlayer() {
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }
    
    void setAudioProgressListener(IAudioProgressListener listener) {
        mProgressListener = listener;
    }
    
    void startAudioProgressTrackingAndSetOnCompleteListener() {
        if (mProgressListener != null) {
            // One Timer is created on first use and reused for later tracks.
            if (timer == null) {
                timer = new Timer();
            }
            // This schedule runs the task once, 100 ms later, on the timer's own thread, so the
            // listener is called off the UI thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mProgressListener.onProgressChanged(mPlayer);
                }
            }, AUDIO_PROGRESS_REFRESH_PERIOD);
            mProgressListener.onCompleteListener(mPlayer);
        }
    }
    
    void setDataSource(String path) {
        try {
            mPlayer.setDataSource(path);
            // Preparation is asynchronous, and the prepared listener starts playback and progress
            // tracking, so setting a source alone begins playing.
            mPlayer.prepareAsync();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    mPlayer.start();
                    startAudioProgressTrackingAndSetOnCompleteListener();
                }
            });
        } catch (IOException e) {
            // Only IOException is caught; it is logged and the player is left without a prepared
            // source.
            Log.e(TAG, "", e);
        }
    }
}
