/*
 * Supplies call log events with their data objects and full list entry. It has no compact entry,
 * parser, matching or reply lookup, so getTinyEventEntry, getParser, findMatched and
 * findReplayByConfirmationId all return null and callers must check for that. Incoming and
 * outgoing dispatch both just save the data and mark it done.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.CallEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;

/**
 * Calls log events (type 1). A call carries nothing to send, so processing only finishes it.
 */
class CallEventFactory implements IEventFactory {

    @Override
    public EventData newData() {
        return new CallEventData();
    }

    @Override
    public EventData newData(Cursor cursor) {
        return new CallEventData(cursor);
    }

    @Override
    public EventData newData(EventData eventData) {
        return new CallEventData(eventData);
    }

    @Override
    public EventEntry getEntry() {
        return new CallEventEntry();
    }

    /**
     * Null, so any code that shows compact entries per event type must skip calls.
     */
    @Override
    public TinyEventEntry getTinyEventEntry() {
        return null;
    }

    @Override
    public ISipMessageEventParser getParser() {
        return null;
    }

    /**
     * Null rather than an empty list, so a caller that iterates the result must test it first.
     */
    @Override
    public List<EventData> findMatched(ContentResolver cr, EventData data) {
        return null;
    }

    @Override
    public EventData findReplayByConfirmationId(ContentResolver cr, EventData data) {
        return null;
    }

    /**
     * Incoming and outgoing calls take the same path: one call both stores the event and ends its
     * processing.
     */
    @Override
    public void dispatchIncomingEvent(Context context, EventData data) {
        data.saveAndFinishProcessing(context);
    }

    @Override
    public void dispatchOutgoingEvent(Context context, EventData data) {
        data.saveAndFinishProcessing(context);
    }

    /**
     * Confirmation status and code are ignored, since a call has no message to confirm.
     */
    @Override
    public void dispatchEventConf(Context context, EventData data, IEventFactory.Status status, int statusCode) {
        // do nothing
    }
}
