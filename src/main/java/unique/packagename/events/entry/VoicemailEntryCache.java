/*
 * Streams voicemail audio from URIs with HTTP Basic credentials through one MediaPlayer, switching
 * between entries and keeping each entry's last position and duration in a map keyed by entry id.
 * performAudioPlayerActions toggles play and pause, moveToPosition seeks by percent, and
 * getProgress reports a percent from a saved entry or the live player. Both action methods set the
 * source through changeMediaPlayerUri, install an OnPreparedListener that seeks and/or starts, and
 * report to the single progress listener. The other methods use mediaPlayer without a null check,
 * so they need it before destroy.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.util.Base64;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import unique.packagename.VippieApplication;
import unique.packagename.events.entry.cache.IEntryCache;

/**
 * Plays one voicemail at a time through a single shared MediaPlayer and remembers paused positions
 * of others by entry id. currentlyPlayingId is the id whose source was last set, or -1 when none is.
 */
public class VoicemailEntryCache implements IEntryCache {
    /**
     * Delay in milliseconds before the single onProgressChanged call that
     * startAudioProgressTracking schedules.
     */
    private static final int AUDIO_PROGRESS_REFRESH_PERIOD = 100;
    private static final String TAG = "VoicemailEntryCache";

    Timer scheduler;
    IVoicemailProgressListener mProgressListener;
    MediaPlayer mediaPlayer;
    /**
     * Saved state per entry id; a present entry takes priority over the live player in getProgress
     * and makes the next switch to that id seek to its position.
     */
    LongSparseArray<Entry> pausedPositionsMap;
    private long currentlyPlayingId;

