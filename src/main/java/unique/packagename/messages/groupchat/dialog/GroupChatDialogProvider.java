/*
 * Builds the confirmation dialogs for leaving and deleting a group chat, both with the same theme
 * and the same two-button layout. Each button only forwards to the caller's DialogListener. The
 * positive button passes on the dialog and the button id, and the negative button passes nothing.
 * Builders are returned unshown, so the caller must create or show them and may still change them
 * first.
 */
package unique.packagename.messages.groupchat.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jalvatra.vippie2.R;

public class GroupChatDialogProvider {

    /**
     * Callback contract shared by both dialogs. Only onPositive receives the dialog, for example
     * so the caller can dismiss it.
     */
    public interface DialogListener {
        void onPositive(DialogInterface dialog, int which);

        void onNegative();
    }

    /**
     * The listener is captured by both click handlers and is first used on a click, so a null
     * listener only fails when a button is pressed.
     */
    public static AlertDialog.Builder getLeaveDialog(final Activity activity, final DialogListener listener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.PasswordDialogTheme)
                .setTitle(activity.getString(R.string.gc_leave_group_header))
                .setMessage(activity.getString(R.string.gc_leave_group_text))
                .setPositiveButton(activity.getString(R.string.button_leave), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositive(dialog, which);
                    }
                })
                .setNegativeButton(activity.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegative();
                    }
                });
        // Returned without show(), so nothing appears until the caller shows it.
        return dialogBuilder;
    }

    /**
     * Same as getLeaveDialog with the delete strings. activity is used only while building, not
     * inside the callbacks, so it need not be final.
     */
    public static AlertDialog.Builder getDeleteDialog(Activity activity, final DialogListener listener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.PasswordDialogTheme)
                .setTitle(activity.getString(R.string.gc_delete_group_header))
                .setMessage(activity.getString(R.string.gc_delete_group_text))
                .setPositiveButton(activity.getString(R.string.button_delete_gc), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositive(dialog, which);
                    }
                })
                .setNegativeButton(activity.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegative();
                    }
                });
        return dialogBuilder;
    }
}
