/*
 * Collects ids of events to delete, star and unstar, plus thread items to archive or unarchive, in
 * public lists that callers fill directly. isEmpty is true only when all four lists are empty. The
 * two getters build new lists of the ids to mark as synced.
 */
package unique.packagename.events.sync;

import java.util.ArrayList;
import java.util.List;

public class EventsIdCollector {
	public List<Long> idsToDelete;
	public List<Long> idsToStarred;
	public List<Long> idsToUnStarred;

	public List<Item> thItems;

	public EventsIdCollector() {
		idsToDelete = new ArrayList<Long>();
		idsToStarred = new ArrayList<Long>();
		idsToUnStarred = new ArrayList<Long>();
		thItems = new ArrayList<Item>();
	}

	public static class Item {
		public static final int ACTION_ARCHIVE = 1;
		public static final int ACTION_UNARCHIVE = 2;
		int type;
		int action;
		String idStr;

		public Item(int type, int action, String idStr) {
			this.type = type;
			this.action = action;
			this.idStr = idStr;
		}
	}

	public boolean isEmpty() {
		return idsToDelete.isEmpty() && idsToStarred.isEmpty() && idsToUnStarred.isEmpty()
				&& thItems.isEmpty();
	}

	public List<Long> getMarkAsSyncedEvents() {
		// Starred ids come first, then unstarred ids. Deleted ids are not included.
		List<Long> mIds = new ArrayList<Long>(idsToStarred);
		mIds.addAll(idsToUnStarred);
		return mIds;
	}

	public List<String> getMarkAsSyncedThreads() {
		List<String> mIds;

		if (thItems.isEmpty()) {
			mIds = new ArrayList<String>();
		} else {
			mIds = new ArrayList<String>();
			// Each item adds its idStr in list order, whatever its action.
			for (Item item : thItems) {
				mIds.add(item.idStr);
			}
		}
		return mIds;
	}
}
