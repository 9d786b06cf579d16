/*
 * Intro page 1: its number selects the first dots image and the end label in the base class, and
 * it loads the intro_page1 URL.
 */
package unique.packagename.registration.intro.web;

import android.content.Context;

import com.jalvatra.vippie2.R;

public class FreeCallFragment extends IntroFragment {

    @Override
    public int getPageNumber() {
        return 1;
    }

    @Override
    public String getPageUrl() {
        return getString(R.string.intro_page1);
    }

    @Override
    public String getName(Context context) {
        return null;
    }

}
