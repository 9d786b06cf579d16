/*
 * Shows group chat members in a RecyclerView, with each row's name, avatar and, in INFO_MODE,
 * admin, connection and media state. refreshMembers filters and sorts the base class's items on a
 * worker thread, then posts the sorted list to mHandler. handleMessage installs a copy as
 * mMembers, reports the member count to the listener and redraws. Each refresh is tagged with a
 * generation number so that only the newest result is applied. updateSliderView pushes a ready
 * list through the same path without sorting.
 */
package unique.packagename.messages.groupchat.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import unique.packagename.VippieApplication;
import unique.packagename.events.NonContactNameManager;
import unique.packagename.events.NonContactNameManager.IUnknownNumbers;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.events.data.thread.params.GroupChatMemberData.Status;
import unique.packagename.messages.GroupChatFragment;
import unique.packagename.util.StringUtils;

public class GroupChatMembersAdapter extends BaseGCMenuListAdapter implements IUnknownNumbers {

    /**
     * Chooses whether rows show only identity (CREATE_MODE) or also the member attributes set in
     * setMemberAttr (INFO_MODE).
     */
    public static enum TypeMode {
        CREATE_MODE, INFO_MODE
    }

    private TypeMode mode;
    IAdapterListener mListener;
    List<GroupChatMemberData> mMembers;

