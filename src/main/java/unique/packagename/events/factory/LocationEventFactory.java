/*
 * Binds location events to their data class, whether new, loaded from a cursor row or made from
 * another event's data, and to their full list entry, compact entry and body parser. Everything
 * else, dispatch included, is inherited unchanged from SubEventFactory.
 */
package unique.packagename.events.factory;

import android.database.Cursor;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.LocationDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.LocationEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.events.tiny.entry.LocationTinyEventEntry;

/**
 * Location messages (subtype 1). Sending, receiving and confirmation are the base factory's.
 */
class LocationEventFactory extends SubEventFactory {

    /**
     * A single instance, made at class load and returned on each getParser call, is shared by all
     * location events.
     */
    private static final LocationDataParser NEW_INSTANCE_PARSER = new LocationDataParser();

    @Override
    public EventData newData() {
        return new LocationEventData();
    }

    @Override
    public EventData newData(Cursor cursor) {
        return new LocationEventData(cursor);
    }

    @Override
    public EventData newData(EventData eventData) {
        return new LocationEventData(eventData);
    }

    @Override
    public EventEntry getEntry() {
        return new LocationEventEntry();
    }

    @Override
    public TinyEventEntry getTinyEventEntry() {
        return new LocationTinyEventEntry();
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }
}
