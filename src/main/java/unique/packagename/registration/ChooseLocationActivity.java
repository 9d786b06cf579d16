/*
 * Screen where the user picks a service region before logging in. onCreate sets the layout and
 * action bar, then fills the spinner from a regions string array. The default row comes from the
 * stored region ISO when one exists, otherwise from the SIM country. Pressing the agree view
 * stores the chosen region ISO in upper case together with a fixed web server URL and an empty
 * provisioning URL, resets the server provider and starts the login activity.
 */
package unique.packagename.registration;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.registration.fragment.SingleActivityLogin;
import unique.packagename.settings.SettingsEditor;

public class ChooseLocationActivity extends VippieActionBarActivity {

    private Spinner mRegionSpinner;
    private CountryAdapter mRegionAdapter;

    private TextView mAgree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_choose_location);

        setupActionBar();
        setupOnclicks();
    }

    @Override
    protected boolean isActivityInScopeOfRegisteredUser() {
        return false;
    }

    @Override
    protected void setupActionBar() {
        // The title is set only when an action bar exists, because setActionBarTitle itself does
        // not check for one.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            setActionBarTitle(getName());
        }
    }

    @Override
    public String getName() {
        return getString(R.string.app_name);
    }

    @Override
    public void setActionBarTitle(String title) {
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    private void setupOnclicks() {
        mRegionSpinner = (Spinner) findViewById(R.id.registration_region_spiner);
        mRegionAdapter = new RegionsAdapter(this);
        mRegionSpinner.setAdapter(mRegionAdapter);
        // The default row is chosen right after the adapter is attached, since setSelection needs
        // the rows in place.
        selectedRegionByDefault();

        mAgree = (TextView) findViewById(R.id.agree_location);
        mAgree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Region settings are saved before the login activity starts, so the new server
                // values are already committed when it runs.
                storeRegionApiUrl(getRegionIsoFromSpinner());
                startAuthenticationActivity();
            }
        });
    }

    final void startAuthenticationActivity() {
        startActivity(SingleActivityLogin.newInstanceLoginViaLogin(this));
    }

    final String getRegionIsoFromSpinner() {
        // Converts the selected label back to an ISO code through the adapter.
        return mRegionAdapter.getCountryIsoFromLabel((String) mRegionSpinner.getSelectedItem());
    }

    final void storeRegionApiUrl(String isoCountryCode) {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        // Stored in upper case; selectedRegionByDefault compares it to the regions_iso entries
        // case-sensitively.
        editor.setSetting("region_iso", isoCountryCode.toUpperCase());
        editor.setSetting("web_server_url", "https://wa.service.example");
        editor.setSetting("provisioning_server_url", "");
        editor.commit();
        // The reset runs after the commit, once the new URLs are persisted.
        VippieApplication.getWAServersProvider().reset();
    }

    private void selectedRegionByDefault() {
        String regionIso = VippieApplication.getSettings().getRegionIso();
        if (!TextUtils.isEmpty(regionIso)) {
            // Relies on regions_iso being index-aligned with the regions array the adapter loads;
            // the first exact match is selected, and with no match the spinner keeps its current
            // row.
            String[] regionsCountriesISOs = getResources().getStringArray(R.array.regions_iso);
            for (int i = 0; i < regionsCountriesISOs.length; i++) {
                if (regionsCountriesISOs[i].equals(regionIso)) {
                    mRegionSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String countryIso = tm.getSimCountryIso();
            // No SIM country or no matching row gives 0, the first region.
            int countryPos = findCountryPosByIso(countryIso);
            mRegionSpinner.setSelection(countryPos, true);
        }
    }

    protected int findCountryPosByIso(String countryIso) {
        if (!countryIso.equals("")) {
            for (int i = 0; i < mRegionAdapter.getCount(); i++) {
                String countryName = mRegionAdapter.getItem(i).toString();
                // The code is upper-cased so a lowercase SIM ISO such as "pl" matches a "[PL]"
                // label.
                if (countryName.contains("[" + countryIso.toUpperCase() + "]")) {
                    return i;
                }
            }
        }
        return 0;
    }

    class RegionsAdapter extends CountryAdapter {

        public RegionsAdapter(Context context) {
            super(context);
        }

        @Override
        protected void loadEntries(Context context) {
            try {
                // A missing array leaves an empty list instead of failing the screen.
                mEntries = context.getResources().getStringArray(R.array.regions);
            } catch (Resources.NotFoundException e) {
                Log.w("RegistrationActivity error loading country spiner entries: " + e);
                mEntries = new String[0];
            }
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when given; the text is cleaned by prepareCountryName while
            // the flag is chosen from the raw label.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item, null);
            }
            String label = (String) getItem(position);
            ((TextView) convertView.findViewById(R.id.label)).setText(prepareCountryName(label));
            updateFlag(convertView, label);

            return convertView;
        }
    }


}
