/*
 * Base for pickers that show several pages in tabs. Subclasses supply a list of PageConfig entries
 * through getPagesConfig, which onCreate stores. The adapter reads each tab's fragment, title and
 * icon from that stored list by position, and the tab strip shows them.
 */
package unique.packagename.messages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;

import com.astuetzC.PagerSlidingTabStrip;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.IVippieFragment;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.ui.TypefaceSpan;

public abstract class ShareForwardActivityAbstract extends VippieActionBarActivity {
    private List<IVippieFragment> mPages;
    List<PageConfig> mPagesConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forward_picker);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        PagerSlidingTabStrip pagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        getSupportActionBar().setElevation(0);

        // getPagesConfig is called once; the adapter reads this stored list, so its order fixes
        // tab order.
        mPagesConfig = getPagesConfig();
        mPages = new ArrayList<>();
        for (PageConfig page : mPagesConfig) {
            mPages.add(page.getPage());
        }
        PickerTabsPagerAdapter pagerAdapter = new PickerTabsPagerAdapter(this, getSupportFragmentManager());
        // A limit of size minus one keeps every page alive while swiping, e.g. three pages keep
        // two off screen.
        viewPager.setOffscreenPageLimit(mPagesConfig.size() - 1);
        viewPager.setAdapter(pagerAdapter);
        pagerSlidingTabStrip.setViewPager(viewPager);
    }

    public abstract List<PageConfig> getPagesConfig();


    /**
     * Pages are copied out of the config list in the same order as the tabs.
     */
    public List<IVippieFragment> getPages() {
        return mPages;
    }

    @Override
    public String getName() {
        return getString(R.string.forward_contact_pick_title);
    }

    public static class PageConfig{
        private IVippieFragment page;
        private int titleId, iconId;
        final ShareForwardActivityAbstract activity;

        public PageConfig(final ShareForwardActivityAbstract activity, final IVippieFragment page, final int titleId, final int iconId){
            this.activity = activity;
            this.page = page;
            this.titleId = titleId;
            this.iconId = iconId;
        }

        public IVippieFragment getPage() {
            return page;
        }

        public int getTitleId() {
            return titleId;
        }

        public int getIconId() {
            return iconId;
        }

    }

    static class PickerTabsPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {
        final ShareForwardActivityAbstract activity;

        PickerTabsPagerAdapter(final ShareForwardActivityAbstract activity, FragmentManager fm) {
            super(fm);
            this.activity = activity;
        }

        @Override
        public Fragment getItem(int position) {
            // Each configured page must also be a Fragment, or this cast fails.
            return (Fragment) activity.mPagesConfig.get(position).getPage();
        }

        @Override
        public int getCount() {
            return activity.mPagesConfig.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            SpannableString spannableString = new SpannableString(activity.getString(activity.mPagesConfig.get(position).getTitleId()));
            // Applies the custom font span across the whole title, start 0 to its length.
            spannableString.setSpan(new TypefaceSpan(), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            return spannableString;
        }

        @Override
        public int getPageIconResId(int position) {
            return activity.mPagesConfig.get(position).getIconId();
        }
    }
}
