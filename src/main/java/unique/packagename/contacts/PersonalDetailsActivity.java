/*
 * Shows the user's profile details: first and last name, sex, birthday, city, country code and a
 * flag image. onCreate binds the views, then asks MyProfileProvider for the profile. It fills the
 * fields right away from the profile that call returns, and fills them again when the download
 * listener reports a newer one; errors are ignored. The flag is loaded from the app assets by
 * lower-cased country code. Callers put the login into the starting intent with setExtraLogin.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import java.io.IOException;
import java.io.InputStream;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.features.profile.IMyProfile;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.features.profile.MyProfileProvider.OnProfileListener;

public class PersonalDetailsActivity extends VippieActionBarActivity {

    private static final String TAG = "PersonalDetailsAct";
    private String mLogin;
    private TextView mFirstName;
    private TextView mSecondName;
    private TextView mGender;
    private TextView mBirthday;
    private TextView mCity;
    private TextView mCountry;
    private ImageView mFlag;

    private static final String EXTRA_LOGIN = "extra_login";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLogin = getIntent().getStringExtra(EXTRA_LOGIN);
        setContentView(R.layout.contact_info_personal_details);

        mFirstName = (TextView) findViewById(R.id.profile_first_name_val);
        mSecondName = (TextView) findViewById(R.id.profile_last_name_val);
        mGender = (TextView) findViewById(R.id.profile_sex_val);
        mBirthday = (TextView) findViewById(R.id.profile_birthday_val);
        mCity = (TextView) findViewById(R.id.profile_city_val);
        mCountry = (TextView) findViewById(R.id.contact_personal_details_country);
        mFlag = (ImageView) findViewById(R.id.contact_personal_details_flag);
        // The returned profile fills the screen at once. A later onProfileDownloaded call
        // overwrites the same fields.
        final IMyProfile profile = MyProfileProvider.fetchProfileIfNeeded(this, new OnProfileListener() {

            @Override
            public void onProfileError() {

            }

            @Override
            public void onProfileDownloaded(final IMyProfile profile) {
                setValues(profile);
            }
        }, false);

        setValues(profile);

    }

    @Override
    public String getName() {
        return getString(R.string.contact_info_personal_details);
    }

    final void setValues(final IMyProfile profile) {
        mFirstName.setText(profile.getFirstName());
        mSecondName.setText(profile.getLastName());
        mGender.setText(profile.getSex());
        mBirthday.setText(profile.getBirthdayString(this));
        mCity.setText(profile.getCity());
        mCountry.setText(profile.getCountryIso());
        try {
            // Example: country code "DE" loads the asset "flags/de.png". If the asset cannot be
            // opened, the IOException is logged and the flag is left unchanged.
            mFlag.setImageBitmap(getBitmapFromAsset(String.format("flags/%s.png", profile.getCountryIso().toLowerCase()),
                    getContext()));
        } catch (final IOException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * If open throws, istr is still null. The close call then fails inside its own catch, which
     * swallows it, and the original IOException reaches the caller. If the stream cannot be
     * decoded, decodeStream returns null and the image is cleared.
     */
    private Bitmap getBitmapFromAsset(final String strName, final Context context) throws IOException {
        final AssetManager assetManager = context.getAssets();

        InputStream istr = null;
        Bitmap bitmap = null;

        try {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
        } finally {
            try {
                istr.close();
            } catch (final Exception e) {
            }
        }
        return bitmap;

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
        // The action bar's up button closes this screen. Other items return false without being
        // handled here.
        case android.R.id.home: {
            finish();
            return true;
        }
        }
        return false;
    }

    /**
     * Stores the login under the key onCreate reads, so it must be called on the intent before the
     * activity starts.
     */
    public static void setExtraLogin(final Intent intent, final String login) {
        intent.putExtra(EXTRA_LOGIN, login);
    }
}
