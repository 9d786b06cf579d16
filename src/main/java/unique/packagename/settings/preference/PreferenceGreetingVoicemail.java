/*
 * Provides a settings row for recording, uploading, playing back and deleting a voicemail
 * greeting. getView binds a cached HolderView and rebuilds the audio player on each bind. The mic
 * works as press-and-hold: touch-down starts a WAV recording into a temp file and a Timer that
 * posts clock updates to mHandler, and release stops it, uploading only after a long enough slide
 * to the right. Callbacks from GreetingManager and AudioPlayer are moved onto the Activity's UI
 * thread. There they drive mState among none, recording and recorded, and each state shows a
 * different set of views. Two dialogs are shared: a generic wait dialog and
 * httpActionProgressDialog for download and upload messages.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import unique.packagename.features.attachment.Recorder.OnStateChangedListener;
import unique.packagename.features.player.audio.AudioPlayer;
import unique.packagename.features.player.audio.AudioPlayerVippieAuthForGreetingManager;
import unique.packagename.util.StorageUtils;
import unique.packagename.voicemail.greeting.GreetingManager;
import unique.packagename.voicemail.greeting.GreetingManager.GreetingManagerListener;
import unique.packagename.voicemail.greeting.GreetingManager.Status;

@Deprecated
public class PreferenceGreetingVoicemail extends Preference {

    /**
     * Base name of the single temporary recording. getFilePathTemporary adds the .wav extension
     * and places it under the storage "temp/" folder, and both recording and upload use that path.
     */
    private static final String FILE_NAME_GREETING_VOICEMAIL_TEMPORARY = "greeting_voicemail_temporary";

    private static final String AUDIO_RECORDER_FILE_EXT_WAV = ".wav";

    private static final int STATE_NONE = 0;

    private static final int STATE_RECORDING = 1;

    private static final int STATE_RECORDED = 2;

    /**
     * Holds one of the STATE_ constants. It changes only through setState, which skips redrawing
     * when the value is unchanged.
     */
    private int mState = STATE_NONE;

    /**
     * Compared against the seconds field in updateTimerView; reaching it stops the recording.
     */
    private static final int RECORD_MAX_TIME = 30;

    /**
     * Minimum value of distanceX on release, in pixels, for the recording to be uploaded; a value
     * of 400 or less does not upload.
     */
    private static final float SWIPE_DISCARD_REC_MAX_DISTANCE = 400;

    /**
     * Created on the first bind in getView on the calling thread. Timer ticks run on the Timer's
     * own thread and use it to reach that thread.
     */
    protected Handler mHandler;

    private static final String RECORD_TIME_FORMAT = "%s:%s";

    private AudioRecordWav audioRecordWav = null;

    private AudioPlayer mAudioPlayer;

    /**
     * Created together with mHandler on the first bind; its listener is replaced on every getView
     * call.
     */
    public GreetingManager greetingManager;

    /**
     * Generic "please wait" dialog, shown by showProgressDialog and dismissed by
     * hideProgressDialog.
     */
    private ProgressDialog progressDialog;

    /**
     * A new daemon timer is created on each touch-down and cancelled on release or cancel.
     */
    Timer timer;

    /**
     * getView dismisses any previous instance and creates a fresh one on every bind.
     */
    ProgressDialog httpActionProgressDialog;


    public PreferenceGreetingVoicemail(Context context) {
        super(context);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PreferenceGreetingVoicemail(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public PreferenceGreetingVoicemail(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PreferenceGreetingVoicemail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this, so all inflation paths use the same custom layout.
     */
    public void init() {
        setLayoutResource(R.layout.settings_preference_greeting_voicemail);
    }


    @Override
    public View getView(View convertView, ViewGroup parent) {
        final View view = super.getView(convertView, parent);
        // A null tag means the row view is new. Child views are then looked up once and cached,
        // and the handler and GreetingManager are created.
        HolderView holderView = (HolderView) view.getTag();
        if (null == holderView) {
            holderView = new HolderView(this);
            holderView.parent = (LinearLayout) view.findViewById(R.id.parent);
            holderView.mMic = (LinearLayout) view.findViewById(R.id.greeting_voicemail_mic);
            holderView.mTextCenter = (TextView) view.findViewById(R.id.greeting_voicemail_text_center);
            holderView.mTextLeft = (TextView) view.findViewById(R.id.greeting_voicemail_text_left);
            holderView.mPlay = (LinearLayout) view.findViewById(R.id.greeting_voicemail_play);
            holderView.mDelete = (LinearLayout) view.findViewById(R.id.greeting_voicemail_delete);
            holderView.mTime = (TextView) view.findViewById(R.id.greeting_voicemail_time);
            holderView.mRec = (LinearLayout) view.findViewById(R.id.greeting_voicemail_record);
            view.setTag(holderView);
            mHandler = new Handler();
            greetingManager = new GreetingManager();
        }
        if (null != httpActionProgressDialog)
            httpActionProgressDialog.dismiss();
        httpActionProgressDialog = new ProgressDialog(getContext());
        // Re-applies the current mState to the bound views, because a reused row view may still
        // show another state.
        refreshState(holderView);
        setupListeners(holderView);
        // Rebuilding the player can switch the row to recorded, or start a download with the
        // dialogs showing.
        setupAudioPlayer(holderView);
        return view;
    }


    private void setupListeners(HolderView holderView) {
        holderView.mMic.setOnTouchListener(getOnTouchListenerMic(holderView));
        holderView.mDelete.setOnClickListener(getOnClickListenerDelete(holderView));
        holderView.mPlay.setOnClickListener(getOnClickListenerPlay());
        greetingManager.setGreetingManagerListener(getGreetingManagerListener(holderView));
    }

    private GreetingManagerListener getGreetingManagerListener(final HolderView holderView) {
        return new GreetingManagerListener() {
            @Override
            public void onResponseStatus(final Status status) {
                ((Activity)(getContext())).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onResponseFromGreetingManager(holderView, status);
                    }
                });

            }
        };
    }

    /**
     * This method is called in UIThread
     */
    final void onResponseFromGreetingManager(HolderView holderView, Status status) {
        // A successful upload rebuilds the player so the new greeting is streamed. A successful
        // delete returns to the empty state, and any other status shows a server error toast.
        if (status == Status.UPLOAD_OK) {
            setupAudioPlayer(holderView);
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.uploading_success), Toast.LENGTH_LONG).show();
        } else if (status == Status.DELETE_OK) {
            setState(holderView, STATE_NONE);
            if (null != httpActionProgressDialog)
                httpActionProgressDialog.dismiss();
        } else {
            if (null != httpActionProgressDialog)
                httpActionProgressDialog.dismiss();
            Toast.makeText(holderView.parent.getContext(), R.string.voicemail_server_error, Toast.LENGTH_SHORT).show();
        }
        // The generic wait dialog is dismissed for every status.
        hideProgressDialog();
    }


    final void setState(HolderView holderView, int pState) {
        // Equal states are ignored, so repeated calls from listeners do not redo the view changes.
        if (mState != pState) {
            onChangeState(holderView, pState);
            mState = pState;
        }
    }

    private void refreshState(HolderView holderView) {
        onChangeState(holderView, mState);
    }

    private void onChangeState(HolderView holderView, int pState) {
        // Values other than the three STATE_ constants leave the views unchanged.
        switch (pState) {
            case STATE_NONE:
                onChangeStateNone(holderView);
                break;
            case STATE_RECORDING:
                onChangeStateRecording(holderView);
                break;
            case STATE_RECORDED:
                onChangeStateRecorded(holderView);
                break;
        }
    }

    /**
     * Empty state: only the mic and the welcome prompt are visible.
     */
    private void onChangeStateNone(HolderView holderView) {
        holderView.mMic.setVisibility(View.VISIBLE);
        holderView.mMic.setSelected(false);
        holderView.mTextCenter.setVisibility(View.GONE);
        holderView.mTextLeft.setVisibility(View.VISIBLE);
        holderView.mTextLeft.setText(R.string.voicemail_record_welcome_greeting);
        holderView.mPlay.setVisibility(View.GONE);
        holderView.mDelete.setVisibility(View.GONE);
        holderView.mTime.setVisibility(View.GONE);
        holderView.mRec.setVisibility(View.GONE);

    }

    /**
     * Recording state: the mic is selected, the prompt is hidden, and the elapsed time and
     * recording indicator are shown.
     */
    private void onChangeStateRecording(HolderView holderView) {
        holderView.mMic.setVisibility(View.VISIBLE);
        holderView.mMic.setSelected(true);
        holderView.mTextCenter.setVisibility(View.VISIBLE);
        holderView.mTextLeft.setVisibility(View.GONE);
        holderView.mPlay.setVisibility(View.GONE);
        holderView.mDelete.setVisibility(View.GONE);
        holderView.mTime.setVisibility(View.VISIBLE);
        holderView.mRec.setVisibility(View.VISIBLE);

    }

    /**
     * Recorded state: play and delete replace the mic, and the prompt invites playback.
     */
    private void onChangeStateRecorded(HolderView holderView) {
        holderView.mMic.setVisibility(View.GONE);
        holderView.mTextCenter.setVisibility(View.GONE);
        holderView.mTextLeft.setVisibility(View.VISIBLE);
        holderView.mTextLeft.setText(R.string.voicemail_play_greeting_message);
        holderView.mPlay.setVisibility(View.VISIBLE);
        holderView.mDelete.setVisibility(View.VISIBLE);
        holderView.mTime.setVisibility(View.GONE);
        holderView.mRec.setVisibility(View.GONE);
    }



    /**
     * Posted to mHandler from the Timer thread, so updateTimerView runs on the handler's thread
     * rather than the timer's.
     */
    static class UpdateTimer implements Runnable {

        HolderView holderView;

        final PreferenceGreetingVoicemail voicemail;


        public UpdateTimer(PreferenceGreetingVoicemail voicemail, HolderView holderView) {
            this.voicemail = voicemail;
            this.holderView = holderView;
        }

        public void run() {
            voicemail.updateTimerView(holderView);
        }
    }

    /**
     * Each returned listener keeps its own touch-down offset and view origin, so the mic snaps
     * back to where it was when pressed.
     */
    private View.OnTouchListener getOnTouchListenerMic(final HolderView holderView) {
        return new View.OnTouchListener() {

            private float mLastTouchX = 0;
            private float mLastTouchY = 0;

            private int viewOriginalX;
            private int viewOriginalY;


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastTouchX = event.getX();
                        mLastTouchY = event.getY();
                        viewOriginalX = (int) v.getX();
                        viewOriginalY = (int) v.getY();
                        // Recording starts at once. The timer's first tick comes after 1500 ms and
                        // later ticks every 500 ms.
                        startRecording(holderView);
                        timer = new Timer(true);
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mHandler.post(new UpdateTimer(PreferenceGreetingVoicemail.this, holderView));
                            }
                        }, 1500, 500);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // the mic button follows the finger horizontally only
                        final float x = event.getX();
                        // getX is relative to the mic, which itself moves, so comparing it with
                        // the touch-down offset keeps the finger on the same spot of the mic.
                        // Example: touched at 20, the finger slides 30 px right, the event reports
                        // 50, and the mic moves by 30.
                        final float dx = x - mLastTouchX;
                        final float newX = v.getX() + dx;
                        final float newY = v.getY();
                        v.setX(newX);
                        v.setY(newY);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        // Cancel snaps the mic back and stops recording, but never uploads.
                        v.setX(viewOriginalX);
                        v.setY(viewOriginalY);
                        stopRecording(holderView);
                        timer.purge();
                        timer.cancel();
                        return true;
                    case MotionEvent.ACTION_UP:
                        final float positionX = event.getX();
                        // Read before the mic is moved back. It adds the mic's position in its
                        // parent to the finger's offset change. Example: mic dragged to x=450 with
                        // the finger at its touch-down offset gives 450, which is above 400, so
                        // the greeting is uploaded.
                        final float distanceX = v.getX() + positionX - mLastTouchX;
                        float newerX = viewOriginalX;
                        float newerY = viewOriginalY;
                        v.setX(newerX);
                        v.setY(newerY);
                        // Recording is stopped before any upload is started.
                        stopRecording(holderView);
                        timer.purge();
                        timer.cancel();
                        Log.d("PreferenceGreetingVoicemail distanceX: " + distanceX);
                        // a long enough swipe to the right uploads the recording
                        if (SWIPE_DISCARD_REC_MAX_DISTANCE < distanceX) {
                            sendVoicemailGreeting(holderView);
                        }
                        return true;
                }
                // Reached only for other actions; returning false leaves them unhandled.
                holderView.parent.invalidate();
                return false;
            }
        };
    }

    private View.OnClickListener getOnClickListenerDelete(final HolderView holderView) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteGreetingVoicemail(holderView);
            }
        };
    }


    private View.OnClickListener getOnClickListenerPlay() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playGreetingVoicemail();
            }
        };
    }

    /**
     * Does nothing while there is no player or one is already playing, so repeated taps do not
     * restart playback.
     */
    final void playGreetingVoicemail() {
        if (null == mAudioPlayer)
            return;
        if (!mAudioPlayer.isPlaying()) {
            startPlayback();
        }
    }

    private void setupAudioPlayer(HolderView holderView) {
        // The stream URI is asked from the manager on each rebuild, so a rebuild after an upload
        // streams the new greeting.
        final Uri uri = greetingManager.getUriToStreaming();
        if (null != mAudioPlayer) {
            stopPlayback();
            mAudioPlayer.cleanup();
        }
        mAudioPlayer = new AudioPlayerVippieAuthForGreetingManager((Activity) getContext());
        // A player that is already prepared means a greeting is available, so the recorded state
        // is shown directly. Otherwise both dialogs are shown while the URI loads, and the
        // listener's onPrepare or errorOnSetDataSource dismisses the download dialog.
        if (mAudioPlayer.isPrepared()) {
            setState(holderView, STATE_RECORDED);
        } else {
            showProgressDialog(holderView.mPlay.getContext());
            // The isShowing check avoids calling show on a dialog that is already visible.
            if (!httpActionProgressDialog.isShowing()) {
                httpActionProgressDialog.setMessage(getContext().getResources().getString(R.string.download_from_server));
                httpActionProgressDialog.show();
            }
            mAudioPlayer.withUri(uri)
                    .withLoudspeakerWithoutView(true)
                    .withAudioPlayerListener(getAudioPlayerListener(holderView))
                    .build();
        }
    }

    private AudioPlayer.AudioPlayerListener getAudioPlayerListener(final HolderView holderView) {
        return new AudioPlayer.AudioPlayerListener() {

            @Override
            public void onState(final int state) {
                  ((Activity)(getContext())).runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          onAudioPlayerChangeStatus(holderView, state);
                      }
                  });
            }

            @Override
            public void onPrepare(boolean prepared) {
                if (httpActionProgressDialog != null) {
                    httpActionProgressDialog.dismiss();
                }
            }

            @Override
            public void errorOnSetDataSource() {
                if (httpActionProgressDialog != null) {
                    httpActionProgressDialog.dismiss();
                }
            }
        };
    }

    /**
     * This method is called in UIThread
     */
    final void onAudioPlayerChangeStatus(HolderView holderView, int state) {
        // Player state 2 maps to recorded and 0 to none. Other values keep the current state but
        // still hide the wait dialog.
        if (2 == state) {
            setState(holderView, STATE_RECORDED);
        } else if (state == 0) {
            setState(holderView, STATE_NONE);
        }
        hideProgressDialog();
    }

    private void startPlayback() {
        if (null != mAudioPlayer) {
            mAudioPlayer.play();
        }
    }

    private void stopPlayback() {
        if (null != mAudioPlayer) {
            mAudioPlayer.reset();
        }
    }

    final void deleteGreetingVoicemail(HolderView holderView) {
        // Only the wait dialog is shown here. The result returns through the manager listener,
        // where DELETE_OK returns the row to the empty state.
        showProgressDialog(holderView.mPlay.getContext());
        greetingManager.sendDeleteFile();
    }

    final void startRecording(HolderView holderView) {
        // Without mounted external storage no recorder is created: the state falls back to none
        // and a toast is shown.
        boolean isSdCardMounted = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (!isSdCardMounted) {
            setState(holderView, STATE_NONE);
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.insert_sd_card), Toast.LENGTH_LONG).show();
        } else {
            setState(holderView, STATE_RECORDING);
            // Each recording uses the same temporary path.
            audioRecordWav = new AudioRecordWav(getFilePathTemporary());
            audioRecordWav.startRecording();
            // An immediate update shows the time before the first timer tick, which comes 1500 ms
            // later.
            updateTimerView(holderView);
        }
    }

    final void stopRecording(HolderView holderView) {
        // The guard makes any stop after the first do nothing, for example the time limit followed
        // by the finger's release.
        if (null != audioRecordWav && mState == STATE_RECORDING) {
            audioRecordWav.stopRecording();
            // Stopping returns the row to the empty state. The recorded state is set only by later
            // player or upload callbacks.
            setState(holderView, STATE_NONE);
        }
    }

    private OnStateChangedListener getRecorderListener(final HolderView holderView) {
        return new OnStateChangedListener() {
            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onError(int error) {
                setState(holderView, STATE_NONE);
            }
        };
    }


    private File getFilePathTemporary() {
        return new File(StorageUtils.getFolder("temp/"), FILE_NAME_GREETING_VOICEMAIL_TEMPORARY + AUDIO_RECORDER_FILE_EXT_WAV);
    }

    final void sendVoicemailGreeting(HolderView holderView) {
        // Both dialogs are shown. The upload result returns through onResponseFromGreetingManager.
        showProgressDialog(holderView.mPlay.getContext());
        httpActionProgressDialog.setMessage(getContext().getResources().getString(R.string.uploading_on_server));
        httpActionProgressDialog.show();
        greetingManager.sendFile(getFilePathTemporary());
    }

    private void deleteFileFromTemporary() {
        File file = getFilePathTemporary();
        file.delete();
    }

    private void showProgressDialog(Context context) {
        // A new dialog is created only when none is showing, so nested calls do not stack dialogs.
        if (null == progressDialog || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(context, null, context.getString(R.string.please_wait));
        }
    }

    private void hideProgressDialog() {
        if (null != progressDialog)
            progressDialog.dismiss();
    }


    final void updateTimerView(HolderView holderView) {
        // Ticks that arrive before the first recording is created do nothing.
        if (null == audioRecordWav)
            return;
        audioRecordWav.getState();


        long millisecondTime = audioRecordWav.progress();
        // Example: progress 75 gives seconds 15 and minutes 1, shown as "1:15". Seconds below 10
        // are zero-padded, so 65 shows "1:05".
        int seconds = (int) millisecondTime % 60;
        String secondField;
        if (seconds < 10) {
            secondField = "0" + seconds;
        } else {
            secondField = String.valueOf(seconds);
        }
        long minutes = (millisecondTime / 60);
        String recordedTime = String.format(RECORD_TIME_FORMAT, minutes, secondField);
        holderView.mTime.setText(recordedTime);
        // Checks the seconds field: progress 30 shows "0:30" and stops the recording.
        if (seconds >= RECORD_MAX_TIME) {
            stopRecording(holderView);
        }

    }

    @Override
    protected void onPrepareForRemoval() {
        if (null != mAudioPlayer) {
            mAudioPlayer.cleanup();
        }
        mAudioPlayer = null;
        hideProgressDialog();
        super.onPrepareForRemoval();
    }

    /**
     * View holder stored as the row's tag; getView fills its fields once.
     */
    static class HolderView {

        final PreferenceGreetingVoicemail voicemail;

        HolderView(PreferenceGreetingVoicemail voicemail) {
            this.voicemail = voicemail;
        }


        LinearLayout mMic;
        LinearLayout mPlay;
        LinearLayout mDelete;
        LinearLayout mRec;
        TextView mTextLeft;
        TextView mTextCenter;
        TextView mTime;
        LinearLayout parent;
    }
}
