/*
 * Detects sticker messages whose body is an http(s) link, optionally preceded by reply JSON. It
 * records the link as the message body and any reply id.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.StickerEventData;

public class StickerDataParser extends EventDataParser implements ISipMessageEventParser {

	/**
	 * Group 1 is the optional leading JSON. Group 2 is the link, which needs the host segment
	 * followed by at least one more character.
	 */
	private static final Pattern LINK_MATCHER = Pattern.compile("(?:(\\{.*\\}))?((http|https)://.*(picocandy).+$)", Pattern.DOTALL);

	/**
	 * @see unique.packagename.events.data.parser.EventDataParser#matchTo(JSONObject)
	 */
	@Override
	public boolean matchTo(JSONObject json) {
		return matchBodyTo(json.optString("mb"));
	}

	@Override
	public boolean matchBodyTo(String body) {
		// matches() requires the whole body to fit, not just a prefix.
		return LINK_MATCHER.matcher(body).matches();
	}

	@Override
	public String parseBody(EventData message, String body, SipUri uri) {
		// The caller must pass a StickerEventData; any other type throws ClassCastException here.
		StickerEventData stickerData = (StickerEventData) message;
		stickerData.setSubtype(8);

		Matcher stickerMatcher = LINK_MATCHER.matcher(body);
		if (stickerMatcher.find()) {
			if (!TextUtils.isEmpty(stickerMatcher.group(1)))// if receiving confirm then adding reply data
			{
				String replayId = parseConfirmtionReplayJsonInBody(stickerMatcher.group(1));
				if (!TextUtils.isEmpty(replayId))
					stickerData.setConfIdReplay(replayId);
			}

			// Only the link is kept, so a JSON prefix is stripped. If nothing matches, the raw
			// body is stored unchanged.
			body = stickerMatcher.group(2);
		}

		stickerData.setMessageBody(body);
		return body;
	}
}
