/*
 * Uploads an attachment for a destination number in two HTTP steps and reports the outcome as
 * events on the event bus. A multipart POST first sends the recipient and an optional JPEG
 * thumbnail. When the server answers 200 with a body longer than three characters, that body is
 * taken as an attachment id, and the file is streamed in chunks to the same path plus that id. A
 * Result carries either the id or a short code, and onPostExecuteSync turns that into a success or
 * error event. uploadParticipantsToServer separately PUTs the recipient for an existing id.
 */
package unique.packagename.attachement;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.jalvatra.settings.Settings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.TextUtils;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

/**
 * Progress values are pairs of bytes uploaded first and total size second, matching what
 * updateProgress builds and onProgressUpdate reads.
 */
public class AttachmentUploader extends AsyncTask<Void, Pair<Long, Long>, AttachmentUploader.Result> {
    public static final String TAG = "AttachmentUploader";
    private static final String UploadLink = "/attachment-chunk";
    private static final String UploadParticipantsLink = "/attachment";
    private final String path;
    private final String destinationNumber;
    private final String contentType;
    private String thumbPath;
    private final EventData eventForProgress;
    private Mode mode = Mode.ASYNC;

    enum Mode {
        SYNC,
        ASYNC
    }

    /**
     * statusCode does double duty: a string longer than three characters is an attachment id and
     * means success, while anything shorter is an HTTP status or an internal code such as "-1" or
     * "0". size is the file length in bytes, or 0 when no chunked upload ran.
     */
    public class Result {
        public final String statusCode;
        public final long size;

        public Result(String statusCode, long size) {
            this.statusCode = statusCode;
            this.size = size;
        }
    }

    /**
     * Bridges the chunk uploader's callbacks to publishProgress; the total is fixed at
     * construction because the uploader reports only bytes sent.
     */
    class ProgressListener implements MediaHttpUploaderProgressListener {
        private long size;

        public ProgressListener(long size) {
            this.size = 0;
            this.size = size;
        }

        /** Called when the upload progress of the attachment changes. */
        @Override
        public void progressChanged(MediaHttpUploader uploader) {
            long bytesUpload = uploader.getNumBytesUploaded();
            updateProgress(this.size, bytesUpload);
        }
    }

    private AttachmentUploader(String path, String destinationNumber, String contentType, String thumbPath, EventData eventForProgress) {
        this.path = path;
        this.destinationNumber = destinationNumber;
        this.contentType = contentType;
        this.thumbPath = thumbPath;
        this.eventForProgress = eventForProgress;
    }

    /**
     * Blocking entry point that runs the whole upload and publishes the result event on the
     * caller's thread, so it belongs on a worker thread because it performs network I/O.
     */
    public static Result uploadToServerSync(String path, String destinationNumber, String contentType, String thumbPath, EventData eventForProgress) {
        return new AttachmentUploader(path, destinationNumber, contentType, thumbPath, eventForProgress).runInSyncMode();
    }

    /**
     * Sends only the recipient field, as a multipart PUT to the attachment path plus the given id,
     * and returns the HTTP status code; no body is read and no event is published.
     */
    public static int uploadParticipantsToServer(String destinationNumber, String attachmentId) {
        int result = 998;//internal error
        HttpClient httpClient = new DefaultHttpClient();
        HttpPut httpPut = buildHttpPutRequest(attachmentId);

        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.addTextBody("r", destinationNumber);

        httpPut.setEntity(entity.build());

        try {
            HttpResponse response = httpClient.execute(httpPut);
            result = response.getStatusLine().getStatusCode();
        } catch (IOException e) {
            Log.e(TAG, "UploadRecipientsToServer", e);
        }

        return result;
    }

