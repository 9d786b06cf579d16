/*
 * Plays the audio attachments of one conversation, starting with the attachment passed in the
 * intent, and lets the user step through the others with next and previous buttons. onCreate
 * points the GalleryAudioPlayer at the first file and starts a loader keyed by the attachment's
 * type; the loaded cursor is positioned on that attachment and kept in
 * mCursorOnCurrentlyPlayedData, which the next and previous handlers move. The player reports
 * progress ticks through a listener; each tick is handed to the UI thread, where it updates the
 * time labels and the seek bar and re-arms tracking only while audio is playing. finish releases
 * the player before the activity closes.
 */
package unique.packagename.features.player;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.AudioAttachmentEventData;

/**
 * Plays the audio attachments of one conversation, starting with the attachment passed in the intent.
 */
public class GalleryAudioPlayerActivity extends VippieActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Both selections bind mNumber as their only argument and filter by subtype; onCreateLoader
     * picks one of them by loader id.
     */
    private static final String SELECTIONS_GRUOP_CHAT = "number=? AND subtype in (4)";
    private static final String SELECTIONS_FREE_CHAT = "number=? AND subtype in (4)";
    private TextView positionView;

    public static final String EXTRA_NUMBER = "number";
    public static final String EXTRA_DATA = "data";

    private String mNumber;
    GalleryAudioPlayer mPlayer;
    /**
     * Null until the first load finishes; afterwards its position marks the attachment being
     * played, and each reload copies that position onto the new cursor.
     */
    Cursor mCursorOnCurrentlyPlayedData = null;
    private Button playButton;
    private Button pauseButton;
    SeekBar progressBar;
    private TextView mCurrentTime;
    private TextView mLeftTime;
    /**
     * Used by updateAttachmentDuration to turn milliseconds into an m:ss string.
     */
    private static final int MS_IN_S = 1000;
    private static final int S_IN_M = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mNumber = getIntent().getStringExtra(EXTRA_NUMBER);
        AudioAttachmentEventData data = (AudioAttachmentEventData) getIntent().getParcelableExtra(EXTRA_DATA);

        // Stays null when the intent carries no attachment extra.
        String origPath = data != null ? data.getOrigPath() : null;

        setContentView(R.layout.audio_player);

        positionView = (TextView) findViewById(R.id.viewer_status_text);
        progressBar = (SeekBar) findViewById(R.id.progress);
        playButton = (Button) findViewById(R.id.button_play);
        pauseButton = (Button) findViewById(R.id.button_pause);
        mCurrentTime = (TextView) findViewById(R.id.current_time);
        mLeftTime = (TextView) findViewById(R.id.left_time);

        mPlayer = new GalleryAudioPlayer();
        setViewsListeners();

        // Must run after mPlayer is created, because it installs the progress listener and then
        // sets the data source.
        setAudioProgressListener(origPath);

        // The attachment type doubles as the loader id, and onCreateLoader maps it to a content
        // URI.
        getSupportLoaderManager().initLoader(data.getType(), null, this);
    }

    private void setViewsListeners() {
        final ImageView next = (ImageView) findViewById(R.id.next);
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        
        if (next != null && prev != null) {
            // Play the next audio.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are ignored until the loader has delivered a cursor.
                    if (mCursorOnCurrentlyPlayedData == null) {
                        return;
                    }
                    // Wraps around: on the last row moveToNext fails and moveToFirst rewinds, so
                    // with 3 rows at position 2 the next click plays row 0 and the status reads 1
                    // of 3.
                    if (mCursorOnCurrentlyPlayedData.moveToNext()) {
                        mPlayer.startNextAudio(new AudioAttachmentEventData(mCursorOnCurrentlyPlayedData).getOrigPath());
                    } else if (mCursorOnCurrentlyPlayedData.moveToFirst()) {
                        mPlayer.startNextAudio(new AudioAttachmentEventData(mCursorOnCurrentlyPlayedData).getOrigPath());
                    }
                    updateViewAndPlayerForNextAudio(mCursorOnCurrentlyPlayedData);
                }
            });

            // Play the previous audio.
            prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCursorOnCurrentlyPlayedData == null) {
                        return;
                    }
                    // Mirror of the next handler: on the first row moveToPrevious fails and
                    // moveToLast wraps to the final attachment.
                    if (mCursorOnCurrentlyPlayedData.moveToPrevious()) {
                        mPlayer.startNextAudio(new AudioAttachmentEventData(mCursorOnCurrentlyPlayedData).getOrigPath());
                    } else if (mCursorOnCurrentlyPlayedData.moveToLast()) {
                        mPlayer.startNextAudio(new AudioAttachmentEventData(mCursorOnCurrentlyPlayedData).getOrigPath());
                    }
                    updateViewAndPlayerForNextAudio(mCursorOnCurrentlyPlayedData);
                }
            });
        }

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek bar value is passed unchanged to start, and tracking is restarted
                // because the tick chain stops once playback is not running.
                setPlayStopButtonVisibility(true);
                mPlayer.start(seekBar.getProgress());
                mPlayer.startAudioProgressTrackingAndSetOnCompleteListener();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayer.start(progressBar.getProgress());
                mPlayer.startAudioProgressTrackingAndSetOnCompleteListener();
                setPlayStopButtonVisibility(true);
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayer.pause();
                setPlayStopButtonVisibility(false);
            }
        });
    }

    /**
     * Runs after startNextAudio: clears the seek bar, refreshes the "n of total" text and restarts
     * progress ticks.
     */
    final void updateViewAndPlayerForNextAudio(Cursor cursor) {
        progressBar.setProgress(0);
        updateStatusText(cursor);

        mPlayer.startAudioProgressTrackingAndSetOnCompleteListener();
        setPlayStopButtonVisibility(true);
    }

    /**
     * Exactly one of play and pause is shown, so the visible button always offers the opposite
     * action.
     */
    final void setPlayStopButtonVisibility(boolean isPlaying) {
        if (isPlaying) {
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void setAudioProgressListener(String origPath) {
        mPlayer.setAudioProgressListener(new GalleryAudioPlayer.IAudioProgressListener() {

            @Override
            public void onProgressChanged(final MediaPlayer player) {
                // Ticks are posted to the UI thread because the handler touches views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // finish releases the player, so a tick queued before it is dropped.
                        if (!isFinishing()) {
                            updateTimerView(player);
                        }
                    }
                });
            }

            @Override
            public void onCompleteListener(MediaPlayer player) {
                // On completion the track rewinds to 0 and the play button returns, so pressing
                // play starts from the beginning.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.seekTo(0);
                        progressBar.setProgress(0);
                        setPlayStopButtonVisibility(false);
                    }
                });
            }
        });

        // Tracking and the completion listener are set up before the data source.
        mPlayer.startAudioProgressTrackingAndSetOnCompleteListener();
        mPlayer.setDataSource(origPath);
    }

    final void updateTimerView(MediaPlayer mediaPlayer) {
        if (mediaPlayer == null) {
            return;
        }
        boolean isPlaying = mediaPlayer.isPlaying();
        int currentPosition = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        if (mCurrentTime != null) {
            mCurrentTime.setText(updateAttachmentDuration(currentPosition));
        }
        if (mLeftTime != null) {
            // For a duration of 125000 ms at position 65000 ms, the labels read "1:05" and
            // "-1:00".
            String text = "-" + updateAttachmentDuration(duration - currentPosition);
            mLeftTime.setText(text);
        }

        // A zero duration gives 0 instead of dividing by zero; 30000 of 120000 ms gives 25.
        float posInPercentage   = duration == 0 ? 0 : (((float) currentPosition) / (float) duration) * 100;
        // The bar only moves forward here; it drops back only through explicit setProgress(0)
        // calls on track change or completion.
        if (progressBar.getProgress() <= posInPercentage) {
            progressBar.setProgress((int)posInPercentage);
        }

        // Each tick schedules the next one only while playing, so pausing or completion ends the
        // chain until start is called again.
        if (isPlaying) {
            mPlayer.startAudioProgressTrackingAndSetOnCompleteListener();
        }
    }

    private String updateAttachmentDuration(int currentPosition) {
        // Integer division truncates: 125999 ms is 125 s, giving m = 2 and s = 5, which becomes
        // "2:05"; minutes are not capped at 60.
        int m = (currentPosition / MS_IN_S) / S_IN_M;
        int s = (currentPosition / MS_IN_S) % S_IN_M;
        String duration = Integer.toString(m) + ":";
        if(s < 10) {
            duration += "0" + Integer.toString(s);
        } else {
            duration += Integer.toString(s);
        }
        return duration;
    }

    @Override
    public String getName() {
        return getString(R.string.audio_player);
    }

    
    @Override
    public void onLoaderReset(Loader<Cursor> cursor) {
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Ids other than 3 and 4 leave the loader null.
        CursorLoader cl = null;
        switch (id) {
            case 3:
                // Rows are ordered by timestamp, so next and previous follow the conversation's
                // order.
                cl = new CursorLoader(getContext(), EventsContract.Message.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
                        SELECTIONS_FREE_CHAT, new String[] { mNumber }, "timestamp");
                break;
            case 4:
                cl = new CursorLoader(getContext(), EventsContract.GroupChat.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
                        SELECTIONS_GRUOP_CHAT, new String[] { mNumber }, "timestamp");
                break;
            default:
                break;
        }
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        setCountAndStartPosition(cursor);
    }

    private void setCountAndStartPosition(Cursor cursor) {
        // On the first load the cursor seeks the intent's attachment; on later loads it keeps the
        // previous row index, not the row id.
        if (mCursorOnCurrentlyPlayedData == null) {
            moveCursorToDataPositionIfAny(cursor);
        } else {
            cursor.moveToPosition(mCursorOnCurrentlyPlayedData.getPosition());
        }
        updateStatusText(cursor);
        mCursorOnCurrentlyPlayedData = cursor;
    }

    private void moveCursorToDataPositionIfAny(Cursor cursor) {
        cursor.moveToFirst();
        AudioAttachmentEventData data = (AudioAttachmentEventData) getIntent().getParcelableExtra(EXTRA_DATA);
        if (data != null) {
            long id = data.getId();
            // Linear scan comparing column 0 with the attachment id; with no match the cursor ends
            // after the last row.
            while (!cursor.isAfterLast() && cursor.getLong(0) != id) {
                cursor.moveToNext();
            }
        }
    }

    private void updateStatusText(Cursor cursor) {
        // The cursor position is zero-based, so row 0 of 5 is shown as 1 of 5.
        positionView.setText(
                String.format(getString(R.string.pager_status), cursor.getPosition() + 1, cursor.getCount()));
    }

    @Override
    public void finish() {
        // The player is released before the activity finishes; the isFinishing check in the tick
        // handler drops ticks queued before this.
        mPlayer.finish();
        super.finish();
    }
}
