package unique.packagename.features.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import unique.packagename.events.data.LocationEventData;

/**
 * J40: from the chat's picker "location" the map opens in pick mode, goes to the user's GPS fix and puts a marker
 * there; "send" hands the marker and zoom back, and the chat's location message carries that point.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	@Test
	public void sendsTheMarkerPutOnMyLocation() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.2297);
		fix.setLongitude(21.0122);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		// as the chat's startLocationIntent starts it
		Intent start = new Intent(context, MapActivity.class).putExtra("intent_markers", true);
		MapActivity activity = Robolectric.buildActivity(MapActivity.class, start).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		activity.findViewById(R.id.map_goButton).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Bundle extras = shadowOf(activity).getResultIntent().getExtras();
		List<VippieMark> markers = (List<VippieMark>) extras.get("intent_markers");
		assertEquals(1, markers.size());
		assertTrue(extras.getFloat("intent_zoom") > 2);
		// the chat turns the result into the location message
		String body = GeolocationManager.buildLocationMessage(GeolocationManager.createLocationInJsonFormat(markers,
				extras.getFloat("intent_zoom"), extras.getString("intent_place_name"), extras.getString("intent_place_url"),
				extras.getString("intent_place_address")));
		assertTrue(body, body.startsWith("~[LOC J:'"));
		LocationEventData message = LocationEventData.newOutgoingMessage(new SipUri("+447700900555").buildFormattedUri(), body);
		assertEquals(52.2297, message.getLatitude(), 1e-4);
		assertEquals(21.0122, message.getLongitude(), 1e-4);
	}
}
