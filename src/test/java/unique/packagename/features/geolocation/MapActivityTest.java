/*
 * A location-sharing round trip runs inside Robolectric. A GPS fix is stubbed in the shadow
 * location manager, and the map is reached from the chat's attachment actions; its result is
 * handed back to the chat by hand. The test then polls Bob's SIP agent for the sent message and
 * parses its location tag the way a receiving app would. Last, it opens the map from the chat row
 * and from the contact's recent locations, and checks that both put the same point on screen.
 */
package unique.packagename.features.geolocation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import javax.sip.message.Request;

import stubs.sip.SipUserAgent;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.messages.MessagesFragmentActivity;

/**
 * In a chat the picker's "location" opens the map in pick mode; it goes to the user's GPS fix and puts a
 * marker there; "send" gives the chat a location message for that point, which the buddy gets; its row opens
 * the map on it. The chat's options show its recent locations on one map.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	private RegisteredUser mUser;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
	}

	@After
	public void tearDown() {
		mUser.close();
	}

	@Test
	public void sendsTheMarkerPutOnMyLocationAndShowsItAmongRecentOnes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Android only lets an app read a fine location after this permission is granted, so
		// without it the map never gets the fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.2297);
		fix.setLongitude(21.0122);
		fix.setTime(System.currentTimeMillis());
		// With the provider enabled and a last-known fix stored, a last-known lookup returns this
		// point before any live update arrives.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		SipUserAgent bob = mUser.buddy("48600100300", "bobpw");
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		mUser.syncContacts();
		MessagesFragmentActivity chat = RegisteredUser.openChat(mUser.launch(), R.id.messages_new_free_msg, "Bob");

		shadowOf(chat).clickMenuItem(R.id.action_messages_attachment);
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView actions = (RecyclerView) chat.findViewById(R.id.list);
		// A RecyclerView creates its child views only during layout, so without measure and layout
		// getChildAt would return null.
		actions.measure(1080, 1920);
		actions.layout(0, 0, 1080, 1920);
		// Child 3 is the fourth attachment action, the one that opens the map.
		actions.getChildAt(3).performClick(); // location
		MapActivity map = AppFlow.next(MapActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(lm).simulateLocation(fix);
		// simulateLocation delivers the fix to registered listeners; idling five seconds of looper
		// time runs any tasks posted with delays up to that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		map.findViewById(R.id.map_goButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		// Robolectric does not return results on its own, so the map's result intent is passed to
		// the chat as the answer to the intent the chat started.
		shadowOf(chat).receiveResult(shadowOf(chat).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(map).getResultIntent());

		// A one-element array lets the lambda store the body, since captured locals must be
		// effectively final.
		String[] body = new String[1];
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Request got = bob.awaitRequest(Request.MESSAGE, 0);
			return got != null && (body[0] = new String(got.getRawContent(), "UTF-8")).contains("~[LOC J:'");
		});
		// what the buddy's app reads from it
		LocationEventData message = LocationEventData.newOutgoingMessage(new SipUri("+48600100200").buildFormattedUri(),
				body[0].substring(body[0].indexOf("~[LOC")));
		// The 1e-4 degree tolerance allows for rounding of the coordinates in the message text.
		assertEquals(52.2297, message.getLatitude(), 1e-4);
		assertEquals(21.0122, message.getLongitude(), 1e-4);

		// its row in the chat opens the map on that point
		ListView thread = (ListView) chat.findViewById(android.R.id.list);
		thread.performItemClick(thread.getChildAt(1), 1, thread.getItemIdAtPosition(1)); // under today's date row
		MapActivity shown = AppFlow.next(MapActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(52.2297, shown.receivedMarkers.get(0).getPosition().latitude, 1e-4);

		shadowOf(chat).clickMenuItem(R.id.action_messages_edit);
		ContactInfoActivity options = AppFlow.next(ContactInfoActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		options.findViewById(R.id.contact_info_recent_location_button).performClick();
		MapActivityMultiMarkers recent = AppFlow.next(MapActivityMultiMarkers.class);
		// The recent-locations map fills its marker list later, so the test waits until it is set
		// before counting.
		AppFlow.waitFor(() -> recent.receivedMarkers != null);
		assertEquals(1, recent.receivedMarkers.size());
		// With a single marker, the camera is expected to centre on that one point.
		assertEquals(52.2297, recent.mMap.getCameraPosition().target.latitude, 1e-4);
	}
}
