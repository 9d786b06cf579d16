package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.text.ParseException;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;
import unique.packagename.util.VersionManager;

/**
 * Abstract implementing class of IEventParser with the parsing common to all event parsers.
 */
public abstract class EventDataParser implements IEventParser {

    /**
     * These are the short JSON keys of a server event record. Missing keys read as "" through
     * optString and as 0 through optInt.
     */
    protected static final String KEY_CONF_ID = "mid";
    protected static final String KEY_DATE = "sdt";
    protected static final String KEY_DELETED = "fd";
    protected static final String KEY_DISPLAYNAME = "dn";
    protected static final String KEY_ID = "id";
    protected static final String KEY_MESSAGE_BODY = "mb";
    protected static final String KEY_MESSAGE_STATUS = "ms";
    protected static final String KEY_NEW = "new";
    protected static final String KEY_RESOURCE = "rs";
    protected static final String KEY_SOURCE = "s";
    protected static final String KEY_SOURCE_BOX = "sb";
    /**
     * Only "in" maps to direction 1. "out", missing and unknown values all give 0.
     */
    public static final String KEY_SOURCE_BOX_IN = "in";
    public static final String KEY_SOURCE_BOX_OUT = "out";
    protected static final String KEY_SOURCE_NETWORK = "sn";
    protected static final String KEY_STARRED = "fs";
    /**
     * Only "on" means voip. Any other value, including a missing key, is treated as pay.
     */
    public static final String KEY_SOURCE_NETWORK_ON = "on";
    public static final String KEY_SOURCE_NETWORK_OFF = "off";

    private static final String TAG = "EventDataParser";
    
    @Override
    public EventData parse(JSONObject jsonEvent) {
        return parse(new EventData(), jsonEvent);
    }

    @Override
    public boolean matchTo(JSONObject jsonEvent) {
        // The base parser matches nothing, so each subclass has to override this to be selected.
        return false;
    }

    /**
     * The method initializes the given EventData object with data from a JSON object and
     * returns it. The parsing implemented in this method is common for all parser implementing
     * classes of IEventParser. If you need specific parsing that cannot be captured in this method
     * you should override it in your implementing class of IEventParser.
     * 
     * @param eventData The EventData object to fill.
     * @param jsonEvent A JSONOBject that represents the metadata of a given message.
     * @return An EventData object containing the metadata for the message that was sent as a JSON
     *         object.
     */
    protected EventData parse(EventData eventData, JSONObject jsonEvent) {
        // The direction is set in this chain before isIncoming is checked below, so the order
        // matters.
        eventData.setSourceId(jsonEvent.optInt(KEY_ID))
                 .setConfId(jsonEvent.optString(KEY_CONF_ID))
                 .setNew(jsonEvent.optInt(KEY_NEW))
                 .setAndFormatNumber(jsonEvent.optString(KEY_RESOURCE))
                 .setDirection(translateDirection(jsonEvent.optString(KEY_SOURCE_BOX)))
                 .setPay(translateNetwork(jsonEvent.optString(KEY_SOURCE_NETWORK)))
                 .setTimestamp(getTimeFromResponse(jsonEvent.optString(KEY_DATE)))
                 .setStar(jsonEvent.optInt(KEY_STARRED))
                 .setDeleted(jsonEvent.optInt(KEY_DELETED));

        // The display name is only taken for incoming events. Outgoing events keep whatever name
        // they already had.
        if (eventData.isIncoming()) {
            // This data comes from third party so it is not formatted.
            eventData.setAndFormatDisplayName(jsonEvent.optString(KEY_DISPLAYNAME));
        }
        
        return eventData;
    }

