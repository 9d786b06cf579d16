/*
 * Shows call and SMS rates for a country picked in a spinner. The spinner is preselected from the
 * SIM's country ISO code. Each selection takes the dialing prefix from the item text and asks
 * RatesProvider for rates. Provider callbacks are posted to a Handler made on the main thread,
 * where handleRates loads both list adapters. The section labels are shown only when their list
 * has entries.
 */
package unique.packagename.features.rates;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.util.Set;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.features.profile.CountryAdapter;
import unique.packagename.widget.LinearListView;

public class RatesActivity extends VippieActionBarActivity {
    private static final boolean AUTO_LOAD = true;

    private Context mContext;
    private LinearListView mCallRates;
    private LinearListView mSmsRates;
    private Spinner mCountriesSpinner;
    private ProgressBar mCountriesProgress;
    private CountryAdapter mCountriesAdapter;
    private RatesListAdapter mCallRatesAdapter;
    private RatesListAdapter mSmsRatesAdapter;
    private TextView mCallRatesLabel;
    private TextView mSmsRatesLabel;
    private RatesProvider mRatesProvider;

    /**
     * This handler is created with the activity instance on the main thread, so posted runnables
     * can touch views.
     */
    Handler mHandler = new Handler();

    int mCurrentPosition = 0;
    String mCurrentCC = "";
    /**
     * This flag is cleared once the first set of rates has been handled.
     */
    boolean firstStart = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rates_activity);
        mContext = this;

        // initRatesWidets creates the adapters that setupRatesLabels reads, so their order
        // matters.
        initRatesWidets();
        setupRatesLabels();
        setupRatesProvider();
    }

    @Override
    public String getName() {
        return getString(R.string.account_rates);
    }

    private void initRatesWidets(){
        mCallRatesLabel = (TextView) findViewById(R.id.rates_call_rates);
        mSmsRatesLabel = (TextView) findViewById(R.id.rates_sms_rates);
        mCountriesSpinner = (Spinner) findViewById(R.id.rates_country_spiner);
        mCallRates = (LinearListView) findViewById(R.id.rates_cr);
        mSmsRates = (LinearListView) findViewById(R.id.rates_sr);
        mCountriesAdapter = new CountryAdapter(this);

       mCountriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.e("RechargeActivity: on spiner item"+position);
                mCurrentPosition = position;
                // The prefix is derived from the position just stored, since
                // getChosenCountryPrefix reads mCurrentPosition.
                mCurrentCC = getChosenCountryPrefix();
                boolean autoload = firstStart && AUTO_LOAD;
                // Every selection starts a fetch, including the one triggered by
                // setCurrentCountry.
                getRates(mCurrentCC);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
               mCurrentPosition = 0;
               mCurrentCC = "";
            }
        });
        // The adapter must be set before setCurrentCountry, so that the selected position exists.
        mCountriesSpinner.setAdapter(mCountriesAdapter);
        setCurrentCountry();
        mCountriesProgress = (ProgressBar) findViewById(R.id.rates_country_progress);

        mCallRatesAdapter = new RatesListAdapter(this);
        mCallRates.setAdapter(mCallRatesAdapter);

        mSmsRatesAdapter = new RatesListAdapter(this);
        mSmsRates.setAdapter(mSmsRatesAdapter);

    }

    private void setupRatesLabels() {
        // Before any rates arrive, the adapters have no entries and getCount returns 0, so both
        // labels start hidden.
        if(mCallRatesAdapter.isEmpty()) {
            mCallRatesLabel.setVisibility(View.GONE);
        } else {
            mCallRatesLabel.setVisibility(View.VISIBLE);
        }
        if(mSmsRatesAdapter.isEmpty()) {
            mSmsRatesLabel.setVisibility(View.GONE);
        } else {
            mSmsRatesLabel.setVisibility(View.VISIBLE);
        }
    }

    final void handleRates(final RateEntries entries) {
        // The adapters take the entry lists themselves, not copies.
        mCallRatesAdapter.setEntries(entries.getCallRatesList());
        mCallRatesAdapter.notifyDataSetChanged();
        mSmsRatesAdapter.setEntries(entries.getSmsRatesList());
        mSmsRatesAdapter.notifyDataSetChanged();
        setupRatesLabels();
        firstStart = false;
    }

    private void setupRatesProvider() {
        IRatesProvider provider = new IRatesProvider() {
            @Override
            public void onRates(final RateEntries resultEntries) {
                // The callback is moved to the main-thread handler before any views are updated.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleRates(resultEntries);
                    }
                });
            }

            @Override
            public void onIsoListReady(Set<String> isoList) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

        };

        // The callback must be attached before getRates is used, or the rates have nowhere to go.
        mRatesProvider = new RatesProvider(this);
        mRatesProvider.setRatesProvider(provider);
    }

    final void getRates(String ccc) {
        // A selection that fires before setupRatesProvider has run makes no request.
        if (mRatesProvider != null) {
            mRatesProvider.provideCountryRates(ccc);
        }
    }

    final String getChosenCountryPrefix() {
        // For an item reading "Poland (+48) [PL]", "(+" is found at 7, so i becomes 9. The next
        // ")" is at 11, and substring(9, 11) returns "48".
        String chosen = mCountriesAdapter.getItem(mCurrentPosition).toString();
        int i = chosen.indexOf("(+");
        i += 2;
        int j = chosen.indexOf(")", i);
        return chosen.substring(i,j);
    }

    private void setCurrentCountry() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String cc = tm.getSimCountryIso();
        int base = findCountryPosByIso(cc);
        // The preselection raises onItemSelected, which makes the first rates request.
        mCountriesSpinner.setSelection(base, true);
    }

    /**
     * Returns 0, the first item, when the code is empty or matches nothing. Otherwise the first
     * match wins, so "pl" selects the first item containing "[PL]".
     */
    protected int findCountryPosByIso(String ccc) {
        int result = 0;
        if(!ccc.equals("")){
            for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
                if (mCountriesAdapter.getItem(i).toString().contains("[" + ccc.toUpperCase() + "]")) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }
}
