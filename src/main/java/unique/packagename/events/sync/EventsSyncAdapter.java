/*
 * Synchronises events and conversation threads between the local content provider and a server
 * through the platform sync-adapter callback. A sync first gathers locally flagged event and
 * thread rows into an EventsIdCollector and uploads them in one request. Local flags are cleared
 * or deleted rows removed only when that upload answers OK. It then downloads changed events, in
 * ranged pages when there are many, merges them into stored rows, and runs command events only
 * once the whole download has succeeded. The thread last-modified header from that download
 * decides whether threads are fetched and merged afterward, and both last-sync markers are kept as
 * account user data.
 */
package unique.packagename.events.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.command.CommandProvider;
import unique.packagename.command.ICommand;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.processor.EventProcessorProvider;
import unique.packagename.events.processor.IEventProcessor;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;
import java.util.Comparator;

public class EventsSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Action of the progress broadcasts; the same string is also used as the extra key whose value
     * is EVENTS_SYNC_STARTED or EVENTS_SYNC_FINISHED.
     */
    public static final String EVENTS_SYNC_ACTION = "com.jalvatra.vippie2.EVENTS_SYNC";

    public static final String EVENTS_SYNC_STARTED = "com.jalvatra.vippie2.EVENTS_SYNC_STARTED";
    /**
     * Besides being a broadcast value, this string is the account user-data key set to "true"
     * after a sync with no recorded error.
     */
    public static final String EVENTS_SYNC_FINISHED = "com.jalvatra.vippie2.EVENTS_SYNC_FINISHED";

    private static final String TAG = "EventsSyncAdapter";

    /**
     * Number of failed range requests in a row after which the paged download gives up.
     */
    private static final int FAIL_RETRY_CONNECTION_COUNT = 3;
    /**
     * Page size for ranged downloads; a first reported count below this means the first response
     * already holds every changed event.
     */
    private static final int EVENTS_PER_REQUEST = 500;
    /**
     * Account user-data key holding the Last-Modified header of the last fully successful event
     * download, sent back on the next download.
     */
    static final String SYNC_LAST_DATE = "event_sync_last_date";
    /**
     * Account user-data key for the thread marker, compared with the X-Threads-Last-Modified
     * header to decide whether threads must be fetched.
     */
    private static final String SYNC_THREAD_LAST_DATE = "event_sync_thread_last_date";

    public EventsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public EventsSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        if (account != null) {

            Intent intent = new Intent(EVENTS_SYNC_ACTION);
            intent.putExtra(EVENTS_SYNC_ACTION, EVENTS_SYNC_STARTED);
            getContext().sendBroadcast(intent);

            final EventsIdCollector idCollector = new EventsIdCollector();

            collectEventsToUpload(idCollector);
            collectThreadsToUpload(idCollector);
            // The upload request is skipped when no event or thread is flagged.
            if (!idCollector.isEmpty()) {
                uploadEventsAndThreads(idCollector);
            }
            // Returns the thread date from the first download response, or null, even when later
            // pages failed.
            String lastModThreadDate = downloadEvents(account, syncResult);
            if (!TextUtils.isEmpty(lastModThreadDate)) {
                downloadThreadsIfNeeded(account, lastModThreadDate);
            }

            // downloadEvents counts a failed download as an I/O exception, which makes hasError
            // true; a failed upload is not counted here.
            if (!syncResult.hasError()) {
                final AccountManager am = AccountManager.get(getContext());
                am.setUserData(account, EVENTS_SYNC_FINISHED, "true");
            }

            // The finished broadcast is sent whether or not the sync had errors.
            intent = new Intent(EVENTS_SYNC_ACTION);
            intent.putExtra(EVENTS_SYNC_ACTION, EVENTS_SYNC_FINISHED);
            getContext().sendBroadcast(intent);
        }
    }

    private void collectEventsToUpload(EventsIdCollector idCollector) {
        // Only rows with a source_id of 0 or more are picked, whether flagged for sync or
        // deletion.
        final Cursor cursor = getContext().getContentResolver().query(EventsContract.DataColumns.CONTENT_URI,
                EventsContract.DataColumns.PROJECTION, "source_id >=0 AND (sync>=1 OR deleted>=1)", null, null);
        // A null cursor leaves the collector unchanged for events.
        if (cursor != null) {
            while (cursor.moveToNext()) {

                // The source id is the server-side key that is uploaded and later used to clear or
                // delete the row.
                final long eventsSourceId = cursor.getLong(EventsContract.DataColumns.SOURCE_ID_CURSOR_INDEX);

                // The deleted flag wins over the sync flag. A row that has only the sync flag goes
                // to the starred or unstarred list according to its star flag.
                if (cursor.getInt(EventsContract.DataColumns.DELETED_CURSOR_INDEX) > 0) {
                    idCollector.idsToDelete.add(eventsSourceId);
                } else if (cursor.getInt(EventsContract.DataColumns.SYNC_CURSOR_INDEX) > 0) {
                    final boolean isFollowed = cursor.getInt(EventsContract.DataColumns.STAR_CURSOR_INDEX) > 0;
                    if (isFollowed) {
                        idCollector.idsToStarred.add(eventsSourceId);
                    } else {
                        idCollector.idsToUnStarred.add(eventsSourceId);
                    }

                }
            }
            cursor.close();
        }
    }

    private void collectThreadsToUpload(EventsIdCollector idCollector) {
        // Every thread with th_sync set is queued as one archive or unarchive item, identified by
        // type and number.
        final Cursor cursor = getContext().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI,
                ThreadsContract.DataColumns.PROJECTION, "th_sync>=1", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // archive or unarchive, depending on the thread's archive flag
                int operation = cursor.getInt(ThreadsContract.DataColumns.ARCHIVE_CURSOR_INDEX) > 0 ? EventsIdCollector.Item.ACTION_ARCHIVE : EventsIdCollector.Item.ACTION_UNARCHIVE;

                idCollector.thItems.add(new EventsIdCollector.Item(cursor.getInt(ThreadsContract.DataColumns.TYPE_CURSOR_INDEX),
                        operation, cursor.getString(ThreadsContract.DataColumns.NUMBER_CURSOR_INDEX)));
            }
            cursor.close();
        }
    }

    private void uploadEventsAndThreads(EventsIdCollector idCollector) {
        // All collected event and thread changes go in a single request. When it does not answer
        // OK, nothing is cleared, so the same rows are collected again on the next sync.
        final EventsUploadHttpAction uploadAction = new EventsUploadHttpAction(idCollector);
        final HttpActionResponse response = HttpRequestTask.execute(getContext(), uploadAction);
        if (response.getStatus() == HttpActionResponse.Status.OK) {

            //remove deleted events
            if (!idCollector.idsToDelete.isEmpty()) {
                deleteEvents(idCollector.idsToDelete);
            }
            //clean used events - mark as synced
            List<Long> markAsSyncedIds = idCollector.getMarkAsSyncedEvents();
            if (!markAsSyncedIds.isEmpty()) {
                markEventsAsSynced(markAsSyncedIds);
            }
            List<String> markAsSyncedThreadIds = idCollector.getMarkAsSyncedThreads();
            if (!markAsSyncedThreadIds.isEmpty()) {
                markThreadsAsSynced(markAsSyncedThreadIds);
            }
        }
    }

    /**
     * Source ids are numbers, so they are joined unquoted; for example [5, 9] gives "source_id in
     * (5,9)". Callers pass only non-empty lists.
     */
    private void deleteEvents(List<Long> idsToDelete) {
        getContext().getContentResolver().delete(EventsContract.DataColumns.CONTENT_URI,
                "source_id in (" + TextUtils.join(",", idsToDelete) + ")", null);
    }

    /**
     * Resets the sync flag to 0 on the given source ids so they are not uploaded again.
     */
    private void markEventsAsSynced(List<Long> idsToMarkAsSynced) {
        final ContentValues values = new ContentValues();
        values.put("sync", 0);

        getContext().getContentResolver().update(EventsContract.DataColumns.CONTENT_URI, values,
                "source_id in (" + TextUtils.join(",", idsToMarkAsSynced) + ")", null);
    }

    /**
     * Thread numbers are strings, so each is quoted by joinEscaped; for example ["123"] gives
     * "th_number in ('123')".
     */
    private void markThreadsAsSynced(List<String> idsToMarkAsSynced) {
        final ContentValues values = new ContentValues();
        values.put("th_sync", 0);

        getContext().getContentResolver().update(ThreadsContract.DataColumns.CONTENT_URI, values,
                "th_number in (" + joinEscaped(idsToMarkAsSynced) + ")", null);
    }

    /**
     * Downloads events changed since the stored marker. The first request asks for range 0 to 500,
     * and its first result line is the total count. Below 500 that response is merged as is;
     * otherwise pages are fetched backward from the end. The marker update, command processing and
     * cleanup happen only when nothing failed.
     */
    private String downloadEvents(Account account, SyncResult syncResult) {

        final AccountManager am = AccountManager.get(getContext());

        // A null or empty marker sends no last-mod date, so the server is asked for everything.
        String date = am.getUserData(account, SYNC_LAST_DATE);

        final EventsDownloadHttpAction downloadAction = new EventsDownloadHttpAction();
        downloadAction.setRange(0, EVENTS_PER_REQUEST); //only 1st request then calculated ranges

        if (!TextUtils.isEmpty(date)) {
            downloadAction.setLastModDate(date);
        }
        HttpActionResponse response = HttpRequestTask.execute(getContext(), downloadAction);

        String lastDate = null;
        String lastThreadDate = null;
        boolean fail = false;
        List<EventData> commandsToProcess = new ArrayList<>();
        if (response.getStatus() == HttpActionResponse.Status.OK) {

            // Both dates come only from the first response's headers, not from the ranged pages.
            final Map<String, String> headers = response.getHeaders();
            if (headers != null) {
                lastDate = headers.get("Last-Modified");
                lastThreadDate = headers.get("X-Threads-Last-Modified");
            }

            final int eventsCount = parseEventCount(response.getResults());
            // A missing or non-numeric count ends the download here: no marker is stored, no
            // command runs and no error is counted, but the thread date is still returned.
            if (eventsCount == -1) {
                return lastThreadDate;
            }

            // For example, a count of 120 means the first response is merged and no more requests
            // are made.
            if (eventsCount < EVENTS_PER_REQUEST) { //only 1st request + process
                final EventDataMap eventDataMap = (EventDataMap) response.getObj();
                commandsToProcess.addAll(collectCommandsToProcess(eventDataMap));
                processEvents(eventDataMap);
            } else {
                // For example, a count of 1200 requests ranges 700 to 1200, then 200 to 700, then
                // 0 to 200, and stops when to reaches 0. A failed range is retried unchanged, and
                // any success resets failCount, so only three failures in a row end the loop
                // early.
                int failCount = 0;
                int from = 0;

                int to = eventsCount;
                //download ranges from the end, retrying a failed range
                while (to > 0 && failCount < FAIL_RETRY_CONNECTION_COUNT) {
                    from = Math.max(0, to - EVENTS_PER_REQUEST);
                    downloadAction.setRange(from, to);
                    response = HttpRequestTask.execute(getContext(), downloadAction);

                    if (response.getStatus() == HttpActionResponse.Status.OK) {
                        failCount = 0;
                        final EventDataMap eventDataMap = (EventDataMap) response.getObj();
                        commandsToProcess.addAll(collectCommandsToProcess(eventDataMap));
                        processEvents(eventDataMap);
                        to = from;
                    } else {
                        failCount++;
                    }
                }
                // A completed loop always ends after a success with failCount 0, so a non-zero
                // count means the loop stopped on retries.
                fail = failCount > 0;
            }
        } else {
            fail = true;
        }

        // Pages that succeeded before a failure were already written by processEvents. Only the
        // marker, the commands and the cleanup are held back.
        if (!fail) {
            if (!TextUtils.isEmpty(lastDate)) {
                am.setUserData(account, SYNC_LAST_DATE, lastDate);
            }

            processCommands(commandsToProcess);
            removeUnsyncedEvents();

        } else {
            // Counting an I/O exception makes syncResult.hasError() true, so onPerformSync skips
            // the finished flag.
            ++syncResult.stats.numIoExceptions;
        }

        return lastThreadDate;
    }

    private List<EventData> collectCommandsToProcess(EventDataMap eventDataMap) {
        // Looping over a TreeMap copy allows deleting from eventDataMap inside the loop, and
        // yields commands in ascending source-id order. Removed commands are then not stored by
        // processEvents.
        final Map<Integer, EventData> copy = new TreeMap<>(eventDataMap.getSourceIdMap());
        final List<EventData> commands = new ArrayList<>();

        for (EventData eventData : copy.values()) {
            if (eventData.isCommand()) {
                commands.add(eventData);
                eventDataMap.delete(eventData); //remove to don't process twice
            }
        }
        return commands;
    }

    private int parseEventCount(String[] results) {
        // The first result entry is the total event count; a missing or non-numeric entry such as
        // "abc" yields -1, which the caller treats as a stop.
        if (results != null && results.length > 0) {
            try {
                return Integer.parseInt(results[0]);
            } catch (NumberFormatException nfe) {
                Log.w(TAG, "Cannot parse range count", nfe);
            }
        }
        return -1;
    }

    private String parseLastModDate(String[] results) {
        if (results != null && results.length > 1) {
            return results[1];
        }
        return "";
    }

    private void processEvents(EventDataMap eventDataMap) {
        // The copy is taken before the processors run, so entries they remove from eventDataMap
        // are still merged below.
        final Map<Integer, EventData> copy = new TreeMap<>(eventDataMap.getSourceIdMap());

        if (!copy.isEmpty()) {
            // Every registered processor sees the page before any row is written.
            List<IEventProcessor> processorList = EventProcessorProvider.getProcessorList();
            for (IEventProcessor processor : processorList) {
                processor.process(getContext(), eventDataMap);
            }

            // keySet is a live view of the copy, so each key removed below also drops that event
            // from copy.values(), used in the later stages.
            final Set<Integer> sourceIdKeysSet = copy.keySet();
            final Cursor cursor = getContext().getContentResolver().query(EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION, "source_id IN (" + TextUtils.join(",", sourceIdKeysSet) + ")", null, null);
            List<EventData> processedEvents = new ArrayList<>();
            if (cursor != null) {

                while (cursor.moveToNext()) {
                    // Rows whose type and subtype have no factory are skipped, and their source id
                    // stays in the copy for the matching stage.
                    IEventFactory factory = EventFactoryProvider.getFactoryByType(cursor.getInt(EventsContract.DataColumns.TYPE_CURSOR_INDEX), cursor.getInt(EventsContract.DataColumns.SUBTYPE_CURSOR_INDEX));
                    if (factory != null) {
                        EventData eventData = factory.newData(cursor);

                        EventData syncEventData = copy.get(eventData.getSourceId());
                        if (syncEventData != null) {
                            eventData.updateSync(syncEventData);
                            processedEvents.add(eventData);

                            sourceIdKeysSet.remove(eventData.getSourceId());
                        } else {
                            Log.e(TAG, "Cannot handle this event!! Fix me event for sourceId:" + eventData.getSourceId() + " event:" + eventData);
                        }
                    }
                }
                cursor.close();
            }
            // Events with no stored row of the same source id are matched by each factory's own
            // rule. Every match is updated even when there are several, and a matched event is
            // removed so it is not written a second time.
            final Iterator<EventData> iterator = copy.values().iterator();
            while (iterator.hasNext()) {
                final EventData eventData = iterator.next();
                //try to match remaining events with stored ones

                IEventFactory factory = EventFactoryProvider.getFactoryByType(eventData.getType(), eventData.getSubtype());
                if (factory != null) {
                    List<EventData> matchedEvents = factory.findMatched(getContext().getContentResolver(), eventData);
                    if (matchedEvents != null && !matchedEvents.isEmpty()) {
                        if (matchedEvents.size() > 1) {
                            Log.e(TAG, "found " + matchedEvents.size() + " events matched to " + eventData + ". Please report this and fixme me!!");
                        }
                        for (EventData matchedEventData : matchedEvents) {
                            matchedEventData.updateSync(eventData);
                            processedEvents.add(matchedEventData);
                        }
                        iterator.remove();
                    }
                }

            }

            // Updated stored events are queued first, then every remaining event not flagged
            // deleted contributes its own operation.
            ArrayList<ContentProviderOperation> cpoList = new ArrayList<>();
            for (EventData event : processedEvents) {
                cpoList.add(event.getContentProviderOperation());
            }
            // Keyed by number and type, so one thread is kept per pair. The copy is in ascending
            // source-id order, so when two events share a pair the thread from the higher source
            // id wins.
            Map<String, ThreadData> threadMap = new HashMap<>();
            for (EventData event : copy.values()) {
                if (!event.isDeleted()) {
                    final ThreadData thread = event.getThread();
                    if (thread != null) {
                        threadMap.put(event.getNumber() + ":" + event.getType(), thread);
                    }
                    cpoList.add(event.getContentProviderOperation());
                }
            }
            // A failed batch is only logged; the sync continues and no error is counted in the
            // SyncResult.
            try {
                getContext().getContentResolver().applyBatch("com.jalvatra.vippie2.db.provider", cpoList);
            } catch (RemoteException | OperationApplicationException e) {
                Log.e(TAG, "Cannot apply batch changes for ", e);
            }

            // Threads are written in a second batch, after the event batch has been applied.
            cpoList.clear();
            for (ThreadData thread : threadMap.values()) {
                ThreadData dbThread = findMatchedThread(thread.getNumber(), thread.getType());
                // A thread with no stored row for its number and type is inserted. A stored one is
                // updated only when it differs and the incoming thread allows INSERT_OR_UPDATE,
                // and the stored id is copied so the update targets that row.
                if (dbThread == null) {
                    cpoList.add(thread.getInsertOperation());
                } else {
                    if (!dbThread.equals(thread) && ThreadData.Operation.INSERT_OR_UPDATE.equals(thread.getAllowedOperation())) {
                        thread.setId(dbThread.getId());
                        cpoList.add(thread.getUpdateOperation());
                    }
                }
            }

            try {
                getContext().getContentResolver().applyBatch("com.jalvatra.vippie2.db.provider", cpoList);
            } catch (RemoteException | OperationApplicationException e) {
                Log.e(TAG, "Cannot apply batch changes for ", e);
            }
        }
    }

    /**
     * Returns the first stored thread with this number and type, or null when none exists or the
     * query gives no cursor.
     */
    private ThreadData findMatchedThread(String number, int type) {

        ThreadData result = null;
        Cursor cursor = getContext().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI,
                ThreadsContract.DataColumns.PROJECTION, "th_number=? AND th_type=?",
                new String[]{number, Integer.toString(type)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) { //first matching thread
                result = new ThreadData(cursor);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Runs only after a fully successful download and deletes every row whose source_id is -1 and
     * whose type is 1.
     */
    private void removeUnsyncedEvents() {

        ArrayList<ContentProviderOperation> cpoList = new ArrayList<>();
        final ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(EventsContract.DataColumns.CONTENT_URI);
        builder.withSelection("source_id is -1 AND type = 1", null);
        cpoList.add(builder.build());
        try {
            getContext().getContentResolver().applyBatch("com.jalvatra.vippie2.db.provider", cpoList);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
        }
    }

    /**
     * Does nothing when the header date equals the stored marker. The request carries the old
     * marker, which may be null.
     */
    private void downloadThreadsIfNeeded(Account account, @NonNull String lastModDate) {
        final AccountManager am = AccountManager.get(getContext());
        final String oldLastModDate = am.getUserData(account, SYNC_THREAD_LAST_DATE);
        if (!lastModDate.equals(oldLastModDate)) {
            final ThreadsDownloadHttpAction downloadAction = new ThreadsDownloadHttpAction(oldLastModDate);
            HttpActionResponse response = HttpRequestTask.execute(getContext(), downloadAction);

            if (response.getStatus() == HttpActionResponse.Status.OK) {
                Map<String, ThreadData> threadMap = (Map<String, ThreadData>) response.getObj();
                if (threadMap != null && !threadMap.isEmpty()) {
                    processThreads(threadMap);
                }
                // The marker advances on any OK answer, even an empty one, and stays unchanged on
                // failure so the same range is fetched next time.
                am.setUserData(account, SYNC_THREAD_LAST_DATE, lastModDate);
            }
        }
    }

    private void processThreads(Map<String, ThreadData> threadMap) {
        // Map keys are thread numbers. Only threads that already have a local row are touched;
        // server threads with no matching row are ignored.
        final Cursor cursor = getContext().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI,
                ThreadsContract.DataColumns.PROJECTION, "th_number in (" + joinEscaped(threadMap.keySet()) + ")", null, null);
        if (cursor != null) {
            final List<ContentProviderOperation> cpoList = new ArrayList<>();
            final EventsSyncAdapter.ThreadToUpdateComparator updateComparator = new EventsSyncAdapter.ThreadToUpdateComparator();
            while (cursor.moveToNext()) {
                ThreadData current = new ThreadData(cursor);
                ThreadData other = threadMap.get(current.getNumber());
                // A row is rewritten only when the number and type match and the comparator
                // reports a different archive flag.
                if (other != null && other.getType() == current.getType() && updateComparator.compare(current, other) != 0) {
                    current.updateTo(other);
                    cpoList.add(current.getInsertOrUpdateOperation());
                }
            }
            cursor.close();
            if (!cpoList.isEmpty()) {
                try {
                    getContext().getContentResolver().applyBatch("com.jalvatra.vippie2.db.provider", (ArrayList<ContentProviderOperation>) cpoList);
                } catch (RemoteException | OperationApplicationException e) {
                    Log.e(TAG, "Cannot apply batch changes for ", e);
                }
            }
        }
    }

    /**
     * Commands whose data mentions "phones" run at once, in collection order. Block and unblock
     * commands are gathered in a TreeMap keyed by number, so for each number only the last one
     * collected runs, after all others, in number order. For example, blocked then unblocked for
     * one number runs only the unblock.
     */
    private void processCommands(List<EventData> commandsToProcess) {
        final Map<String, EventData> eventDataMap = new TreeMap<>();
        for (EventData command : commandsToProcess) {

            final String message = command.getData("data1");
            if (message.contains("phones")) {
                processCommand(command);
            } else if (message.contains("blocked") || message.contains("unblocked")) {
                String number = null;
                try {
                    // The JSON starts after the first colon. When both keys are present, the
                    // unblocked number wins.
                    final JSONObject jsonObject = new JSONObject(message.substring(message.indexOf(":") + 1));
                    if (jsonObject.has("blocked")) {
                        number = jsonObject.getString("blocked");
                    }
                    if (jsonObject.has("unblocked")) {
                        number = jsonObject.getString("unblocked");
                    }
                    eventDataMap.put(number, command);
                } catch (JSONException e) {
                    Log.e(TAG, "Error during processing command", e);
                }
            }

        }

        for (EventData command : eventDataMap.values()) {
            processCommand(command);
        }
    }

    private void processCommand(EventData command) {
        // Every command goes through the command registered for -1, which receives the event's
        // number and its data1 text.
        ICommand commandInstance = CommandProvider.getCommand(-1);
        if (commandInstance != null) {
            commandInstance.processCommand(getContext(), command.getNumber(), command.getData("data1"));
        }
    }

    //quotes and escapes each value for use in an SQL IN list
    private static String joinEscaped(Collection<String> values) {
        final List<String> escaped = new ArrayList<>();
        for (String value : values) {
            // sqlEscapeString wraps each value in single quotes and doubles inner quotes, so
            // ["12", "a'b"] yields "'12','a''b'".
            escaped.add(DatabaseUtils.sqlEscapeString(String.valueOf(value)));
        }
        return TextUtils.join(",", escaped);
    }

    /**
     * Reports only whether two threads differ in archive flag: 0 when the flags match, otherwise
     * 1. It serves as a changed-or-unchanged test, not for sorting.
     */
    static class ThreadToUpdateComparator implements
            Comparator<ThreadData>
    {
        @Override
        public int compare(final ThreadData object1, final ThreadData object2)
        {
            return object1.isArchived() == object2.isArchived()?0:1;
        }
    }
}
