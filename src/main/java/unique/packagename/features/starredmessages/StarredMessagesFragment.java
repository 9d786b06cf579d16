/*
 * Lists starred chat messages from a CursorLoader. onCreateView picks an EntryProvider.Type from
 * the arguments and builds an EventsAdapter around a StarredMessagesProvider for that type. It
 * then starts a loader whose id is that type's ordinal. onCreateLoader turns the id back into the
 * type to choose the URI, projection and filter, and onLoadFinished hands the resulting cursor to
 * the adapter. Tapping a row opens that message's conversation, asking it to jump to the message's
 * timestamp.
 */
package unique.packagename.features.starredmessages;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalvatra.vippie2.R;

import unique.packagename.VippieListFragment;
import unique.packagename.events.EventsContract.GroupChat;
import unique.packagename.events.EventsContract.Message;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.entry.EventEntry.ViewHolder;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.widget.PolicyOptionsChatFragment.ChatType;

import static unique.packagename.events.EventsContract.DataColumns.CONTENT_JOIN_URI;
import static unique.packagename.events.EventsContract.DataColumns.JOINED_PROJECTION;
import static unique.packagename.events.EventsContract.DataColumns.PROJECTION;
import static unique.packagename.features.starredmessages.StarredMessagesActivity.ALL_THREAD_EXTRA;
import static unique.packagename.features.starredmessages.StarredMessagesActivity.SET_CHAT_TYPE;
import static unique.packagename.features.starredmessages.StarredMessagesActivity.SET_CONTACT_NUMBER;

public class StarredMessagesFragment extends VippieListFragment implements LoaderCallbacks<Cursor> {
    private EventsAdapter mListAdapter;
    /**
     * Set only when the fragment is not in all-threads mode, so it stays null otherwise.
     */
    private ChatType chatType;

    /**
     * The argument keys are the activity's extra names. The same bundle is read back in
     * onCreateView and is also passed to initLoader, so onCreateLoader receives the contact number
     * as args.
     */
    public static StarredMessagesFragment newInstance(String number, boolean allStarred, ChatType chatType) {
        StarredMessagesFragment fragment = new StarredMessagesFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean(ALL_THREAD_EXTRA, allStarred);
        bundle.putString(SET_CONTACT_NUMBER, number);
        bundle.putSerializable(SET_CHAT_TYPE, chatType);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.messages_starred_fragment, null);

        EntryProvider.Type type = null;
        // All-threads mode takes priority over the chat type. Otherwise only FREE_CHAT maps to the
        // single-chat MESSAGE type, and every other value, null included, maps to GROUP_CHAT.
        if (getArguments().getBoolean(ALL_THREAD_EXTRA)) {
            type = EntryProvider.Type.ALL;
        } else {
            chatType = (ChatType) getArguments().getSerializable(SET_CHAT_TYPE);
            if(chatType == ChatType.FREE_CHAT) {
                type = EntryProvider.Type.MESSAGE;
            } else {
                type = EntryProvider.Type.GROUP_CHAT;
            }
        }
        mListAdapter = new EventsAdapter(getContext(), new StarredMessagesProvider(type));
        setListAdapter(mListAdapter);
        // The loader id doubles as the type: ordinal() here and values()[id] in onCreateLoader.
        // Both rely on the same enum order, so reordering EntryProvider.Type keeps this in step.
        getLoaderManager().initLoader(type.ordinal(), getArguments(), this);
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        EntryProvider.Type type = EntryProvider.Type.values()[id];
        CursorLoader cursorLoader = null;
        // MESSAGE and GROUP_CHAT keep only starred rows whose number matches the contact number
        // argument. ALL drops the number filter and reads starred rows of every thread from the
        // joined URI.
        switch (type) {
            case MESSAGE:
                cursorLoader = new CursorLoader(getActivity(), Message.CONTENT_URI,
                        PROJECTION, "number=? AND star=1", new String[]{args.getString(SET_CONTACT_NUMBER)}, null);
                break;
            case GROUP_CHAT:
                cursorLoader = new CursorLoader(getActivity(), GroupChat.CONTENT_JOIN_URI,
                        JOINED_PROJECTION, "number=? AND star=1", new String[]{args.getString(SET_CONTACT_NUMBER)}, null);
                break;
            case ALL:
                cursorLoader = new CursorLoader(getActivity(), CONTENT_JOIN_URI,
                        JOINED_PROJECTION, "star=1", null, null);
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Each row view is expected to carry an EventEntry.ViewHolder as its tag, and its data
        // field is the event shown in that row.
        ViewHolder holder = (ViewHolder) v.getTag();
        showMessagesThread(holder.data);
    }

    private void showMessagesThread(EventData data) {
        Intent intent;
        // Only event types 4 (group chat) and 3 (single chat) open a screen. Group chats are found
        // by number and single chats by remote SIP URI. Every other type returns without starting
        // anything.
        switch (data.getType()) {
            // group chat message
            case 4: {
                intent = GroupChatActivity.newInstance(getActivity(), data.getNumber());
                intent.putExtra("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", data.getTimestamp());
                break;
            }
            // single chat message
            case 3: {
                intent = MessagesFragmentActivity.newInstance(getActivity(), data.getRemoteSipUri(), null);
                intent.putExtra("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", data.getTimestamp());
                break;
            }
            default:
                return;
        }
        // CLEAR_TOP finishes any activities above an existing instance of the target instead of
        // stacking a second copy. NEW_TASK lets the start run outside the current task's flow.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each finished load replaces the list's cursor with the new result.
        mListAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public String getName(Context context) {
        return null;
    }
}
