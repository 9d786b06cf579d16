package unique.packagename.events.factory;

import android.database.Cursor;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.parser.GroupChatEventDataParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.GroupChatEventEntry;

/**
 * Group chat messages (type 4): sent, confirmed and uploaded as messages are.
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
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }
}