    /**
     * Starts with no entry selected and one player on the music stream, reused for every
     * voicemail.
     */
    VoicemailEntryCache() {
        pausedPositionsMap = new LongSparseArray<>();
        currentlyPlayingId = -1;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void destroy() {
        // The listener and timer are cleared before the player is released; Timer.cancel drops
        // tasks not yet run.
        mProgressListener = null;
        if(scheduler != null) {
            scheduler.cancel();
            scheduler.purge();
            scheduler = null;
        }
        if(mediaPlayer != null) {
            // After release the player cannot be used again, hence the null assignment.
            mediaPlayer.pause();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The previous listener gets onPause with the shared player before it is replaced, so only the
     * newest listener receives callbacks.
     */
    void setAudioProgressListener(IVoicemailProgressListener listener) {
        if(mProgressListener != null) {
            mProgressListener.onPause(mediaPlayer);
        }
        mProgressListener = listener;
    }

    /**
     * Does nothing without a listener. Reuses one Timer, schedules one onProgressChanged call
     * AUDIO_PROGRESS_REFRESH_PERIOD ms later on the timer thread, then calls onCompleteListener at
     * once on the calling thread.
     */
    void startAudioProgressTracking() {
        if(mProgressListener != null) {
            if(scheduler == null) {
                scheduler = new Timer();
            }
            scheduler.schedule(new TimerTask() {
                @Override
                public void run() {
                    mProgressListener.onProgressChanged(mediaPlayer);
                }
            }, AUDIO_PROGRESS_REFRESH_PERIOD);
            mProgressListener.onCompleteListener(mediaPlayer);
        }
    }

    /**
     * Toggles playback for entry id. Playing this id pauses it and saves its position; playing
     * another id saves the old position and switches; paused on this id drops the saved entry and
     * resumes; nothing loaded, or another id, loads the uri. A switch starts at the saved position
     * when the map has one for the id, else from the start, once preparation completes.
     */
    void performAudioPlayerActions(final long id, @NonNull final Uri uri, @NonNull Context context) {
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if(id == currentlyPlayingId) {
                pausedPositionsMap.put(id, new Entry(uri, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
            }else {
                pausedPositionsMap.put(currentlyPlayingId, new Entry(uri, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
                // reset returns the player to idle, which setDataSource needs before it accepts a
                // new source.
                mediaPlayer.reset();
                changeMediaPlayerUri(mediaPlayer, context, id, uri);
                // True only when changeMediaPlayerUri succeeded; after an IOException the id is -1
                // and no source is set to prepare.
                if(currentlyPlayingId == id) {
                    mediaPlayer.prepareAsync();
                }
                if(pausedPositionsMap.get(id) != null) {
                    seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
                }else {
                    startAfterPrepareMediaPlayer();
                }
            }
        }else {
            // -1 means no source is set, as on the first tap or after a failed load.
            if(currentlyPlayingId < 0) {
                changeMediaPlayerUri(mediaPlayer, context, id, uri);
                startAfterPrepareMediaPlayer();
                if(currentlyPlayingId == id) {
                    mediaPlayer.prepareAsync();
                }
            }else if(id == currentlyPlayingId) {
                // Removing the saved entry makes getProgress read the live player again.
                pausedPositionsMap.remove(id);
                mediaPlayer.start();
            }else {
                mediaPlayer.reset();
                changeMediaPlayerUri(mediaPlayer, context, id, uri);
                if(currentlyPlayingId == id) {
                    mediaPlayer.prepareAsync();
                }
                if(pausedPositionsMap.get(id) != null) {
                    seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
                }else {
                    startAfterPrepareMediaPlayer();
                }
            }
        }
        // Replaced on every call, so completion checks only the latest id; tracking stops only if
        // that id still has a saved entry.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(pausedPositionsMap.get(id) != null) {
                    pausedPositionsMap.remove(id);
                    if(scheduler != null) {
                        scheduler.cancel();
                        scheduler.purge();
                        scheduler = null;
                    }
                    mProgressListener = null;
                }
            }
        });
    }

    /**
     * Seeks entry id to progress percent of its length. Example: duration 60000 ms and progress 25
     * give 15000. The loaded entry is seeked at once and its position saved; another entry is
     * loaded and seeked after preparing, and is started only if the player was playing.
     */
    void moveToPosition(long id, @NonNull Uri uri, @NonNull Context context, int progress, int duration) {
        int temp = 0;
        // Falls back to the caller's duration when the player reports none, as before preparation,
        // or holds another entry.
        if(id != currentlyPlayingId || mediaPlayer.getDuration() <= 0) {
            temp = duration * progress / 100;
        }else {
            temp = mediaPlayer.getDuration() * progress / 100;
        }
        if(id == currentlyPlayingId) {
            mediaPlayer.seekTo(temp);
        }
        final int position = temp;
        if(mediaPlayer.isPlaying()) {
            if(id == currentlyPlayingId) {
                pausedPositionsMap.put(id, new Entry(uri, position, mediaPlayer.getDuration()));
                // This listener fires only on a later prepare, since the playing source is already
                // prepared.
                seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
            }else {
                // Saves the outgoing entry's live position before reset discards it.
                pausedPositionsMap.put(currentlyPlayingId, new Entry(uri, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
                pausedPositionsMap.put(id, new Entry(uri, position, duration));
                mediaPlayer.reset();
                changeMediaPlayerUri(mediaPlayer, context, id, uri);
                if(currentlyPlayingId == id) {
                    mediaPlayer.prepareAsync();
                }
                if(pausedPositionsMap.get(id) != null) {
                    seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
                }else {
                    startAfterPrepareMediaPlayer();
                }
            }
        }else {
            if(id == currentlyPlayingId) {
                pausedPositionsMap.put(id, new Entry(uri, position, mediaPlayer.getDuration()));
                // While paused, the saved position lets getProgress show the new percent without
                // the player running.
                seekToAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
            }else {
                pausedPositionsMap.put(id, new Entry(uri, position, duration));
                mediaPlayer.reset();
                changeMediaPlayerUri(mediaPlayer, context, id, uri);
                if(currentlyPlayingId == id) {
                    mediaPlayer.prepareAsync();
                }
                if(pausedPositionsMap.get(id) != null) {
                    seekToAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
                }
            }
        }
    }

    /**
     * True only for the id whose source is set.
     */
    boolean isCurrentlyPlayingId(long id) {
        if(id == currentlyPlayingId) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * Percent of entry id: a saved entry first, then the live player for the loaded id, else 0.
     * Example: position 30000 of 120000 gives 25.
     */
    float getProgress(long id) {
        Entry pausedPosition = pausedPositionsMap.get(id);
        if(pausedPosition != null) {
            return ((float)pausedPosition.position / (float)pausedPosition.duration) * 100f;
        }else if(id == currentlyPlayingId) {
            return ((float)mediaPlayer.getCurrentPosition() / (float)mediaPlayer.getDuration()) * 100f;
        }else {
            return 0;
        }
    }

    private void changeMediaPlayerUri(MediaPlayer mp, Context context, long id, Uri uri) {
        // The id changes only when setDataSource succeeds; after an IOException no source is set.
        try {
            // The credentials travel as HTTP headers with the data source.
            mp.setDataSource(context, uri, buildHttpRequestHeaders());
            currentlyPlayingId = id;
        }catch(IOException e) {
            currentlyPlayingId = -1;
            mp.reset();
            Log.e(TAG, e);
        }
    }

    // Basic authentication with the account credentials for streaming the voicemail
    private Map<String, String> buildHttpRequestHeaders() {
        // Joins user name and password with a colon and encodes the default-charset bytes as
        // single-line Base64.
        Map<String, String> headers = new HashMap<String, String>();
        Settings settings = VippieApplication.getSettings();
        String auth = String.format("%s:%s", settings.getUserName(), settings.getPassword());
        String encodedAuth = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        String credentials = "Basic " + encodedAuth;
        headers.put("Authorization", credentials);
        return headers;
    }

    /**
     * Each of these three helpers replaces the player's single OnPreparedListener, so whichever
     * ran last decides what happens on prepare; each then calls mProgressListener, which must be
     * set by then.
     */
    private void startAfterPrepareMediaPlayer() {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mProgressListener.onPrepared(mp);
            }
        });
    }

    private void seekToAndStartAfterPrepareMediaPlayer(final int position) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.seekTo(position);
                mp.start();
                mProgressListener.onPrepared(mp);
            }
        });
    }

    /**
     * Seeks without starting, used when a seek happens while paused.
     */
    private void seekToAfterPrepareMediaPlayer(final int position) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.seekTo(position);
                mProgressListener.onPrepared(mp);
            }
        });
    }

    // Saved playback position of a voicemail
    public class Entry {
        Uri path;
        int position;
        int duration;

        Entry(Uri path, int position, int duration) {
            this.path = path;
            this.position = position;
            this.duration = duration;
        }
    }

    interface IVoicemailProgressListener {
        void onCompleteListener(MediaPlayer mp);
        void onProgressChanged(MediaPlayer mp);
        void onPrepared(MediaPlayer mp);
        void onPause(MediaPlayer mp);
    }
}
