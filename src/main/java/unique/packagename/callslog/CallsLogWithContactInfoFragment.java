/*
 * Shows call log details for a remote party tied to a stored contact, adding the contact's avatar,
 * name, live presence and a favorite toggle to the base call log info fragment. newInstance puts
 * the contact id in the fragment arguments, and onCreate looks the contact up from it; later steps
 * read that shared contact field. onViewCreated loads the avatar and, when the contact has a buddy
 * phone, registers a presence receiver that onDestroyView unregisters. The receiver reaches the
 * fragment through a weak reference and posts its changes to the UI thread, setting the subtitle,
 * the presence label and the icon. The options menu flips the favorite flag, writing it to the
 * Android contacts database first and undoing the local change if that write fails.
 */
package unique.packagename.callslog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.ContactsRepositoryImpl;
import unique.packagename.events.data.EventData;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.sip.PresenceInfo;
import unique.packagename.util.imageloader.AppImageLoader;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class CallsLogWithContactInfoFragment extends CallsLogInfoFragment {

	private static final String TAG = "CallsLogWithContactIn";
	/**
	 * Used as the default for the timestamp extra, so a missing timestamp reads as -1 and the
	 * plain offline text is shown.
	 */
	public static final long CONTACT_EMPTY = -1;

	Contact contact;
	private ImageView mAvatar;
	private LinearLayout mPresenceSection;
	private TextView mStatus;
	ImageView mPresenceIcon;

	TextView mPresenceText;
	/**
	 * Starts empty, so getSubTitle returns an empty string until the first presence broadcast is
	 * handled.
	 */
	String mPresenseStatus = "";
	/**
	 * Non-null means a receiver is registered; setSipPresence checks it to avoid registering
	 * twice, and onDestroyView clears it.
	 */
	private OnUserPresenceChangedReceiver mOnPresenceChanged;

	/**
	 * Drives the favorite menu icon; restored from saved state, but replaced by the contact's own
	 * flag whenever the icon is set and a contact is loaded.
	 */
	private boolean mFavorite;

	private static final String KEY_EVENT_CONTACT_ID = "contact_id";

	/**
	 * The id is read back in onCreate with getLong, which yields 0 if the key is absent.
	 */
	public static CallsLogWithContactInfoFragment newInstance(@NonNull EventData eventData, long contactID) {
		CallsLogWithContactInfoFragment fragment = new CallsLogWithContactInfoFragment();
		Bundle args = new Bundle();
		args.putParcelable("event_data", eventData);
		args.putLong(KEY_EVENT_CONTACT_ID, contactID);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final long contactId = getArguments().getLong(KEY_EVENT_CONTACT_ID);
		// setSipPresence, loadAvatar and setContactFavorite use this contact without a null check,
		// so the id passed to newInstance must resolve to a contact.
		contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);

		retrieveFavoriteState(savedInstanceState);
		// Needed so onCreateOptionsMenu runs and adds the favorite and edit items.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class builds the layout and buttons; here the presence views are made visible
		// and the add-user section is hidden, since the party is already a contact.
		View root = super.onCreateView(inflater, container, savedInstanceState);
		mAvatar = (ImageView) root.findViewById(R.id.avatar_image);
		mPresenceIcon = (ImageView)root.findViewById(R.id.avatar_status_icon);
		mPresenceIcon.setVisibility(View.VISIBLE);
		mStatus = (TextView) root.findViewById(R.id.callslog_info_status);
		mPresenceSection = (LinearLayout) root.findViewById(R.id.callslog_info_presence_text_section);
		mPresenceSection.setVisibility(View.VISIBLE);
		mPresenceText = (TextView) root.findViewById(R.id.callslog_info_presence_status);
		mAddUserSection.setVisibility(View.GONE);
		return root;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after onCreateView, so the avatar and presence views looked up there already exist.
		loadAvatar();
		setSipPresence();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(mOnPresenceChanged != null) {
			// Unregisters with the same URI that was stored on the receiver at registration;
			// clearing the field lets a recreated view register again.
			VippieApplication.getSipManager().getPresenceManager().unRegisterPresenceChangedReceiver(getActivity(),
					mOnPresenceChanged.sipUri, mOnPresenceChanged);
			mOnPresenceChanged = null;
		}
	}

	@Override
	protected void setupIntCallsLogButtons() {
		mButtons.int_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons pass the contact along with the event's remote SIP URI to the
				// message or call screen.
				startActivity(MessagesFragmentActivity.newInstance(getActivity(), eventData.getRemoteSipUri(), contact));
			}
		});
		mButtons.int_sms.setVisibility(View.VISIBLE);

		mButtons.int_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallActivity.makeOutgoingSipToGsmCall(getActivity(), eventData.getRemoteSipUri(), contact);
			}
		});
		mButtons.int_call.setVisibility(View.VISIBLE);
	}

	@Override
	protected void setupFreeCallsLogButtons() {
		mButtons.free_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(MessagesFragmentActivity.newInstance(getActivity(), eventData.getRemoteSipUri(), contact));
			}
		});
		mButtons.free_sms.setVisibility(View.VISIBLE);

		mButtons.free_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallActivity.makeOutgoingCall(getActivity(), eventData.getRemoteSipUri(), contact, false);
			}
		});
		mButtons.free_call.setVisibility(View.VISIBLE);

		mButtons.free_vid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The last argument is the only difference from the voice call button.
				CallActivity.makeOutgoingCall(getActivity(), eventData.getRemoteSipUri(), contact, true);
			}
		});
		mButtons.free_vid.setVisibility(View.VISIBLE);
	}

	private void setSipPresence() {
		// Presence needs a buddy phone; without one, the presence label and section are set to
		// INVISIBLE, which keeps their layout space.
		Phone phone = contact.getFirstBuddyPhone();
		if(phone != null) {
			final ISipPresenceManager presenceManager = VippieApplication.getSipManager().getPresenceManager();
			SipUri sipUri = new SipUri(phone.getUser());
			// The current presence fills the status line right away, before any change broadcast
			// arrives.
			PresenceInfo static_presence = presenceManager.getPresenceInfo(sipUri, contact.getId());
			mStatus.setText(static_presence.getPresenceText());

			// Registers one receiver per view; onDestroyView unregisters it and resets the field.
			if (mOnPresenceChanged == null) {
				mOnPresenceChanged = new OnUserPresenceChangedReceiver(this, sipUri);
				presenceManager.registerPresenceChangedReceiver(getActivity(), sipUri, contact.getId(), mOnPresenceChanged);
			}
		}
		else
		{
			setPresenceState(false);
		}
	}

	private void setPresenceState(boolean display) {
		if( display ){
			mPresenceText.setVisibility(View.VISIBLE);
			mPresenceSection.setVisibility(View.VISIBLE);
		}
		else{
			mPresenceText.setVisibility(View.INVISIBLE);
			mPresenceSection.setVisibility(View.INVISIBLE);
		}
	}

	private void loadAvatar() {
		AppImageLoader.getInstance().displayImage(contact.getPhotoUri(), mAvatar, AppImageLoader.OPTIONS_PHOTO_DEFAULT);
	}

	@Override
	public String getName() {
		// Falls back to the base class name when no contact was found.
		return (contact != null ) ? contact.getDisplayName(): super.getName();
	}

	@Override
	protected String getSubTitle() {
		return mPresenseStatus;
	}

	/**
	 * Uses the same key that onSaveInstanceState writes.
	 */
	private void retrieveFavoriteState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mFavorite = savedInstanceState.getBoolean("extra_favorite_state");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("extra_favorite_state", mFavorite);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contact_info, menu);
		// The favorite and edit items exist only after contact_info is inflated, so this call must
		// follow the inflate.
		setupOptionsMenu(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void setupOptionsMenu(Menu menu) {
		final MenuItem favoriteItem = menu.findItem(R.id.action_contact_favorite);
		final MenuItem editContactItem = menu.findItem(R.id.action_contact_edit);

		favoriteItem.setVisible(true);
		editContactItem.setVisible(true);
		setFavoriteIcon(favoriteItem);
	}

	private void setFavoriteIcon(MenuItem favorite) {
		if (contact != null) {
			// The icon follows the contact's stored flag when a contact is loaded, otherwise the
			// restored mFavorite.
			mFavorite = (contact == null) ? mFavorite : contact.isFavorite();
		}
		favorite.setIcon(getFavoriteResId(mFavorite));
	}

	private int getFavoriteResId(boolean favoriteStatus) {
		return (favoriteStatus) ? R.drawable.contacts_actions_fav : R.drawable.contacts_actions_add_to_fav;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_contact_favorite:
				setContactFavorite(item);
				break;
			case R.id.action_contact_edit:
				requestContactEdit();
				break;
		}
		// Handled items still go on to the base class, so it also sees these selections.
		return super.onOptionsItemSelected(item);
	}

	private void requestContactEdit() {
		final Intent intent = VippieApplication.getContactsRepository().requestEdit(contact);
		try {
			startActivityForResult(intent, 3);
		} catch (Exception ignore) {
			Toast.makeText(getActivity(), getString(R.string.no_activity), Toast.LENGTH_SHORT).show();
		}
	}

	private void setContactFavorite(MenuItem menuItem) {
		// Example: a contact that is not a favorite gives changeToFavorite true; the flag is set
		// locally first, and if the Android database write reports 0 rows, both flags go back to
		// false and the icon stays as it was; with a positive count the icon is redrawn and the
		// contact is saved in the app repository.
		boolean changeToFavorite = !contact.isFavorite();
		mFavorite = changeToFavorite;
		contact.setFavorite(changeToFavorite);
		int result = ContactsRepositoryImpl.getInstance().saveFavoriteToAndroidDB(contact, changeToFavorite);
		if (result > 0) {
			setFavoriteIcon(menuItem);
			VippieApplication.getContactsRepository().saveContact(contact);
		} else {
			mFavorite = !changeToFavorite;
			contact.setFavorite(!changeToFavorite);
		}
	}

	/**
	 * Static and holding only a weak reference, so a registered receiver does not keep a destroyed
	 * fragment reachable; broadcasts after it is collected are dropped.
	 */
	static class OnUserPresenceChangedReceiver extends BroadcastReceiver
	{
		private final WeakReference<CallsLogWithContactInfoFragment> mFragment;
		/**
		 * Kept so onDestroyView can unregister with the URI used at registration.
		 */
		SipUri sipUri;

		public OnUserPresenceChangedReceiver(CallsLogWithContactInfoFragment fragment, SipUri sipUri) {
			mFragment = new WeakReference<CallsLogWithContactInfoFragment>(fragment);
			this.sipUri = sipUri;
		}

		@Override
		public void onReceive(Context context, final Intent intent) {
			final CallsLogWithContactInfoFragment fragment = mFragment.get();
			if (fragment != null) {
				// All view and field updates are posted through the activity's runOnUiThread.
				fragment.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						propagateStatusFromIntent(fragment, intent);
					}
				});
			}
		}

		// status codes: 2 online, 3 offline, 4 away, 5 busy
		final void propagateStatusFromIntent(CallsLogWithContactInfoFragment fragment, Intent intent){
			// A missing status extra reads as 0, which matches no case, so the previous status
			// text is kept and the icon is not touched.
			int status = intent.getIntExtra("onPresenceChangedStatusExtra",0);
			switch (status)
			{
				case 2:
					fragment.mPresenseStatus = fragment.getString(R.string.presence_online);
					break;
				case 3:
					long timestamp = intent.getLongExtra("onPresenceChangedTimestampExtra", CONTACT_EMPTY);
					// Example: a timestamp ten minutes before now gives a relative text such as
					// "10 minutes ago", rounded to minutes; a zero, negative or missing timestamp
					// shows the plain offline text.
					if( timestamp > 0){
						CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(timestamp, Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS );
						fragment.mPresenseStatus = relativeTime.toString();
					}
					else{
						fragment.mPresenseStatus = fragment.getString(R.string.presence_offline);
					}
					break;
				case 4:
					fragment.mPresenseStatus = fragment.getString(R.string.presence_away);
					break;
				case 5:
					fragment.mPresenseStatus = fragment.getString(R.string.presence_busy);
					break;
			}
			setStatusIconIfChanged(fragment, status);
		}

		private void setStatusIconIfChanged(CallsLogWithContactInfoFragment fragment, int status) {
			// The label and icon change only when the new status text differs from the shown text;
			// a status that maps to the same text leaves the icon as it is.
			if(!fragment.mPresenceText.getText().equals(fragment.mPresenseStatus)){
				fragment.mPresenceText.setText(fragment.mPresenseStatus);

				switch (status){
					case 2:
						fragment.mPresenceIcon.setBackgroundResource(R.drawable.online);
						break;
					case 3:
						fragment.mPresenceIcon.setBackgroundResource(R.drawable.offline);
						break;
					case 4:
						fragment.mPresenceIcon.setBackgroundResource(R.drawable.away);
						break;
					case 5:
						fragment.mPresenceIcon.setBackgroundResource(R.drawable.busy);
						break;
				}
			}
		}

	}
}
