/*
 * One deep-link handler: a prefix to match and an action to run.
 */
package unique.packagename.util;

import android.app.Activity;

interface DeepLinksHandler$LinkAction {
   void execute(Activity activity, String action);

   String getName();
}