    @Override
    protected Result doInBackground(Void... params) {
        // Any IOException from the first request or from reading its body ends as statusCode "-1",
        // which is three characters or fewer and so is reported as an error.
        try {
            return uploadAttachment(path, destinationNumber, contentType, thumbPath, eventForProgress);
        } catch (IOException e) {
            Log.e(TAG, "", e);
            return new Result("-1", 0);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        onPostExecuteSync(result);
    }

    /**
     * Kept separate so runInSyncMode can report without AsyncTask's own dispatch. An id such as
     * "abcd1234" (8 characters) publishes SUCCESSFUL with the size, while "404", "-1" or "0"
     * publish FAILED carrying that code; nothing is published when no event was given.
     */
    protected void onPostExecuteSync(Result result) {
        if (null != eventForProgress) {
            if (result.statusCode.length() > 3) {//not http one
                ProgressStateChange.newInstance(eventForProgress, result.size).publish();
            } else {
                ProgressStateChange.newErrorInstance(eventForProgress, result.statusCode).publish();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Pair<Long, Long>... progress) {
        // Only the first pair is used, and the bus event receives bytes sent followed by total
        // size.
        if (null != eventForProgress)
            unique.packagename.attachement.Progress.newInstance(eventForProgress, progress[0].first, progress[0].second).publish();
    }

    /**
     * This is step one of the upload. The thumbnail part is added only when a path is given and
     * the file exists, and it is labelled image/jpg whatever the file holds.
     */
    private Result uploadAttachment(String path, String destinationNumber, String contentType, String thumbPath, @Nullable EventData dataForEvent) throws IOException {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = buildHttpRequest();

        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.addTextBody("r", destinationNumber);
        if (!TextUtils.isEmpty(thumbPath)) {
            File thumb = new File(thumbPath);
            if (thumb.exists()) {
                ContentType cType = ContentType.create("image/jpg");
                FileBody thumbFileBody = new FileBody(thumb, cType, thumb.getName());
                entity.addPart("thumbnail", thumbFileBody);
            }
        }
        httpPost.setEntity(entity.build());

        // Network errors here propagate to doInBackground.
        HttpResponse response = httpClient.execute(httpPost);
        int status = response.getStatusLine().getStatusCode();
        String attachmentIdForBigFileOrThumb;

        if (status == 200) {
            String responseBody = getBodyResponse(response);
            attachmentIdForBigFileOrThumb = responseBody;
            Result uploadResult;
            //upload actual file via chunk sender
            if (responseBody.length() > 3) {//longer than an http status code, so an attachment id
                String chunkSendingUrl = VippieApplication.getWAServersProvider().createUri(UploadLink) + "/" + attachmentIdForBigFileOrThumb;
                uploadResult = sendBigFileViaChunkingSender(chunkSendingUrl, path, contentType, dataForEvent);
                status = Integer.parseInt(uploadResult.statusCode);
                long size = uploadResult.size;
                // A chunk status of 200 is replaced by the attachment id so the caller sees
                // success. Any other status, including 0 after a chunk failure, is kept as a short
                // code alongside the file size.
                uploadResult = status == 200 ? new Result(attachmentIdForBigFileOrThumb, size) : new Result(Integer.toString(status), size);
            } else {
                // A 200 with a short body is passed on unchanged, so onPostExecuteSync treats it
                // as an error code with size 0.
                uploadResult = new Result(attachmentIdForBigFileOrThumb, 0);
            }

            return uploadResult;
        } else {
            // A non-200 status from step one becomes the error code; for example, 401 becomes
            // "401".
            return new Result(Integer.toString(status), 0);
        }
    }

    @NonNull
    private String getBodyResponse(HttpResponse response) throws IOException {
        InputStream inputStream = response.getEntity().getContent();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        String responseBody = new String(result.toByteArray());
        inputStream.close();
        result.close();
        return responseBody;
    }

    /**
     * Streams the file with MediaHttpUploader, which sends an initiation request carrying the auth
     * and user-agent headers and then sends the content in 512 KiB (524288-byte) chunks. Progress
     * is reported only when event data is given.
     */
    private Result sendBigFileViaChunkingSender(String chunkUploadConnectionUrl, String path, String contentType, @Nullable EventData dataForEvent) {
        com.google.api.client.http.HttpResponse httpResponse = null;
        long size = 0L;
        try {
            Settings settings = VippieApplication.getSettings();
            File file = new File(path);
            InputStream fileInputStream = new BufferedInputStream(new FileInputStream(file));

            InputStreamContent mediaContent = new InputStreamContent(contentType, fileInputStream);
            // The explicit length gives the uploader a known total for progress and chunk ranges,
            // and the same value is returned as the Result size.
            mediaContent.setLength(file.length());

            NetHttpTransport httpTransport = new NetHttpTransport();

            size = mediaContent.getLength();
            MediaHttpUploader uploader = new MediaHttpUploader(mediaContent, httpTransport, null);
            if (dataForEvent != null) {
                uploader.setProgressListener(new ProgressListener(mediaContent.getLength()));
            }

            uploader.setChunkSize(512 * 1024);
            HttpHeaders headers = new HttpHeaders();
            headers.setUserAgent(ResellerHttpAuthorizationHelper.getDialerUserAgent());
            headers.setBasicAuthentication(settings.getUserName(), settings.getPassword());

            uploader.setInitiationHeaders(headers);
            httpResponse = uploader.upload(new GenericUrl(chunkUploadConnectionUrl));
            return new Result(String.valueOf(httpResponse.getStatusCode()), size);
        } catch (IOException e) {
            Log.e(TAG, "", e);
            if (dataForEvent != null) {
                String statusCode = httpResponse != null ? " " + httpResponse.getStatusCode() : "";
                ProgressStateChange.newErrorInstance(dataForEvent, statusCode).publish();
            }
            return new Result("0", size);
        }
    }

    /**
     * The step-one POST goes to the chunk path without an id. It uses Basic auth built as base64
     * of "user:password" from the stored settings, without line wrapping.
     */
    private HttpPost buildHttpRequest() {
        Settings settings = VippieApplication.getSettings();
        HttpPost httpPost = new HttpPost(VippieApplication.getWAServersProvider().createUri(UploadLink));
        httpPost.setHeader("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP));
        httpPost.setHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        return httpPost;
    }


    /**
     * Uses the same headers as buildHttpRequest, but sends a PUT to the attachment path followed
     * by "/" and the id.
     */
    private static HttpPut buildHttpPutRequest(String attachmentId) {
        Settings settings = VippieApplication.getSettings();
        HttpPut httpPut = new HttpPut(VippieApplication.getWAServersProvider().createUri(UploadParticipantsLink) + "/" + attachmentId);
        httpPut.setHeader("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP));
        httpPut.setHeader("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        return httpPut;
    }

    /**
     * Reproduces AsyncTask's sequence on the current thread: onPreExecute, then the background
     * work, then the result event through onPostExecuteSync.
     */
    public Result runInSyncMode() {
        this.mode = Mode.SYNC;
        onPreExecute();
        Result uploadResult = doInBackground();
        onPostExecuteSync(uploadResult);
        return uploadResult;
    }

    /**
     * Called from ProgressListener on the uploading thread; publishProgress hands the pair to
     * onProgressUpdate on the main thread.
     */
    final void updateProgress(long totalSize, long numBytesUploaded) {
        publishProgress(new Pair<>(numBytesUploaded, totalSize));
    }
}
