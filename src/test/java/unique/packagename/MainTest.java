/*
 * A Robolectric test that starts the launcher activity with no registered user and checks that the
 * first screen it starts is the sign-up welcome screen.
 */
package unique.packagename;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import unique.packagename.registration.signup.WelcomeActivity;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void newUserLandsOnWelcome() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() drives the activity through create, start and resume before the test looks at
		// what it started.
		Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
		// This advances the paused main looper's clock by 2 s, so messages that Main posted with a
		// delay get to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		Intent next = shadowOf(main).getNextStartedActivity();
		// Only the class name is compared, because the started intent is recorded and not
		// launched.
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
	}
}
