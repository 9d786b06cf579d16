/*
 * Shows on the map the rows from the message store that have subtype 1 for one number, reading
 * each as LocationEventData. The intent's chat type picks the single-chat or group-chat table, and
 * a CursorLoader delivers the rows ordered by timestamp. Each row with a known event factory
 * becomes a marker whose icon is a rendered view with the sender's name, the relative time and an
 * avatar; markers from the previous load are removed first. The camera is then fitted: one marker
 * is centred at zoom 10, and several are fitted to their bounds by FitBoundsOnLayoutListener after
 * the next layout pass, reading mMap and mapLayout from this activity.
 */
package unique.packagename.features.geolocation;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.jalvatra.contacts.Contact;
import com.jalvatra.vippie2.R;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.EventsContract;
import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.EventsContract.GroupChat;
import unique.packagename.events.EventsContract.Message;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.StringUtils;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.PolicyOptionsChatFragment.ChatType;

public class MapActivityMultiMarkers extends MapActivity implements LoaderCallbacks<Cursor> {

    public static final String SET_CHAT_TYPE = "chattype";
    public static final String SET_CONTACT_NUMBER = "contactnumber";
    /**
     * Only rows for the given number with subtype 1 are selected; the number fills the
     * placeholder.
     */
    private static final String SELECTIONS_FREE_CHAT = "number=? AND subtype in (1)";

    /**
     * Same text as the free-chat selection, applied to the group-chat table.
     */
    private static final String SELECTIONS_GROUP_CHAT = "number=? AND subtype in (1)";
    private ChatType chatType;
    private String mNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNumber = getIntent().getStringExtra(SET_CONTACT_NUMBER);
        chatType = (ChatType) getIntent().getExtras().get(SET_CHAT_TYPE);
        chatType = (ChatType) getIntent().getSerializableExtra(SET_CHAT_TYPE);

