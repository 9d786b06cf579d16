/*
 * Shows a small card for a group chat, identified by the id passed in the intent, reusing the
 * contact badge layout. It loads the group to show its subject, offers a group call and the chat,
 * and hides the layout's video and details buttons. Each button starts its screen and then closes
 * the card.
 */
package unique.packagename.contacts.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import unique.packagename.calling.CallGroupChatActivity;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * The quick badge of a group chat opened from its avatar: the group's picture and subject with
 * conference call and chat buttons.
 */
public class GroupChatBadgeFragmentActivity extends FragmentActivity {

	private static final String EXTRA_GC_ID = "EXTRA_GC_ID";

	public static Intent newInstance(Context context, String gcId) {
		return new Intent(context, GroupChatBadgeFragmentActivity.class).putExtra(EXTRA_GC_ID, gcId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_badge);
		final String gcId = getIntent().getStringExtra(EXTRA_GC_ID);
		GroupChatThreadData group = GroupEntityImpl.getInstance().fetchGroup(this, gcId);
		// If no group is found for the id, the id itself is shown as the name.
		String name = group != null ? group.getSubject() : gcId;
		((TextView) findViewById(R.id.contact_badge_name)).setText(name);
		// No photo uri is passed; the loader gets only the name.
		AppImageLoader.getInstance().displayPhoto(null, (ImageView) findViewById(R.id.avatar_image), name);

		findViewById(R.id.contact_badge_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(CallGroupChatActivity.newGroupChatCall(GroupChatBadgeFragmentActivity.this, gcId, true));
				finish();
			}
		});
		findViewById(R.id.contact_badge_chat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(GroupChatActivity.newInstance(GroupChatBadgeFragmentActivity.this, gcId));
				finish();
			}
		});
		// Hidden because the shared badge layout includes them.
		findViewById(R.id.contact_badge_video).setVisibility(View.GONE);
		findViewById(R.id.contact_badge_info).setVisibility(View.GONE);
	}
}
