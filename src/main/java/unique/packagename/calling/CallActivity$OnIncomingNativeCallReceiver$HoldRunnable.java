/*
 * Runs on the UI thread when a native call goes off-hook: it switches music on hold off and then
 * puts the in-app call on hold.
 */
package unique.packagename.calling;

class CallActivity$OnIncomingNativeCallReceiver$HoldRunnable implements Runnable {

  CallActivity$OnIncomingNativeCallReceiver$HoldRunnable(CallActivity$OnIncomingNativeCallReceiver nativeCallReceiver)
  {
    super();
    receiver = nativeCallReceiver;
  }

  public void run()
  {
    receiver.activity.setPlayMusicOnHold(false);
    receiver.activity.callInitHold(true);
  }

  final CallActivity$OnIncomingNativeCallReceiver receiver;
}
