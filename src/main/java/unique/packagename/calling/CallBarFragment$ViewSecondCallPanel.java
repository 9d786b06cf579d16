/*
 * Holds the second call panel's views, which onCreateView fills in. Its name, avatar and button
 * listeners are rebound to the call without the 88881 prefix each time the calls map changes.
 */
package unique.packagename.calling;

import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

class CallBarFragment$ViewSecondCallPanel {

  CallBarFragment$ViewSecondCallPanel(CallBarFragment callBarFragment)
  {
    super();
    fragment = callBarFragment;
  }

  ImageView acceptAudioBtn;
  ImageView acceptVideoBtn;
  ImageView avatar;
  Chronometer callTime;
  View controlPanel;
  TextView displayName;
  ImageView mic;
  View panel;
  ImageView rejectBtn;
  ImageView speaker;
  final CallBarFragment fragment;
}
