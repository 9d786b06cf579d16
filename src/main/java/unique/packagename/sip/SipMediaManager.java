/*
 * Plays and stops the sounds and vibrations around calls and messages. Dialing tones, on-hold
 * music and looping beeps all share one MediaPlayer field, so while one of those loops holds it
 * the others' start methods do nothing, and any of their stop methods releases whichever loop is
 * playing. Incoming-call ringing and knocking run on a MediaPlayerRingtoneThread that vibrates,
 * plays a looping ringtone and polls the ringer mode until it is told to stop. Message sounds are
 * one-shot Ringtones taken from the contact's policy or the global policy. The volume methods call
 * adjustStreamVolume on the voice-call or ring stream with the system UI shown.
 */
package unique.packagename.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.io.IOException;

import unique.packagename.VippieApplication;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.service.SipService;
import unique.packagename.settings.preference.VibrationPreference;

public class SipMediaManager extends AbstractSipMediaManager {

    protected Context mContext;
    protected AudioManager mAudioManager;
    protected Vibrator mVibrator;
    /**
     * Single looping player shared by dialing, on-hold music and startBeepBeep; null while none of
     * them plays.
     */
    protected MediaPlayer mMediaPlayer;
    protected MediaPlayerRingtoneThread mRingingThread;
    /**
     * After startRinging this holds the same thread as mRingingThread, so startKnocking then
     * creates nothing.
     */
    protected MediaPlayerRingtoneThread mKnockingThread;

    /**
     * Looks up the audio and vibrator services once; the ringing thread reads both fields directly
     * through its manager reference.
     */
    public SipMediaManager(Context ctx) {
        mContext = ctx;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }


    @Override
    public void onAccounts(ISipManager sipMngr) {

    }

