/*
 * Shows a mute dialog with a list of mute periods and a notification checkbox. The list and
 * checkbox listeners record their choices in fields, and callers read these through the getters.
 * Both buttons pass their button index to the registered listener and then dismiss. The listener
 * is cleared on dismiss, cancel and destroy, so it must be set before each showing.
 */
package unique.packagename.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;

import com.jalvatra.vippie2.R;

public class MuteDialogFragment extends DialogFragment {
    /**
     * Holds the position of the tapped row, or stays -1 if the user presses a button without
     * tapping any row, so callers must handle -1.
     */
    int                     selectedPeriod     = -1;
    boolean                 isShowNotification = false;
    OnMuteDialogClickListener mListener;

    public MuteDialogFragment() {
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.mute_chat_label).setPositiveButton(R.string.button_ok, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is called before dismiss(), because dismissing runs onDismiss,
                // which clears mListener. Both buttons share this path, so callers tell OK from
                // Cancel by which (BUTTON_POSITIVE or BUTTON_NEGATIVE).
                if (mListener != null) {
                    mListener.onButtonClick(which);
                }
                dismiss();
            }
        })
        .setNegativeButton(R.string.button_cancel, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onButtonClick(which);
                }
                dismiss();
            }
        });

        View view = getActivity().getLayoutInflater().inflate(R.layout.mute_dialog, null);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.mute_diaog_list_row, getActivity().getResources().getStringArray(R.array.mute_types)));
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes the mute_types string array; for example, tapping the second
                // row stores 1.
                selectedPeriod = position;
            }
        });

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isClicked) {
                isShowNotification = isClicked;
            }
        });

        builder.setView(view);

        return builder.create();
    }

    public int getSelectedPeriod() {
        return selectedPeriod;
    }

    public boolean isShowNotifications() {
        return isShowNotification;
    }

    public void setOnMuteDialogClickListener(OnMuteDialogClickListener l) {
        mListener = l;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // After this, a later button press reaches no listener until setOnMuteDialogClickListener
        // is called again.
        mListener = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
    }

    public interface OnMuteDialogClickListener {
        void onButtonClick(int which);
    }
}
