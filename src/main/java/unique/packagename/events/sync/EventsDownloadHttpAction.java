package unique.packagename.events.sync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.IEventParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;

/**
 * Downloads one page of events and parses them into an EventDataMap.
 */
public class EventsDownloadHttpAction extends EventsHttpAction {
	private static final String TAG = "EventsDownloadHttpA";
	private static final String METHOD_GET_LIST = "getList";
	private static final String HEADER_REQUEST_IF_MODIFIED_SINCE = "If-Modified-Since";
	private static final String HEADER_REQUEST_CHECK_THREAD = "X-Check-Threads";
	private static final String HEADER_REQUEST_RANGE = "Range";

	private String lastModDate;
	private int from;
	private int to;

	public EventsDownloadHttpAction() {
		super(METHOD_GET_LIST, null);
	}

	@Override
	public HttpActionResponse getActionResponse(String response,
			Map<String, String> headers) {
		// in case we got JSON Body so we have events to save
		try {
			// Any body longer than "[]" is parsed as a JSON array. Exactly "[]" means OK with no
			// data. A shorter body, any other text or bad JSON gives FAIL.
			if (response.length() > 2) {

				JSONArray jsonEvents = new JSONArray(response);
				int len = jsonEvents.length();
				EventDataMap map = new EventDataMap();

				for (int i = 0; i < len; i++) {
					JSONObject jsonData = jsonEvents.getJSONObject(i);

					EventData eventData = null;

					// first try and parse in timestmaps obj
					for (IEventParser preEventSyncParsers : EventFactoryProvider.getPreEventSyncParsers()) {
						if (preEventSyncParsers.matchTo(jsonData)) {
							eventData = preEventSyncParsers.parse(jsonData);
							break;
						}
					}

					// if we have a parser for this obj:
					if (eventData != null) {

						// if we should be ignored, continue
						if (!eventData.isEligibleToSave()) {
							continue;
						}

						// if we are a command, we need to be returned to mark
						// as deleted
						if (eventData.isCommand()) {
							map.add(eventData);
							continue;
						}
					}

					if (eventData == null) {
						// so we don't have a timestamps parser yet, we need
						// a general parser (like sms, calls..)
						for (IEventParser parser : EventFactoryProvider.getEventSyncParsers()) {
							if (parser.matchTo(jsonData)) {
								eventData = parser.parse(jsonData);
								break;
							}
						}

					} else {
						// so we have a timestamps obj, but now we need to parse
						// the body separately

						// first search for parser (chat, location, group
						// changes..)
						for (IEventFactory subFactory : EventFactoryProvider
								.getSipFactorySubParsers()) {
							ISipMessageEventParser subParser = subFactory.getParser();
							if (subParser.matchTo(jsonData)) {
								// Create new event from the parsed json
								String body = eventData.getMessageBody();
								eventData = subFactory.newData(eventData);
								subParser.parseBody(eventData, body, null);
								break;
							}

						}

					}

					// if we still don't have any parser, skip this obj
					if (eventData == null) {
						Log.e(TAG, "cannot parse json:" + jsonData);
						continue;
					}

					if (eventData.isEligibleToSave()) {
						map.add(eventData);
					}
				}

				// For example, "records 0-49/120" gives count "120". If the header is missing or
				// has no single "/", count stays "".
				String count = "";
				String range = headers.get("Content-Range");
				if (range != null) {
					String[] splitRange = range.split("/");
					if (splitRange.length == 2) {
						count = splitRange[1]; // getting the count of records
					}
				}
				return new HttpActionResponse(Status.OK, headers, new String[] { count }, map);

			} else if ("[]".equals(response)) {
				// no new events - do nothing
				return new HttpActionResponse(Status.OK, headers, null, null);
			}
		} catch (JSONException e) {
			// fail
		}

		// invalid response
		return new HttpActionResponse(Status.FAIL, "Failed to fetch data",
				new IllegalArgumentException());
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		Map<String, String> headers = super.getHeaders(context);
		// The If-Modified-Since header is sent only when a last modification date has been set.
		if (!TextUtils.isEmpty(lastModDate)) {
			headers.put(HEADER_REQUEST_IF_MODIFIED_SINCE, lastModDate);
		}
		headers.put(HEADER_REQUEST_CHECK_THREAD, "true");
		// For example, setRange(0, 49) sends "records=0-49".
		headers.put(HEADER_REQUEST_RANGE, "records=" + from + "-" + to);
		return headers;
	}

	public void setRange(int from, int to) {
		this.from = from;
		this.to = to;
	}

	public void setLastModDate(String date) {
		this.lastModDate = date;
	}

}
