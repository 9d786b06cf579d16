/*
 * Dialog button handler that disconnects through the activity without cancelling or dismissing the
 * dialog itself.
 */
package unique.packagename.calling;

import android.content.DialogInterface;

class DisconnectOnClickListener implements DialogInterface.OnClickListener {
    final CallActivity activity;

    DisconnectOnClickListener(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        activity.disconnect();
    }
}
