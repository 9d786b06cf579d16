package unique.packagename.menu;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * A menu entry: title, icon, a fragment that may be null, and a click action. Every item shown
 * here returns null from getFragment.
 */
public interface IMenuFragment {
	/**
	 * @param resources used to retrieve strings from res file
	 * @return title of the object
	 */
	public String getTitle(Resources resources);
	
	/**
	 * Get resource ID for icon
	 * 
	 * @return icon resource ID
	 */
	public int getIconId();
	
	/**
	 * @return the fragment to be shown in main screen
	 */
	public Fragment getFragment();
	
	/**
	 * This method is called when the item is clicked by the client
	 * @param activity current activity
	 */
	public void performAction(FragmentActivity activity);
}
