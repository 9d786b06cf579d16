/*
 * Shows a group chat's details and turns the user's actions into calls on the hosting activity,
 * which must implement IGroupChatInfoListener because getListener casts to it. onCreateView reads
 * the group from the arguments and wires the subject field, avatar, add-member icon and member
 * list. setData then fills them and sets the mode from the member status, and
 * setupLeaveGroupOption can force read-only mode from the stored group. The mode gates every
 * editing path: subject edits, photo change, adding members and the member menu. Subclasses can
 * swap the layout, the toolbar setup and the adapter listener.
 */
package unique.packagename.messages.groupchat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import unique.packagename.IVippieFragment;
import unique.packagename.VippieApplication;
import unique.packagename.dialog.PhotoChangeDialogFragment;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.dialog.GroupChatDialogProvider;
import unique.packagename.messages.groupchat.widget.GroupChatMembersAdapter;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * The group info screen: photo, subject, date, members (admins may add, remove and promote them) and leave/delete.
 * Mode 0: read only (left the group), 1: a group being created (subject taken as typed), 2: subject sent on done.
 */
public class GroupChatInfoFragment extends Fragment implements IVippieFragment {

	public interface IGroupChatInfoListener {
		void onSubjectChange(String subject);

		void onAddMembers();

		void onRemoveMember(GroupChatMemberData member);

		void onLeaveGroup();

		void onAddAdmin(GroupChatMemberData member);

		void onDelAdmin(GroupChatMemberData member);
	}

	protected GroupChatThreadData groupChatData;
	protected View mLeaveButton;
	protected View mGroupDate;
	protected View mAddMemberIcon;
	protected RecyclerView mListView;
	protected GroupChatMembersAdapter mGroupChatMembersAdapter;
	private EditText mSubject;
	private ImageView mAvatar;
	private TextView mParticipantsCount;
	/**
	 * Starts at 0 until determineMode runs. determineMode only ever sets 0 or 2, so mode 1 comes
	 * only from an outside call to setMode.
	 */
	private int mMode;

