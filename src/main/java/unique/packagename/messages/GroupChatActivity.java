/*
 * Shows one group chat, keyed by the user part of the address in the launching intent. It keeps
 * the cached group record, toolbar header, options menu and conference panel in step with the
 * server and with local notification events. onCreate loads the stored record, starts an
 * asynchronous refresh and registers a content observer for that group. Refresh results arrive
 * through the OnRefreshResponse callbacks, which save the record, join a waiting group and update
 * the UI. The observer and the avatar task read the package-visible fields, which are set before
 * either can run.
 */
package unique.packagename.messages;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import java.io.File;

import unique.packagename.InnerActivity;
import unique.packagename.calling.CallGroupChatActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.EventsContract.GroupChatNotification;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.GroupChatThreadData.OnRefreshResponse;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.events.data.thread.params.GroupChatMemberData.MediaType;
import unique.packagename.events.data.thread.params.GroupChatMemberData.Status;
import unique.packagename.messages.groupchat.GcUri;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.messages.groupchat.dialog.GroupChatDialogProvider;
import unique.packagename.util.ObjectUtil;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.StringUtils;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.GroupChatActionBarView;

public class GroupChatActivity extends InnerActivity implements OnRefreshResponse {

	private static final String TAG = "GroupChatActivity";

	private ContentObserver mNotificationObserver;
	private GroupChatFragment mContentFragment;
	String mGroupChatId;

	GroupChatActionBarView mToolbarHeader;

	private View mJoinToConferencePanel;
	private boolean mIsConferenceActive;
	GroupChatThreadData mGroupChatThreadData;
	/** photo time stamp of the group before the refresh, which updates mGroupChatThreadData itself */
	private long mPhotoTimeStamp;

	public GroupChatActivity() {
		// Created here, but registered only once onCreate has a group id, and unregistered in
		// onDestroy; its callbacks are dispatched through this Handler.
		mNotificationObserver = new NotificationContentObserver(this, new Handler());
	}

	public static Intent newInstance(Context context, String gcId) {
		Intent intent = new Intent(context, GroupChatActivity.class);
		intent.putExtra("EXTRA_URI", new GcUri(gcId));
		return intent;
	}

    /**
     * Same target as newInstance, but the address travels as a string made by ObjectUtil, which
     * onCreate converts back when the parcelable extra is absent.
     */
    public static Intent newInstanceWithoutParcelableAndSerializable(Context context, String gcId) {
        Intent intent = new Intent(context, GroupChatActivity.class);
        intent.putExtra("EXTRA_URI_STRING", ObjectUtil.objectToString(new GcUri(gcId)));
        return intent;
    }

