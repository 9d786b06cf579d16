/*
 * Turns one JSON presence record into a PresenceInfo. The constructor maps the status word to a
 * numeric presence status. It then parses the last-active string into a timestamp through
 * extractDate, which can also be called on its own.
 */
package unique.packagename.features.presence.data;

import android.text.TextUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.sip.PresenceInfo;
import unique.packagename.util.DateAndTimeFormater;

public class LastActive extends PresenceInfo {
	private static final String LAST_ACTIVE = "ls";
    private static final String STATUS		= "s";
    
	/**
	 * Both keys are read with getString, so a missing "s" or "ls" key throws JSONException. A date
	 * it cannot parse throws ParseException.
	 */
	public LastActive(JSONObject json) throws ParseException, JSONException {
    	
    	String s = json.getString(STATUS);
    	if ("offline".equals(s)) {
    		setPresenceStatus(3);
    		
    	} else if ("online".equals(s)) {
    		setPresenceStatus(2);
    		
    	} else if ("busy".equals(s)) {
    		setPresenceStatus(5);
    		
    	} else if ("away".equals(s)) {
    		setPresenceStatus(4);
    		
    	} else {
    		setPresenceStatus(3);
    	}

    	s = json.getString(LAST_ACTIVE);
    	// An empty last-active string leaves the timestamp as the superclass had it.
    	if (!TextUtils.isEmpty(s)) {
    		setPresenceTimestamp(extractDate(s, true).getTime());
    	}
    }

    /**
     * Extract date from string.
     */
    public static Date extractDate(String date_str, boolean fix_t) throws ParseException {
    	
	    Date last_active = null;
	    
	    // Only the first "T" is replaced, which turns a date-T-time separator into a space for the
	    // UTC parser.
	    if (fix_t) {
	    	date_str = date_str.replaceFirst("T", " ");
	    }
    	last_active = DateAndTimeFormater.parseToDateFromUTC(date_str);
	    
	    return last_active;
    }

}
