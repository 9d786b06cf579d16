/*
 * Intro page 3: it falls to the default third dots image and the next label, and it loads the
 * intro_page3 URL.
 */
package unique.packagename.registration.intro.web;

import android.content.Context;

import com.jalvatra.vippie2.R;

public class RateFragment extends IntroFragment {

    @Override
    public int getPageNumber() {
        return 3;
    }

    @Override
    public String getPageUrl() {
        return getString(R.string.intro_page3);
    }

    @Override
    public String getName(Context context) {
        return null;
    }

}
