/*
 * Handles video attachment events, whose thumbnail and original file must be on disk before a
 * message can move on. Incoming events, and outgoing ones past the upload states, download a
 * missing thumbnail first. They then fetch the full video when the event or the auto-download
 * setting asks for it, and hand off to the base factory's dispatch. For outgoing states -1 and 0
 * it uploads the file or the participant list and queues the send. A download or upload failure
 * saves the event with the status code as its error.
 */
package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.VideoAttachmentDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.VideoAttachmentEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.events.tiny.entry.VideoTinyEventEntry;
import unique.packagename.util.StorageUtils;

class VideoAttachmentEventFactory extends SubEventFactory {

    /**
     * Shared parser instance returned by getParser.
     */
    private static final VideoAttachmentDataParser NEW_INSTANCE_PARSER = new VideoAttachmentDataParser();

    @Override
    public EventData newData() {
        return new VideoAttachmentEventData();
    }

    @Override
    public EventData newData(Cursor cursor) {
        return new VideoAttachmentEventData(cursor);
    }

    @Override
    public EventData newData(EventData eventData) {
        return new VideoAttachmentEventData(eventData);
    }

    @Override
    public EventEntry getEntry() {
        return new VideoAttachmentEventEntry();
    }

    @Override
    public TinyEventEntry getTinyEventEntry() {
        return new VideoTinyEventEntry();
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }

    @Override
    public void dispatchIncomingEvent(Context context, EventData data) {
        VideoAttachmentEventData videoEventData = (VideoAttachmentEventData) data;
        // With the thumbnail on disk the base dispatch runs first, and the full video is then
        // handled if wanted; dispatchFullVideo dispatches to the base factory again once the
        // original is present or downloaded.
        if (new File(videoEventData.getThumpPath()).exists()) {
            getBaseFactory(videoEventData).dispatchIncomingEvent(context, data);
            if (hasDownloadFullContent(videoEventData)) {
                dispatchFullVideo(context, videoEventData);
            }
        } else {
            // A missing thumbnail is downloaded first; only HTTP 200 goes on, and any other code
            // is saved as the error text with nothing dispatched.
            int statusCode = downloadThumbImage(context, videoEventData);
            if (statusCode == 200) {
                // After a good thumbnail download the base dispatch happens once: inside
                // dispatchFullVideo when the full video is wanted, directly otherwise.
                if (hasDownloadFullContent(videoEventData)) {
                    dispatchFullVideo(context, videoEventData);
                } else {
                    getBaseFactory(videoEventData).dispatchIncomingEvent(context, data);
                }
            } else {
                videoEventData.saveWithError(context, Integer.toString(statusCode));
            }
        }
    }

    /**
     * A flag set on the event forces the full download; without it the video auto-download
     * preference and the current connection decide.
     */
    private boolean hasDownloadFullContent(VideoAttachmentEventData videoData) {
        boolean result = true;
        if (!videoData.hasDownloadFullContent()) {
            result = checkAutodownload(VippieApplication.getSettings().hasDownloadVideoAutomatically());
        }
        return result;
    }

    /**
     * An original already on disk skips the download; otherwise the event is dispatched only after
     * a 200 download.
     */
    private void dispatchFullVideo(Context mContext, VideoAttachmentEventData eventData) {
        if (new File(eventData.getOrigPath()).exists()) {
            getBaseFactory(eventData).dispatchIncomingEvent(mContext, eventData);
        } else {
            int statusCode = downloadFullVideo(mContext, eventData);
            if (statusCode == 200) {
                getBaseFactory(eventData).dispatchIncomingEvent(mContext, eventData);
            } else {
                eventData.saveWithError(mContext, Integer.toString(statusCode));
            }
        }
    }

    /**
     * Same steps as dispatchFullVideo, but ends in the base factory's outgoing dispatch.
     */
    private void dispatchFullOutgoingVideo(Context mContext, VideoAttachmentEventData eventData) {
        if (new File(eventData.getOrigPath()).exists()) {
            getBaseFactory(eventData).dispatchOutgoingEvent(mContext, eventData);
        } else {
            int statusCode = downloadFullVideo(mContext, eventData);
            if (statusCode == 200) {
                getBaseFactory(eventData).dispatchOutgoingEvent(mContext, eventData);
            } else {
                eventData.saveWithError(mContext, Integer.toString(statusCode));
            }
        }
    }

