/*
 * Builds a PresenceInfo from one JSON status record. It reads the id, login, avatar and
 * video-profile flags, their last-change strings and the text status. Each last-change string is
 * kept raw in a public field, and its parsed millisecond value is pushed to the superclass through
 * the overriding setters. Parsing tries two formats in turn, and an empty or unparseable string
 * gives 0.
 */
package unique.packagename.features.presence.data;

import android.text.TextUtils;

import com.jalvatra.util.Log;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.sip.PresenceInfo;
import unique.packagename.util.VersionManager;

/**
 * Status container
 *
 */
public class Status extends PresenceInfo {
	private		static final String ID           = "id";
    private 	static final String AVATAR       = "av";
    private 	static final String AVATAR_DATE  = "avdt";
    private 	static final String VIDEO_PROFILE    = "pv";
    private 	static final String VIDEO_PROFILE_DATE  = "pvdt";
    private 	static final String TEXT         = "ts";
    private		static final String TEXT_DATE    = "tsdt";
    private 	static final String LOGIN        = "l";

    public final int id;
	public final boolean hasAvatar;
	public String avatarLastChange;
	public final boolean hasVideoProfile;
	public String videoProfileLastChange;
	public final String login;
	public final String textDate;

	public Status(JSONObject jObj) throws JSONException {
		// optInt gives 0 when "id" is absent. Every other key is read with getString and throws
		// JSONException if missing.
		id = jObj.optInt(ID);
		login = jObj.getString(LOGIN);
		
		// Only the exact string "1" sets the flag. "0", "true" and anything else give false.
		if ("1".equals(jObj.getString(AVATAR))) {
			hasAvatar = true;
		} else {
			hasAvatar = false;
		}
		// Routed through the setter so that the raw string and the superclass timestamp are set
		// together.
		setAvatarLastChange(jObj.getString(AVATAR_DATE));
		if ("1".equals(jObj.getString(VIDEO_PROFILE))) {
			hasVideoProfile = true;
		} else {
			hasVideoProfile = false;
		}
		setVideoProfileLastChange(jObj.getString(VIDEO_PROFILE_DATE));

		String text = jObj.getString(TEXT);
		setPresenceText(text);

		// Kept as the raw string. Unlike the avatar and video dates, it is not converted to a
		// timestamp.
		textDate = jObj.getString(TEXT_DATE);
	}

	/**
	 * Public so later changes keep avatarLastChange and the superclass timestamp in step. Writing
	 * the field directly would let them drift apart.
	 */
	public void setAvatarLastChange(String date) {
		avatarLastChange = date;
		super.setAvatarLastChange(convertDateToTimestamp(date));
	}

	public void setVideoProfileLastChange(String date) {
		videoProfileLastChange = date;
		super.setVideoProfileLastChange(convertDateToTimestamp(date));
	}

	/**
	 * Tries VersionManager.SDF first and SDF2 only when that throws. If both fail, it logs and
	 * returns 0, the same as for a null or empty input.
	 */
	private long convertDateToTimestamp(String lastChange) {

		long timestamp = 0;
		if (!TextUtils.isEmpty(lastChange)) {
			try {
				timestamp = VersionManager.SDF.parse(lastChange).getTime();
			} catch (ParseException e) {
				try {
					timestamp = VersionManager.SDF2.parse(lastChange).getTime();
				} catch (ParseException ee) {
					Log.w(" cannot parse date", ee);
				}
			}
		}
		return timestamp;
	}
}
