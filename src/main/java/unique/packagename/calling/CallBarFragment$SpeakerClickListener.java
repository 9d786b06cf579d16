/*
 * Both panels' speaker buttons share this listener; each tap calls changeSpeaker, and the buttons'
 * selected state is set by onSpeakerChanged rather than here.
 */
package unique.packagename.calling;

import android.view.View;

class CallBarFragment$SpeakerClickListener implements
    android.view.View.OnClickListener {

  CallBarFragment$SpeakerClickListener(CallBarFragment callBarFragment)
  {
    super();
    fragment = callBarFragment;
  }

  public void onClick(View view)
  {
    fragment.mCallEvents.changeSpeaker();
  }

  final CallBarFragment fragment;
}
