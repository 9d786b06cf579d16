/*
 * Creates contact card data objects, whether empty, read from a cursor or copied from other event
 * data, together with their full and compact list entries and the parser that recognises them in a
 * message body. Only these creation methods are overridden; every other behaviour comes from
 * SubEventFactory.
 */
package unique.packagename.events.factory;

import android.database.Cursor;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.ContactVCardDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.ContactVCardEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.events.tiny.entry.ContactVCardTinyEventEntry;

/**
 * Contact cards (subtype 5). Sending, receiving and confirmation are the base factory's.
 */
class ContactVCardEventFactory extends SubEventFactory {

    /**
     * One static parser is shared by all callers of getParser rather than built per call.
     */
    private static final ContactVCardDataParser NEW_INSTANCE_PARSER = new ContactVCardDataParser();

    @Override
    public EventData newData() {
        return new ContactVCardEventData();
    }

    @Override
    public EventData newData(Cursor cursor) {
        return new ContactVCardEventData(cursor);
    }

    @Override
    public EventData newData(EventData eventData) {
        return new ContactVCardEventData(eventData);
    }

    @Override
    public EventEntry getEntry() {
        return new ContactVCardEventEntry();
    }

    /**
     * Unlike call events, contact cards have a compact entry, so this never returns null.
     */
    @Override
    public TinyEventEntry getTinyEventEntry() {
        return new ContactVCardTinyEventEntry();
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }
}
