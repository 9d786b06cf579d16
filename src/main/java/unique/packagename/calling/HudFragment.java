/*
 * Shows WebRTC statistics reports as text, one report per line, in a single TextView created with
 * the view.
 */
package unique.packagename.calling;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.webrtc.StatsReport;

/**
 * The statistics overlay of the call screen.
 */
public class HudFragment extends Fragment {

	private TextView mStats;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mStats = new TextView(getActivity());
		return mStats;
	}

	public void updateEncoderStatistics(StatsReport[] reports) {
		// Reports that arrive before the view exists are dropped.
		if (mStats == null) {
			return;
		}
		StringBuilder text = new StringBuilder();
		for (StatsReport report : reports) {
			text.append(report).append('\n');
		}
		mStats.setText(text);
	}
}
