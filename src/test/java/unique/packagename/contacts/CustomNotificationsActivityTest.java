package unique.packagename.contacts;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.VibrationPreference;

import static org.robolectric.Shadows.shadowOf;

/**
 * J54: a chat's custom notifications (opened from its options): the vibration picked for its messages shows as the
 * summary and is kept in the chat's policy when the screen closes; other chats keep theirs.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomNotificationsActivityTest {

	@Test
	public void messageVibrationIsKeptForThatChat() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomNotificationsActivity.class);
		Policy.FetchValues.addPolicyFetchValues(intent, new Policy.FetchValues("u1000002", 0));
		CustomNotificationsActivity activity = Robolectric.buildActivity(CustomNotificationsActivity.class, intent).setup().get();

		// what the list dialog does on the user's pick
		ListPreference vibration = (ListPreference) activity.getPreferenceScreen().findPreference("custom_notifications_message_vibration");
		vibration.setValue(VibrationPreference.Type.TYPE_LONG.getStringValue());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(vibration.getEntry(), vibration.getSummary());
		activity.finish();

		assertEquals(VibrationPreference.Type.TYPE_LONG, new PoliciesRepository().fetch("u1000002", 0).getMessageVibrateType());
		assertEquals(VibrationPreference.Type.TYPE_DEFAULT, new PoliciesRepository().fetch("u1000003", 0).getMessageVibrateType());
	}
}
