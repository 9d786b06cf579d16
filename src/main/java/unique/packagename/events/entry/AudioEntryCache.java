/*
 * Keeps one shared MediaPlayer for a list of audio attachments so rows can play, pause, switch
 * tracks and seek, and it remembers each attachment's last position by its id. When a track is
 * paused or left, an Entry is stored in pausedPositionsMap. When a row switches tracks, the player
 * is reset and the new Uri is loaded, which also makes that id current. Async preparation then
 * starts, and an OnPreparedListener seeks and/or starts playback. getProgress reads the live
 * player or the saved Entry, and destroy() releases the player.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import unique.packagename.events.entry.cache.IEntryCache;

class AudioEntryCache implements IEntryCache {

	interface IAudioProgressListener {
		void onProgressChanged(MediaPlayer mp);

		void onCompleteListener(MediaPlayer mp);

		void onPause(MediaPlayer mp);
	}

	/**
	 * Saved playback state for one attachment, with position and duration in milliseconds as
	 * MediaPlayer reports them; getProgress divides one by the other.
	 */
	class Entry {
		Uri path;
		int position;
		int duration;

		Entry(Uri path, int position, int duration) {
			this.path = path;
			this.position = position;
			this.duration = duration;
		}
	}

	MediaPlayer mediaPlayer;

	/**
	 * Keyed by attachment id; holds the last known position of tracks that were paused, switched
	 * away from or seeked while not loaded.
	 */
	LongSparseArray<Entry> pausedPositionsMap = new LongSparseArray<Entry>();

	/**
	 * -1 until the first setDataSource; after that it is the id whose Uri was last loaded, even if
	 * loading failed.
	 */
	private long currentlyPlayingId = -1;
	/**
	 * Gates prepareAsync so that a Uri that failed to load is never prepared.
	 */
	private boolean dataSourceLoaded;
	IAudioProgressListener mProgressListener;
	private static final int AUDIO_PROGRESS_REFRESH_PERIOD = 100;
	Timer timer;
	/**
	 * -1 means no id is waiting; the three methods at the end set, read and clear it.
	 */
	private long playAfterProcessingFinishedId = -1;

	private static final String TAG = "AudioEntryCache";

	AudioEntryCache() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void destroy() {
		mProgressListener = null;
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	void setAudioProgressListener(IAudioProgressListener mProgressListener) {
		// The outgoing listener gets onPause with the shared player before the new one replaces
		// it.
		if (this.mProgressListener != null) {
			this.mProgressListener.onPause(mediaPlayer);
		}
		this.mProgressListener = mProgressListener;
	}

	void startAudioProgressTracking() {
		// Does nothing without a listener. The task runs once, about 100 ms later, on the Timer's
		// own thread, while onCompleteListener is called right away on the caller's thread.
		if (mProgressListener != null) {
			if (timer == null) {
				timer = new Timer();
			}
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					mProgressListener.onProgressChanged(mediaPlayer);
				}
			}, AUDIO_PROGRESS_REFRESH_PERIOD);
			mProgressListener.onCompleteListener(mediaPlayer);
		}

	}

	/**
	 * Handles a tap on a row's play button in four cases: the player is playing, nothing was ever
	 * loaded, the tapped id is loaded but paused, or another id is loaded but paused.
	 */
	void performAudioPlayerActions(final long id, @NonNull Uri uri, @NonNull Context context,
			final AudioAttachmentEventEntry.ViewHolder tag) {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			// Same id while playing is a plain pause; the position is saved so getProgress can
			// still report it.
			if (id == currentlyPlayingId) {
				pausedPositionsMap.put(id, new Entry(uri, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
			} else {
				pausedPositionsMap.put(currentlyPlayingId, new Entry(uri, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));

				mediaPlayer.reset();

				this.setDataSource(context, id, uri);
				prepareAsyncIfLoaded();

				// A position saved by an earlier pause or seek makes the new track resume there
				// once prepared; otherwise it starts from the beginning.
				if (pausedPositionsMap.get(id) != null) {
					seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position, tag);
				} else {
					startAfterPrepareMediaPlayer(tag);
				}
			}

			// Shows the play icon at once; for a switched track, the prepared listener later sets
			// the stop icon.
			tag.audioStartStopBtn.setBackgroundResource(R.drawable.ic_play_grey600_48dp);
		} else if (currentlyPlayingId < 0) {
			this.setDataSource(context, id, uri);

			startAfterPrepareMediaPlayer(tag);

			prepareAsyncIfLoaded();
		} else if (id == currentlyPlayingId) {
			mediaPlayer.start();

			tag.audioStartStopBtn.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
		} else {
			// reset returns the player to idle, the only state in which setDataSource is allowed.
			mediaPlayer.reset();

			this.setDataSource(context, id, uri);
			prepareAsyncIfLoaded();

			if (pausedPositionsMap.get(id) != null) {
				seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position, tag);
			} else {
				startAfterPrepareMediaPlayer(tag);
			}
		}

		// Replaced on every call, so it captures only the last tapped id. It drops that id's saved
		// entry, stops the timer and clears the progress listener, but only when such an entry
		// exists.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (pausedPositionsMap.get(id) != null) {
					pausedPositionsMap.remove(id);

					if (timer != null) {
						timer.cancel();
						timer.purge();
						timer = null;
					}

					mProgressListener = null;
				}
			}
		});
	}

	/**
	 * Seeks to progress percent of a track and saves the target in pausedPositionsMap, so
	 * getProgress and later resumes use it.
	 */
	void moveToPosition(final long id, @NonNull Uri uri, @NonNull Context context, int progress, int maxProgress,
			final AudioAttachmentEventEntry.ViewHolder tag) {
		int newPos = 0;
		// The live duration is used only for the loaded id with a known duration. Example:
		// progress 25 with maxProgress 60000 gives 15000; a loaded 40000 ms track at 50 gives
		// 20000.
		if (id != currentlyPlayingId || mediaPlayer.getDuration() <= 0) {
			newPos = maxProgress * progress / 100;
		} else {
			newPos = mediaPlayer.getDuration() * progress / 100;
		}
		if (id == currentlyPlayingId) {
			// Only the loaded track can be seeked directly; for another id the player holds a
			// different source.
			mediaPlayer.seekTo(newPos);
		}

		if (mediaPlayer.isPlaying()) {
			if (id == currentlyPlayingId) {
				pausedPositionsMap.put(id, new Entry(uri, newPos, mediaPlayer.getDuration()));

				seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position, tag);
			} else {
				// The loaded track's spot is saved, and the new id's target is stored with
				// maxProgress as its duration before that track is loaded.
				pausedPositionsMap.put(currentlyPlayingId, new Entry(uri, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()));
				pausedPositionsMap.put(id, new Entry(uri, newPos, maxProgress));

				mediaPlayer.reset();

				this.setDataSource(context, id, uri);
				prepareAsyncIfLoaded();

				if (pausedPositionsMap.get(id) != null) {
					seekToAndStartAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position, tag);
				} else {
					startAfterPrepareMediaPlayer(tag);
				}
			}
		} else {
			if (id == currentlyPlayingId) {
				pausedPositionsMap.put(id, new Entry(uri, newPos, mediaPlayer.getDuration()));

				// Not playing: the seek is applied on the next preparation, without starting
				// playback.
				seekToAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
			} else {
				// The other id's track is loaded and only seeked once prepared, so it stays paused
				// at the target.
				pausedPositionsMap.put(id, new Entry(uri, newPos, maxProgress));

				mediaPlayer.reset();

				this.setDataSource(context, id, uri);
				prepareAsyncIfLoaded();

				if (pausedPositionsMap.get(id) != null) {
					seekToAfterPrepareMediaPlayer(pausedPositionsMap.get(id).position);
				}
			}
		}

	}

	boolean isCurrentlyPlayingId(long id) {
		return id == currentlyPlayingId;
	}

	float getProgress(long id) {
		Entry entry = id == currentlyPlayingId && mediaPlayer.isPlaying() ? null : pausedPositionsMap.get(id);
		// A saved entry takes priority over the live player unless this id is playing. Example: position 15000 of 60000
		// gives 25.0. An id with no entry that is not current gives 0.
		return entry != null ? (float) entry.position / (float) entry.duration * 100f : (id == currentlyPlayingId ? ((float) mediaPlayer
				.getCurrentPosition() / (float) mediaPlayer.getDuration()) * 100f : 0);
	}

	private void setDataSource(Context context, long id, Uri uri) {
		// The id becomes current even if setDataSource throws; the IOException is logged and preparation is skipped.
		currentlyPlayingId = id;
		try {
			mediaPlayer.setDataSource(context, uri);
			dataSourceLoaded = true;
		} catch (IOException e) {
			dataSourceLoaded = false;
			Log.e(TAG, e);
		}
	}

	/**
	 * Skipped when setDataSource failed, so no prepared callback fires for that track.
	 */
	private void prepareAsyncIfLoaded() {
		if (dataSourceLoaded) {
			mediaPlayer.prepareAsync();
		}
	}

	/**
	 * Each of these helpers replaces any earlier prepared listener; this one starts playback and
	 * shows the stop icon on the given row.
	 */
	private void startAfterPrepareMediaPlayer(final AudioAttachmentEventEntry.ViewHolder tag) {
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();

				tag.audioStartStopBtn.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
			}
		});
	}

	/**
	 * The seek comes before start, so playback begins at the saved position.
	 */
	private void seekToAndStartAfterPrepareMediaPlayer(final int position, final AudioAttachmentEventEntry.ViewHolder tag) {
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.seekTo(position);
				mp.start();

				tag.audioStartStopBtn.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
			}
		});

	}

	private void seekToAfterPrepareMediaPlayer(final int position) {
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.seekTo(position);
			}
		});

	}

	MediaPlayer getMediaPlayer() {
		return this.mediaPlayer;
	}

	public void playAfterProcessingFinished(long id) {
		this.playAfterProcessingFinishedId = id;
	}

	public long getPlayAfterProcessingFinishedId() {
		return this.playAfterProcessingFinishedId;
	}

	public void removePlayAfterProcessingFinishedId() {
		this.playAfterProcessingFinishedId = -1;
	}
}
