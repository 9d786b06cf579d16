/*
 * Builds the menu once, in the constructor, in the order profile, account, tell friends, settings.
 * getMenuList hands back that same mutable list on every call.
 */
package unique.packagename.menu;

import java.util.ArrayList;
import java.util.List;

public class MenuList implements IMenuList {

	private List<IMenuFragment> mMenuList;
	

	public MenuList() {
		List<IMenuFragment> menuList = new ArrayList<IMenuFragment>();
		
		menuList.add(new MenuMyProfile());
		menuList.add(new MenuAccount());
		menuList.add(new MenuTellFriends());
		menuList.add(new MenuSettings());
		
		mMenuList = menuList;
	}

	@Override
	public List<IMenuFragment> getMenuList() {
		return mMenuList;
	}
}
