/*
 * Adapts the group chat info screen for creating a new group. It shows the create button and hides
 * the leave button, the group date and the add-member icon. Its member adapter runs in CREATE_MODE
 * and reports member count changes to the participants label. Pressing create hands the current
 * groupChatData to the hosting activity, if that activity implements OnGroupChatCreateListener.
 * newInstance stores the initial data in the fragment arguments.
 */
package unique.packagename.messages.groupchat.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatra.vippie2.R;

import unique.packagename.IVippieFragment;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.GroupChatInfoFragment;

public class GroupChatCreateFragment extends GroupChatInfoFragment implements IVippieFragment {

    public interface OnGroupChatCreateListener {
        void onGroupChatCreateChosen(GroupChatThreadData groupChatData);
    }

    public static GroupChatCreateFragment newInstance(GroupChatThreadData data) {
        GroupChatCreateFragment fragment = new GroupChatCreateFragment();
        Bundle bundle = new Bundle();
        // Stored as a Parcelable in the arguments bundle, so the data is restored with the
        // fragment when Android recreates it.
        bundle.putParcelable("gcdata", data);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Overridden with an empty body, so the superclass version does not run for this screen.
     */
    @Override
    protected void setupToolbarAndAppBarLayout(View rootView) {

    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The superclass builds the view first, and the fields changed below are used only after
        // that call.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        View createButton = rootView.findViewById(R.id.gc_action_btn_create_group);
        createButton.setVisibility(View.VISIBLE);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the fragment is detached, getActivity() is null and instanceof is false, so
                // the click does nothing, and the same holds for an activity without the
                // interface.
                if (getActivity() instanceof OnGroupChatCreateListener) {
                    ((OnGroupChatCreateListener) getActivity()).onGroupChatCreateChosen(groupChatData);
                }
            }
        });
        mLeaveButton.setVisibility(View.GONE);
        // INVISIBLE keeps the date's layout space, unlike the leave button, which is GONE.
        mGroupDate.setVisibility(View.INVISIBLE);

        return rootView;
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.gc_create_title);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.group_chat_drawer_for_create_group;
    }

    @Override
    protected void determineMode(GroupChatThreadData data) {
        // The passed data is ignored, and the mode is always set to 1.
        setMode(1);
    }

    @Override
    protected void updateAddMember() {
        mAddMemberIcon.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void setUpAdapter() {
        // Throws ClassCastException if the context is not an Activity.
        Activity activity = (Activity) getContext();
        mGroupChatMembersAdapter = new GroupChatMembersAdapter(activity, GroupChatMembersAdapter.TypeMode.CREATE_MODE);
        // The listener is set before the adapter is attached to the list.
        mGroupChatMembersAdapter.setAdapterListener(getAdapterListener());
        mListView.setAdapter(mGroupChatMembersAdapter);
    }

    @Override
    protected GroupChatMembersAdapter.IAdapterListener getAdapterListener() {
        return new GroupChatMembersAdapter.IAdapterListener() {
            @Override
            public void onUserCountChanged(int membersCount) {
                setParticipantsCount(membersCount);
            }


            @Override
            public void onUserClick(GroupChatMemberData userItem) {

            }
        };
    }
}
