/*
 * Records the microphone into one file at a time. startRecording first stops any recording in
 * progress, builds the file name, makes its folder and starts a MediaRecorder, then reports
 * RECORDING_STATE to the listener. stop releases the recorder, sets the length in whole seconds
 * and reports IDLE_STATE. On a failure the listener gets an error code and the state stays as it
 * was.
 */
package unique.packagename.features.attachment;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into one file (a voice message). States: 0 idle, 1 recording; errors:
 * 1 storage not writable, 2 recorder failure. Lengths are in seconds.
 */
public class Recorder {

	public static final int IDLE_STATE = 0;
	public static final int RECORDING_STATE = 1;

	public static final int SDCARD_ACCESS_ERROR = 1;
	public static final int INTERNAL_ERROR = 2;

	public interface OnStateChangedListener {
		void onStateChanged(int state);

		void onError(int error);
	}

	private final String mPath;
	private int mState = IDLE_STATE;
	private OnStateChangedListener mListener;
	private MediaRecorder mRecorder;
	private long mStart;
	private int mSampleLength;
	private File mSampleFile;

	public Recorder(String path) {
		mPath = path;
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		mListener = listener;
	}

	public int state() {
		return mState;
	}

	/**
	 * Whole seconds elapsed while recording; 0 when idle.
	 */
	public int progress() {
		return mState == RECORDING_STATE ? (int) ((SystemClock.elapsedRealtime() - mStart) / 1000) : 0;
	}

	public int sampleLength() {
		return mSampleLength;
	}

	public File sampleFile() {
		return mSampleFile;
	}

	/** The extension replaces the one of the path given at construction. */
	public void startRecording(int outputFormat, String extension, Context context) {
		stop();
		// The last dot counts only after the last slash: "/a/voice.amr" with ".m4a" gives
		// "/a/voice.m4a", while "/a.b/voice" gives "/a.b/voice.m4a".
		String base = mPath.lastIndexOf('.') > mPath.lastIndexOf('/') ? mPath.substring(0, mPath.lastIndexOf('.')) : mPath;
		mSampleFile = new File(base + extension);
		// Reset first, so a start that fails leaves a length of 0.
		mSampleLength = 0;
		File folder = mSampleFile.getParentFile();
		if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
			error(SDCARD_ACCESS_ERROR);
			return;
		}
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(outputFormat);
			// MPEG_4 is paired with AAC; any other format gets AMR narrowband.
			mRecorder.setAudioEncoder(outputFormat == MediaRecorder.OutputFormat.MPEG_4
					? MediaRecorder.AudioEncoder.AAC : MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException | RuntimeException e) {
			// Released and nulled so that a later stop() returns at once.
			mRecorder.release();
			mRecorder = null;
			error(INTERNAL_ERROR);
			return;
		}
		// Timing starts only after the recorder has started, so progress and length exclude setup.
		mStart = SystemClock.elapsedRealtime();
		setState(RECORDING_STATE);
	}

	public void stop() {
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// stopped before any data came: the file holds nothing
		}
		// Released even when stop threw, so the recorder is always freed.
		mRecorder.release();
		mRecorder = null;
		// Truncated to whole seconds: 2.9 s of recording gives 2.
		mSampleLength = (int) ((SystemClock.elapsedRealtime() - mStart) / 1000);
		setState(IDLE_STATE);
	}

	private void setState(int state) {
		mState = state;
		if (mListener != null) {
			mListener.onStateChanged(state);
		}
	}

	private void error(int error) {
		if (mListener != null) {
			mListener.onError(error);
		}
	}
}
