/*
 * Ends the call on the UI thread; OnPushCallCancelReceiver posts it when a push cancels the call.
 */
package unique.packagename.calling;

class CallActivity$OnPushCallCancelReceiver$DisconnectRunnable
    implements Runnable {

  CallActivity$OnPushCallCancelReceiver$DisconnectRunnable(CallActivity$OnPushCallCancelReceiver cancelReceiver)
  {
    super();
    receiver = cancelReceiver;
  }

  public void run()
  {
    receiver.activity.disconnect();
  }

  final CallActivity$OnPushCallCancelReceiver receiver;
}
