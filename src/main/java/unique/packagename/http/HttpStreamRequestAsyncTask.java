/*
 * Variant of HttpRequestAsyncTask whose response parsing keeps the body as raw bytes instead of
 * text. A 200 reply yields OK with the byte array as the result object. A 404 also yields OK, but
 * with a null object, and every other status yields FAIL.
 */
package unique.packagename.http;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class HttpStreamRequestAsyncTask extends HttpRequestAsyncTask {

    public HttpStreamRequestAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected HttpActionResponse parseResponse(String baseUrl, IHttpAction action, HttpResponse response) throws IOException {
        HttpActionResponse resp;
        int statusCode = response.getStatusLine().getStatusCode();
        String.format("Action Url:%s|Status:%s|ResponseStreamLength:%s",
                baseUrl, statusCode, response.getEntity().getContentLength());
        switch (statusCode) {
            case HttpStatus.SC_OK:
                InputStream myBinaryStream = response.getEntity().getContent();
                // A byte[] is not a String[], so this call resolves to the Object constructor, and
                // callers read the bytes back with getObj.
                resp = new HttpActionResponse(HttpActionResponse.Status.OK, flushStreamToByteArray(myBinaryStream));
                break;
            case HttpStatus.SC_NOT_FOUND:
                resp = new HttpActionResponse(HttpActionResponse.Status.OK, (Object) null);
                break;
            default:
                resp = new HttpActionResponse(HttpActionResponse.Status.FAIL, (Object) null);
        }
        return resp;
    }

    public static final String TAG = "HttpStreamRequestAsy";

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. Closing the buffered wrapper in
     * finally also closes the entity stream, even if a read fails. Closing a ByteArrayOutputStream
     * has no effect, so toByteArray still returns the data.
     */
    private byte[] flushStreamToByteArray(InputStream myBinaryStream) throws IOException {
        BufferedInputStream bf = new BufferedInputStream(myBinaryStream);
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        try {
            while ((length = bf.read(buffer)) != -1) {
                bao.write(buffer, 0, length);
            }
            bao.flush();
            bao.close();
        } finally {
            bf.close();
        }
        return bao.toByteArray();
    }
}
