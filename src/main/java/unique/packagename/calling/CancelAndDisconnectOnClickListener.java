/*
 * Dialog button handler that cancels the dialog first and then calls the activity's no-argument
 * disconnect.
 */
package unique.packagename.calling;

import android.content.DialogInterface;

class CancelAndDisconnectOnClickListener implements DialogInterface.OnClickListener {
    final CallActivity activity;

    CancelAndDisconnectOnClickListener(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        activity.disconnect();
    }
}
