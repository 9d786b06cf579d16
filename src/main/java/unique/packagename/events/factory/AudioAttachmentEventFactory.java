/*
 * Builds the data objects, list entries and body parser of voice messages, and inherits every
 * other step from the image attachment factory it extends. The three newData overloads create an
 * empty object, one read from a cursor, or one copied from existing event data. The only change in
 * behaviour is downloadIncoming, which skips the server when the original file is already on disk.
 */
package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.parser.AudioAttachmentDataParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.AudioAttachmentEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.tiny.entry.AudioTinyEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;

/**
 * Voice messages (subtype 4): uploaded like images; a received one is fetched whole, it has no
 * thumbnail.
 */
class AudioAttachmentEventFactory extends ImageAttachmentEventFactory {

    /**
     * A single static parser is handed to every getParser caller instead of a new one per call.
     */
    private static final AudioAttachmentDataParser NEW_INSTANCE_PARSER = new AudioAttachmentDataParser();

    @Override
    public EventData newData() {
        return new AudioAttachmentEventData();
    }

    @Override
    public EventData newData(Cursor cursor) {
        return new AudioAttachmentEventData(cursor);
    }

    @Override
    public EventData newData(EventData eventData) {
        return new AudioAttachmentEventData(eventData);
    }

    @Override
    public EventEntry getEntry() {
        return new AudioAttachmentEventEntry();
    }

    @Override
    public TinyEventEntry getTinyEventEntry() {
        return new AudioTinyEventEntry();
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }

    /**
     * Overrides how an incoming voice message is fetched, replacing the image factory's handling.
     */
    @Override
    protected int downloadIncoming(Context context, ImageAttachmentEventData data) {
        // If a file already exists at the original path, 200 is returned without any request;
        // otherwise the result of the inherited server download is passed back unchanged.
        return new File(data.getOrigPath()).exists() ? 200 : downloadFileFromServer(context, data);
    }
}
