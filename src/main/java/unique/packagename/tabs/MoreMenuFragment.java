/*
 * Builds the "more" tab, which shows the user's avatar, a SIP registration icon, the profile name
 * and presence text, and one row per MenuList entry. onCreateView wires the views, starts a
 * profile fetch whose listener later fills in the name, and registers a receiver that refreshes
 * the presence text on change broadcasts. onResume refreshes the avatar, registration state and
 * texts, and onDestroyView unregisters the SIP listener, avatar listener and receiver. The host
 * must be a TabsFragmentActivity, whose drawer onStop closes while mHide is set.
 */
package unique.packagename.tabs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import unique.packagename.VippieApplication;
import unique.packagename.dialer.StateIconHandler;
import unique.packagename.dialog.PhotoChangeDialogFragment;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.avatar.IAvatarListener;
import unique.packagename.features.profile.IMyProfile;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.menu.IMenuFragment;
import unique.packagename.menu.IMenuList;
import unique.packagename.menu.MenuList;
import unique.packagename.util.imageloader.AppImageLoader;

public class MoreMenuFragment extends Fragment
{

    public static final int REQUEST_CODE_PROFILE = 15;

    private TabsFragmentActivity mTabsActivity;
    /**
     * Starts true, so onStop closes the drawer unless setIsHidden(false) was called.
     */
    private boolean mHide = true;
    private ImageView mAvatar;
    private IAvatarListener mAvatarListener;
    private StateIconHandler mStateIconHandler;