    /**
     * The source id is read from the event's "data1" field; the downloaded size is added to the
     * running transferred count.
     */
    private int downloadFullVideo(Context context, VideoAttachmentEventData videoData) {
        AttachmentDownloader.Result result =
                new AttachmentDownloader(context, AttachmentDownloader.Type.ORIG, videoData.getOrigPath(), videoData.getData("data1"), videoData).runInSyncMode();
        videoData.setTransferredBytes(videoData.getTransferredBytes() + result.size);
        return result.statusCode;
    }

    private int downloadThumbImage(Context context, ImageAttachmentEventData imageData) {
        // The thumbnail size is added to the transferred count, so a later full-video download
        // adds its own size on top.
        AttachmentDownloader.Result result =
                new AttachmentDownloader(context, AttachmentDownloader.Type.THUMB, imageData.getThumpPath(), imageData.getData("data1"), null).runInSyncMode();
        imageData.setTransferredBytes(imageData.getTransferredBytes() + result.size);
        return result.statusCode;
    }

    @Override
    public void dispatchOutgoingEvent(Context context, EventData data) {
        VideoAttachmentEventData videoEventData = (VideoAttachmentEventData) data;
        // -2 goes straight to the base factory; -1 and 0 handle upload and send here; any other
        // state follows the incoming thumbnail and full-video path but with outgoing dispatch.
        switch (videoEventData.getState()) {
            case -2:
                getBaseFactory(data).dispatchOutgoingEvent(context, videoEventData);
                break;
            case -1:
                // With no attachment uploaded yet, the state goes back to 0 and the event is saved
                // for processing, so a later pass takes the upload branch. With an attachment id,
                // the participants are uploaded and the message is sent only on 200.
                if (TextUtils.isEmpty(videoEventData.getAttachmentSourceId())) {
                    videoEventData.setState(0);
                    videoEventData.saveForProcessing(context);
                } else {
                    int statusCode = getBaseFactory(data).uploadParticipantsToServer(context, videoEventData.getAttachmentSourceId(), videoEventData.getNumber());
                    if (statusCode == 200) {
                        getBaseFactory(data).sendMessage(videoEventData, context);
                    } else {
                        videoEventData.saveWithError(context, String.valueOf(statusCode));
                    }
                }
                break;
            case 0:
                if (TextUtils.isEmpty(videoEventData.getAttachmentSourceId())) {
                    // Uploads from the temporary paths; the returned string is either the new
                    // attachment source id or the failure code.
                    String attachmentSourceId = getBaseFactory(data).uploadToServer(context, videoEventData.getNumber(), videoEventData.getTempOrigPath(), videoEventData.getAttachmentContentType(), videoEventData.getTempThumbPath(), videoEventData);
                    // Results longer than three characters are taken as the source id; a
                    // three-character result such as "500" is saved as the error instead.
                    if (attachmentSourceId.length() > 3) {
                        videoEventData.setAttSourceId(attachmentSourceId);
                        // Temporary files get their final thumbnail and original paths only after
                        // a successful upload, and the temp name is then cleared.
                        StorageUtils.renameFile(videoEventData.getTempThumbPath(), videoEventData.getThumpPath());
                        StorageUtils.renameFile(videoEventData.getTempOrigPath(), videoEventData.getOrigPath());
                        videoEventData.setTemporaryFilemame("");
                        // The event is saved with its new id and paths before the send is queued
                        // on the executor.
                        videoEventData.saveForProcessing(context);
                        getBaseFactory(data).sendMessage(videoEventData, context);
                    } else {
                        videoEventData.saveWithError(context, attachmentSourceId);
                    }
                } else {
                    // An id already present means the upload is done, so only the send is
                    // repeated.
                    getBaseFactory(videoEventData).sendMessage(videoEventData, context);
                }
                break;
            default:
                if (new File(videoEventData.getThumpPath()).exists()) {
                    getBaseFactory(videoEventData).dispatchOutgoingEvent(context, data);
                    if (hasDownloadFullContent(videoEventData)) {
                        dispatchFullOutgoingVideo(context, videoEventData);
                    }
                } else {
                    int statusCode = downloadThumbImage(context, videoEventData);
                    if (statusCode == 200) {
                        if (hasDownloadFullContent(videoEventData)) {
                            dispatchFullOutgoingVideo(context, videoEventData);
                        } else {
                            getBaseFactory(videoEventData).dispatchOutgoingEvent(context, data);
                        }
                    } else {
                        videoEventData.saveWithError(context, Integer.toString(statusCode));
                    }
                }

        }
    }

}