    protected static final int MSG_REFRESH_SLIDER = 0;
    /**
     * Incremented once per refreshMembers call; a posted list is applied only if its tag still
     * equals this value.
     */
    private final AtomicInteger mRefreshGeneration = new AtomicInteger();
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REFRESH_SLIDER:
                // Drops stale results: refresh A takes generation 1 and refresh B takes 2, so if
                // A's list arrives after B started, 1 != 2 and it is ignored.
                if (msg.arg1 != mRefreshGeneration.get()) {
                    break;
                }
                List<GroupChatMemberData> members = (List<GroupChatMemberData>) msg.obj;
                // A copy is stored, so later changes to the posted list do not alter the rows
                // being shown.
                mMembers = new ArrayList<>(members);
                notifyUserCountChanged(members);
                notifyDataSetChanged();
                break;
            default:
                break;
            }
        }
    };

    /**
     * @param activity
     * @param mode
     *            . Type for menu list. Can be create mode or info mode
     */
    public GroupChatMembersAdapter(Activity activity, TypeMode mode) {
        super(activity);
        this.mode = mode;
        mMembers = new ArrayList<>();
    }

    public void setAdapterListener(IAdapterListener listener) {
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_chat_menu_user_row, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rows map one-to-one onto mMembers by position.
        final GroupChatMemberData data = (GroupChatMemberData) getItem(position);
        setUpView((ViewHolder) holder, data);
    }

    @Override
    public int getItemCount() {
        return mMembers.size();
    }

    private void setUpView(final ViewHolder holder, final GroupChatMemberData data) {
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onUserClick(data);
                }
            }
        });
        // The own-account row shows the localized "me" text and the user's own avatar instead of
        // contact data.
        if (data.getLogin().equals(GroupChatFragment.getVippieLogin())) {
            holder.userName.setText(R.string.gc_me_text);
            holder.userAdditionalName.setText("");
            setMyOwnAvatarImage(holder.userAvatar);
        } else {
            final Contact contact = data.getContact();
            if (contact == null) {
                holder.userName.setText(data.getDisplayName());
                // Members without a bound contact get the name that NonContactNameManager.loadName
                // returns, shown with a "~ " prefix, or a blank line if none is found.
                String additionalName = new NonContactNameManager(holder.userAdditionalName.getContext(), this)
                        .loadName(data.getDisplayName(), data.getLogin());
                holder.userAdditionalName.setText(StringUtils.isNullOrEmpty(additionalName) ? "" : "~ " + additionalName);
            } else {
                String contactDisplayName = contact.getDisplayName();
                holder.userName.setText(contactDisplayName);
                holder.userAdditionalName.setText("");
            }
            // Avatar lookup runs for both branches and receives a null contact when the member is
            // not in the address book.
            setAvatar(contact, data, holder.userAvatar);
        }
        // Outside INFO_MODE the status, admin and icon views keep their layout defaults.
        if (mode == TypeMode.INFO_MODE) {
            setMemberAttr(data, holder);
        }
    }

    public Object getItem(int position) {
        return mMembers.get(position);
    }

    private void setMemberAttr(GroupChatMemberData data, ViewHolder holder) {
        // A member who left only gets the left icon and a hidden admin label; the connection and
        // media checks are skipped.
        if (data.getStatus().equals(Status.LEFT)) {
            holder.userIcon.setBackgroundResource(R.drawable.ic_gc_left);
            holder.groupAdminTxt.setVisibility(View.GONE);
        } else {
            if (data.isAdmin()) {
                holder.groupAdminTxt.setVisibility(View.VISIBLE);
            } else {
                holder.groupAdminTxt.setVisibility(View.GONE);
            }
            // Connection status 100 maps to the dialing text and 400 to the disconnected text; any
            // other value clears the status line.
            switch (data.getConnectionStatus()) {
            case 100:
                holder.userStatus.setText(R.string.call_state_dialing);
                break;
            case 400:
                holder.userStatus.setText(R.string.call_state_disconnected);
                break;
            default:
                holder.userStatus.setText("");
                break;
            }
            // A waiting member's icon takes precedence over the media-type icon.
            if (data.getStatus() == Status.WAITING) {
                holder.userIcon.setBackgroundResource(R.drawable.ic_gc_waiting);
            } else if (data.getMediaType() != null) {
                switch (data.getMediaType()) {
                case AUDIO:
                    // change icon for audio user
                    holder.userIcon.setBackgroundResource(R.drawable.ic_calling_toggle_speaker_active);
                    break;
                case VIDEO:
                    // change icon for video user
                    holder.userIcon.setBackgroundResource(R.drawable.ic_calling_enable_video_active);
                    break;
                default:
                    // set default icon
                    if (data.getConnectionStatus() == 100) {
                        holder.userIcon.setBackgroundResource(R.drawable.ic_calling_end_call_1);
                    } else {
                        holder.userIcon.setBackgroundResource(0);
                    }
                    break;
                }
            } else {
                holder.userIcon.setBackgroundResource(0);
            }
        }
    }

    /**
     * Start new thread that sorts the members and updates the adapter
     */
    @Override
    protected void refreshMembers() {
        // Sorting runs off the calling thread, and the result goes back through mHandler.
        final int generation = mRefreshGeneration.incrementAndGet();
        // The thread holds no lock on the items, so getItems() is read concurrently with any other
        // changes made by the base class.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<GroupChatMemberData> sortList = new ArrayList<GroupChatMemberData>(getItems().size());
                GroupChatMemberData me = null;
                // The own entry is found by comparing each login with the account user name from
                // the settings.
                String userName = VippieApplication.getSettings().getUserName();
                for (GroupChatMemberData member : getItems()) {
                    if (!member.getLogin().equals(userName)) {
                        // Other members are dropped if DELETED or LEFT, but the own entry is kept
                        // whatever its status.
                        if (member.getStatus() != Status.DELETED && member.getStatus() != Status.LEFT) {
                            sortList.add(member.bindContact());
                        }

                    } else {
                        me = member;
                    }
                }
                // Example: Bob, alice, Carl (LEFT) and own entry Zed become alice, Bob, Zed,
                // because the case-insensitive sort runs before the own entry is appended last.
                Collections.sort(sortList, getContactComparator());
                if (me != null) {
                    sortList.add(me.bindContact());
                }
                // The generation captured when this refresh started travels in arg1 so
                // handleMessage can compare it.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_REFRESH_SLIDER, generation, 0, sortList));
            }
        }).start();
    }

    final void updateSliderView(List<GroupChatMemberData> members) {
        // Tags the list with the current generation, so it is applied unless refreshMembers is
        // called before the message is handled.
        Message message = mHandler.obtainMessage(MSG_REFRESH_SLIDER, mRefreshGeneration.get(), 0, members);
        mHandler.sendMessage(message);
    }

    final void notifyUserCountChanged(List<GroupChatMemberData> members) {
        if (mListener != null) {
            int count = 0;
            for (GroupChatMemberData contact : members) {
                // Only DELETED members are excluded, so a LEFT member in the list still counts:
                // three members with one LEFT and one DELETED give 2.
                count = contact.getStatus() != Status.DELETED ? count + 1 : count;
            }
            mListener.onUserCountChanged(count);
        }
    }

    final Comparator<GroupChatMemberData> getContactComparator() {
        return new Comparator<GroupChatMemberData>() {
            @Override
            public int compare(final GroupChatMemberData lh, final GroupChatMemberData rh) {
                // Orders by display name ignoring case, so "alice" sorts before "Bob".
                return lh.getDisplayName().compareToIgnoreCase(rh.getDisplayName());
            }
        };
    }

    public interface IAdapterListener {
        void onUserClick(GroupChatMemberData user);

        void onUserCountChanged(int count);
    }

    /**
     * Caches the row's child views once per inflated row, so binding does no repeated findViewById
     * lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View v) {
            super(v);
            row = v;
            userDetailContainer = (LinearLayout) v.findViewById(R.id.gc_menu_user_container);
            userName = (TextView) v.findViewById(R.id.gc_menu_user_name);
            userIcon = (ImageView) v.findViewById(R.id.gc_menu_user_status_icon);
            userStatus = (TextView) v.findViewById(R.id.gc_menu_user_status);
            groupAdminTxt = (TextView) v.findViewById(R.id.gc_menu_user_admin);
            userAvatar = (ImageView) v.findViewById(R.id.avatar_image);
            userPresenceIcon = (ImageView) v.findViewById(R.id.avatar_status_icon);
            userAdditionalName = (TextView) v.findViewById(R.id.gc_menu_additional_name);
        }

        public LinearLayout userDetailContainer;
        public TextView userName;
        public ImageView userIcon;
        public TextView userStatus;
        public TextView groupAdminTxt;
        public ImageView userAvatar;
        public ImageView userPresenceIcon;
        public TextView userAdditionalName;
        public View row;
    }

    /**
     * Names reported later through this callback leave the rows unchanged; a row shows what
     * loadName returned when it was bound.
     */
    @Override
    public void onName(String name, String contact) {
    }

}
