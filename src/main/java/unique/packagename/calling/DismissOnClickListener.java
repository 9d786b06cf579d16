/*
 * Dialog button handler that dismisses the dialog; unlike the other listeners here it holds no
 * activity.
 */
package unique.packagename.calling;

import android.content.DialogInterface;

final class DismissOnClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
