/*
 * Builds message event data and entries, and drives a message's state through sending and
 * confirmation. findMatched and findReplayByConfirmationId query the message content URI by
 * confirmation id and rebuild each row through the factory for that row's type and subtype.
 * dispatchIncomingEvent and dispatchOutgoingEvent first record the byte count, then either queue a
 * send through the SIP service or save the event as it stands. dispatchEventConf later moves the
 * state forward, or stores the status code as an error. uploadToServer and
 * uploadParticipantsToServer are the synchronous attachment steps used by other factories. One
 * static parser is shared by all instances.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentUploader;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.MessageEventDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.MessageEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.ServiceRunnable;
import unique.packagename.service.SipService;

public class MessageEventFactory implements IBaseEventFactory {
    private static final String TAG = "MessageEventFactory";

    /**
     * Created once and returned by every getParser call, so all callers share this parser.
     */
    private static final MessageEventDataParser NEW_INSTANCE_PARSER = new MessageEventDataParser();

    @Override
    public EventData newData() {
        return new MessageEventData();
    }

    @Override
    public EventData newData(Cursor cursor) {
        return new MessageEventData(cursor);
    }

    @Override
    public EventData newData(EventData data) {
        return new MessageEventData(data);
    }

    @Override
    public EventEntry getEntry() {
        return new MessageEventEntry();
    }

    @Override
    public TinyEventEntry getTinyEventEntry() {
        return new TinyEventEntry();
    }

    @Override
    public List<EventData> findMatched(ContentResolver cr, EventData data) {
        // Stays null when the event has no confirmation id, so callers get null rather than an
        // empty list; once a query runs, the result is a list, empty if the cursor is null or has
        // no rows.
        List<EventData> result = null;
        if (!TextUtils.isEmpty(data.getConfId())) {
            Cursor cursor = null;
            // A source id of -1 matches on confirmation id and direction only; any other source id
            // also needs the row's source id to equal it or be -1. Example: source 7 matches rows
            // with source 7 or -1 but not 5.
            if (data.getSourceId() == -1) {
                cursor = cr.query(
                        EventsContract.Message.CONTENT_URI,
                        EventsContract.DataColumns.PROJECTION,
                        "type=3 AND conf_id=? AND direction=?",
                        new String[]{data.getConfId(), Integer.toString(data.getDirection())}, null
                );
            } else {
                cursor = cr.query(
                        EventsContract.Message.CONTENT_URI,
                        EventsContract.DataColumns.PROJECTION,
                        "type=3 AND conf_id=? AND direction=? AND (source_id=? OR source_id=-1)",
                        new String[]{data.getConfId(), Integer.toString(data.getDirection()), Integer.toString(data.getSourceId())}, null
                );
            }
            result = new ArrayList<>();
            EventData item = null;
            IEventFactory factory = null;

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Type and subtype pick the factory for each row, so a row is built as its own
                    // kind of event. Rows with no factory are skipped.
                    factory = EventFactoryProvider.getFactoryByType(cursor.getInt(EventsContract.DataColumns.TYPE_CURSOR_INDEX), cursor.getInt(EventsContract.DataColumns.SUBTYPE_CURSOR_INDEX));
                    if (factory != null) {
                        item = factory.newData(cursor);
                        result.add(item);
                    }
                }
                // Closed only after every row is read, because each newData(cursor) reads the
                // current row.
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public EventData findReplayByConfirmationId(ContentResolver cr, EventData data) {
        // Each matching row overwrites item, so when several rows share the reply id the last one
        // read is returned; null if the reply id is empty, nothing matched or no factory fits.
        EventData item = null;
        String confIdReplay = data.getConfIdReplay();

        if (!TextUtils.isEmpty(confIdReplay)) {
            Cursor cursor = cr.query(
                    EventsContract.Message.CONTENT_URI,
                    EventsContract.DataColumns.PROJECTION,
                    "conf_id=?", new String[]{confIdReplay}, null
            );

            IEventFactory factory = null;

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    factory = EventFactoryProvider.getFactoryByType(cursor.getInt(EventsContract.DataColumns.TYPE_CURSOR_INDEX), cursor.getInt(EventsContract.DataColumns.SUBTYPE_CURSOR_INDEX));
                    if (factory != null) {
                        item = factory.newData(cursor);
                    }
                }
                cursor.close();
            }
        }
        return item;
    }

    @Override
    public void dispatchIncomingEvent(Context context, EventData data) {
        // Set before any branch, so the count is stored even when the event is only saved.
        saveTransferredBytes(data);
        if (!TextUtils.isEmpty(data.getConfId())) {
            int state = data.getState();
            // State 0 is always sent; state 1 is sent again only when the event is not new; any
            // other state, including a new event in state 1, is saved and finished. Events with no
            // confirmation id get nothing beyond the byte count.
            if (state == 0) {
                sendMessage(data, context);
            } else if (state == 1 && (!(data.isNew()))) {
                sendMessage(data, context);
            } else {
                data.saveAndFinishProcessing(context);
            }
        }
    }

    @Override
    public void dispatchOutgoingEvent(Context context, EventData data) {
        saveTransferredBytes(data);
        if (!TextUtils.isEmpty(data.getConfId())) {
            // Only -1 and 0 lead to a send; -2 and every other state are saved and finished.
            switch (data.getState()) {
                case -2:
                    data.saveAndFinishProcessing(context);
                    break;
                case -1:
                case 0:
                    sendMessage(data, context);
                    break;
                default:
                    data.saveAndFinishProcessing(context);
                    break;
            }
        }
    }

    private void saveTransferredBytes(EventData data) {
        // Only subtype 0 takes its count from the body; getBytes() uses the platform default
        // charset, UTF-8 on Android, so a body "héllo" counts as 6 bytes, not 5.
        if (data.getSubtype() == 0) {
            data.setTransferredBytes(data.getMessageBody().getBytes().length);
        }
    }

    @Override
    public void dispatchEventConf(Context context, EventData data, IEventFactory.Status status, int statusCode) {
        if (data.isIncoming()) {
            if (!TextUtils.isEmpty(data.getConfId())) {
                // On success state 0 becomes 1, and state 1 becomes 2 when the event is not new;
                // other states are saved unchanged. A failure keeps the state and stores the
                // status code as the error text.
                if (IEventFactory.Status.OK.equals(status)) {
                    int state = data.getState();
                    if (state == 0) {
                        data.setState(1);
                    } else if (state == 1 && (!(data.isNew()))) {
                        data.setState(2);
                    }
                    data.saveAndFinishProcessing(context);
                } else {
                    data.saveWithError(context, Integer.toString(statusCode));
                }
            }
        } else {
            if (!TextUtils.isEmpty(data.getConfId())) {
                if (IEventFactory.Status.OK.equals(status)) {
                    // On success an outgoing event is set to 1, whatever state it had before.
                    data.setState(1);
                    data.saveAndFinishProcessing(context);
                } else {
                    data.saveWithError(context, Integer.toString(statusCode));
                }
            }
        }
    }

    @Override
    public void sendMessage(final EventData data, final Context context) {
        // The send runs later on the service executor, so this method returns before the result is
        // known; only a nonzero code from the service is recorded here, as an error.
        ServiceExecutorProvider.getServiceExecutor().execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                int statusCode = service.sendMessage(data);
                if (statusCode != 0) {
                    data.saveWithError(context, Integer.toString(statusCode));
                }
            }
        });
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }

    @Override
    public String uploadToServer(Context context, String to, String origPath, String contentType, String thumbPath, EventData data) {
        // The uploader gets "sender;recipient": user name u1 and recipient 555 give "u1;555".
        StringBuilder builder = new StringBuilder().append(VippieApplication.getSettings().getUserName()).append(';').append(to);
        AttachmentUploader.Result result = AttachmentUploader.uploadToServerSync(origPath, builder.toString(), contentType, thumbPath, data);
        // The uploaded size is added to the current count, not swapped in, so bytes counted
        // earlier stay included.
        data.setTransferredBytes(data.getTransferredBytes() + result.size);
        return result.statusCode;
    }

    @Override
    public int uploadParticipantsToServer(Context context, String attachmentSourceId, String to) {
        // The uploader takes the recipient first and then the attachment id, the reverse of this
        // method's parameter order.
        return AttachmentUploader.uploadParticipantsToServer(to, attachmentSourceId);
    }
}
