package unique.packagename.contacts.groups;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of the company directory: its server id, the id of its parent group and its name.
 */
public class Group {

	private final int mId;
	private final int mParentId;
	private final String mName;
	private boolean mDefault;
	private final List<Group> mChilds = new ArrayList<Group>();

	public Group(int id, int parentId, String name) {
		mId = id;
		mParentId = parentId;
		mName = name;
	}

	public int getId() {
		return mId;
	}

	public int getParentId() {
		return mParentId;
	}

	public String getName() {
		return mName;
	}

	public boolean isDefault() {
		return mDefault;
	}

	public void setDefault(boolean isDefault) {
		mDefault = isDefault;
	}

	public void addChild(Group group) {
		mChilds.add(group);
	}

	public void removeChildrens() {
		mChilds.clear();
	}

	public List<Group> getChilds() {
		return mChilds;
	}
}
