/*
 * Holds the main call panel's views, which CallBarFragment.onCreateView fills in; its speaker and
 * mic are hidden while a second call is also shown.
 */
package unique.packagename.calling;

import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;

class CallBarFragment$ViewCallPanel {

  CallBarFragment$ViewCallPanel(CallBarFragment callBarFragment)
  {
    super();
    fragment = callBarFragment;
  }

  Chronometer callTime;
  ImageView mic;
  View panel;
  ImageView reject;
  ImageView speaker;
  final CallBarFragment fragment;
}