    /**
     * Helper method to get milliseconds from the UTC date string sent in response.
     *
     * @param stringTimestamp String containing the timestamp for the message object.
     * @return long timestamp in ms, 0 if it cannot be parsed.
     */
    static long getTimeFromResponse(String stringTimestamp) {
        long timestamp = 0;
        try {
            // An empty or unparseable date throws ParseException and gives timestamp 0.
            timestamp = VersionManager.SDF_UTC.parse(stringTimestamp).getTime();
        } catch (ParseException e) {
            timestamp = 0;
        }
        return timestamp;
    }

    /**
     * A helper method to translate the source box to a direction for {@link EventData}.
     *
     * @param box A String containing either "in" or "out".
     * @return The direction of the message.
     */
    protected int translateDirection(String box) {
        // Any value other than "in" gives 0.
        int direction = 0;
        if (KEY_SOURCE_BOX_IN.equals(box)) {
            direction = 1;
        }
        return direction;
    }

    /**
     * A helper method to translate the source network to a pay/voip boolean.
     *
     * @param network A String containing either "off" or "on".
     * @return The pay indicator (true means pay, false means voip).
     */
    private boolean translateNetwork(String network) {
        // The default is pay. Only the exact value "on" clears it.
        boolean isPay = true;
        if (KEY_SOURCE_NETWORK_ON.equals(network)) {
            isPay = false;
        }
        return isPay;
    }
    
    /**
     * Determines message state from its direction, status and body.
     */
    protected void determineMessageState(EventData eventData, String messageStatus, String messageBody) {
        // A message with no body is a status message. Direction 1 gives state 2 and direction 0
        // gives state 3. Any other direction leaves the state unchanged.
        if (TextUtils.isEmpty(messageBody)) {
            // message without body is a status message, its state depends only on direction
            if (eventData.getDirection() == 1) {
                eventData.setState(2);
            } else if (eventData.getDirection() == 0) {
                eventData.setState(3);
            }
        } else if (eventData.getDirection() == 1) {
            // incoming message status: "s" server-side, "d" downloaded, "r" read
            switch (messageStatus) {

            case "s":
                eventData.setState(0);
                // A message still on the server is flagged dirty and new.
                eventData.setDirty(true);
                eventData.setIsNew(true);
                break;
                
            case "d":
                eventData.setState(1);
                eventData.setIsNew(true);
                break;

            case "r":
                eventData.setState(2);
                eventData.setIsNew(false);
                break;
            }
        } else if (eventData.getDirection() == 0) {
            // outgoing message status: "s" server-side, "d" delivered, "r" read
            switch (messageStatus) {

            // Outgoing states are shifted by one compared with incoming ones: "s" gives 1, "d"
            // gives 2 and "r" gives 3.
            case "s":
                eventData.setState(1);
                break;

            case "d":
                eventData.setState(2);
                break;

            case "r":
                eventData.setState(3);
                break;
            }
        }

    }
    
    /**
     * Returns "" for null or malformed JSON. Callers treat an empty result as no reply.
     */
    protected String parseConfirmtionReplayJsonInBody(String str) {
        String conf = "";
        if (str == null)
            return conf;

        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            MetadataJson metadataJson = gson.fromJson(str, MetadataJson.class);
            if (metadataJson != null) {
	            MetadataReplay metadataReplay = metadataJson.getMetadataReplay();
	            if (metadataReplay != null)
	            	conf = metadataReplay.getId(); 
            }
        } catch (JsonSyntaxException jse) {
        	conf = "";
        }
        
        return conf;
    }

    /**
     * Returns null for null or malformed JSON and logs the malformed case. Callers must null-check
     * the result.
     */
    protected MetadataJson parseMetadataJson(String str) {
    	MetadataJson result = null;
        if (str != null) {
        	try {
	        	GsonBuilder gsonBuilder = new GsonBuilder();
	            Gson gson = gsonBuilder.create();
	            result = gson.fromJson(str, MetadataJson.class);
        	} catch (JsonSyntaxException e) {
        		Log.e(TAG, "parseMetadataJson cannot parse json from:" + str + " exception:" + e.getMessage());
        		result = null;
        	}
        }
        return result;
    }
}
