/*
 * Builds a POST request that reports pending changes to the server: flags on history events, and
 * archive state on threads, both read from an EventsIdCollector. The constructor assembles the
 * whole JSON body once and stores it, and getRequestBody later serializes that stored object.
 * Headers carry HTTP Basic credentials from the app settings and a JSON content type. The reply
 * body is never read, and every reply that reaches getActionResponse is reported as OK.
 */
package unique.packagename.events.sync;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.IHttpAction.HttpMethod;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

public class EventsUploadHttpAction implements IHttpAction {

    private static final String TAG = "EventsUploadHttpA";
    /**
     * Set only after both builder steps finish; it stays null if a JSONException interrupts
     * building.
     */
    private JSONObject objToSend;

    public EventsUploadHttpAction(final EventsIdCollector ids) {
        JSONObject object = new JSONObject();
        try {
            // Event flags are added first, then thread archive changes, all into the same object.
            // A key is added only when its list has entries, so an empty collector yields an empty
            // JSON object.
            prepareJSonForEvents(ids, object);
            prepareJSonForThreads(ids, object);
            this.objToSend = object;
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Puts each non-empty id list under its own key as {"ids": [...]}: deletions under "d",
     * starring under "s" and unstarring under "us". For example, two ids to delete and nothing
     * else give one key "d" whose ids array holds both.
     */
    private void prepareJSonForEvents(EventsIdCollector ids, final JSONObject object) throws JSONException {
        if (!ids.idsToDelete.isEmpty()) {
            object.put("d", new JSONObject().put("ids", new JSONArray(ids.idsToDelete)));
        }

        if (!ids.idsToStarred.isEmpty()) {
            object.put("s", new JSONObject().put("ids", new JSONArray(ids.idsToStarred)));
        }

        if (!ids.idsToUnStarred.isEmpty()) {
            object.put("us", new JSONObject().put("ids", new JSONArray(ids.idsToUnStarred)));
        }
    }

    /**
     * Splits the thread items four ways: by whether type is 4, and by whether the action is
     * ACTION_ARCHIVE. Any other action counts as a removal. Archive additions go under "a" and
     * removals under "ua". Each of these holds "thl" for string ids and "thg" for numeric ids, and
     * empty sub-lists and empty groups are left out.
     */
    private void prepareJSonForThreads(EventsIdCollector ids, final JSONObject object) throws JSONException {
        if (!ids.thItems.isEmpty()) {
            List<String> numbersArrayAdd = new ArrayList<String>();
            List<String> numbersArrayRemove = new ArrayList<String>();
            List<Long> numbersArrayAddGlobal = new ArrayList<Long>();
            List<Long> numbersArrayRemoveGlobal = new ArrayList<Long>();

            for (EventsIdCollector.Item item : ids.thItems) {

                // type 4 threads are sent as numeric global ids
                if (item.type == 4) {
                    if (item.action == EventsIdCollector.Item.ACTION_ARCHIVE) {
                        // idStr must hold a decimal long here, since Long.parseLong throws
                        // NumberFormatException for anything else, and the constructor only
                        // catches JSONException.
                        numbersArrayAddGlobal.add(Long.parseLong(item.idStr));
                    } else {
                        numbersArrayRemoveGlobal.add(Long.parseLong(item.idStr));
                    }
                } else {
                    if (item.action == EventsIdCollector.Item.ACTION_ARCHIVE) {
                        numbersArrayAdd.add(item.idStr);
                    } else {
                        numbersArrayRemove.add(item.idStr);
                    }
                }
            }
            // For example, one archived type-4 item "12" and one unarchived item of another type
            // "abc" give "a":{"thg":[12]} and "ua":{"thl":["abc"]}.
            if (!numbersArrayAdd.isEmpty() || !numbersArrayAddGlobal.isEmpty()) {
                JSONObject obj = new JSONObject();
                if (!numbersArrayAdd.isEmpty()) {
                    obj.put("thl", new JSONArray(numbersArrayAdd));
                }
                if (!numbersArrayAddGlobal.isEmpty()) {
                    obj.put("thg", new JSONArray(numbersArrayAddGlobal));
                }
                object.put("a", obj);
            }

            if (!numbersArrayRemove.isEmpty() || !numbersArrayRemoveGlobal.isEmpty()) {
                JSONObject obj = new JSONObject();
                if (!numbersArrayRemove.isEmpty()) {
                    obj.put("thl", new JSONArray(numbersArrayRemove));
                }
                if (!numbersArrayRemoveGlobal.isEmpty()) {
                    obj.put("thg", new JSONArray(numbersArrayRemoveGlobal));
                }
                object.put("ua", obj);
            }
        }
    }

    @Override
    public String getUrl() {
        // The relative path is resolved against whatever server base the app's servers provider
        // chooses.
        return VippieApplication.getWAServersProvider().createUri("v2/history/events/flags");
    }

    @Override
    public StringEntity getRequestBody() {
        StringEntity entity = null;
        try {
            // Serializes the object built in the constructor, creating a new entity on every call.
            entity = new StringEntity(objToSend.toString());
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "", e);
        }
        return entity;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public HttpActionResponse getActionResponse(String entity, Map<String, String> headers) {
        // Neither the reply body nor the headers are read. Success is reported with no payload.
        HttpActionResponse actionResponse = new HttpActionResponse(Status.OK, null);
        return actionResponse;
    }

    @Override
    public Map<String, String> getHeaders(Context cxt) {
        Map<String, String> headers = new HashMap<String, String>();

        // Authorization
        Settings settings = VippieApplication.getSettings();
        // Credentials are read from settings at call time, joined as "user:password" and
        // Base64-encoded with NO_WRAP, so the header value has no line breaks.
        String combinedLogin = String.format("%s:%s", settings.getUserName(), settings.getPassword());
        String encodedLogin = Base64.encodeToString(combinedLogin.getBytes(), Base64.NO_WRAP);

        headers.put("Authorization", "Basic " + encodedLogin);
        headers.put("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
        headers.put("Content-Type", "application/json");
        return headers;
    }

}