	public static GroupChatInfoFragment newInstance(GroupChatThreadData data) {
		GroupChatInfoFragment fragment = new GroupChatInfoFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("gcdata", data);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(getContentLayoutId(), container, false);
		// The arguments hold the group as passed to newInstance; setData replaces this reference
		// later.
		groupChatData = getArguments().getParcelable("gcdata");
		mSubject = (EditText) rootView.findViewById(R.id.gc_info_subject);
		mAvatar = (ImageView) rootView.findViewById(R.id.gc_info_avatar);
		mParticipantsCount = (TextView) rootView.findViewById(R.id.gc_info_participants_count);
		mLeaveButton = rootView.findViewById(R.id.gc_info_leave);
		mGroupDate = rootView.findViewById(R.id.gc_info_date);
		mAddMemberIcon = rootView.findViewById(R.id.gc_info_add_member);
		mListView = (RecyclerView) rootView.findViewById(R.id.gc_info_members);
		mListView.setLayoutManager(new LinearLayoutManager(getContext()));
		setupToolbarAndAppBarLayout(rootView);
		mSubject.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Only mode 1 reports each edit. Mode 2 waits for the done action below, and in
				// mode 0 the field is disabled.
				if (mMode == 1) {
					getListener().onSubjectChange(s.toString());
				}
			}
		});
		mSubject.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
				String subject = v.getText().toString().trim();
				// The subject is sent only on done, and only when the trimmed text is non-empty
				// and differs from the current subject: typing "  Trip " over "Trip" sends
				// nothing.
				if (mMode == 2 && actionId == EditorInfo.IME_ACTION_DONE && !subject.isEmpty()
					&& !subject.equals(groupChatData.getSubject())) {
					groupChatData.setSubject(subject);
					getListener().onSubjectChange(subject);
				}
				// Returning false lets the default editor action run as well, such as hiding the
				// keyboard.
				return false;
			}
		});
		mAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In read-only mode the avatar ignores taps.
				if (mMode != 0) {
					PhotoChangeDialogFragment.newInstance(groupChatData.isPhotoExist())
						.show(getFragmentManager(), "photo");
				}
			}
		});
		mAddMemberIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No mode check here: updateAddMember hides the icon whenever adding is not
				// allowed.
				getListener().onAddMembers();
			}
		});
		setUpAdapter();
		setData(groupChatData);
		return rootView;
	}

	protected void setupToolbarAndAppBarLayout(View rootView) {
		getActivity().setTitle(groupChatData.getSubject());
	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.gc_activity_title);
	}

	protected int getContentLayoutId() {
		return R.layout.group_chat_info;
	}

	protected void determineMode(GroupChatThreadData data) {
		GroupChatMemberData.Status status = data.getStatus();
		// Left or deleted gives 0, any other status gives 2.
		setMode(status == GroupChatMemberData.Status.LEFT || status == GroupChatMemberData.Status.DELETED ? 0 : 2);
	}

	public void setMode(int mode) {
		mMode = mode;
		// A disabled field takes no typing, so in mode 0 neither subject listener fires from the
		// keyboard.
		mSubject.setEnabled(mode != 0);
	}

	protected void updateAddMember() {
		// Shown only to an admin or the owner, and only in an editable mode.
		mAddMemberIcon.setVisibility(mMode != 0 && isMeAdmin() ? View.VISIBLE : View.GONE);
	}

	protected void setUpAdapter() {
		// The cast requires the fragment's context to be an Activity.
		mGroupChatMembersAdapter = new GroupChatMembersAdapter((Activity) getContext(),
			GroupChatMembersAdapter.TypeMode.INFO_MODE);
		mGroupChatMembersAdapter.setAdapterListener(getAdapterListener());
		mListView.setAdapter(mGroupChatMembersAdapter);
	}

	protected GroupChatMembersAdapter.IAdapterListener getAdapterListener() {
		return new GroupChatMembersAdapter.IAdapterListener() {
			@Override
			public void onUserClick(GroupChatMemberData user) {
				// The member menu opens only for an admin in an editable mode, and never on one's
				// own row.
				if (mMode != 0 && isMeAdmin() && !user.getLogin().equals(myLogin())) {
					showMemberMenu(user);
				}
			}

			@Override
			public void onUserCountChanged(int count) {
				setParticipantsCount(count);
			}
		};
	}

	private void showMemberMenu(final GroupChatMemberData user) {
		String[] items = {getString(R.string.gc_remove_member),
			getString(user.isAdmin() ? R.string.gc_dismiss_admin : R.string.gc_make_admin)};
		new AlertDialog.Builder(getActivity()).setTitle(user.getDisplayName())
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Item 0 removes the member. Item 1 toggles admin by the member's current
					// role, which matches the label built above.
					if (which == 0) {
						getListener().onRemoveMember(user);
					} else if (user.isAdmin()) {
						getListener().onDelAdmin(user);
					} else {
						getListener().onAddAdmin(user);
					}
				}
			}).show();
	}

	public void setData(GroupChatThreadData data) {
		groupChatData = data;
		// A null subject compares as "", so an unchanged subject is not set again. Setting it
		// would reset the cursor and, in mode 1, report the subject through the text watcher.
		if (!mSubject.getText().toString().equals(data.getSubject() == null ? "" : data.getSubject())) {
			mSubject.setText(data.getSubject());
		}
		((TextView) mGroupDate).setText(data.getTimeStamp());
		determineMode(data);
		mGroupChatMembersAdapter.setData(data);
		// Runs after determineMode because it may force mode 0 from the stored status;
		// updateAddMember follows so that the icon reflects the final mode.
		setupLeaveGroupOption();
		updateAddMember();
		displayAvatar();
	}

	public void setSubject(String subject) {
		groupChatData.setSubject(subject);
		// setText triggers the text watcher, so in mode 1 this also reports the subject back to
		// the listener.
		mSubject.setText(subject);
		getActivity().setTitle(subject);
	}

	public void displayAvatar() {
		AppImageLoader.getInstance().displayPhoto(groupChatData.getPhotoPath(), mAvatar, groupChatData.getSubject());
	}

	/**
	 * A member may leave the group; one who has left (or was removed) may delete it. The status is
	 * the stored group's when there is one: the leave and removal notifications call this after
	 * storing it.
	 */
	public void setupLeaveGroupOption() {
		// The stored group is looked up by id on each call, which picks up a status written after
		// this fragment got its data.
		GroupChatThreadData stored = GroupEntityImpl.getInstance().fetchGroup(getContext(), groupChatData.getGcId());
		// Example: the passed data says member but the stored group says LEFT, so the button
		// offers delete and the screen goes read-only.
		GroupChatMemberData.Status status = stored == null ? groupChatData.getStatus() : stored.getStatus();
		// Final so that the click listener below captures the status as it was at this call.
		final boolean left = status == GroupChatMemberData.Status.LEFT || status == GroupChatMemberData.Status.DELETED;
		((TextView) mLeaveButton).setText(left ? R.string.button_delete_gc : R.string.button_leave);
		mLeaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!left) {
					getListener().onLeaveGroup();
					return;
				}
				GroupChatDialogProvider.getDeleteDialog(getActivity(), new GroupChatDialogProvider.DialogListener() {
					@Override
					public void onPositive(DialogInterface dialog, int which) {
						// Deletes the stored group, then closes the screen, as there is nothing
						// left to show.
						GroupEntityImpl.getInstance().remove(getContext(), groupChatData.getGcId());
						getActivity().finish();
					}

					@Override
					public void onNegative() {
					}
				}).show();
			}
		});
		if (left) {
			// Overrides the mode that determineMode set from the passed data.
			setMode(0);
			updateAddMember();
		}
	}

	public void setParticipantsCount(int count) {
		mParticipantsCount.setText(getString(R.string.gc_participants, count));
	}

	private boolean isMeAdmin() {
		GroupChatMemberData me = groupChatData.getMember(myLogin());
		// Reads as (found and admin) or owner, so the owner counts as an admin even when missing
		// from the member list.
		return me != null && me.isAdmin() || myLogin().equals(groupChatData.getOwnerLogin());
	}

	/**
	 * One's own login is the user name from the settings, compared against member logins.
	 */
	private static String myLogin() {
		return VippieApplication.getSettings().getUserName();
	}

	private IGroupChatInfoListener getListener() {
		return (IGroupChatInfoListener) getActivity();
	}
}
