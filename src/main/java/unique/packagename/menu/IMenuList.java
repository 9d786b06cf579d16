package unique.packagename.menu;

import java.util.List;

/**
 * Interface to provide a list of menu items.
 */
public interface IMenuList {

	/**
	 * @return list of menu items
	 */
	public List<IMenuFragment> getMenuList();
}
