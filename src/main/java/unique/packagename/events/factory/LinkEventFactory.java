/*
 * Gives link events their data class, built empty, from a cursor row or from another event's data,
 * together with their full and compact list entries and their body parser. All other behaviour is
 * inherited unchanged from SubEventFactory.
 */
package unique.packagename.events.factory;

import android.database.Cursor;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.LinkDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.LinkEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.events.tiny.entry.LinkTinyEventEntry;

/**
 * Link messages (subtype 7). Sending, receiving and confirmation are the base factory's.
 */
class LinkEventFactory extends SubEventFactory {

    /**
     * Created once when the class loads and handed out by every getParser call, so all link events
     * share this one parser.
     */
    private static final LinkDataParser NEW_INSTANCE_PARSER = new LinkDataParser();

    @Override
    public EventData newData() {
        return new LinkEventData();
    }

    @Override
    public EventData newData(Cursor cursor) {
        return new LinkEventData(cursor);
    }

    @Override
    public EventData newData(EventData eventData) {
        return new LinkEventData(eventData);
    }

    @Override
    public EventEntry getEntry() {
        return new LinkEventEntry();
    }

    @Override
    public TinyEventEntry getTinyEventEntry() {
        return new LinkTinyEventEntry();
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }
}
