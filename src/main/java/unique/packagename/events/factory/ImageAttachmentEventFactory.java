package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;

import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.ImageAttachmentDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.ImageAttachmentEventEntry;
import unique.packagename.events.tiny.entry.ImageTinyEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.util.StorageUtils;

/**
 * Image attachments (subtype 2): an outgoing one is uploaded before its message is sent; of an
 * incoming one the thumbnail is fetched, and the image itself once the event asks for it.
 */
class ImageAttachmentEventFactory extends SubEventFactory {

    private static final ImageAttachmentDataParser NEW_INSTANCE_PARSER = new ImageAttachmentDataParser();

    @Override
    public EventData newData() {
        return new ImageAttachmentEventData();
    }

    @Override
    public EventData newData(Cursor cursor) {
        return new ImageAttachmentEventData(cursor);
    }

    @Override
    public EventData newData(EventData eventData) {
        return new ImageAttachmentEventData(eventData);
    }

    @Override
    public EventEntry getEntry() {
        return new ImageAttachmentEventEntry();
    }

    @Override
    public TinyEventEntry getTinyEventEntry() {
        return new ImageTinyEventEntry();
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }

    @Override
    public void dispatchIncomingEvent(Context context, EventData data) {
        int statusCode = downloadIncoming(context, (ImageAttachmentEventData) data);
        if (statusCode == 200) {
            getBaseFactory(data).dispatchIncomingEvent(context, data);
        } else {
            data.saveWithError(context, Integer.toString(statusCode));
        }
    }

    /**
     * Fetches what the received attachment needs before it is confirmed; 200 when all is there.
     */
    protected int downloadIncoming(Context context, ImageAttachmentEventData data) {
        int statusCode = 200;
        if (!new File(data.getThumpPath()).exists()) {
            AttachmentDownloader.Result result = new AttachmentDownloader(context, AttachmentDownloader.Type.THUMB,
                    data.getThumpPath(), data.getAttachmentSourceId(), null).runInSyncMode();
            data.setTransferredBytes(data.getTransferredBytes() + result.size);
            statusCode = result.statusCode;
        }
        if (statusCode == 200 && data.hasDownloadFullContent() && !new File(data.getOrigPath()).exists()) {
            statusCode = downloadFileFromServer(context, data);
        }
        return statusCode;
    }

    /**
     * New (0) and forwarded (-1) attachments without a server id are uploaded first; a forwarded
     * one that has an id only gets the new recipient added. Other states go to the base factory.
     */
    @Override
    public void dispatchOutgoingEvent(Context context, EventData data) {
        ImageAttachmentEventData attachment = (ImageAttachmentEventData) data;
        IBaseEventFactory base = getBaseFactory(data);
        int state = attachment.getState();
        if ((state == 0 || state == -1) && TextUtils.isEmpty(attachment.getAttachmentSourceId())) {
            String attachmentSourceId = base.uploadToServer(context, attachment.getNumber(), attachment.getTempOrigPath(),
                    attachment.getAttachmentContentType(), attachment.getTempThumbPath(), attachment);
            // As in the video factory: longer than 3 characters is an id, else a status code.
            if (attachmentSourceId.length() > 3) {
                attachment.setAttSourceId(attachmentSourceId);
                StorageUtils.renameFile(attachment.getTempThumbPath(), attachment.getThumpPath());
                StorageUtils.renameFile(attachment.getTempOrigPath(), attachment.getOrigPath());
                attachment.setTemporaryFilemame("");
                attachment.setState(0);
                attachment.saveForProcessing(context);
                base.sendMessage(attachment, context);
            } else {
                attachment.saveWithError(context, attachmentSourceId);
            }
        } else if (state == -1) {
            int statusCode = base.uploadParticipantsToServer(context, attachment.getAttachmentSourceId(), attachment.getNumber());
            if (statusCode == 200) {
                base.sendMessage(attachment, context);
            } else {
                attachment.saveWithError(context, String.valueOf(statusCode));
            }
        } else {
            base.dispatchOutgoingEvent(context, data);
        }
    }
}
