/*
 * Requests single location fixes and turns location markers into chat message text and back. The
 * manager registers itself as a receiver for a private action at construction; requestForLocation
 * asks the network provider for one update delivered by a PendingIntent broadcasting that action,
 * and also schedules a handler message that cancels the request after 15 seconds. onReceive
 * cancels that timeout, removes the request at once and passes the location to every registered
 * listener. The static helpers encode a JSON array of markers plus a trailing zoom object as
 * Base64 between a fixed prefix and a closing "']", and decode it again. release must be called to
 * unregister the receiver.
 */
package unique.packagename.features.geolocation;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

/**
 * Manages Android location requests and location messages.
 */
public class GeolocationManager extends BroadcastReceiver {

    /**
     * Start of every location message; parseLocationMessage ignores text that does not begin with
     * it.
     */
    public static final String LocationMessagePREFIX = "~[LOC J:'";

    /**
     * Handler message code that removes the pending request; RemoveUpdatesCallback acts on the
     * same value, 0.
     */
    private static final int MSG_REMOVE_GPS_REQUEST = 0;
    private final String intentName = "unique.packagename.geolocation.LocationReceived";
    /**
     * Milliseconds after a request is made before it is removed if no location has arrived.
     */
    private static final int GPS_TIMEOUT = 15000;

    LocationManager mLocationMgr;
    PendingIntent myLocationIntent;
    private LinkedList<IGeolocationListener> listeners;
    private Criteria criteria;
    /**
     * A Handler built this way uses the Looper of the constructing thread, so the manager must be
     * created on a thread that has one.
     */
    private Handler mHandler = new Handler(new RemoveUpdatesCallback(this));
    private CopyOnWriteArrayList<String> addresses;

    public GeolocationManager() {

        mLocationMgr = (LocationManager) VippieApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
        listeners = new LinkedList<IGeolocationListener>();
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        addresses = new CopyOnWriteArrayList<>();

        // Listens for the same action that requestForLocation's PendingIntent broadcasts; release
        // unregisters it.
        VippieApplication.getContext().registerReceiver(this, new IntentFilter(intentName));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Location loc = (Location) extras.get(LocationManager.KEY_LOCATION_CHANGED);
        // A single fix has arrived, so the delayed timeout is dropped and the removal is sent to
        // run right away instead.
        mHandler.removeMessages(MSG_REMOVE_GPS_REQUEST);
        mHandler.sendEmptyMessage(MSG_REMOVE_GPS_REQUEST);
        onLocationReceived(loc);
    }

    /**
     * Request for single update for location's manager.
     * 
     * @param interval
     */
    public void requestForLocation(int interval) {

        // The best provider is only logged; the request below always uses the network provider.
        Log.d("Geolocation Provider = " + mLocationMgr.getBestProvider(criteria, true));

        Intent intent = new Intent(intentName);
        myLocationIntent = PendingIntent.getBroadcast(VippieApplication.getContext(), 0, intent, 134217728);
        mLocationMgr.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, myLocationIntent);

