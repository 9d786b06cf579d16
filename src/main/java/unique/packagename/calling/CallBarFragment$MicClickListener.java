/*
 * Toggles microphone mute: it reads the current state, sets the opposite, and marks both panels'
 * mic buttons as selected when muted so they stay in step.
 */
package unique.packagename.calling;

import android.view.View;

class CallBarFragment$MicClickListener implements
    android.view.View.OnClickListener {

  CallBarFragment$MicClickListener(CallBarFragment callBarFragment)
  {
    super();
    fragment = callBarFragment;
  }

  public void onClick(View view)
  {
    boolean mute = !fragment.mCallEvents.isMicrophoneMute();
    fragment.mCallEvents.setMicrophoneMute(mute);
    fragment.viewMainPanel.mic.setSelected(mute);
    fragment.viewSecondPanel.mic.setSelected(mute);
  }

  final CallBarFragment fragment;
}
