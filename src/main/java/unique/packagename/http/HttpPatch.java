/*
 * Reuses HttpPost's request-with-body handling while sending PATCH as the HTTP verb.
 */
package unique.packagename.http;

import org.apache.http.client.methods.HttpPost;

public class HttpPatch extends HttpPost {
    public final static String METHOD_PATCH = "PATCH";
    public HttpPatch(final String url) {
        super(url);
    }
    @Override
    public String getMethod() {
        return METHOD_PATCH;
    }
}
