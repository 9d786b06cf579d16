/*
 * Represents a shared-location event with subtype 1, whose fields live in data slots. Longitude is
 * in data1, latitude in data2, zoom in data3, text in data4, and place name, URL and address in
 * data5 to data7. newOutgoingMessage fills these by handing the raw location string to
 * LocationDataParser. getPropertiesSection goes the other way: it packs the fields into a JSON
 * array, Base64-encodes it and wraps it in the "~[LOC J:'...']" tag. getEmailString instead
 * renders a static map image URL.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.sip.SipFormattedUri;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.parser.LocationDataParser;

public class LocationEventData extends EventData {

    public static final String LocationMessagePREFIX = "~[LOC J:'";

    public final static String TAG = "LocationEventData";

    public static final Parcelable.Creator<LocationEventData> CREATOR = new Parcelable.Creator<LocationEventData>() {
        public final LocationEventData createFromParcel(Parcel in) {
            return new LocationEventData(in);
        }

        public final LocationEventData[] newArray(int size) {
            return new LocationEventData[size];
        }
    };

    /**
     * The 6-character conf id comes from the random UUID, as for other outgoing events; parsing
     * runs after it is set.
     */
    public static LocationEventData newOutgoingMessage(final SipFormattedUri number, final String location) {
        final LocationEventData messageEventData = new LocationEventData(number, new Date().getTime(),
                0);
        messageEventData.setConfId(UUID.randomUUID().toString().substring(2, 8));
        new LocationDataParser().parseBody(messageEventData, location, null);
        return messageEventData;
    }

    public LocationEventData(){
    }

    public LocationEventData(Cursor cursor) {
        super(cursor);
    }

    public LocationEventData(EventData eventData) {
        super(eventData);
    }

    public LocationEventData(SipFormattedUri number, long date, int state) {
        super(number, date, state);
        setSubtype(1);
    }

    @Override
    public EventData getNewData() {
        return new LocationEventData();
    }

    public double getLatitude() {
        return getDataDouble("data2");
    }

    public double getLongitude() {
        return getDataDouble("data1");
    }

    public float getZoomLevel() {
        return getDataFloat("data3");
    }

    public String getPlaceName() {
        return getData("data5");
    }

    public String getPlaceUrl() {
        return getData("data6");
    }

    public String getPlaceAdress() {
        return getData("data7");
    }

    @Override
    protected Uri getContentUri() {
        return EventsContract.Location.CONTENT_URI;
    }

    public String getText() {
        return getData("data4");
    }

    @Override
    public String getPropertiesSection() {
        String message = "";
        // The array always has two elements: a marker object with keys la, lo, d, n, u and a, then
        // an object holding only z for the zoom. If encoding fails, the error is logged and "" is
        // returned.
        JSONArray array = new JSONArray();
        try {
            final JSONObject markerJson = new JSONObject();
            markerJson.put("la", getLatitude());
            markerJson.put("lo", getLongitude());
            markerJson.put("d", getText());
            markerJson.put("n", getPlaceName());
            markerJson.put("u", getPlaceUrl());
            markerJson.put("a", getPlaceAdress());
            array.put(markerJson);

            final JSONObject zoomJson = new JSONObject();
            zoomJson.put("z", getZoomLevel());
            array.put(zoomJson);

            message = buildLocationMessage(array);
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.e(TAG, "Error when creating JSONArray from location markers", e);
        }

        return message;
    }

    @Override
    public String getEmailString() {
        // Uses a fixed 400x400 size; the zoom in the URL is the constant 14, not getZoomLevel.
        return getLocationUriString(getLatitude(), getLongitude(), 400, 400);
    }

    /**
     * The doubled "%%" makes String.format emit a literal "%7C", the URL-encoded '|' that
     * separates the marker colour from its coordinates.
     */
    private static final String GOOGLE_MAPS_API_STATIC_URI = "http://maps.googleapis.com/maps/api/staticmap?center=%f,%f" +
            "&zoom=%d&size=%dx%d&scale=%d&markers=color:blue%%7C%f,%f&sensor=true&visual_refresh=true";

    public String getLocationUriString(double latitude, double longitude, int width, int height) {
        int zoomLevel = 14;
        int scale = 2; //devices with high density will load higher resolution image. Bigger scale means bigger resolution.
        // Latitude and longitude are passed twice: once for the map centre and once for the
        // marker.
        return String.format(Locale.US, GOOGLE_MAPS_API_STATIC_URI, latitude, longitude, zoomLevel, width, height, scale, latitude, longitude);
    }

    /**
     * UTF-8 bytes with NO_WRAP give a single-line Base64 payload, so the tag stays on one line and
     * ends with "']".
     */
    private static String buildLocationMessage(final JSONArray locationJson) throws UnsupportedEncodingException {
        return LocationMessagePREFIX +
                Base64.encodeToString(locationJson.toString().getBytes("UTF-8"), Base64.NO_WRAP) + "']";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected LocationEventData(Parcel in) {
        super(in);
    }
}
