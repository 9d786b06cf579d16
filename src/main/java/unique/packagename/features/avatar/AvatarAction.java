/*
 * Builds the HTTP action that fetches one user's avatar by login from the web API, and turns the
 * reply text into the picture bytes the caller reads from the response.
 */
package unique.packagename.features.avatar;

import android.content.Context;

import org.apache.http.HttpEntity;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * Requests of the web API's avatar store (see AvatarManager).
 */
public final class AvatarAction {

	/**
	 * Only the static factory is used, so no instance is ever created.
	 */
	private AvatarAction() {
	}

	/**
	 * GET avatar/&lt;login&gt;: the user's picture as the response object (bytes); an empty reply fails.
	 */
	public static IHttpAction getDownloadAction(final String login, Context context) {
		return new IHttpAction() {
			@Override
			public String getUrl() {
				// The login is appended as is, so login "bob" gives the server URI for
				// "avatar/bob".
				return VippieApplication.getWAServersProvider().createUri("avatar/" + login);
			}

			@Override
			public HttpActionResponse getActionResponse(String msg, Map<String, String> headers) {
				// Both null and "" are passed through unchanged as the failed result. Any other
				// reply becomes the OK result as its UTF-8 bytes, so "abc" gives 3 bytes.
				return msg == null || msg.length() == 0 ? new HttpActionResponse(HttpActionResponse.Status.FAIL, (Object) msg)
						: new HttpActionResponse(HttpActionResponse.Status.OK, (Object) msg.getBytes(StandardCharsets.UTF_8));
			}

			@Override
			public HttpEntity getRequestBody() {
				// A GET sends no body.
				return null;
			}

			@Override
			public Map<String, String> getHeaders(Context c) {
				return null;
			}

			@Override
			public HttpMethod getHttpMethod() {
				return HttpMethod.GET;
			}
		};
	}
}
