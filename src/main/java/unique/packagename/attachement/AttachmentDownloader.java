/*
 * Downloads one attachment over HTTP into a file and blocks the calling thread until it is
 * written. runInSyncMode builds the URL from the server provider, sends the user's credentials as
 * a Basic Authorization header plus the dialer user agent, and streams the body to destPath in
 * fixed-size chunks. When an event is given, each chunk publishes a Progress for it, a
 * ProgressStateChange marks the end, and publishError reports a non-200 status or an I/O failure
 * through the same event. The Result carries the HTTP status, or -1 on failure, and the number of
 * bytes written.
 */
package unique.packagename.attachement;

import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

/**
 * Fetches an attachment that AttachmentUploader put on the server: GET /attachment/{id} for the
 * file, /attachment/{id}/thumbnail for its thumbnail, written to the given path. With an event,
 * the progress goes out as Progress events.
 */
public class AttachmentDownloader {
    public static final String TAG = "AttachmentDownloader";
    /**
     * createUri turns this path into the full address; the id and, for THUMB, "/thumbnail" are
     * appended after it, so id "abc" as a thumbnail gives the base plus
     * "/attachment/abc/thumbnail".
     */
    private static final String DownloadLink = "/attachment";
    /**
     * 16384 bytes per read at most; each read publishes one Progress, so a 1 MiB body gives at
     * least 64 progress events.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * The type chooses both the URL suffix and the size type of every published progress or error.
     */
    public enum Type {
        ORIG,
        THUMB
    }

    /**
     * statusCode is the HTTP status, or -1 after an IOException; size is the bytes written, which
     * on failure is the count reached before the error even though the file is deleted.
     */
    public static class Result {
        public final int statusCode;
        public final long size;

        public Result(int statusCode, long size) {
            this.statusCode = statusCode;
            this.size = size;
        }
    }

    private final Type type;
    private final String destPath;
    private final String attachmentSourceId;
    private final ImageAttachmentEventData eventForProgress;

    /**
     * eventForProgress may be null; then no progress, completion or error events are published at
     * all.
     */
    public AttachmentDownloader(Context context, Type type, String destPath, String attachmentSourceId,
                                ImageAttachmentEventData eventForProgress) {
        this.type = type;
        this.destPath = destPath;
        this.attachmentSourceId = attachmentSourceId;
        this.eventForProgress = eventForProgress;
    }

    /**
     * Blocks until the file is written. A failed connection gives status -1; the partial file is
     * removed.
     */
    public Result runInSyncMode() {
        Progress.AttachmentSizeType sizeType = type == Type.THUMB ? Progress.AttachmentSizeType.THUMBNAIL
                : Progress.AttachmentSizeType.FULL;
        File dest = new File(destPath);
        long size = 0;
        HttpURLConnection connection = null;
        try {
            String url = VippieApplication.getWAServersProvider().createUri(DownloadLink) + "/" + attachmentSourceId
                    + (type == Type.THUMB ? "/thumbnail" : "");
            connection = (HttpURLConnection) new URL(url).openConnection();
            Settings settings = VippieApplication.getSettings();
            // The header value is Base64 of "user:password"; NO_WRAP keeps it on one line, as a
            // header value must be.
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                    String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP));
            connection.setRequestProperty("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
            // getResponseCode sends the request; checking it before opening the input stream lets
            // a non-200 reply return without creating the destination file.
            int status = connection.getResponseCode();
            if (status != 200) {
                publishError(sizeType, Integer.toString(status));
                return new Result(status, 0);
            }
            // getContentLength gives -1 when the server sends no length; that value goes to
            // Progress unchanged.
            long total = connection.getContentLength();
            // Creates any missing folders so that FileOutputStream can create the file.
            dest.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            // The finally closes both streams even when a read or write throws, before the outer
            // catch deletes the file.
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                    size += length;
                    if (eventForProgress != null) {
                        Progress.newInstance(sizeType, eventForProgress, size, total).publish();
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Published only after the streams are closed, so the reported size is the whole file
            // on disk.
            if (eventForProgress != null) {
                ProgressStateChange.newInstance(sizeType, eventForProgress, size).publish();
            }
            return new Result(status, size);
        } catch (IOException e) {
            Log.e(TAG, "download of " + attachmentSourceId, e);
            // Also reached when the request itself fails and no file was created; delete then
            // simply returns false.
            dest.delete();
            publishError(sizeType, "-1");
            return new Result(-1, size);
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Does nothing without an event; failCode is the HTTP status as text, or "-1" for an I/O
     * failure.
     */
    private void publishError(Progress.AttachmentSizeType sizeType, String failCode) {
        if (eventForProgress != null) {
            ProgressStateChange.newErrorInstance(sizeType, eventForProgress, failCode).publish();
        }
    }
}
