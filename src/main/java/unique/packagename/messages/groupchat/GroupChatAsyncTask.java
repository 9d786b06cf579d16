/*
 * Base task for group chat server calls. Subclasses supply the request parameters, and the
 * background step posts them to the gch.ashx path on a server URI from the application's provider.
 * The response body goes to handleError when it is null or empty, and to handleResponse otherwise.
 */
package unique.packagename.messages.groupchat;

import android.os.AsyncTask;

import java.util.List;

import org.apache.http.NameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttpUserAuth;
import unique.packagename.util.StringUtils;

public abstract class GroupChatAsyncTask extends AsyncTask<Void,Void,String> {

    private static final String GROUP_CHAT_WA_LINK = "/gch.ashx";

    @Override
    protected String doInBackground(Void... params) {

        FastPostHttpUserAuth httpPost = new FastPostHttpUserAuth();

        return httpPost.request(providedParams(), VippieApplication.getWAServersProvider().createUri(GROUP_CHAT_WA_LINK));

    }

    /**
     * Runs the same pre, request and post steps on the calling thread, so the network call blocks
     * that thread.
     */
    public void runInSyncMode(Void... params) {
        onPreExecute();
        onPostExecute(doInBackground(params));
    }
    @Override
    protected void onPostExecute(String responseBody) {
        if(StringUtils.isNullOrEmpty(responseBody)){
            handleError(responseBody);
            return;
        }
        handleResponse(responseBody);
    }

    abstract void handleError(String responseBody);
    abstract void handleResponse(String responseBody);
    abstract List<NameValuePair> providedParams();

}