        // If no broadcast arrives within GPS_TIMEOUT, RemoveUpdatesCallback removes the request.
        mHandler.sendEmptyMessageDelayed(MSG_REMOVE_GPS_REQUEST, GPS_TIMEOUT);
    }

    /**
     * Returns the provider's cached fix without starting a new request.
     */
    public Location getLastKnownLocation(String provider) {
        return mLocationMgr.getLastKnownLocation(provider);
    }

    public void addListener(IGeolocationListener listener) {
        if (listeners != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(IGeolocationListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void sendLocationToAddress(String address) {
        addresses.add(address);
        // Keeps the address in the list and starts a request under the same timeout as any other.
        requestForLocation(100);
    }

    /*
     * Removes pending location updates, clears listeners and addresses and
     * unregisters this receiver.
     */
    public void release() {
        // Sent without delay, so the pending request is removed on the handler's next turn rather
        // than after the timeout.
        mHandler.sendEmptyMessage(MSG_REMOVE_GPS_REQUEST);
        listeners.clear();
        addresses.clear();
        VippieApplication.getContext().unregisterReceiver(this);
    }

    private void onLocationReceived(Location loc) {
        Log.d("Geolocation onLocationReceived:" + loc);
        if (listeners != null) {
            for (IGeolocationListener listener : listeners) {
                listener.onLocationReceived(loc);
            }
        }
    }

    /**
     * The JSON text is encoded as UTF-8 bytes, then Base64 with NO_WRAP, so the message is one
     * line with no breaks and ends in exactly the two characters parseLocationMessage strips.
     */
    public static String buildLocationMessage(JSONArray dataArray) throws UnsupportedEncodingException {

        String json = dataArray.toString();
        byte[] jsonBytes = json.getBytes("UTF-8");

        return LocationMessagePREFIX + Base64.encodeToString(jsonBytes, Base64.NO_WRAP) + "']";

    }

    /**
     * Returns a two-element array: index 0 is the list of VippieMark, index 1 the zoom as a Float.
     * A message without the prefix gives an empty list and zoom 0. Objects with "z" set the zoom,
     * with the last one winning; every other object must have "lo" and "la" or a JSONException is
     * thrown, and "d" is optional. The "u", "n" and "a" fields written by
     * createLocationInJsonFormat are not read.
     */
    public static Object[] parseLocationMessage(String msg) throws JSONException {

        float zoom = 0;
        List<VippieMark> marks = new LinkedList<VippieMark>();
        if (msg.startsWith(LocationMessagePREFIX)) {
            // strip the prefix and the trailing "']"
            String base64MapData = msg.substring(LocationMessagePREFIX.length(), msg.length() - 2);
            String JSONmap = new String(Base64.decode(base64MapData, Base64.NO_WRAP));
            Log.d("xxxA Map is " + JSONmap);
            JSONArray jsonMarks = new JSONArray(JSONmap);
            String decription = "";
            double longitude = 0;
            double latitude = 0;
            for (int i = 0; i < jsonMarks.length(); i++) {
                JSONObject obj = jsonMarks.getJSONObject(i);

                if (obj.has("z")) {
                    zoom = (float) obj.getDouble("z");
                } else {
                    // Reset for each mark so that a mark without "d" gets an empty text rather
                    // than the previous mark's text.
                    decription = "";
                    if (obj.has("d")) {
                        decription = obj.getString("d");
                    }

                    longitude = obj.getDouble("lo");
                    latitude = obj.getDouble("la");
                    marks.add(new VippieMark(longitude, latitude, decription));
                }
            }
        }

        Object[] result = new Object[2];
        result[0] = marks;
        // The float is autoboxed, so callers read result[1] as a Float.
        result[1] = zoom;

        return result;

    }

    /**
     * Each marker becomes an object with la, lo and d, plus the sender's number, name and address
     * repeated in every object; one object holding only "z" is appended last. For example, two
     * markers give an array of three objects, which parseLocationMessage reads back as two marks
     * and a zoom.
     */
    public static JSONArray createLocationInJsonFormat(List<VippieMark> markers, float zoom, String myName,
            String myNumber, String address) {
        JSONArray dataArray = new JSONArray();
        try {
            for (VippieMark marker : markers) {
                JSONObject obj = new JSONObject();
                obj.put("la", marker.getLatitude());
                obj.put("lo", marker.getLongitude());

                obj.put("d", marker.getText());
                obj.put("u", myNumber);
                obj.put("n", myName);
                obj.put("a", address);
                dataArray.put(obj);
            }
            JSONObject obj = new JSONObject();
            obj.put("z", zoom);
            dataArray.put(obj);

        } catch (JSONException e1) {
            Log.e("Error when creatin JSONArray from location markers", e1);
            // Any JSON failure returns null instead of a partial array, so callers must check for
            // null before buildLocationMessage.
            return null;
        }
        Log.d("LocationMessage in JSON FORAMT = " + dataArray.toString());

        return dataArray;

    }
}
