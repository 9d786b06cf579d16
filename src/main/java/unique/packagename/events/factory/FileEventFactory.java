/*
 * Handles document events on top of the image attachment flow, with document data, list entries
 * and parser of their own. Before an outgoing document reaches the parent's upload, one with
 * neither a server id nor a temporary name is copied from its uri into a newly named temporary
 * file. For a received document, the parent's thumbnail fetch is replaced. Only the full file is
 * downloaded, and only when the event asks for it and it is not yet on disk.
 */
package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.parser.FileDataParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.FileEventEntry;
import unique.packagename.events.tiny.entry.FileTinyEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.util.StorageUtils;

/**
 * Documents (subtype 6): uploaded like images; a received one is fetched only when the event asks
 * for its full content.
 */
class FileEventFactory extends ImageAttachmentEventFactory {

    /**
     * Made once when the class loads and returned by every getParser call.
     */
    private static final FileDataParser NEW_INSTANCE_PARSER = new FileDataParser();

    @Override
    public EventData newData() {
        return new FileEventData();
    }

    @Override
    public EventData newData(Cursor cursor) {
        return new FileEventData(cursor);
    }

    @Override
    public EventData newData(EventData eventData) {
        return new FileEventData(eventData);
    }

    @Override
    public EventEntry getEntry() {
        return new FileEventEntry();
    }

    @Override
    public TinyEventEntry getTinyEventEntry() {
        return new FileTinyEventEntry();
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }

    /**
     * A picked document is read through its uri: it is copied to the temporary file the upload sends.
     */
    @Override
    public void dispatchOutgoingEvent(Context context, EventData data) {
        FileEventData file = (FileEventData) data;
        if (TextUtils.isEmpty(file.getAttachmentSourceId()) && TextUtils.isEmpty(file.getTemporaryFilename())) {
            // The local id becomes the temporary name before the copy, so a repeated dispatch sees
            // a non-empty name and does not copy again.
            file.setTemporaryFilemame(EventData.generateLocalAttId());
            try {
                StorageUtils.copyFromUriToFile(context, file.resolveUri(), new File(file.getTempOrigPath()));
            } catch (IOException e) {
                // A failed copy stores the event with error "0" and returns before the parent's
                // upload is reached.
                file.saveWithError(context, "0");
                return;
            }
        }
        super.dispatchOutgoingEvent(context, data);
    }

    @Override
    protected int downloadIncoming(Context context, ImageAttachmentEventData data) {
        // 200 is the success code the parent's dispatchIncomingEvent checks, so a document not
        // asked for in full, or already present, goes on to the base factory with no download.
        if (!data.hasDownloadFullContent() || new File(data.getOrigPath()).exists()) {
            return 200;
        }
        // Any code other than 200 makes the parent save the event with that code as its error.
        return downloadFileFromServer(context, data);
    }
}
