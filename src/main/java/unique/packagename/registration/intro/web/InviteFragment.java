/*
 * Intro page 2: its number selects the second dots image and the next label, and it loads the
 * intro_page2 URL.
 */
package unique.packagename.registration.intro.web;

import android.content.Context;

import com.jalvatra.vippie2.R;

public class InviteFragment extends IntroFragment {

    @Override
    public int getPageNumber() {
        return 2;
    }

    @Override
    public String getPageUrl() {
        return getString(R.string.intro_page2);
    }

    @Override
    public String getName(Context context) {
        return null;
    }

}
