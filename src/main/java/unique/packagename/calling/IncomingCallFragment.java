package unique.packagename.calling;

import android.os.Bundle;

import com.jalvatra.sip.ISipCall;

/**
 * The ringing screen of an incoming call: the call screen with its answer buttons.
 */
public class IncomingCallFragment extends CallFragment {

	public static IncomingCallFragment newInstance(ISipCall call) {
		IncomingCallFragment fragment = new IncomingCallFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("call", call);
		fragment.setArguments(bundle);
		return fragment;
	}
}
