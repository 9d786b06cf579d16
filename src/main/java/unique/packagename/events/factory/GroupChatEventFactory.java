package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.parser.GroupChatEventDataParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.GroupChatEventEntry;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.messages.groupchat.action.GcSendEventAction;

/**
 * Group chat messages (type 4): a new one of the user goes to the group chat server (/gch.ashx),
 * which gives it its id and hands it to the members; received ones are confirmed and uploaded as
 * messages are.
 */
class GroupChatEventFactory extends MessageEventFactory {

    private static final GroupChatEventDataParser NEW_INSTANCE_PARSER = new GroupChatEventDataParser();

    @Override
    public EventData newData() {
        return new GroupChatEventData();
    }

    @Override
    public EventData newData(Cursor cursor) {
        return new GroupChatEventData(cursor);
    }

    @Override
    public EventData newData(EventData data) {
        return new GroupChatEventData(data);
    }

    @Override
    public EventEntry getEntry() {
        return new GroupChatEventEntry();
    }

    @Override
    public void dispatchOutgoingEvent(Context context, EventData data) {
        if (!TextUtils.isEmpty(data.getConfId())) {
            super.dispatchOutgoingEvent(context, data);
            return;
        }
        HttpActionResponse response = HttpRequestTask.execute(context, newAction(data));
        if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
            data.setConfId(response.getResults()[0]);
            data.setState(1);
            onSent(context, data, response);
            data.saveAndFinishProcessing(context);
        } else {
            data.saveWithError(context, Integer.toString(response.getStatusCode()));
        }
    }

    IHttpAction newAction(EventData data) {
        return new GcSendEventAction(data);
    }

    /** The server took the event: its id is set, it is saved next. */
    void onSent(Context context, EventData data, HttpActionResponse response) {
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }
}
