package unique.packagename.rlmi;

import unique.packagename.sip.PresenceInfo;

/**
 * Holds the presence given for a login nothing is known about.
 */
public class RlmiPresenceManager {

	public static final PresenceInfo NULL_PRESENCE_INFO = new PresenceInfo();
}
