package unique.packagename.features.policies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A chat's mute as the thread list and the notifications read it back from the policies table.
 */
@RunWith(RobolectricTestRunner.class)
public class PoliciesRepositoryTest {

	@Test
	public void muteIsKeptPerChatUntilItRunsOut() {
		Policy policy = new PoliciesRepository().fetch("u1000002", 0);
		assertFalse(policy.isMuteEnabledAndValidate());
		policy.setMutePeriodId(0);
		policy.setMuteDate(new Date(System.currentTimeMillis() + 3600000));
		policy.save();

		Policy reopened = new PoliciesRepository().fetch("u1000002", 0);
		assertTrue(reopened.isMuteEnabledAndValidate());
		assertFalse(reopened.isShowNotifications());
		// the same login as a group chat id is another policy
		assertFalse(new PoliciesRepository().fetch("u1000002", 1).isMuteEnabledAndValidate());

		// a mute that has run out ends, for good
		reopened.setMuteDate(new Date(System.currentTimeMillis() - 1000));
		reopened.setmMuteButNotifications(true);
		reopened.save();
		assertFalse(new PoliciesRepository().fetch("u1000002", 0).isMuteEnabledAndValidate());
		assertEquals(0, new PoliciesRepository().fetch("u1000002", 0).getMuteDate().getTime());
		assertTrue(new PoliciesRepository().fetch("u1000002", 0).isShowNotifications());
	}
}
