package unique.packagename;

import android.content.Context;

/**
 * A fragment that names itself; hosts use the name as the screen title.
 */
public interface IVippieFragment {

	String getName(Context context);
}
