/*
 * Base fragment that inflates the layout its subclass names in getLayoutID, without attaching it
 * to the container, and exposes the subclass's IHttpAction through getAction.
 */
package unique.packagename.features.transfer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import unique.packagename.VippieFragment;
import unique.packagename.http.IHttpAction;

public abstract class TransferFragment extends VippieFragment {
	
	abstract protected int getLayoutID();
	
	protected View setLayout(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(getLayoutID(), container, false);
    }
	
	abstract public IHttpAction getAction();

}
