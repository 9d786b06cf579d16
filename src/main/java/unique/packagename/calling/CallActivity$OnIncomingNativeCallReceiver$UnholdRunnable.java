/*
 * The reverse of the hold runnable: once the native call ends, it switches music on hold back on
 * and takes the in-app call off hold.
 */
package unique.packagename.calling;

class CallActivity$OnIncomingNativeCallReceiver$UnholdRunnable implements Runnable {

  CallActivity$OnIncomingNativeCallReceiver$UnholdRunnable(CallActivity$OnIncomingNativeCallReceiver nativeCallReceiver)
  {
    super();
    receiver = nativeCallReceiver;
  }

  public void run()
  {
    receiver.activity.setPlayMusicOnHold(true);
    receiver.activity.callInitHold(false);
  }

  final CallActivity$OnIncomingNativeCallReceiver receiver;
}
