/*
 * Lists the products found by the lookup for the number, allowing one to be checked. Confirm
 * stores the checked product in the activity and opens the confirmation screen. This screen sends
 * no request itself.
 */
package unique.packagename.features.transfer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import unique.packagename.http.HttpAction;

public class SelectAmountFragment extends TransferFragment {

    private ImageView mFlag;
    private TextView mNumber;
    ListView mList;
    private Button mConfirm;

    @Override
    public HttpAction getAction() {
        // No action, since executeAction is never called from this screen.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = setLayout(inflater, container);

        mFlag = (ImageView) v.findViewById(R.id.sel_amnt_flag);

        mNumber = (TextView) v.findViewById(R.id.sel_amnt_number);
        mNumber.setText(((MobileTopUpActivity) getActivity()).getNumber());

        mList = (ListView) v.findViewById(R.id.sel_amnt_list);
        // Single-choice mode makes the list track one checked position; the Checkable rows show it
        // on their radios.
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        AmountsListAdapter adapter = new AmountsListAdapter(getActivity());
        // The adapter gets the activity's list itself, so a checked position indexes the same list
        // below.
        adapter.setEntries(((MobileTopUpActivity) getActivity()).getProducts());
        mList.setAdapter(adapter);

        mConfirm = (Button) v.findViewById(R.id.sel_amnt_confirm);
        mConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                MobileTopUpActivity activity = (MobileTopUpActivity) getActivity();

                int selected = SelectAmountFragment.this.mList.getCheckedItemPosition();
                // With nothing checked, a click does nothing.
                if (selected != ListView.INVALID_POSITION) {
                    // The position maps straight to the product because the adapter shows this
                    // list in order.
                    TransferProduct product = activity.getProducts().get(selected);
                    activity.setSelectedProduct(product);
                    activity.showFragment(new ConfirmDetailsFragment());
                }
            }
        });

        return v;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.select_amount;
    }

    @Override
    public String getName(Context context) {
        return null;
    }

}
