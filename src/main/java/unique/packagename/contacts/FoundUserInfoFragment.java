/*
 * Shows a user found by search: a collapsing header with name and presence status, an avatar, a
 * one-item number list and a panel to save the user as a new phone book contact. The FoundUser
 * travels in the fragment arguments and is read in onCreate, and each onResume redraws every
 * section from it through load. Creating a contact hands off to a PhoneBookActionsHandler, which
 * receives the activity result; a RESULT_OK result reloads the sections.
 */
package unique.packagename.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.vippie2.R;

import java.util.HashMap;

import unique.packagename.InnerActivity;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.contacts.add.PhoneBookActionsHandler.AddOrUpdateContactAction;
import unique.packagename.features.checkrate.ICheckRateHandler.RateInfo;
import unique.packagename.features.search.FoundUser;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.CollapseActionBarView;
import unique.packagename.widget.LinearListView;

public class FoundUserInfoFragment extends VippieFragment implements AppBarLayout.OnOffsetChangedListener, View.OnTouchListener {
    private static final String TAG = "FoundUserInfoFragment";

    private static final String P_FOUNDUSER = "p_founduser";

    private static final int REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD = 4;

    private CollapseActionBarView collapsingHeaderView;

    private ImageView mImage;

    private LinearListView mNumbersView;

    private AppBarLayout mAppBarLAyout;

    private LinearLayout mFoundUserSaveSection;

    private LinearLayout mFoundUserCreateNew;

    private PhoneBookActionsHandler mPhoneBookActionsHandler;

    private boolean isHideToolbarView = false;

    private FoundUser mFoundUser;

    /**
     * Rate information handed to the numbers adapter on each load.
     */
    public HashMap<String, RateInfo> mRatesMap = new HashMap<>();

    boolean mStartActivityWithUserFound = false;

    /**
     * Set when contact creation starts and cleared by the next onResume.
     */
    private boolean mContactChanged = false;

    /**
     * Build the fragment through this factory so onCreate finds the FoundUser in its arguments;
     * without arguments getArguments returns null and onCreate fails.
     */
    public static Fragment newInstance(FoundUser foundUser) {
        Fragment fragment = new FoundUserInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(P_FOUNDUSER, foundUser);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFoundUser = getArguments().getParcelable(P_FOUNDUSER);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume, after onCreateView has bound the views, so returning from the
        // contact screen shows current data.
        load();

        if (mContactChanged) {
            onHandleContactsChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mPhoneBookActionsHandler != null) {
            // Passes the result to the handler only once createNewContact has created one.
            mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
        }
        // Reloads only on RESULT_OK; a cancelled result leaves the screen as it was.
        if (resultCode == Activity.RESULT_OK) {
            load();
        }
    }

    private void load() {
        loadNumbersSection();
        loadAvatar();
        setContactName();
        setSipStatus();
        setupSaveFoundUserListener();
    }


    private void onHandleContactsChanged() {
        // Clears the change flag at once, then resets mStartActivityWithUserFound on the UI
        // thread.
        mContactChanged = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mStartActivityWithUserFound) {
                    mStartActivityWithUserFound = false;
                }
            }
        });
    }

    private void setSipStatus() {
        // Presence is looked up by the SIP URI built from the found user's number and login; a
        // status such as Busy is shown as "Busy" in quotes, and an empty status leaves the header
        // unchanged.
        Phone phone = new Phone(mFoundUser.getPhoneNumber(), mFoundUser.getLogin(), 0, null, false);
        SipFormattedUri formattedUri = phone.buildFormattedUri();
        String status = VippieApplication.getSipManager()
                .getPresenceManager()
                .getPresenceInfo(formattedUri, -1L)
                .getPresenceText();
        if (!TextUtils.isEmpty(status)) {
            collapsingHeaderView.bindStatus("\"" + status + "\"");
        }
    }

    private void setupSaveFoundUserListener() {
        mFoundUserCreateNew.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createNewContact();
            }
        });

    }

    final void createNewContact() {
        // The handler is kept so onActivityResult can pass it the result of the screen it starts.
        mContactChanged = true;
        mPhoneBookActionsHandler = new AddOrUpdateContactAction()
                .setData(mFoundUser)
                .perform(this);
    }


    private void setContactName() {
        String title = mFoundUser.getFirstName() + " " + mFoundUser.getLastName();
        collapsingHeaderView.bindTitle(title);
    }


    private void loadNumbersSection() {
        Phone phone = new Phone(mFoundUser.getPhoneNumber(), mFoundUser.getLogin(), 0, null, false);
        // The adapter gets a one-element array, since a found user carries a single number.
        NumbersListAdapter adapter = new NumbersListAdapter(getActivity(), new Phone[]{phone}, null, mRatesMap, mFoundUser, false);
        Log.e(TAG, "loading number section for foundUserInfo");
        mNumbersView.setAdapter(adapter);
    }

    private String providePhotoUri() {
        // Returns a thumbnail path only when the user's file exists and the login is non-empty,
        // e.g. the temp folder plus user1_thumbnail.jpg for login user1; otherwise an empty
        // string, which loadAvatar skips.
        if (mFoundUser.isFileExist()) {
            String user = mFoundUser.getLogin();
            if (!TextUtils.isEmpty(user)) {
                return StorageUtils.getFolder("temp/") + user + "_thumbnail.jpg";
            }
        }
        return "";
    }

    private void loadAvatar() {
        String uri = providePhotoUri();
        if (!TextUtils.isEmpty(uri)) {
            AppImageLoader.getInstance().displayImage(uri, mImage);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.founduser_info, container, false);
        init(root);
        return root;
    }

    private void init(View root) {
        collapsingHeaderView = (CollapseActionBarView) root.findViewById(R.id.float_header_view);
        mImage = (ImageView) root.findViewById(R.id.avatar_image);
        mNumbersView = (LinearListView) root.findViewById(R.id.contact_numbers_list);
        mAppBarLAyout = (AppBarLayout) root.findViewById(R.id.appbar);
        // Registers this fragment for offset changes, which drive the header visibility in
        // onOffsetChanged.
        mAppBarLAyout.addOnOffsetChangedListener(this);
        mFoundUserSaveSection = (LinearLayout) root.findViewById(R.id.panel_found_user_save);
        mFoundUserSaveSection.setVisibility(View.VISIBLE);
        mFoundUserCreateNew = (LinearLayout) root.findViewById(R.id.panel_found_user_add_new);
        setupToolbar(root);
    }

    private void setupToolbar(View root) {
        // The toolbar becomes the action bar only in an InnerActivity host.
        if (getActivity() instanceof InnerActivity) {
            Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);

            ((InnerActivity) getActivity()).setSupportActionBar(toolbar);
            ((InnerActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((InnerActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public String getName(Context context) {
        return null;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        // Collapse fraction is the absolute offset over the full scroll range: with a range of
        // 200, an offset of -180 gives 0.9 and hides the header. isHideToolbarView is true while
        // the header is shown, so each branch runs once per crossing of 0.9; the first callback,
        // at offset 0, shows the header and sets the flag.
        float percentage = (float) Math.abs(verticalOffset) / maxScroll;

        if (percentage >= 0.9f && isHideToolbarView) {
            collapsingHeaderView.setVisibility(View.GONE);
            isHideToolbarView = !isHideToolbarView;

        } else if (percentage < 0.9 && !isHideToolbarView) {
            collapsingHeaderView.setVisibility(View.VISIBLE);
            isHideToolbarView = !isHideToolbarView;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so touches are not consumed.
        return false;
    }
}
