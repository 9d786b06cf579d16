/*
 * When the instance token is refreshed, the current token is fetched and re-sent to the API server
 * on a background thread, with no listener.
 */
package unique.packagename.service.cloud;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class CloudMessagingInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh () {
        FirebaseInstanceId.getInstance().getToken();
        CloudMessagingUtil.sendCloudTokenToAPIServer(true);
    }
}
