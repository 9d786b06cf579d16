/*
 * Dialog button handler that only cancels the dialog; the stored activity is never used by the
 * click.
 */
package unique.packagename.calling;

import android.content.DialogInterface;

class CancelOnClickListener implements DialogInterface.OnClickListener {
    final CallActivity activity;

    CancelOnClickListener(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
