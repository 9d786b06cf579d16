/*
 * Lets the user type a number or fill it from a contact picker, then sends a lookup for that
 * number. Proceed normalizes the number, puts it in this fragment's action and asks the activity
 * to run it; the activity reads the reply and moves on to amount selection.
 */
package unique.packagename.features.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.http.HttpTransferLookup;
import unique.packagename.http.IHttpAction;
import unique.packagename.messages.MessageCreateActivity;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.StringUtils;

public class SelectNumberFragment extends TransferFragment {

    /**
     * Request code that onActivityResult checks to recognize the picker's result.
     */
    protected static final int PICK_NUMBER = 2;
    /**
     * Each instance has its own action, and its body is set just before the activity reads it
     * through getAction.
     */
    protected HttpTransferLookup ACTION = new HttpTransferLookup();

    EditText mNumber;
    private Button mSelectNumber;
    private Button mProceed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = setLayout(inflater, container);

        mNumber = (EditText) v.findViewById(R.id.sel_num_number);

        mSelectNumber = (Button) v.findViewById(R.id.sel_num_contacts);
        mProceed = (Button) v.findViewById(R.id.sel_num_proceed);

        mSelectNumber.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent picker_activity = MessageCreateActivity.newInstance(getContext(), ContactsFilter.ALL, false);
                // The picked address comes back through onActivityResult under the contact
                // picker's key.
                startActivityForResult(picker_activity, PICK_NUMBER);
            }
        });

        mProceed.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                MobileTopUpActivity activity = (MobileTopUpActivity) getActivity();
                // The number is normalized on proceed, so picked or typed text is sent in the same
                // form.
                String number = PhoneNumberVippie.normalizeNumber(mNumber.getText().toString(), "");

                // A null or empty result after normalization shows a toast and sends nothing.
                if (!StringUtils.isNullOrEmpty(number)) {
                    ACTION.setRequestBody(new String[] { number });
                    activity.executeAction();
                } else {
                    Toast.makeText(activity, activity.getText(R.string.sel_num_empty), Toast.LENGTH_LONG).show();
                }
            }
        });

        return v;
    }

    @Override
    public IHttpAction getAction() {
        return ACTION;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.select_number;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == PICK_NUMBER) {
            Bundle extras = data.getExtras();
            SipUri uri = (SipUri) extras.getParcelable(ContactPickerActivity.EXTRA_URI);
            if (uri != null) {
                // The address string is placed in the field as is and normalized only on proceed.
                String username = uri.getUriString();
                mNumber.setText(username);
            }
        }
    }

    @Override
    public String getName(Context context) {
        return null;
    }
}