    @Override
    public void incVoiceVolume() {
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL
                , AudioManager.ADJUST_RAISE
                , AudioManager.FLAG_SHOW_UI);
    }

    @Override
    public void decVoiceVolume() {
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL
                , AudioManager.ADJUST_LOWER
                , AudioManager.FLAG_SHOW_UI);

    }

    @Override
    public void incRingVolume() {
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING
                , AudioManager.ADJUST_RAISE
                , AudioManager.FLAG_SHOW_UI);
    }

    @Override
    public void decRingVolume() {
        mAudioManager.adjustStreamVolume(
                AudioManager.STREAM_RING
                , AudioManager.ADJUST_LOWER
                , AudioManager.FLAG_SHOW_UI);
    }

    /**
     * The bundled sounds are addressed through getRawResource, so they resolve inside this app's
     * own package.
     */
    private Uri getVippieRingtoneUri() {
        return getRawResource(R.raw.incoming_call);
    }

    private Uri getVippieSmsRingtoneUri() {
        return getRawResource(R.raw.incoming_sms);
    }

    private Uri getVippieOutgoingSmsRingtoneUri() {
        return getRawResource(R.raw.sent_sms);
    }

    /**
     * Does nothing while a ringing thread exists, so a second call keeps the first caller's
     * ringtone and vibration.
     */
    @Override
    public void startRinging(SipUri sipUri) {
        if (mRingingThread == null) {
            Log.d("SipAudioManager: is default vippie ringtone enabled?: " + VippieApplication.getSettings().isVippieRingtoneOn());

            /*
            When we receive a call:
                Check for the caller's policy
                    If it is on mute, play nothing
                    If not in mute, check if custom notification is enabled
                        If enabled, apply this one
                        If disabled, apply global
            */
            PoliciesRepository repo = new PoliciesRepository();
            // Policy type 0 is the same type getPolicy uses for a jid lookup.
            Policy policy = repo.fetch(sipUri.getUser(), 0);
            // Stays null for a muted caller, so the thread plays no sound for that call.
            Uri ringtoneUri = null;
            // default to no vibration
            VibrationPreference.Type vibrateType = VibrationPreference.Type.TYPE_OFF;

            if (!policy.isMuteEnabledAndValidate()) {
                if (policy.enableCustomNotification()) {
                    ringtoneUri = policy.getCallRingtoneUri();
                    vibrateType = policy.getCallVibrateType();
                } else {
                    // Both the ringtone and the vibration type come from the policy stored under
                    // the key settings_global.
                    policy = repo.fetch("settings_global", 0);
                    ringtoneUri = policy.getCallRingtoneUri();
                    vibrateType = policy.getCallVibrateType();
                }
            }

            // start() begins vibration on this calling thread before run() starts playback on the
            // new one.
            mRingingThread = new MediaPlayerRingtoneThread(this, ringtoneUri, vibrateType);
            mRingingThread.start();

            // the ringing thread also serves as the knocking thread
            mKnockingThread = mRingingThread;
        }
    }

    /**
     * Only signals the thread; the thread itself releases the player and cancels vibration once
     * its loop sees the flag, within about 100 ms.
     */
    @Override
    public void stopRinging() {
        if (mRingingThread != null) {
            mRingingThread.stopPlaying();
            mRingingThread = null;
        }
    }

    /**
     * Knocking passes a null URI, so it plays no sound and vibrates with the default type.
     */
    @Override
    public synchronized void startKnocking() {
        if (mKnockingThread == null) {
            mKnockingThread = new MediaPlayerRingtoneThread(this, null, VibrationPreference.Type.TYPE_DEFAULT);
            mKnockingThread.start();
        }
    }

    @Override
    public synchronized void stopKnocking() {
        if (mKnockingThread != null) {
            mKnockingThread.stopPlaying();
            mKnockingThread = null;
        }
    }

    /**
     * Builds a looping player on the voice-call stream at 0.8 volume. On IOException it releases
     * the partly built player and returns null, which leaves the caller's field null so a later
     * start call tries again.
     */
    private MediaPlayer startLoopingPlayer(int rawId) {
        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        try {
            player.setDataSource(this.mContext, getRawResource(rawId));
            player.prepare();
            player.setVolume(0.8f, 0.8f);
            player.setLooping(true);
            player.start();
        } catch (IOException e) {
            Log.e(e);
            player.release();
            player = null;
        }
        return player;
    }

    /**
     * Ignored while on-hold music or a looping beep holds mMediaPlayer.
     */
    @Override
    public synchronized void startDialing() {
        Log.d("SipAudioManager - Start dialing");
        if (mMediaPlayer == null) {
            mMediaPlayer = startLoopingPlayer(R.raw.dialing);
        }
    }

    private Uri getRawResource(int rawId) {
        return Uri.parse(String.format("android.resource://%s/%d", this.mContext.getPackageName(), rawId));
    }

    /**
     * Stops whatever player holds mMediaPlayer, not only the dialing tone; if stop or release
     * throws, the exception is ignored and the field is not cleared.
     */
    @Override
    public synchronized void stopDialing() {
        Log.d("SipAudioManager - Stop dialing");
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shares mMediaPlayer with dialing and beeps, so it is skipped while either of those is
     * playing.
     */
    @Override
    public void startPlayOnHoldMusic() {
        if (mMediaPlayer == null) {
            mMediaPlayer = startLoopingPlayer(R.raw.onhold);
        }
    }

    @Override
    public void stopPlayOnHoldMusic() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (Exception e) {


                Log.e("Smth is wrong with stop play music on hold", e);
            }
        }
    }

    /**
     * Vibrates once first, whatever the policy says, unless the ringer is silent. It then plays
     * the message ringtone from the contact's policy or, when custom notification is off, from the
     * global policy of the same type.
     */
    @Override
    public void playNotification(String jid, String number) {
        knockOneTime(mContext);

        Log.d("SipAudioManager: is default vippie sms ringtone enabled?: " + VippieApplication.getSettings().isVippieSmsRingtoneOn());

        Policy policy = getPolicy(jid, number);

        // A null policy, when both jid and number are empty, leaves only the vibration.
        if (policy != null) {

            if (!policy.isMuteEnabledAndValidate()) {
                PoliciesRepository repo = new PoliciesRepository();

                if (!policy.enableCustomNotification()) {
                    policy = repo.fetch("settings_global", policy.getType());
                }

                // A URI that yields no Ringtone falls back to the system default notification
                // sound.
                Ringtone ringtone = getRingtoneForUri(policy.getMessageRingtoneUri());
                if (ringtone != null) {
                    ringtone.play();
                }
            }
        }

    }

    /**
     * Type 0 looks policies up by jid and type 1 by phone number; returns null when both are
     * empty.
     */
    private Policy getPolicy(String jid, String number) {
        PoliciesRepository repo = new PoliciesRepository();

        Policy userPolicyJid = null;

        if (!TextUtils.isEmpty(jid))
            userPolicyJid = repo.fetch(jid, 0);
        // a number policy takes precedence over a jid policy
        if (!TextUtils.isEmpty(number))
            return repo.fetch(number, 1);

        return userPolicyJid;
    }

    /**
     * Retries with the default notification URI when RingtoneManager gives no Ringtone for the
     * given one; the result can still be null.
     */
    private Ringtone getRingtoneForUri(Uri ringtoneUri) {
        Ringtone ringtone = RingtoneManager.getRingtone(mContext, ringtoneUri);
        if (ringtone == null) {
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            ringtone = RingtoneManager.getRingtone(mContext, ringtoneUri);
        }
        return ringtone;
    }

    @Override
    public void playMessageSent() {
        Uri uri = getVippieOutgoingSmsRingtoneUri();
        Ringtone ringtone = null;
        if (uri != null) {
            ringtone = getRingtoneForUri(uri);
        }
        if (ringtone != null) {
            ringtone.play();
        }
    }

    /**
     * Static so any Context can use it; it vibrates once for 200 ms and is skipped in silent
     * ringer mode.
     */
    public static void knockOneTime(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && isKnockingAllowed(context)) {
            vibrator.vibrate(200);
        }
    }

    /**
     * Vibrate mode counts as allowed; only RINGER_MODE_SILENT blocks knocking.
     */
    public static boolean isKnockingAllowed(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = audioManager.getRingerMode();
        return mode != AudioManager.RINGER_MODE_SILENT;
    }

    /**
     * Uses its own one-shot player, not mMediaPlayer, which its completion listener releases, so
     * it can overlap a looping sound.
     */
    @Override
    public void playBeepBeepShort() {
        playWithMediaPlayer(R.raw.beepbeep1s, AudioManager.STREAM_VOICE_CALL);
    }

    @Override
    public void startBeepBeep() {
        Log.d("SipAudioManager - startBeepBeep");
        if (mMediaPlayer == null) {
            mMediaPlayer = startLoopingPlayer(R.raw.beepbeep4s);
        }
    }

    @Override
    public void stopBeepBeep() {
        Log.d("SipAudioManager - stopBeepBeep");
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (Exception e) {
            }
        }
    }

    private void playWithMediaPlayer(int rResource, int audioStreamType) {
        playWithMediaPlayer(getRawResource(rResource), audioStreamType);
    }

    private MediaPlayer playWithMediaPlayer(Uri uri, int audioStreamType) {
        return playWithMediaPlayer(uri, audioStreamType, false);
    }

    /* package */ final MediaPlayer playWithMediaPlayer(Uri ringUri, int audioStreamType, final boolean looping) {
        // Non-looping players release themselves in the completion listener, so callers need not
        // keep them. Looping players never complete, so the caller owns them and must release
        // them, as the ringtone thread does. Any failure during setup releases the partial player
        // and returns null.
        MediaPlayer mediaPlayer = null;
        try {
            mediaPlayer = new MediaPlayer();
            Log.d("SipAudioManager playing with media player: " + ringUri);
            mediaPlayer.setDataSource(this.mContext, ringUri);
            mediaPlayer.setAudioStreamType(audioStreamType);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (!looping) {
                        Log.d("SipAudioManager releasing media player on completion");
                        releaseMediaPlayer(mp);
                    }
                }
            });
            mediaPlayer.prepare();
            mediaPlayer.start();
            // The completion listener checks the captured looping flag, not the player's own
            // state.
            mediaPlayer.setLooping(looping);
        } catch (Exception e) {
            Log.w("SipAudioManager error starting media player");
            releaseMediaPlayer(mediaPlayer);
            mediaPlayer = null;
        }
        return mediaPlayer;
    }

    /* package */final void releaseMediaPlayer(MediaPlayer mediaPlayer) {
        // Stop and release are tried separately, so a stop that throws, as it does on a player
        // that was never prepared, still lets release run.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                Log.w("SipAudioManager error stoping media player: " + e);
            }
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                Log.w("SipAudioManager error releasing media player: " + e);
            }
        }
    }

    private SipService getService() {
        return SipManager.getService();
    }

    /**
     * Handles thread that deals with device vibration and playing a
     * ringtone sound. If the ringtone is null, only the vibration
     * is performed.
     *
     */
    static class MediaPlayerRingtoneThread extends Thread {

        /**
         * Written by stopPlaying from another thread and read by run's loop; volatile so the loop
         * sees the change.
         */
        private volatile boolean mPlaying = false;
        private Uri mRingtoneUri = null;
        /**
         * Created in startMediaPlayer and released in stopMediaPlayer, both on this thread once
         * run is under way.
         */
        private MediaPlayer mMediaPlayer = null;

        final SipMediaManager mManager;

        private VibrationPreference.Type mVibrationType;

        public MediaPlayerRingtoneThread(SipMediaManager manager, Uri ringtoneUri,
                                         @NonNull VibrationPreference.Type vibrationType) {
            super();
            mManager = manager;
            mRingtoneUri = ringtoneUri;
            mVibrationType = vibrationType;
        }

        public synchronized void stopPlaying() {
            mPlaying = false;
        }

        /**
         * Sets mPlaying before super.start() so that run() does not exit at once. The vibration
         * pattern is started with repeat index 0, so it repeats until stopMediaPlayer cancels it.
         */
        @Override
        public synchronized void start() {
            mPlaying = true;

            // In silent mode no vibration starts, and later ringer changes do not start it, since
            // run only restarts the player.
            if (mManager.mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                mManager.mVibrator.vibrate(mVibrationType.getVibrationTime(), 0);
            }

            super.start();
        }

        /**
         * Polls the ringer mode every 100 ms. When it switches to normal, startMediaPlayer is
         * called again, and that does nothing if a player already exists.
         */
        @Override
        public void run() {
            // False when stopPlaying ran before the thread was scheduled; then the whole body is
            // skipped.
            if (mPlaying) {
                // try to catch changes in the ringer mode ...
                int ringerMode = mManager.mAudioManager.getRingerMode();

                startMediaPlayer();

                while (mPlaying) {
                    try {
                        Thread.sleep(100);

                        final int newRingerMode = mManager.mAudioManager.getRingerMode();
                        if (ringerMode != newRingerMode) {
                            ringerMode = newRingerMode;

                            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                                startMediaPlayer();
                            }
                        }
                    } catch (IllegalStateException e) {
                        Log.e(e);
                    } catch (InterruptedException e) {
                        // Interruption does not end the loop; only clearing mPlaying does.
                        e.printStackTrace();
                    }
                }

                // Runs on this thread after the loop, so release and vibration cancel happen here
                // rather than in stopRinging or stopKnocking.
                stopMediaPlayer();
            }
        }

        /**
         * Starts the ringtone sound if we have an URI and it is not playing yet.
         */
        private void startMediaPlayer() {
            // only start it if the media player has not started, and we have an URI
            if ((mRingtoneUri != null) && (mMediaPlayer == null)) {
                int audioStream = AudioManager.STREAM_RING;
                boolean bluetoothEnabled = VippieApplication.getSettings().isBluetoothEnable();
                if (bluetoothEnabled) {
                    audioStream = AudioManager.STREAM_VOICE_CALL;
                }
                // A looping player, so its completion listener never releases it; stopMediaPlayer
                // does.
                mMediaPlayer = mManager.playWithMediaPlayer(mRingtoneUri, audioStream, true);
            }
        }

        /**
         * Stops the ringtone if it exists.
         */
        private void stopMediaPlayer() {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            // also stop vibration
            if (mManager.mVibrator != null) {
                mManager.mVibrator.cancel();
            }
        }
    }
}
