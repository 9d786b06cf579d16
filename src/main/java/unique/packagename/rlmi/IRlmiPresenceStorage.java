package unique.packagename.rlmi;

import java.util.Map;

import unique.packagename.sip.PresenceInfo;

/**
 * Keeps the last known presence of each login.
 */
public interface IRlmiPresenceStorage {

	/**
	 * Never null: an unknown login gives RlmiPresenceManager.NULL_PRESENCE_INFO.
	 */
	PresenceInfo getPresenceInfo(String login, long contactId);

	void storePresenceInfo(Map<String, PresenceInfo> presences);
}