        // Every chat type other than FREE_CHAT reads from the group-chat table.
        EntryProvider.Type type =
                (chatType == ChatType.FREE_CHAT) ? EntryProvider.Type.MESSAGE : EntryProvider.Type.GROUP_CHAT;
        // The loader id is the type's ordinal, so onCreateLoader can turn it back into the type
        // with values()[id].
        getSupportLoaderManager().initLoader(type.ordinal(), null, this);
    }

    /**
     * Left empty; the camera is moved by setZoomLevel once markers are loaded.
     */
    @Override
    protected void setupStartMoveCamera() {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reverses the ordinal used as the loader id in onCreate; any other type leaves the loader
        // null.
        EntryProvider.Type type = EntryProvider.Type.values()[id];
        CursorLoader loader = null;
        switch (type) {
            case MESSAGE: {
                Uri contentUri = Message.CONTENT_URI;
                loader =
                        new CursorLoader(getContext(), contentUri, DataColumns.PROJECTION,
                                SELECTIONS_FREE_CHAT, new String[] { mNumber }, "timestamp");
                break;
            }
            case GROUP_CHAT: {
                Uri contentUri = GroupChat.CONTENT_URI;
                loader =
                        new CursorLoader(getContext(), contentUri, DataColumns.PROJECTION,
                                SELECTIONS_GROUP_CHAT, new String[] { mNumber }, "timestamp");
                break;
            }
            default:
                break;
        }
        return loader;

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        cursor.toString();
        // Each load rebuilds every marker, so markers from the previous load are removed from the
        // map before new ones are added.
        if (receivedMarkers != null) {
            for (Marker oldMark : receivedMarkers) {
                oldMark.remove();
            }
            receivedMarkers.clear();
        }
        // Rewinds the cursor so that the loop starts at the first row even if the cursor was moved
        // before.
        cursor.moveToPosition(-1);
        // Rows with no factory for their type and subtype are skipped with a warning.
        while (cursor.moveToNext()) {
            if (EventFactoryProvider.getFactoryByType(cursor.getInt(EventsContract.DataColumns.TYPE_CURSOR_INDEX), cursor.getInt(EventsContract.DataColumns.SUBTYPE_CURSOR_INDEX)) != null) {
                LocationEventData eventData = new LocationEventData(cursor);

                String text;
                if (StringUtils.isNullOrEmpty(eventData.getText())) {
                    // an empty text is replaced by a single space
                    text = " ";

                } else {
                    text = eventData.getText();
                }

                Marker mark =
                        mMap.addMarker(new MarkerOptions().title(text).icon(getBitmapDescriptorMarker(eventData))
                                .position(new LatLng(eventData.getLatitude(), eventData.getLongitude())));

                askForAddresForMarker(mark);
                // The list is created only when the first marker is made, so it stays null when no
                // row gives a marker, and setZoomLevel then leaves the camera where it is.
                if (receivedMarkers == null) {
                    receivedMarkers = new LinkedList<Marker>();
                }
                receivedMarkers.add(mark);
            } else {
                android.util.Log.w("TAG", "Cannot found factory for type:" + cursor.getInt(EventsContract.DataColumns.TYPE_CURSOR_INDEX) + " and subtype:"
                        + cursor.getInt(EventsContract.DataColumns.SUBTYPE_CURSOR_INDEX));
            }

        }
        setZoomLevel(receivedMarkers);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Sets zoom level to fit given markers into map view.
     *
     * @param markers
     *            list of all markers.
     */
    public void setZoomLevel(LinkedList<Marker> markers) {

        // With one marker the camera centres on it at zoom 10; with a null list or no markers it
        // does not move.
        if (markers != null && markers.size() == 1) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 10));
        } else if (markers != null && markers.size() > 1) {

            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (int i = 0; i < markers.size(); i++) {
                builder.include(markers.get(i).getPosition());
            }

            // Fitting waits for a layout pass because the listener needs the map view's width and
            // height.
            mapLayout.getViewTreeObserver().addOnGlobalLayoutListener(new FitBoundsOnLayoutListener(this, builder));
        }
    }

    @Override
    protected GoogleMap.InfoWindowAdapter getInfoWindowAdapter() {
        return null;
    }

    protected BitmapDescriptor getBitmapDescriptorMarker(LocationEventData eventData) {

        // The transparent background leaves only the marker view's own content visible in the
        // icon.
        IconGenerator iconGenerator = new IconGenerator(this);

        iconGenerator.setBackground(UIHelper.getDrawableProperWay(this, R.drawable.transparent_bg));
        iconGenerator.setContentView(getMarkerView(eventData));

        // The view is drawn into a bitmap once, so later changes to it do not reach the marker.
        return (BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()));
    }

    private View getMarkerView(LocationEventData eventData) {

        View view = getLayoutInflater().inflate(R.layout.map_marker, null);
        // The event's display name is used as the phone number for the contact lookup.
        Contact contact = fetchContact(eventData.getDisplayName());
        // Outgoing events are titled with the "me" string; incoming ones use the matched contact's
        // name, or the raw display name when no contact matches.
        if (!eventData.isIncoming()) {
            ((TextView) view.findViewById(R.id.map_title)).setText(getString(R.string.message_me));
        } else {
            ((TextView) view.findViewById(R.id.map_title)).setText((contact != null) ? contact.getDisplayName()
                    : eventData.getDisplayName());
        }

        ((TextView) view.findViewById(R.id.map_address)).setText(formatTime(new Date(eventData.getTimestamp())));

        setAvatar(contact, (ImageView) view.findViewById(R.id.map_marker_avatar), eventData);
        return view;
    }

    /**
     * Gives the time relative to now in minute steps, for example "5 minutes ago".
     */
    private String formatTime(Date date) {
        String ret =
                DateUtils.getRelativeTimeSpanString(date.getTime(), Calendar.getInstance().getTimeInMillis(),
                        DateUtils.MINUTE_IN_MILLIS).toString();
        return ret;
    }

    private void setAvatar(Contact contact, ImageView imageView, LocationEventData eventData) {

        // Incoming events use the contact's thumbnail and name, or a null URI and the raw display
        // name when no contact matched; outgoing events show the user's own avatar.
        if (eventData.isIncoming()) {
            if (contact != null) {
                imageView.setImageBitmap(AppImageLoader.getInstance().loadPhotoSync(contact.getThumbnailUri(),
                        getContext(), contact.getDisplayName()));
            } else {
                imageView.setImageBitmap(AppImageLoader.getInstance().loadPhotoSync(null, getContext(),
                        eventData.getDisplayName()));
            }
        } else {
            setMyOwnAvatarImage(imageView);
        }
    }

    private void setMyOwnAvatarImage(ImageView iconView) {
        String avatarUri = AvatarManager.getInstance().getMyAvatarUri();

        iconView.setImageBitmap(AppImageLoader.getInstance().loadPhotoSync(avatarUri, getContext(),
                getString(R.string.message_me)));

    }

    private Contact fetchContact(String phoneNumber) {
        return ContactsDAOProvider.getProvider().fetchByPhoneNumber(phoneNumber, false);
    }

}
