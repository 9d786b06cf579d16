/*
 * Records the microphone into a 16-bit mono 8 kHz WAV file on a background thread. startRecording
 * sets the state and starts the thread; record() loops while the volatile state stays RECORDING,
 * appending PCM after a blank 44-byte header. stopRecording flips the state and joins the thread,
 * which then stops the recorder and writes the real header over the blank one. The calling thread
 * and the recording thread share only mState.
 */
package unique.packagename.settings.preference;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a WAV file (16-bit mono PCM) on its own thread, for the voicemail
 * greeting.
 */
public class AudioRecordWav {

	public static final int STATE_IDLE = 0;
	public static final int STATE_RECORDING = 1;
	public static final int STATE_STOPPED = 2;

	private static final int SAMPLE_RATE = 8000;

	private final File mFile;
	/**
	 * Volatile so the recording loop on the other thread sees the change stopRecording makes.
	 */
	private volatile int mState = STATE_IDLE;
	private long mStartTime;
	private Thread mThread;

	public AudioRecordWav(File file) {
		mFile = file;
	}

	public void startRecording() {
		mStartTime = SystemClock.elapsedRealtime();
		mState = STATE_RECORDING;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				record();
			}
		});
		mThread.start();
	}

	public void stopRecording() {
		mState = STATE_STOPPED;
		try {
			// Waits until record() has finished, so the header is written and the file closed
			// before the caller uses it.
			mThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public int getState() {
		return mState;
	}

	/** seconds recorded so far */
	public long progress() {
		// Counts from the moment startRecording was called, truncated to whole seconds: 2,500 ms
		// gives 2.
		return (SystemClock.elapsedRealtime() - mStartTime) / 1000;
	}

	private void record() {
		// The buffer is at least 1024 bytes even if the platform reports a smaller minimum.
		int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), 1024);
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		byte[] buffer = new byte[size];
		try {
			mFile.getParentFile().mkdirs();
			RandomAccessFile out = new RandomAccessFile(mFile, "rw");
			try {
				out.setLength(0);
				// Reserves room for the header, whose sizes are only known once recording stops.
				out.write(new byte[44]);
				recorder.startRecording();
				int length = 0;
				while (mState == STATE_RECORDING) {
					int read = recorder.read(buffer, 0, size);
					if (read > 0) {
						out.write(buffer, 0, read);
						length += read;
					}
				}
				recorder.stop();
				out.seek(0);
				out.write(header(length));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e("greeting recording failed", e);
		} finally {
			recorder.release();
		}
	}

	private static byte[] header(int length) {
		byte[] h = new byte[44];
		put(h, 0, "RIFF");
		// The RIFF size counts everything after this field: 36 header bytes plus the data, so 10 s
		// at 16,000 bytes per second gives 160,036.
		putInt(h, 4, 36 + length);
		put(h, 8, "WAVEfmt ");
		putInt(h, 16, 16);
		h[20] = 1; // PCM
		h[22] = 1; // mono
		putInt(h, 24, SAMPLE_RATE);
		// Byte rate: 8000 samples a second times 2 bytes each gives 16,000.
		putInt(h, 28, SAMPLE_RATE * 2);
		h[32] = 2;
		h[34] = 16;
		put(h, 36, "data");
		putInt(h, 40, length);
		return h;
	}

	private static void put(byte[] h, int at, String s) {
		for (int i = 0; i < s.length(); i++) {
			h[at + i] = (byte) s.charAt(i);
		}
	}

	private static void putInt(byte[] h, int at, int v) {
		for (int i = 0; i < 4; i++) {
			// Writes the int little-endian, as WAV requires: the lowest byte first.
			h[at + i] = (byte) (v >> (8 * i));
		}
	}
}