    /**
     * Also written by OnMyTextChangesReceiver when presence text changes.
     */
    TextView mStatusText;
    TextView mProfileUsername;
    private Boolean usernameChanged = false;

    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );
        try {
            // Keeps the host for the drawer call in onStop; a wrong host is rethrown with a
            // clearer message.
            mTabsActivity = (TabsFragmentActivity) activity;
        }
        catch( ClassCastException e ) {
            throw new ClassCastException( activity.toString() + " must be TabsFragmentActivity" );
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if( mHide ) {
            mTabsActivity.setDrawerState( false );
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Skips the avatar and registration refresh while the fragment is not attached to its
        // activity.
        if( isAdded() ) {
            setMoreMenuAvatar();
            mStateIconHandler.updateRegistrationStatus();
        }

        if( !usernameChanged ) {
            usernameChanged = true;
        }

        // myProfile is set in onCreateView, which the fragment lifecycle runs before onResume.
        mStatusText.setText( myProfile.getPresenceText() );
        // Same two-line "first\nlast" format as MyProfileDownloadedListener uses.
        mProfileUsername.setText( myProfile.getFirstName() + "\n" + myProfile.getLastName() );

    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.more_fragment, container, false );

        mAvatar = (ImageView) view.findViewById( R.id.avatar_image );
        mAvatar.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {

                // Opens the photo change dialog through the host's support fragment manager under
                // the tag "photoChange".
                PhotoChangeDialogFragment.newInstance( true ).show( getActivity().getSupportFragmentManager(),
                        "photoChange" );

            }
        } );

        setMoreMenuAvatar();

        final ImageView statusIcon = (ImageView) view.findViewById( R.id.avatar_status_icon );
        // The SIP listener registered here is released in onDestroyView, so the two calls must
        // stay paired.
        mStateIconHandler = new StateIconHandler( statusIcon );
        mStateIconHandler.registerSipListener();

        inflateMenuEntries( inflater, view );

        String statusHint = getString( R.string.profile_my_status );
        mStatusText = (TextView) view.findViewById( R.id.contact_info_status );
        mStatusText.setFocusable( false );
        mStatusText.setHint( statusHint );

        mStatusText.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {

                Log.d( "DialerTabsFragmentActivity: more edit text clicked" );
                provideStatusOnClickAction( mStatusText, statusIcon, getActivity() );

            }
        } );

        // MyProfile Downloaded
        MyProfileDownloadedListener onProfileDownloaded = new MyProfileDownloadedListener( this );
        // Returns a profile object at once for onResume and the receiver to read; the listener
        // only updates the name label once a download completes.
        myProfile = MyProfileProvider.fetchProfileIfNeeded( getActivity(), onProfileDownloaded, false );

        mOnTextChanges = new OnMyTextChangesReceiver( this );
        // The profile supplies the filter for presence-text changes, and this registration is
        // undone in onDestroyView.
        getActivity().registerReceiver( mOnTextChanges, myProfile.subscribe().onPresenceText() );

        mProfileUsername = (TextView) view.findViewById( R.id.profile_top_username );

        return view;
    }

    /**
     * Writes the downloaded name into the fragment's label; download errors are ignored.
     */
    private static class MyProfileDownloadedListener implements MyProfileProvider.OnProfileListener
    {

        final MoreMenuFragment fragment;

        MyProfileDownloadedListener( MoreMenuFragment fragment )
        {
            this.fragment = fragment;
        }

        @Override
        public void onProfileDownloaded( IMyProfile prof )
        {
            fragment.mProfileUsername.setText( prof.getFirstName() + "\n" + prof.getLastName() );
        }

        @Override
        public void onProfileError()
        {
        }
    }

    /**
     * Source of the rows built by inflateMenuEntries.
     */
    IMenuList mMenuList = new MenuList();

    private void inflateMenuEntries( LayoutInflater inflater, View view )
    {

        ViewGroup menu = (ViewGroup) view.findViewById( R.id.main_menu );

        // One row per entry, appended in list order.
        for( final IMenuFragment fragment : mMenuList.getMenuList() ) {
            View entryView = inflater.inflate( R.layout.main_menu_entry, menu, false );

            ViewGroup entryLayout = (ViewGroup) entryView.findViewById( R.id.main_menu_entry );

            entryLayout.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v )
                {
                    // Only entries without their own fragment run an action on click; the others
                    // do nothing here.
                    if( fragment.getFragment() == null ) {
                        fragment.performAction( getActivity() );
                    }
                }
            } );

            ImageView icon = (ImageView) entryView.findViewById( R.id.main_menu_entry_icon );
            icon.setImageResource( fragment.getIconId() );

            TextView label = (TextView) entryView.findViewById( R.id.main_menu_entry_label );
            label.setText( fragment.getTitle( getResources() ) );

            // Inflating with menu as the parent but not attaching gives layout params of the
            // menu's type, which are reused here.
            menu.addView( entryView, entryView.getLayoutParams() );
        }
    }

    IMyProfile myProfile;

    @Override
    public void onDestroyView()
    {

        // Undoes the three registrations made while the view was alive before the view is torn
        // down.
        mStateIconHandler.unregisterSipListener();
        VippieApplication.getSipManager().getAvatarsManager().removeAvatarListener( mAvatarListener );
        getActivity().unregisterReceiver( mOnTextChanges );
        super.onDestroyView();
    }

    // on text shanges receiver
    private OnMyTextChangesReceiver mOnTextChanges;

    /**
     * Ignores the intent contents and re-reads the presence text from the fragment's profile.
     */
    private static class OnMyTextChangesReceiver extends BroadcastReceiver
    {

        final MoreMenuFragment fragment;

        OnMyTextChangesReceiver( MoreMenuFragment dialerTabsFragmentActivity )
        {
            super();
            this.fragment = dialerTabsFragmentActivity;
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            Log.d( "OnMyTextChangesReceiver onReceive" );
            // Posts the view update to the UI thread, since views may only be touched there.
            fragment.getActivity().runOnUiThread( new Runnable() {

                @Override
                public void run()
                {
                    fragment.mStatusText.setText( fragment.myProfile.getPresenceText() );
                }
            } );
        }

    };

    public void provideStatusOnClickAction( TextView mProfileStatus, ImageView mProfileStatusIcon, Context cxt )
    {
        // cxt must be an Activity, or the cast throws ClassCastException.
        MyProfileActivity.provideStatusOnClickAction( mProfileStatus, mProfileStatusIcon, (Activity) cxt );
    }

    void setMoreMenuAvatar()
    {
        // Fills mAvatar from the current user's avatar URI, passing the "message_me" string as the
        // third argument.
        String myAvatarUri = AvatarManager.getInstance().getMyAvatarUri();
        AppImageLoader.getInstance().displayPhoto( myAvatarUri, mAvatar, getString( R.string.message_me ) );
    }

    /**
     * Reports the flag that decides whether onStop closes the drawer.
     */
    public boolean isHiddenn()
    {
        return mHide;
    }

    /**
     * Passing false leaves the drawer as it is when the fragment stops.
     */
    public void setIsHidden( boolean isHidden )
    {
        mHide = isHidden;
    }

}
