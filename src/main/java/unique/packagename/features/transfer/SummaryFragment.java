/*
 * Shows the number and the chosen product's two amounts once the transfer has succeeded, as the
 * last screen of the flow.
 */
package unique.packagename.features.transfer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import unique.packagename.http.HttpAction;

public class SummaryFragment extends TransferFragment {

    private TextView mNumber;
    private TextView mSrcAmount;
    private TextView mDestAmount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = setLayout(inflater, container);

        MobileTopUpActivity activity = (MobileTopUpActivity) getActivity();

        // This is the number from the lookup reply, not the text first typed.
        String number = activity.getNumber();
        // The product chosen on the amount screen must still be set, as its amounts are read
        // directly below.
        final TransferProduct selectedProduct = activity.getSelectedProduct();

        mNumber = (TextView) v.findViewById(R.id.summary_number);
        mNumber.setText(number);

        mSrcAmount = (TextView) v.findViewById(R.id.summary_src_amount);
        mSrcAmount.setText(selectedProduct.getSrcAmountFormatted());

        mDestAmount = (TextView) v.findViewById(R.id.summary_dest_amount);
        mDestAmount.setText(selectedProduct.getDestAmountFormatted());

        return v;
    }

    @Override
    public HttpAction getAction() {
        // No action, so nothing is requested from this screen.
        return null;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.transfer_summary;
    }

    @Override
    public String getName(Context context) {
        return null;
    }

}