	@Override
	protected void setupContentView() {
		setContentView(R.layout.gc_frame);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		mToolbarHeader = (GroupChatActionBarView) findViewById(R.id.toolbar_header_view);
		mToolbarHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mGroupChatId != null) {
					startActivity(GroupChatInfoActivity.newInstance(GroupChatActivity.this, mGroupChatId));
				}
			}
		});

		mJoinToConferencePanel = findViewById(R.id.join_to_conference_panel);
		mJoinToConferencePanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				makeGcCall();
			}
		});
	}

	@Override
	public GroupChatFragment getFragment() {
		if (mContentFragment == null) {
			mContentFragment = new GroupChatFragment();
		}

		return mContentFragment;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SipUri gcUri = getIntent().getParcelableExtra("EXTRA_URI");

        if (gcUri == null) {
            String stringGcUri = getIntent().getStringExtra("EXTRA_URI_STRING");

            if (!TextUtils.isEmpty(stringGcUri)) {
                gcUri = ObjectUtil.stringToObject(stringGcUri, SipUri.class);
            }
        }

        // super.onCreate is still called on this early exit because Android requires every
        // onCreate override to call it, even when the activity is finishing.
        if (gcUri == null) {
            Toast.makeText(this, "Cannot open GroupChatData without address", Toast.LENGTH_LONG).show();
            finish();
            super.onCreate(savedInstanceState);
            return;
        }

        // The group id keys the stored record, the notification URI and the avatar file name.
        mGroupChatId = gcUri.getUser();

        // The stored record may be null; downloadGroupInfo then creates an empty one before asking
        // the server for fresh data.
        mGroupChatThreadData = GroupEntityImpl.getInstance().fetchGroup(getContext(), mGroupChatId);
        downloadGroupInfo(mGroupChatId);
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mToolbarHeader.refresh(mGroupChatId, mGroupChatThreadData);

		// Observes only CONTENT_URI/<group id>; the false flag leaves descendant URIs unobserved.
		Uri.Builder builder = GroupChatNotification.CONTENT_URI.buildUpon();
		builder.appendPath(mGroupChatId);
		getContext().getContentResolver().registerContentObserver(builder.build(), false, mNotificationObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContext().getContentResolver().unregisterContentObserver(mNotificationObserver);
	}

	private void joinToGroup() {
		// The join is stored as an event through saveForProcessing; nothing is sent directly from
		// here.
		GroupChatNotificationEventData gcEventData = GroupChatNotificationEventData.newJoinGroupChat(mGroupChatId);
		gcEventData.saveForProcessing(GroupChatActivity.this);
	}

	private void downloadGroupInfo(String gcId) {
		if (mGroupChatThreadData == null) {
			mGroupChatThreadData = GroupChatThreadData.newInstance(gcId);
		}

		mPhotoTimeStamp = mGroupChatThreadData.getPhotoTimeStamp();
		// This activity is the listener, so results come back through onStatusResponse, onError
		// and onConferenceStatusResponse.
		mGroupChatThreadData.requestRefreshDataAsync(this, true, true, this);
	}

	@Override
	public void onStatusResponse(GroupChatThreadData threadData) {
		// The fresh record replaces the old one before the avatar check, which compares its photo
		// time stamp with the snapshot taken in downloadGroupInfo.
		mGroupChatThreadData = threadData;
		downloadAvatarIfNeeded(mGroupChatThreadData);
		mToolbarHeader.refresh(mGroupChatId, mGroupChatThreadData);
		Status status = mGroupChatThreadData.getStatus();
		GroupEntityImpl.getInstance().saveGroup(getContext(), mGroupChatThreadData.getGcId(), mGroupChatThreadData);
		if (Status.WAITING.equals(status)) {
			joinToGroup();
		}
		// Rebuilds the menu so the call items track the new status.
		invalidateOptionsMenu();
	}

	@Override
	public void onError(int code) {
		// Code 444 is treated as the group being gone: the record becomes an empty DELETED one and
		// is saved, and the chat is locked; other codes are ignored.
		if (code == 444) {
			if (mGroupChatThreadData != null) {
				mGroupChatThreadData = GroupChatThreadData.newInstance(mGroupChatThreadData.getGcId(), "", null);
				mGroupChatThreadData.setStatus(Status.DELETED);
				GroupEntityImpl.getInstance().saveGroup(getContext(), mGroupChatThreadData.getGcId(), mGroupChatThreadData);
			}
			getFragment().lockUi();
			invalidateOptionsMenu();
		}
	}

	@Override
	public void onConferenceStatusResponse(GroupChatThreadData threadData) {
		mIsConferenceActive = false;
		if (threadData != null) {
			// Active when any member's media is AUDIO or VIDEO; a null record or no such member
			// leaves it inactive, which hides the join panel.
			for(GroupChatMemberData member : threadData.getMembers()) {
				if (member.getMediaType().equals(MediaType.AUDIO) || member.getMediaType().equals(MediaType.VIDEO)) {
					mIsConferenceActive = true;
					break;
				}
			}
		}

		if (mIsConferenceActive) {
			showJoinToConference();

		} else {
			hideJoinToConference();
		}
	}

	@Override
	public String getName() {
		String name;
		if (mGroupChatThreadData == null || StringUtils.isNullOrEmpty(mGroupChatThreadData.getSubject())) {
			name = getString(R.string.gc_activity_title);
		} else {
			name = mGroupChatThreadData.getSubject();
		}

		return name;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The gc_call menu is inflated only for a JOINED group; returning true keeps the menu
		// shown either way.
		if (mGroupChatThreadData != null && Status.JOINED.equals(mGroupChatThreadData.getStatus())) {
			getMenuInflater().inflate(R.menu.gc_call, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.gc_action_call_conference:
				makeGcCall();
				break;
			case R.id.gc_action_messages_settings:
				if (mGroupChatThreadData != null) {
					startActivity(GroupChatInfoActivity.newInstance(this, mGroupChatThreadData));
				}
				break;
			case R.id.action_messages_delete:
				deleteMessages();
				break;
			case R.id.action_messages_leave:
				leaveGC();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	protected void deleteMessages() {
		ContentValues contentValues = new ContentValues();

		// Rows are not removed: every group chat event whose number equals the group id gets
		// deleted and sync set to 1.
		contentValues.put("deleted", 1);
		contentValues.put("sync", 1);
		this.getContentResolver().update(EventsContract.GroupChat.CONTENT_URI, contentValues,
				"number=?", new String[]{mGroupChatId});
	}


	private void leaveGC() {
		// Reads the stored record rather than mGroupChatThreadData and offers the leave dialog
		// only when it says JOINED; otherwise the action does nothing.
		final GroupChatThreadData data = GroupEntityImpl.getInstance().fetchGroup(getContext(), mGroupChatId);

		if (data != null && data.getStatus() == Status.JOINED) {
			GroupChatDialogProvider.getLeaveDialog(this, new GroupChatDialogProvider.DialogListener() {
				@Override
				public void onPositive(DialogInterface dialog, int which) {
					dialog.dismiss();
					GroupChatNotificationEventData event = GroupChatNotificationEventData.newLeaveGroup(data.getGcId());
					event.saveForProcessing(GroupChatActivity.this);
				}

				@Override
				public void onNegative() {
				}
			}).show().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}

	private void downloadAvatarIfNeeded(GroupChatThreadData threadData) {
		// Acts when there is no record or the refreshed photo time stamp is newer than the
		// snapshot, e.g. 1500 against 1000; equal stamps skip all work.
		if (mGroupChatThreadData == null || threadData.getPhotoTimeStamp() > mPhotoTimeStamp) {
			String avatarPath = StorageUtils.getFolder("avatars/") + mGroupChatId + ".jpg";

			// With a photo on the server it is fetched in the background; otherwise the local
			// avatar file is deleted, the cached image dropped and the header reloaded.
			if (threadData.isPhotoExist()) {
				new AvatarDownloadTask(this).execute(new String[]{mGroupChatId});
			} else {
				File file = new File(avatarPath);
				if (file.exists()) {
					file.delete();
				}

				clearAvatarCache();
				mToolbarHeader.loadAvatar(mGroupChatId, mGroupChatThreadData);
			}
		}
	}

	final void clearAvatarCache() {
		// Same avatars/<id>.jpg path as downloadAvatarIfNeeded, so the loader stops serving the
		// old entry for that path.
		String avatarPath = StorageUtils.getFolder("avatars/") + mGroupChatId + ".jpg";
		AppImageLoader.getInstance().removeFromCache(avatarPath);
	}

	private void showJoinToConference() {
		if (mJoinToConferencePanel.getVisibility() != View.VISIBLE) {
			mJoinToConferencePanel.setVisibility(View.VISIBLE);
		}
	}

	private void hideJoinToConference() {
		if (mJoinToConferencePanel.getVisibility() != View.GONE) {
			mJoinToConferencePanel.setVisibility(View.GONE);
		}
	}

	final void makeGcCall() {
		// The last argument is true only when no member is in audio or video; this chat activity
		// then closes.
		startActivity(CallGroupChatActivity.newGroupChatCall(this, mGroupChatId, !mIsConferenceActive));
		finish();
	}
}
