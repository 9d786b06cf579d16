/*
 * Shows one contact's details on a screen with a collapsing header. The contact is chosen from
 * fragment arguments or the host activity's intent, and the screen fills a numbers list, avatar,
 * name and presence subtitle, and handles edit and favorite menu actions. Views are bound once in
 * onCreateView through init(). Each resume then runs load() to resolve the contact, followed by
 * loadContact() to fill the views. Presence broadcasts go through a registered receiver onto the
 * UI thread, and check-rate results are pushed into the numbers adapter through mHandler. The rate
 * listener is registered in load() and removed in onPause().
 */
package unique.packagename.contacts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.AppBarLayout.OnOffsetChangedListener;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import java.util.Calendar;
import java.util.HashMap;

import unique.packagename.InnerActivity;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.contacts.add.PhoneBookActionsHandler.AddNewContactAction;
import unique.packagename.contacts.add.PhoneBookActionsHandler.EditContactAction;
import unique.packagename.contacts.add.PhoneBookActionsHandler.UpdateContactAction;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.checkrate.ICheckRateHandler.ICheckRateListener;
import unique.packagename.features.checkrate.ICheckRateHandler.RateInfo;
import unique.packagename.features.search.FoundUser;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.sip.IOnSyncContactsListener;
import unique.packagename.sip.PresenceInfo;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.ActionBarView;
import unique.packagename.widget.CollapseActionBarView;
import unique.packagename.widget.LinearListView;
import unique.packagename.widget.PolicyOptionsChatFragment;

/**
 * Acts as the app-bar offset listener, the check-rate listener and the contacts-sync listener, so
 * callbacks from all three arrive on this one instance.
 */
public class ContactInfoFragment extends VippieFragment implements OnOffsetChangedListener , View.OnTouchListener, ICheckRateListener , IOnSyncContactsListener
{
	private static final String P_CONTACT_ID = "p_contactId";
	
	private static final String P_MODE = "p_mode";

	private static final String P_LOOKUP_KEY = "p_lookupkey";

	private static final String INTENT_EXTRA_PANELS = "panels";

	private static final String TAG = "ContactInfoFragment";

	private static final String P_IS_VIDEO_TO_CHOOSE_POSSIBLE = "p_video_possible";

     /**
      * Last presence text built by propagateStatusFromIntent; it is kept when an unrecognised
      * status type arrives, so the subtitles are rebound with the previous text.
      */
     private String mPresenseStatus = "";

	private LinearLayout	mInviteSection;
	private ImageButton		mInvite;
	private LinearLayout mFoundUserSaveSection;
	private LinearLayout mFoundUserCreateNew;
	private LinearLayout mFoundUserAddExisting;
	private  LinearListView mNumbersView;
	ImageView mImage;
	/**
	 * Created with the fragment, so it posts to the looper of the thread that built the fragment;
	 * background avatar loads and rate callbacks use it to reach the views.
	 */
	final private Handler	mHandler	= new Handler();
	private  Contact mContact;
	/**
	 * Mode from the intent wins; the argument mode is read only while this is still NORMAL after
	 * the intent is checked.
	 */
	protected ContactMode mActivityMode = ContactMode.NORMAL;
	private OnUserPresenceChangedReceiver mOnPresenceChanged;
	private PhoneBookActionsHandler mPhoneBookActionsHandler;

    public interface IPhoneNumberChoose
    {
        public void onPhoneChosen(SipUri formattedUri, boolean isChosen, Contact contact);
    }

	private CollapseActionBarView collapsingHeaderView;
    private ActionBarView toolbarHeaderView;
    /**
     * True means the compact toolbar header is currently hidden and the large collapsing header is
     * shown. It starts false, so the first offset callback below the threshold hides the toolbar.
     */
    private boolean isHideToolbarView = false;

    NumbersListAdapter	mNumbersAdapter;
    private boolean mFavorite;
    FoundUser			mFoundUserTmp;
    private boolean mIsVideoToChoosePossible = true;
    /**
     * Bitmask tested against the PANEL_ flags. PANELS_ALL has every bit set except the sign bit,
     * so every flag test passes. For example, an extra of 4 shows only the incoming call-log
     * section, and the bottom bar is hidden because 256 & 4 is 0.
     */
    private int mVisiblePanels = PANELS_ALL;
    public static final int PANELS_ALL = Integer.MAX_VALUE;
    public static final int PANEL_BOTTOM_BUTTONS_BAR = (1 << 8);
    public static final int PANEL_CALL_LOG_INCOMING = (1 << 2);
    /**
     * Handed to each numbers adapter built in loadNumbersSection.
     */
    public HashMap<String, RateInfo> mRatesMap = new HashMap<String, RateInfo>();
    private ICheckRateHandler mRateHandler;

