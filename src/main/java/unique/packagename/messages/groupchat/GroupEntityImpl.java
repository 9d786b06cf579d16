/*
 * Single shared store for group chat threads, backed by the ThreadsContract.GroupChatThread
 * content provider and keyed by the th_number column, which holds the group id. Every data method
 * is synchronized on the one instance, so saves, fetches and removals made through it never
 * overlap.
 */
package unique.packagename.messages.groupchat;

import android.content.Context;
import android.database.Cursor;

import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.thread.GroupChatThreadData;

public class GroupEntityImpl implements IGroupEntity {

    private static GroupEntityImpl instance;
    /**
     * Protected so callers go through getInstance.
     */
    protected GroupEntityImpl() {

    }

    /**
     * The check and the creation run under the class lock, so concurrent first calls get the same
     * instance.
     */
    public static IGroupEntity getInstance() {
        synchronized (GroupEntityImpl.class) {
            if (instance == null) {
                instance = new GroupEntityImpl();
            }
            return instance;
        }
    }

    @Override
    public synchronized void saveGroup(Context context, String groupId, GroupChatThreadData data) {
        // The group id is stamped into the thread's number before saving, so the row is keyed by
        // it.
        data.setNumber(groupId);
        data.save(context, false);
    }

    @Override
    public synchronized GroupChatThreadData fetchGroup(Context context, String groupId) {
        // Only the first matching row is used; null is returned when the cursor is null or empty.
        Cursor cursor = context.getContentResolver().query(ThreadsContract.GroupChatThread.CONTENT_URI,
                ThreadsContract.GroupChatThread.PROJECTION_JOINED_WITH_MEMBER, "th_number=?", new String[]{groupId}, null);

        GroupChatThreadData result = null;
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                result = new GroupChatThreadData(cursor);
            }
            cursor.close();
        }

        return result;
    }

    @Override
    public synchronized void remove(Context context, String groupId) {
        // Loads the first thread matching groupId and calls save with true on it; with no match
        // nothing happens.
        Cursor cursor = context.getContentResolver().query(ThreadsContract.GroupChatThread.CONTENT_URI,
                ThreadsContract.GroupChatThread.PROJECTION_JOINED_WITH_MEMBER, "th_number=?", new String[]{groupId}, null);

        if(cursor != null) {
            if(cursor.moveToFirst()) {
                if(cursor.moveToFirst()) {
                    GroupChatThreadData threadData = new GroupChatThreadData(cursor);
                    threadData.save(context, true);
                }
            }
            cursor.close();
        }
    }

}
