/*
 * Runs the given actions synchronously by calling the task's doInBackground directly on the
 * current thread.
 */
package unique.packagename.http;

import android.content.Context;

public class HttpRequestTask {

    public static HttpActionResponse execute(Context context, IHttpAction... actions) {
        HttpRequestAsyncTask httpTask = new HttpRequestAsyncTask(context);
        return httpTask.doInBackground(actions);
    }
}