	/**
	 * The mode is stored as its ordinal and decoded with ContactMode.values() in onCreate, so the
	 * enum order must match between creation and restore.
	 */
	public static Fragment newInstance(ContactMode mode, long contactId, boolean isVideoToChoosePossible) {
		ContactInfoFragment result = new ContactInfoFragment();
		Bundle args = new Bundle();
		args.putLong(P_CONTACT_ID, contactId);
		args.putInt(P_MODE, mode.ordinal());
		args.putBoolean(P_IS_VIDEO_TO_CHOOSE_POSSIBLE, isVideoToChoosePossible);
		result.setArguments(args);
		return result;
	}
	


	private void setVisiblePanelsFromStartIntent(Intent intent) {
		// A missing extra falls back to PANELS_ALL, which shows every panel.
		mVisiblePanels = intent.getIntExtra(INTENT_EXTRA_PANELS, PANELS_ALL);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// Restores the favorite flag saved by onSaveInstanceState before anything reads it.
		retrieveFavoriteState(state);

		setVisiblePanelsFromStartIntent(getActivity().getIntent());

		mFoundUserTmp = getActivity().getIntent().getParcelableExtra("EXTRA_FOUND_USER");

		mActivityMode = ContactMode.getModeFromIntent(getActivity().getIntent());
		if (getArguments() != null) {
			mIsVideoToChoosePossible = getArguments().getBoolean(P_IS_VIDEO_TO_CHOOSE_POSSIBLE, true);
			if (mActivityMode.equals(ContactMode.NORMAL)) {
				// Index into values() by the stored ordinal; an ordinal outside the enum's range
				// would throw.
				mActivityMode = ContactMode.values()[(getArguments().getInt(P_MODE, ContactMode.NORMAL.ordinal()))];
			}
		}
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.contact_info, container, false);
		init(result);
		// onCreate has already filled mVisiblePanels, so the panel flags are ready when the view
		// is built.
		setPanelsVisibility(result);
		return result;
	}

	
	public boolean isShareMode() {
		return mActivityMode == ContactMode.PICK_PHONE_NUMBER_FOR_SHARE;
	}

	public boolean isNumberPickMode() {
		return mActivityMode == ContactMode.PICK_PHONE_NUMBER;
	}

	@Override
	public void onResume() {
		super.onResume();

		// load() must come first because loadContact() works only on the mContact it resolves;
		// running both on every resume refreshes the screen after returning from an edit.
		load();
		loadContact();

	}

	@Override
	public void onPause() {
		// Pairs with the registration in load(), so rate results stop reaching this fragment while
		// it is paused.
		if (null != mRateHandler){
			mRateHandler.unregisterListener(this);
		}
		if (null != mNumbersAdapter){
			mNumbersAdapter.resetRatesCheck();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        if (mOnPresenceChanged != null) {
            // Unregisters with the same sipUri used at registration. Nulling the field lets
            // setSipPresence register again when the view is recreated.
            VippieApplication.getSipManager().getPresenceManager().unRegisterPresenceChangedReceiver(getActivity(), mOnPresenceChanged.sipUri, mOnPresenceChanged);
            mOnPresenceChanged = null;
        }
	}

	


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (mPhoneBookActionsHandler != null) {
			// The handler returned by the last edit, add or update action sees the result first; a
			// successful result then reloads the contact.
			mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
		}

		if (Activity.RESULT_OK == resultCode) {
			load();
			loadContact();
		}
	}

	

	private void requestContactEdit() {
		if (mContact != null) {
			long androidId = mContact.getId();
			// Edit is offered only when the contact id is not -1, the value the id lookups here
			// use for no contact.
			if (androidId != -1) {
				mPhoneBookActionsHandler = new EditContactAction(mContact).perform(this);
			}
		}

	}

	private void setContactFavorite(MenuItem item) {
		if (mContact != null) {
			// Toggles in memory before writing to the Android contacts DB. If no rows are updated,
			// the toggle is reversed so memory matches the DB. For example, false becomes true,
			// then returns to false when 0 rows change.
			mFavorite = !mContact.isFavorite();

			mContact.setFavorite(mFavorite);

			int rowsUpdated = ContactsRepositoryImpl.getInstance().saveFavoriteToAndroidDB(mContact, mFavorite);
			if (rowsUpdated > 0) {
				setFavoriteIcon(item);
				// Only after a successful DB write is the icon refreshed and the contact saved to
				// the app's repository.
				VippieApplication.getContactsRepository().saveContact(mContact);
			} else {
				mFavorite = !mFavorite;
				mContact.setFavorite(mFavorite);
			}
		}

	}

	private int getFavoriteResId(boolean isFavorite) {
		return isFavorite ? R.drawable.contacts_actions_fav : R.drawable.contacts_actions_add_to_fav;
	}

	private void init(View result) {
        collapsingHeaderView = (CollapseActionBarView) result.findViewById(R.id.float_header_view);
        toolbarHeaderView = (ActionBarView) result.findViewById(R.id.toolbar_header_view);
        if (null != toolbarHeaderView){
            toolbarHeaderView.hideBackBtn();
        }

		mImage = (ImageView) result.findViewById(R.id.avatar_image);
		mNumbersView = (LinearListView) result.findViewById(R.id.contact_numbers_list);

		mInvite = (ImageButton) result.findViewById(R.id.contact_info_invite_btn);

		mInvite.setVisibility(View.VISIBLE);

		TextView text = (TextView) result.findViewById(R.id.contact_info_invite_text);

		mInviteSection = (LinearLayout) result.findViewById(R.id.contact_info_invite_section);

		text.setText(String.format(getString(R.string.contact_invite_to_vippie), getString(R.string.app_name)));

		mFoundUserSaveSection = (LinearLayout) result.findViewById(R.id.panel_found_user_save);

		mFoundUserCreateNew = (LinearLayout) result.findViewById(R.id.panel_found_user_add_new);

		mFoundUserAddExisting = (LinearLayout) result.findViewById(R.id.panel_found_user_add_existing);

        AppBarLayout mAppbar = (AppBarLayout) result.findViewById(R.id.appbar);
        mAppbar.addOnOffsetChangedListener(this);

        setupToolbar(result);
	}

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        // Fraction of the app bar that is collapsed. With a range of 200 and an offset of -180 it
        // is 0.9, which shows the toolbar. With a range of 0 and an offset of 0 it is NaN, both
        // comparisons fail, and nothing toggles.
        float percentage = (float) Math.abs(i) / (float) maxScroll;

        // The flag check makes each branch run only on a crossing of the 0.9 threshold, not on
        // every scroll event.
        if (percentage >=0.9f  && isHideToolbarView) {
            toolbarHeaderView.setVisibility(View.VISIBLE);
            collapsingHeaderView.setVisibility(View.GONE);
            isHideToolbarView = !isHideToolbarView;

        } else if (percentage < 0.9 && !isHideToolbarView) {
            toolbarHeaderView.setVisibility(View.GONE);
            collapsingHeaderView.setVisibility(View.VISIBLE);
            isHideToolbarView = !isHideToolbarView;
        }
    }

    private void setupToolbar(View result) {
        // The toolbar becomes the support action bar only when the host is an InnerActivity; other
        // hosts keep their own bar.
        if (getActivity() instanceof InnerActivity) {
            Toolbar toolbar = (Toolbar) result.findViewById(R.id.toolbar);
            ((InnerActivity) getActivity()).setSupportActionBar(toolbar);
            ActionBar actionBar = ((InnerActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

	private void setFavoriteIcon(MenuItem item) {
		if (mContact != null) {
			// Uses the loaded contact's flag when there is one; otherwise the value restored from
			// saved state is shown.
			mFavorite = mContact.isFavorite();
		}

		item.setIcon(getFavoriteResId(mFavorite));
	}

	private void retrieveFavoriteState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mFavorite = savedInstanceState.getBoolean(BUNDLE_EXTRA_FAVORITE);
		}
	}

	private void setPanelsVisibility(View contentView) {
		// Each row pairs a panel flag with the view id it controls.
		int panelsFlags[][] = { { PANEL_CALL_LOG_INCOMING, R.id.contacts_call_log_section_incoming },
				{ PANEL_BOTTOM_BUTTONS_BAR, R.id.panel_bottom_bar }, };

		for (int i = 0; i < panelsFlags.length; i++) {
			View section = contentView.findViewById(panelsFlags[i][1]);

			// Layouts without a given section are skipped.
			if (section != null) {
				section.setVisibility((mVisiblePanels & panelsFlags[i][0]) != 0 ? View.VISIBLE : View.GONE);
			}
		}
	}

	private void load() {
		// Resolution order is the lookup key first, then a numeric id from the contact extras,
		// then a call-log match.
		String lookupKey = getLookupKeyFromExtras();
		if (!TextUtils.isEmpty(lookupKey)) {
			mContact = ContactsDAOProvider.getProvider().fetchByLookupKey(lookupKey);
		} else {
			long contactId = getIdFromExtras();
			if (contactId >= 0) {
				mContact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
			}
		}
		// Falls back to a placeholder contact built from a raw number. With neither a contact nor
		// that extra it returns early, leaving mContact unchanged and the rate listener
		// unregistered.
		if (mContact == null || mContact.getId() < 0) {
			String nonContactNumber = getActivity().getIntent().getStringExtra("EXTRA_NOT_A_CONTACT_NUMBER");
			if (nonContactNumber != null) {
				mContact = Contact.newInstanceForNoContact(nonContactNumber, nonContactNumber);
				if (mFoundUserTmp != null) {
					mFoundUserSaveSection.setVisibility(View.VISIBLE);

					// The avatar is fetched off the main thread; onAvatarDownloaded then hands the
					// image binding back through mHandler.
					new Thread(new Runnable() {

						public void run() {
							VippieApplication.getSipManager().getAvatarsManager().getAvatar(mFoundUserTmp.getLogin());

							onAvatarDownloaded();

						}
					}).start();

					setupSaveFoundUserListener();
				}
			} else {
				return;
			}

		}
		
		// Finishing the activity does not stop this method; the rate listener below is still
		// registered.
		if (mContact.getPhonesCount() == 0)
			getActivity().finish();
		
		mRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();

		if (null != mRateHandler){
			mRateHandler.registerListener(this);
		}
		else {
			Log.e(TAG, "problem obtaining checkrateHandler");
		}
	}

	final void onAvatarDownloaded() {
		mHandler.post(new Runnable() {
			public void run() {
				// Runs on mHandler's thread after the background fetch and binds the found user's
				// temporary avatar.
				mFoundUserTmp.loadAvatarTempAvatar(getActivity(), mImage);
			}
		});
	}

	private void setupSaveFoundUserListener() {
		mFoundUserCreateNew.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createNewContact();

			}
		});
		mFoundUserAddExisting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateExistingContact();

			}
		});

	}

	private long getIdFromExtras() {
		// A negative id from the contact extras triggers the call-log lookup.
		long result = getIdFromExtraContacts();

		if (result < 0) {
			result = getIdFromExtraCalllog();
		}

		return result;
	}

	private long getIdFromExtraContacts() {
		// The intent extra wins; the argument id is read only when the intent gives -1.
		long result = getActivity().getIntent().getLongExtra("EXTRA_CONTACT_ID", -1);

		if (getArguments() != null) {
			if (result == -1)
				result = getArguments().getLong(P_CONTACT_ID, -1);
		}

		return result;
	}

	private long getIdFromExtraCalllog() {

		// The call-log display name extra is passed to the lookup as the phone number; a missing
		// extra becomes an empty string instead of null.
		String displayName = getActivity().getIntent().getStringExtra(INTENT_EXTRA_CALLLOG_DISPLAYNAME);
		if (displayName == null)
			displayName = "";

		Contact contactFromNumber = ContactsDAOProvider.getProvider().fetchByPhoneNumber(displayName, false);

		if (contactFromNumber != null)
			return contactFromNumber.getId();

		return -1;
	}

	private String getLookupKeyFromExtras() {
		String result = null;
		if (getArguments() != null) {
			result = getArguments().getString(P_LOOKUP_KEY);
		}

		// The argument key wins; the intent extra is used when the argument is null or empty.
		return TextUtils.isEmpty(result) ? getActivity().getIntent().getStringExtra("EXTRA_LOOKUP_KEY") : result;
	}

	
	private void setupOptionsMenu(Menu menu) {
		setFavoriteIcon(menu.findItem(R.id.action_contact_favorite));

	}

	final void createNewContact() {
		// The returned handler is kept so onActivityResult can forward the result of the launched
		// screen to it.
		mPhoneBookActionsHandler = new AddNewContactAction().setData(mFoundUserTmp).perform(this);
	}

	final void updateExistingContact() {
		mPhoneBookActionsHandler = new UpdateContactAction().setData(mFoundUserTmp).perform(this);
	}

	private static void invite(Activity activity, String phoneNumber) {
		new TellFriendUtils(activity).tellBySms(phoneNumber);
	}

	private void setInviteState() {

		Contact userFilteredPhones = mContact;

		Phone firstPhone = userFilteredPhones.getFirstPhone();

		boolean showInvite = firstPhone == null || firstPhone.isExternal();

		if (isShowingFoundUser())
			showInvite = false;

		int phonesCount = 0;
		if (mContact != null)
			phonesCount = mContact.getPhonesCount();

		// the invite section is always hidden
		setInviteState(false);
	}

	private boolean isShowingFoundUser() {
		return mFoundUserTmp != null && !TextUtils.isEmpty(mFoundUserTmp.getLogin());
	}

	private void setInviteState(boolean shouldBeVisible) {
		if (shouldBeVisible) {
			mInviteSection.setVisibility(View.VISIBLE);
			View.OnClickListener listener = provideInviteOnClickListener();
			// The same listener goes on both the button and its section, so tapping either one
			// invites.
			mInvite.setOnClickListener(listener);
			mInviteSection.setOnClickListener(listener);
		} else {
			mInviteSection.setVisibility(View.GONE);
		}

	}

	private View.OnClickListener provideInviteOnClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inviteCurrentNumber();
			}
		};
	}

	final void inviteCurrentNumber() {
		String numberToInvite = getCurrentNumber();
		invite(getActivity(), numberToInvite);

	}

	private String getCurrentNumber() {
		// Returns the user part of the formatted URI of the first phone in getPhones() iteration
		// order, or an empty string when the numbers view is missing or the contact has no phones.
		return ((mNumbersView != null) && !mContact.getPhones().isEmpty()) ? mContact.getPhones().iterator().next().buildFormattedUri().getUser() : "";
	}

	
	private void setSipPresence() {

		// Presence is tracked only for the first buddy phone, and only when that phone is not
		// external.
		Phone firstPhone = mContact.getFirstBuddyPhone();

		if (firstPhone != null) {

			ISipPresenceManager presenceManager = VippieApplication.getSipManager().getPresenceManager();

			if (!firstPhone.isExternal()) {

				SipFormattedUri sipUri = null;

				sipUri = firstPhone.buildFormattedUri();

				long contactId = -1;

				if (mContact != null) {
					contactId = mContact.getId();
				}

				if (sipUri != null) {
					PresenceInfo presenceInfo = presenceManager.getPresenceInfo(sipUri, mContact != null ? mContact.getId() : -1);

                    collapsingHeaderView.bindStatus(presenceInfo.getPresenceText());

					// The null check registers the receiver once per view, even though this runs
					// on every resume.
					if (mOnPresenceChanged == null) {
						mOnPresenceChanged = new OnUserPresenceChangedReceiver(this, sipUri);
						presenceManager.registerPresenceChangedReceiver(getActivity(), sipUri, contactId, mOnPresenceChanged);
					}
				}
			}

		}
	}

	private void loadContact() {
		// Runs only when load() produced a contact.
		if (mContact != null) {
            loadNumbersSection();
            loadAvatar();
            setupVippieFeatures();
            setContactName();
            setNumberAndInitLoader();
		}
	}

    private void setNumberAndInitLoader() {

        if (mContact.hasVippieId()) {
            // Only contacts with a vippie id get the policy fragment. replace swaps out any
            // earlier instance, so repeated resumes do not stack fragments.
            PolicyOptionsChatFragment f = PolicyOptionsChatFragment.newInstance(mContact, mContact.getFirstBuddyPhone().getLogin(), getCurrentNumber());
            FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
            fm.replace(R.id.content_policy_fragment, f);
            fm.commit();
        }
    }

    private void loadNumbersSection() {
        // A new adapter is built on every load from the contact's current phones.
        mNumbersAdapter = new NumbersListAdapter(getActivity(), mContact.getPhones().toArray(new Phone[mContact.getPhones().size()]), mContact, mRatesMap, mFoundUserTmp, mIsVideoToChoosePossible);
    	Log.e(TAG, "contact has " + mContact.getPhones().size());
        mNumbersView.setAdapter(mNumbersAdapter);
    }

    private void setupVippieFeatures() {
        setInviteState();
        setSipPresence();
    }

	private void loadAvatar() {
		AppImageLoader.getInstance().displayImage(mContact.getPhotoUri(), mImage, AppImageLoader.OPTIONS_PHOTO_DEFAULT);
		toolbarHeaderView.bindAvatar(mContact.getPhotoUri(),false);

    }


	@Override
	public void onSynchronizedContactsChanged(String changedAtTimestamp) {
	}

	@Override
	public void onCheckRate(RateInfo rateInfo) {
		// Results with an empty rate string are ignored; errors only trigger a list refresh.
		if (!"".equals(rateInfo.mRate)){
			mNumbersAdapter.setObtainedRate(rateInfo);
			notifyListDataChanged();
		}
	}

	@Override
	public void onError() {
		notifyListDataChanged();
	}

	@Override
	public void onSipContactsSyncInited() {
	}


	/**
	 * Keeps the sipUri so onDestroyView can unregister with the same key. Broadcasts are moved
	 * onto the UI thread before they touch views.
	 */
	static class OnUserPresenceChangedReceiver extends BroadcastReceiver {
		final ContactInfoFragment fragment;
		
		SipUri sipUri;

		public OnUserPresenceChangedReceiver(ContactInfoFragment fragment, SipUri sipUri) {
			super();
			this.fragment = fragment;
			this.sipUri = sipUri;
		}

		@Override
		public void onReceive(Context context, final Intent intent) {

			fragment.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					fragment.propagateStatusFromIntent(intent);
				}
			});
		}
	}

    final void propagateStatusFromIntent(Intent intent) {
        // A missing extra reads as 0, which matches no case. Then neither the icon nor
        // mPresenseStatus changes, but the subtitles are rebound.
        final int type = intent.getIntExtra("onPresenceChangedStatusExtra", 0);

        switch (type) {
            // offline
            case 3:
                final long lastSeenMillis = intent.getLongExtra("onPresenceChangedTimestampExtra", -1);

                if (lastSeenMillis > 0) {
                    final long nowMillis = Calendar.getInstance().getTimeInMillis();

                    // Relative text at minute resolution, for example "5 minutes ago" for a
                    // last-seen time 300000 ms before now.
                    mPresenseStatus = DateUtils.getRelativeTimeSpanString(lastSeenMillis, nowMillis, android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
                    collapsingHeaderView.bindPresenceIcon(R.drawable.offline);
                } else {
                    mPresenseStatus = getString(R.string.presence_offline);
                    collapsingHeaderView.bindPresenceIcon(R.drawable.offline);
                }


                break;

            // online
            case 2:
                mPresenseStatus = getString(R.string.presence_online);
                collapsingHeaderView.bindPresenceIcon(R.drawable.online);

                break;

            // busy
            case 5:
                mPresenseStatus = getString(R.string.presence_busy);
                collapsingHeaderView.bindPresenceIcon(R.drawable.busy);
                break;

            // away
            case 4:
                mPresenseStatus = getString(R.string.presence_away);
                collapsingHeaderView.bindPresenceIcon(R.drawable.away);
                break;
        }

        collapsingHeaderView.bindSubtitle(mPresenseStatus);
        toolbarHeaderView.bindSubtitle(mPresenseStatus);

    }

private  void notifyListDataChanged() {
	if (null != mHandler){
		// Posting through mHandler makes the adapter notification run on the handler's thread,
		// whichever thread delivered the rate callback.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
					mNumbersAdapter.notifyDataSetChanged();
			}
		});
	}
}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returns false, so touches are never consumed here.
		return false;
	}

	@Override
	public String getName(Context context) {
		return null;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by retrieveFavoriteState in onCreate.
        outState.putBoolean(BUNDLE_EXTRA_FAVORITE, mFavorite);

    }

    private static final String BUNDLE_EXTRA_FAVORITE = "extra_favorite_state";
    private static final String INTENT_EXTRA_CALLLOG_DISPLAYNAME = "extra_call_log_displayname";

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_info, menu);
        // Runs after inflation so the favorite item exists when its icon is set.
        setupOptionsMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_contact_edit: {
                requestContactEdit();
                break;
            }

            case R.id.action_contact_favorite:
                setContactFavorite(item);
                break;
            default:
        }

        // Handled items still return the superclass result, so other handlers also see them.
        return super.onOptionsItemSelected(item);
    }

    private void setContactName() {
        collapsingHeaderView.bindTitle(mContact.getDisplayName());
        toolbarHeaderView.bindTittle(mContact.getDisplayName());
    }
}
