/*
 * Handles voicemail events, where only incoming dispatch does any work. An event in state 0 is
 * marked as read on the server through a synchronous HTTP call. Success moves it to state 1 and
 * finishes processing; failure saves the HTTP status code as the error. Outgoing dispatch and
 * confirmations do nothing. Lookup, parser and tiny-entry methods return null.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.VoicemailEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.VoicemailEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.MarkAsReadHttpAction;

class VoiceMailEventFactory implements IEventFactory {

    @Override
    public EventData newData() {
        return new VoicemailEventData();
    }

    @Override
    public EventData newData(Cursor cursor) {
        return new VoicemailEventData(cursor);
    }

    @Override
    public EventData newData(EventData eventData) {
        return new VoicemailEventData(eventData);
    }

    @Override
    public EventEntry getEntry() {
        return new VoicemailEventEntry();
    }

    @Override
    public TinyEventEntry getTinyEventEntry() {
        // Returns null, as do findMatched, findReplayByConfirmationId and getParser, so callers
        // must handle null from this factory.
        return null;
    }

    @Override
    public List<EventData> findMatched(ContentResolver cr, EventData data) {
        return null;
    }

    @Override
    public EventData findReplayByConfirmationId(ContentResolver cr, EventData data) {
        return null;
    }

    @Override
    public void dispatchIncomingEvent(Context context, EventData data) {
        VoicemailEventData voicemailEventData = (VoicemailEventData) data;
        // Only state 0 sends the mark-as-read request; every other state is saved and finished
        // with no request.
        if (voicemailEventData.getState() == 0) {
            uploadAsRead(voicemailEventData, context);
        } else {
            voicemailEventData.saveAndFinishProcessing(context);
        }
    }

    @Override
    public void dispatchOutgoingEvent(Context context, EventData data) {
        // do nothing
    }

    @Override
    public void dispatchEventConf(Context mContext, EventData data, IEventFactory.Status status, int statusCode) {
        // do nothing
    }

    @Override
    public ISipMessageEventParser getParser() {
        return null;
    }

    private void uploadAsRead(EventData data, Context context) {
        // The request carries exactly one id, this event's source id as a string.
        List<String> ids = new ArrayList<String>();
        ids.add(Integer.toString(data.getSourceId()));
        MarkAsReadHttpAction markReadAction = new MarkAsReadHttpAction(ids);
        // Runs synchronously, so the calling thread blocks until the server answers.
        HttpActionResponse response = new HttpRequestAsyncTask(context).runInSyncMode(markReadAction);
        // On OK the state moves from 0 to 1 and processing finishes; otherwise the state stays 0
        // and the HTTP status code is stored as the error text.
        if (response.getStatus() == HttpActionResponse.Status.OK) {
            data.setState(1);
            data.saveAndFinishProcessing(context);
        } else {
            data.saveWithError(context, Integer.toString(response.getStatusCode()));
        }
    }

}
