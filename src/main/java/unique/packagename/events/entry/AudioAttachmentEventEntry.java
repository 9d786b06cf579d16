/*
 * Renders audio-message rows in an event list and drives their playback through a shared
 * AudioEntryCache. newView picks an incoming or outgoing layout from the cursor's direction column
 * and stores the widgets in the ViewHolder. bindView fills in the duration, wires the play/stop
 * and seek listeners, and restores the play state from the cache when this row's id is the one
 * playing. When the file is absent, a tap queues the event for processing and records its id, so a
 * later bind that finds the file starts playback by itself. Player progress callbacks are moved
 * onto the UI thread and dropped once the row shows another item.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.vippie2.R;

import java.io.File;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.DateAndTimeFormater;

public class AudioAttachmentEventEntry extends EventEntry {

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache cache) {
        return new ViewHolder(cache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache cache) {
        View view = null;
        // Only INCOMING selects the incoming layout; any other direction value falls through to
        // the outgoing layout.
        if (cursor.getInt(EventsContract.DataColumns.DIRECTION_CURSOR_INDEX) == EventsContract.DataColumns.Direction.INCOMING) {
            view = inflateWrappedView(inflater, parent, cursor, R.layout.audio_attachement_incomming_item, viewMode,
                    cache);
        } else {
            view = inflateWrappedView(inflater, parent, cursor, R.layout.audio_attachment_outgoing_item, viewMode,
                    cache);
        }
        // The cast assumes the view's tag is this class's ViewHolder; the lookups are done once
        // here so bindView can reuse them for every row bound to this view.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.duration = (TextView) view.findViewById(R.id.messages_list_row_audio_player_duration);
        holder.audioStartStopBtn = (ImageView) view.findViewById(R.id.messages_list_row_image_audio_start_stop);
        holder.seekBar = (SeekBar) view.findViewById(R.id.messages_list_row_audio_player_seek_bar);
        holder.processingProgress = (ProgressBar) view.findViewById(R.id.processing_progress);
        holder.tinyComponent = (FrameLayout) view.findViewById(R.id.tiny_component);
        return view;
    }

    @Override
    public IEntryCache initCache() {
        // bindView and the listeners cast the cache back to AudioEntryCache, so this type must be
        // the one supplied for audio rows.
        return new AudioEntryCache();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery query, IEntryCache cache) {
        // The base bind runs before holder.data is read and cast below.
        super.bindView(view, context, cursor, query, cache);

        ViewHolder holder = (ViewHolder) view.getTag();
        AudioAttachmentEventData data = (AudioAttachmentEventData) holder.data;

        // fill in item data
        String durationValue = data.getData("data4");
        // Column data4 holds the duration in milliseconds as a decimal string, for example
        // "65000". When it is empty the text is cleared and the seek listener gets a duration of
        // 0. Non-numeric text makes Integer.parseInt throw.
        if (TextUtils.isEmpty(durationValue)) {
            holder.duration.setText(null);
            holder.seekBar.setOnSeekBarChangeListener(seekBarChangeListener(context, holder, cache, 0));
        } else {
            holder.duration.setText(DateAndTimeFormater.formatDurationMilisec(Integer.parseInt(durationValue)));
            holder.seekBar.setOnSeekBarChangeListener(seekBarChangeListener(context, holder, cache, Integer.parseInt(durationValue)));
        }

        // Keeps the seek bar from taking focus.
        holder.seekBar.setFocusable(false);

        AudioEntryCache audioEntryCache = (AudioEntryCache) cache;
        holder.audioStartStopBtn.setOnClickListener(audioStartStopClickListener(context, holder, audioEntryCache));

        if(audioEntryCache != null) {
            // The cached progress is kept per event id on the same 0 to 100 scale that
            // updateTimerView writes.
            holder.seekBar.setProgress((int) audioEntryCache.getProgress(data.getId()));

            // State is restored only for the row holding the cache's current id, and only with an
            // Activity, because progress updates need runOnUiThread.
            if (audioEntryCache.isCurrentlyPlayingId(data.getId()) && context instanceof Activity) {
                // start checking for player current state if there is a cached player.
                if (audioEntryCache.getMediaPlayer().isPlaying()) {
                    setStopPlayBtnState(false, holder);
                } else {
                    setStopPlayBtnState(true, holder);
                }

                // Re-registers the progress listener so this recycled view, not the one that
                // started playback, receives updates.
                setAudioProgressListener((Activity) context, holder, audioEntryCache);
            } else {
                setStopPlayBtnState(true, holder);
            }
        }

        setupProcessingProgress(context, holder, data, audioEntryCache);
    }

    /**
     * On click there are three outcomes. If the file exists locally, the cache handles playing or
     * stopping it. If it is missing and no transaction is pending, a full download is requested
     * and the id is remembered for autoplay. Otherwise the user is told the file is not ready.
     */
    private View.OnClickListener audioStartStopClickListener(final Context context, final ViewHolder holder, final AudioEntryCache cache) {
        
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioAttachmentEventData holderData = (AudioAttachmentEventData) holder.data;
                String audioUri = holderData.resolveOrigPath();
                boolean audioExist = new File(audioUri).exists();
                if (audioExist) {
                    cache.performAudioPlayerActions(holderData.getId(), Uri.parse(audioUri), context, holder);
                    // update timer and seek bar
                    setAudioProgressListener((Activity) context, holder, cache);
                    cache.getMediaPlayer().isPlaying();
                } else if (!holder.data.isPendingTransaction()) {
                    ((AudioAttachmentEventData) holder.data).setDownloadFullContent(true);
                    // The id must be recorded before saving so that setupProcessingProgress can
                    // show the spinner and later autoplay this row.
                    cache.playAfterProcessingFinished(holderData.getId());
                    holder.data.saveForProcessing(context); 
                } else { 
                    Toast.makeText(context, R.string.file_not_ready, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    /**
     * Seek bar listener that moves playback of the audio message to the
     * position chosen by the user, if the audio file exists locally.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener(final Context context, final ViewHolder holder, final Object cache, 
            final int duration) {
        // Only releasing the thumb acts. It passes the bar's 0 to 100 progress and the duration
        // from data4 to moveToPosition, and does nothing if the file is not on disk.
        return new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // move playback to the selected position
                AudioAttachmentEventData curData = (AudioAttachmentEventData) holder.data;
                String audioUri = curData.resolveOrigPath();
                boolean audioExist = new File(audioUri).exists();
                if (audioExist) {
                    ((AudioEntryCache) cache).moveToPosition(curData.getId(), Uri.parse(audioUri), context, seekBar.getProgress(), 
                            duration, holder);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        };
    }

    /**
     * Listener that listens for current audio player progress and reacts to the change.
     */
    final void setAudioProgressListener(final Activity activity, final ViewHolder holder, final AudioEntryCache cache) {

        final AudioEntryCache finalCache = cache;

        cache.setAudioProgressListener(new AudioEntryCache.IAudioProgressListener() {
            @Override
            public void onProgressChanged(final MediaPlayer player) {

                // Drops updates once the activity is gone or finishing, so no UI work is posted to
                // a dying screen.
                if (activity == null || activity.isFinishing()){
                    return;
                }

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // if we have already moved to another item, do not update the progress bar etc.
                        if (finalCache.isCurrentlyPlayingId(holder.data.getId())) {
                            // Reached only while the holder still shows the playing id, so a
                            // recycled row never shows another message's progress.
                            updateTimerView(holder, player, finalCache);
                        }
                    }
                });
            }

            @Override
            public void onCompleteListener(MediaPlayer mediaPlayer) {
                // On completion the player rewinds to 0. The row's bar and button reset only if it
                // still holds the playing id; the rewind happens either way.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.seekTo(0);
                        if (finalCache.isCurrentlyPlayingId(holder.data.getId())) {
                            holder.seekBar.setProgress(0);
                            setStopPlayBtnState(true, holder);
                        }
                    }
                });
            }

            @Override
            public void onPause(MediaPlayer player) {
                // A paused player shows the play icon and a running one shows the stop icon.
                setStopPlayBtnState(!player.isPlaying(), holder);
            }
        });

        // Tracking starts only after the listener is in place, so the first tick reaches it.
        cache.startAudioProgressTracking();
    }

    /**
     * Method sets the start/stop btn image.
     */
    final void setStopPlayBtnState(boolean start, ViewHolder holder) {
        // true shows the play icon and false shows the stop icon.
        if (start) {
            holder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_play_grey600_48dp);
        } else {
            holder.audioStartStopBtn.setBackgroundResource(R.drawable.ic_stop_grey600_48dp);
        }
    }

    /**
     * Method will update the time view and the progress bar by given media progress and current holder. 
     */
    final void updateTimerView(ViewHolder holder, MediaPlayer player, AudioEntryCache cache) {
        // A null player leaves the row untouched.
        if (player != null) {
            boolean isPlaying = player.isPlaying();
            int currentDuration = player.getCurrentPosition();
            float progress = 0;
            // Get total duration
            int totalDuration = player.getDuration();
            if (totalDuration != 0) {
                // Position as a percentage of length, for example 30000 ms of 120000 ms gives 25.
                // A zero length keeps progress at 0 and avoids division by zero.
                progress = ((float) currentDuration / totalDuration) * 100;
            }
            // The bar only moves forward. If it sits at 50 after a drag while the player reports
            // 25, neither the bar nor the time text changes until playback reaches 50.
            if (holder.seekBar.getProgress() <= progress) {
                holder.seekBar.setProgress((int) (progress));
                holder.duration.setText(DateAndTimeFormater.formatDurationMilisec(currentDuration));
            }
            // Tracking is re-armed on every tick only while playing, so updates stop by themselves
            // after a pause or the end of playback.
            if (isPlaying) {
                cache.startAudioProgressTracking();
            }
        }
    }

    /**
     * Method will show some kind of progress letting the user know that the current item is being processed.
     */
    private void setupProcessingProgress(final Context context, final ViewHolder holder, final AudioAttachmentEventData data, AudioEntryCache cache) {
        // A match means this row was tapped while its file was missing and is waiting to autoplay.
        if (cache.getPlayAfterProcessingFinishedId() == data.getId()) {
            String updatedUri = data.resolveOrigPath();
            // The spinner shows only while the file is still missing and the transaction is
            // pending. Otherwise the spinner is hidden, playback starts if the file now exists,
            // and the id is cleared in both cases, so autoplay is attempted at most once.
            if (!new File(updatedUri).exists() && data.isPendingTransaction()) {
                holder.processingProgress.setVisibility(View.VISIBLE);
            } else {
                holder.processingProgress.setVisibility(View.GONE);
                // start audio play
                String audioUri = data.resolveOrigPath();
                boolean audioExist = new File(audioUri).exists();
                if (audioExist) {
                    cache.performAudioPlayerActions(data.getId(), Uri.parse(audioUri), context, holder);
                    setAudioProgressListener((Activity) context, holder, cache);
                }
                cache.removePlayAfterProcessingFinishedId();
            }
        } else {
            // Any other row hides the spinner, so a recycled view does not keep one from an
            // earlier item.
            holder.processingProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the audio row's widgets, which newView fills in once, to the base holder.
     */
    public static class ViewHolder extends EventEntry.ViewHolder {

        TextView duration;

        ImageView audioStartStopBtn;

        SeekBar seekBar;

        ProgressBar processingProgress;

        public ViewHolder(IEntryCache cache) {
            super(cache);
        }
    }
}
