/*
 * Uploads and deletes a voicemail greeting on the server, each on its own background thread, and
 * reports the outcome through an optional listener as a Status value. sendFile deletes before
 * uploading, while sendDeleteFile only deletes. getUriToStreaming builds the same server address
 * as a Uri.
 */
package unique.packagename.voicemail.greeting;

import android.net.Uri;

import com.jalvatra.util.Log;

import java.io.File;
import java.util.ArrayList;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.avatar.AvatarManager.MultiPartFile;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttpUserAuthDelete;

@Deprecated
public class GreetingManager {

	public static final String Link = "/voicemail/greeting";

	public static final String CONTENT_TYPE = "audio/mpeg";

	private GreetingManagerListener greetingManagerListener;

	public interface GreetingManagerListener {
		public void onResponseStatus(Status statusResponse);
	}

	public void setGreetingManagerListener(
			GreetingManagerListener greetingManagerListener) {
		this.greetingManagerListener = greetingManagerListener;
	}

	public void removeGreetingManagerListener() {
		this.greetingManagerListener = null;
	}

	public static enum Status {
		UPLOAD_OK, UPLOAD_ERROR, DELETE_OK, DELETE_ERROR
	}

	public void sendFile(final File file) {
		Thread sendFileThread = new Thread() {
			@Override
			public void run() {
				// Delete and upload run in sequence on one thread, so the listener hears a DELETE
				// status and then an UPLOAD status; the upload runs whatever the delete returned.
				sendDeleteFileThread();
				sendFileThread(file);
			}
		};
		sendFileThread.start();
	}

	// upload greetings

	final void sendFileThread(File file) {

		ArrayList<MultiPartFile> files = new ArrayList<MultiPartFile>(1);
		files.add(new MultiPartFile(file.getAbsolutePath(), "audio/wav",
				"datafile"));
		String response = AvatarManager.sendMultiPartRequest(
				files,
				VippieApplication.getWAServersProvider().createUri(
						GreetingManager.Link), new ArrayList(), true, false);
		// Success needs the returned string to be exactly "200"; anything else reports
		// UPLOAD_ERROR.
		if (response.equals("200")) {
			onResponseStatus(Status.UPLOAD_OK);
			return;
		}
		onResponseStatus(Status.UPLOAD_ERROR);
	}

	// delete greeting
	public void sendDeleteFile() {
		Thread deleteFileThread = new Thread() {
			@Override
			public void run() {
				sendDeleteFileThread();
			}
		};
		deleteFileThread.start();
	}

	final void sendDeleteFileThread() {
		// Starts from the empty response, so when the request throws, the status check below reads
		// this object instead.
		FastPostHttp.FullResponse fullResponse = FastPostHttp.FullResponse
				.getEmptyResponse();
		try {
			FastPostHttpUserAuthDelete httpReq = new FastPostHttpUserAuthDelete();
			fullResponse = httpReq.requestFullResponse(
					null,
					null,
					VippieApplication.getWAServersProvider().createUri(
							GreetingManager.Link), null);
		} catch (Exception e) {
			Log.e("GreetingManager error delete  ", e);
		}

		if (fullResponse.httpResponse == 200) {
			onResponseStatus(Status.DELETE_OK);
			return;
		}
		onResponseStatus(Status.DELETE_ERROR);
	}

	private void onResponseStatus(Status statusResponse) {
		// Copied to a local so the null check and the call use the same reference even if the
		// listener is removed meanwhile; callbacks arrive on the background thread.
		GreetingManagerListener listener = greetingManagerListener;
		if (listener != null) {
			listener.onResponseStatus(statusResponse);
		}
	}

	public Uri getUriToStreaming() {
		return Uri.parse(VippieApplication.getWAServersProvider().createUri(
				GreetingManager.Link));
	}

}
