package unique.packagename.http;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;

import java.util.List;

/**
 * FastPostHttpUserAuth that sends DELETE instead of POST.
 */
public class FastPostHttpUserAuthDelete extends FastPostHttpUserAuth {

	@Override
	protected String method() {
		return "DELETE";
	}

	/** DELETE carries no body, so the form and entity are not sent */
	public FullResponse requestFullResponse(List<NameValuePair> params, HttpEntity entity, String url,
			List<FastPostHttpHeader> headers) {
		return requestFullResponse(entity, url, headers);
	}
}
