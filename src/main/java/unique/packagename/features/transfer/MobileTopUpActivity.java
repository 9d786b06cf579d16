/*
 * Runs the top-up flow as a chain of screens held in one container: number entry, amount choice,
 * confirmation and summary. It keeps the state the screens share: the number and lookup result
 * from the server, the product list and the chosen product. executeAction shows a progress dialog,
 * runs whichever action the current screen returns, and chooses how to read the reply by that
 * screen's type. The lookup must finish before the amount screen reads the products, and a product
 * must be chosen before the confirm and summary screens read it.
 */
package unique.packagename.features.transfer;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;

public class MobileTopUpActivity extends VippieActionBarActivity {

    /**
     * Holds the phone number as returned by the lookup reply, which replaces the typed value on
     * later screens.
     */
    String mNumber = "";
    /**
     * The "result" object of the lookup reply; the confirm screen reads country name and operator
     * id from it.
     */
    JSONObject mResponse = null;
    String mOperatorId = "";

    private FragmentManager mFragmentManager;
    private static final int mContainerId = R.id.transfer_fragment_placeholder;

    ArrayList<TransferProduct> mProducts;

    ProgressDialog mProgress;

    /**
     * Decides both which action executeAction runs and how its reply is read.
     */
    TransferFragment mCurrentFragment;

    private TransferProduct mSelectedProduct = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer);

        mFragmentManager = getSupportFragmentManager();
        // The flow always starts at number entry.
        showFragment(new SelectNumberFragment());
    }

    @Override
    protected void onPause() {
        // The dialog is dismissed here when the activity is finishing, and otherwise in
        // onDestroy, so an open dialog never outlives it.
        if (isFinishing() && mProgress != null) {
            mProgress.dismiss();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mProgress != null) {
            mProgress.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public String getName() {
        return getString(R.string.account_mobile_top_up);
    }

    public void showFragment(TransferFragment fragement) {
        // Set before the commit, so a reply handled right after sees the new screen even while the
        // transaction is pending.
        mCurrentFragment = fragement;
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // Allowing state loss lets a reply that arrives after the activity saved its state still
        // switch screens, though that switch can be lost on restore.
        transaction.replace(mContainerId, fragement).commitAllowingStateLoss();
    }

    protected void executeAction() {
        // A new dialog is made for each request, replacing the stored reference.
        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getString(R.string.msg_loading));
        mProgress.show();
        // The action is taken from the current screen when the request starts.
        IHttpAction action = mCurrentFragment.getAction();
        new HttpRequestAsyncTask(this) {

            @Override
            public void onResponseResult(HttpActionResponse response) {

                // The dialog is closed first, whatever the outcome.
                MobileTopUpActivity.this.mProgress.dismiss();
                Log.d("RESPONSE " + response.getStatus());
                if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
                    try {
                        // Only the first result string is parsed.
                        JSONObject responseJson = new JSONObject(response.getResults()[0]);

                        // Replies are routed by the screen that is current when they arrive; with
                        // any other screen current, an OK reply changes nothing.
                        if (MobileTopUpActivity.this.mCurrentFragment instanceof SelectNumberFragment) {
                            // Results from request for amounts

                            JSONObject results = responseJson.getJSONObject("result");

                            // Number and operator id are stored before the amounts are parsed, so
                            // a parse error midway leaves them updated, the product list partly
                            // filled and the screen unchanged.
                            mNumber = results.getString("phoneNumber");
                            mOperatorId = results.getString("operatorId");
                            mProducts = new ArrayList<TransferProduct>();

                            JSONArray amounts = results.getJSONArray("amounts");
                            for (int i = 0; i < amounts.length(); i++) {
                                // Each amount is read as a string and parsed as its own JSON
                                // object.
                                JSONObject price = new JSONObject(amounts.getString(i));
                                mProducts.add(new TransferProduct(price));
                            }
                            mResponse = results;
                            showFragment(new SelectAmountFragment());

                        } else if (MobileTopUpActivity.this.mCurrentFragment instanceof ConfirmDetailsFragment) {
                            // Results from request to transfer

                            boolean success = responseJson.optBoolean("result");

                            if (success) {
                                showFragment(new SummaryFragment());
                            } else {
                                Toast.makeText(MobileTopUpActivity.this,
                                        MobileTopUpActivity.this.getString(R.string.summary_failed), Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    } catch (JSONException e) {
                        // Parse errors are only logged, so the user stays on the current screen.
                        Log.e(e);
                    }
                } else {
                    // Any status other than OK, from either request, shows the same failure toast.
                    Toast.makeText(MobileTopUpActivity.this,
                            MobileTopUpActivity.this.getString(R.string.transfer_failed), Toast.LENGTH_LONG).show();
                }
            }
        }.execute(new IHttpAction[] { action });
    }

    public ArrayList<TransferProduct> getProducts() {
        return mProducts;
    }

    protected String getNumber() {
        return mNumber;
    }

    protected TransferProduct getSelectedProduct() {
        return mSelectedProduct;
    }

    protected void setSelectedProduct(TransferProduct product) {
        this.mSelectedProduct = product;
    }

    public JSONObject getResponse() {
        return mResponse;
    }

}
