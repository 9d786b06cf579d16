/*
 * Gives stickers their own data class and body parser but draws them with the plain message entry.
 * The compact entry is not overridden, so it is whatever SubEventFactory supplies, and so is all
 * dispatch.
 */
package unique.packagename.events.factory;

import android.database.Cursor;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.StickerEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.StickerDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.MessageEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;

/**
 * Stickers (subtype 8), shown as messages. Sending, receiving and confirmation are the base factory's.
 */
class StickerEventFactory extends SubEventFactory {

    private static final StickerDataParser NEW_INSTANCE_PARSER = new StickerDataParser();

    @Override
    public EventData newData() {
        return new StickerEventData();
    }

    @Override
    public EventData newData(Cursor cursor) {
        return new StickerEventData(cursor);
    }

    @Override
    public EventData newData(EventData eventData) {
        return new StickerEventData(eventData);
    }

    @Override
    public EventEntry getEntry() {
        // Stickers reuse the ordinary message row rather than an entry type of their own.
        return new MessageEventEntry();
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }
}
