/*
 * Dialog button handler whose click does nothing, so only the dialog's own default button handling
 * applies.
 */
package unique.packagename.calling;

import android.content.DialogInterface;

class EmptyOnClickListener implements DialogInterface.OnClickListener {
    final CallActivity activity;

    EmptyOnClickListener(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
    }
}
