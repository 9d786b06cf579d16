/*
 * Shows the number and the selected product's two amounts for a last check before the transfer.
 * Confirm fills the transfer request from the activity's state and asks the activity to run it;
 * the activity then reads this fragment's action and handles the reply. Back returns to amount
 * selection.
 */
package unique.packagename.features.transfer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.json.JSONObject;

import unique.packagename.http.HttpTransferDo;
import unique.packagename.http.IHttpAction;

public class ConfirmDetailsFragment extends TransferFragment {

    /**
     * One static action is shared by all instances, so its request body is whatever the latest
     * confirm click set.
     */
    protected static final HttpTransferDo ACTION = new HttpTransferDo();

    private TextView mNumber;
    private TextView mSrcAmount;
    private TextView mDestAmount;

    private View mConfirm;
    private View mBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = setLayout(inflater, container);

        final MobileTopUpActivity activity = (MobileTopUpActivity) getActivity();

        String number = activity.getNumber();
        // The activity must already hold a selected product, which the amount screen sets before
        // opening this one.
        final TransferProduct selectedProduct = activity.getSelectedProduct();

        mNumber = (TextView) v.findViewById(R.id.summary_number);
        mNumber.setText(number);

        mSrcAmount = (TextView) v.findViewById(R.id.summary_src_amount);
        mSrcAmount.setText(selectedProduct.getSrcAmountFormatted());

        mDestAmount = (TextView) v.findViewById(R.id.summary_dest_amount);
        mDestAmount.setText(selectedProduct.getDestAmountFormatted());

        mConfirm = v.findViewById(R.id.confirm);
        mConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                JSONObject data = activity.getResponse();
                TransferProduct product = activity.getSelectedProduct();
                // The body order is number, country name and operator id from the stored lookup
                // result, then product id.
                ACTION.setRequestBody(new String[] { activity.getNumber(), data.optString("countryName"),
                        data.optString("operatorId"), product.id });
                // The activity runs the action this fragment returns from getAction, so the body
                // must be set before this call.
                activity.executeAction();
            }
        });

        mBack = v.findViewById(R.id.back);
        mBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new amount screen is built, so its list starts with no row checked.
                activity.showFragment(new SelectAmountFragment());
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
        return R.layout.confirm_details_summary;
    }

    @Override
    public String getName(Context context) {
        return null;
    }
}
