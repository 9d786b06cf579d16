package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;

/**
 * What one kind of event (type and subtype) brings: its data class, its list and reply views, its
 * SIP body parser and the way it is sent, received and confirmed.
 */
public interface IEventFactory {

	/**
	 * Outcome of sending an event, as the SIP stack reports it.
	 */
	enum Status {
		OK, ERROR
	}

	EventData newData();

	EventData newData(Cursor cursor);

	EventData newData(EventData data);

	EventEntry getEntry();

	TinyEventEntry getTinyEventEntry();

	ISipMessageEventParser getParser();

	List<EventData> findMatched(ContentResolver cr, EventData data);

	EventData findReplayByConfirmationId(ContentResolver cr, EventData data);

	void dispatchIncomingEvent(Context context, EventData data);

	void dispatchOutgoingEvent(Context context, EventData data);

	void dispatchEventConf(Context context, EventData data, IEventFactory.Status status, int statusCode);
}
