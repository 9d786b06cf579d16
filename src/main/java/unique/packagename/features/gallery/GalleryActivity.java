/*
 * Shows a chat's shared content in three swipeable tabs, media, documents and links, under a tab
 * strip. The launching intent carries the contact number and a ChatType extra. The pager adapter
 * builds the three fragments once, in its constructor, and picks free-chat or group-chat event
 * filters by that ChatType.
 */
package unique.packagename.features.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;

import com.astuetzC.PagerSlidingTabStrip;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;

import unique.packagename.IVippieFragment;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.messages.threads.EventTypeFilter;
import unique.packagename.messages.threads.EventsFragment;
import unique.packagename.ui.TypefaceSpan;
import unique.packagename.widget.PolicyOptionsChatFragment.ChatType;

public class GalleryActivity extends VippieActionBarActivity
{
	/**
	 * Intent extra keys. The chat type value is read back through getExtras().get and cast to
	 * ChatType.
	 */
	public static final String SET_CHAT_TYPE = "chattype";
	public static final String SET_CONTACT_NUMBER = "contactnumber";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		setupViewPager();
	}

	private void setupViewPager()
	{
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);

		GalleryTabsPagerAdapter adapter = new GalleryTabsPagerAdapter(this, getSupportFragmentManager());

		if (viewPager != null)
		{
			// With a limit of 2, all three pages stay alive and none is destroyed while swiping
			// between tabs.
			viewPager.setOffscreenPageLimit(2);
			viewPager.setAdapter(adapter);
		}
		if (tabStrip != null)
		{
			tabStrip.setViewPager(viewPager);
		}

	}

	@Override
	public String getName()
	{
		return getString(R.string.media_links_docs);
	}

	static class GalleryTabsPagerAdapter extends FragmentPagerAdapter
	{
		final GalleryActivity activity;
		/**
		 * pages and titles line up by index: 0 media, 1 documents, 2 links. getCount returns 3 to
		 * match.
		 */
		ArrayList<IVippieFragment> pages;
		String[] titles;

		public GalleryTabsPagerAdapter(GalleryActivity activity, FragmentManager fm)
		{
			super(fm);
			pages = new ArrayList<IVippieFragment>();

			titles = new String[]
			{
					activity.getString(R.string.tab_media),
					activity.getString(R.string.tab_docs),
					activity.getString(R.string.tab_links)
			};
			// Must be assigned before initPages, which reads the intent through activity.
			this.activity = activity;
			initPages();
		}

		@Override
		public Fragment getItem(int position)
		{
			return (Fragment) pages.get(position);
		}

		@Override
		public int getCount()
		{
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			SpannableString sb = new SpannableString(titles[position]);
			// Covers the whole title so TypefaceSpan applies its font to every character.
			sb.setSpan(new TypefaceSpan(), 0, sb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			return sb;
		}

		public void initPages()
		{
			pages.add(MediaGalleryFragment.newInstance(activity.getIntent().getStringExtra(GalleryActivity.SET_CONTACT_NUMBER),
					(ChatType) activity.getIntent().getExtras().get(GalleryActivity.SET_CHAT_TYPE)));
			// Enum constants are single instances, so comparing with == is enough. Any other
			// value, including an absent extra, selects the group-chat filters.
			if (activity.getIntent().getExtras().get(SET_CHAT_TYPE) == ChatType.FREE_CHAT)
			{

				pages.add(EventsFragment.newInstance(EventTypeFilter.FILE_ATTACHMENTS_FREE_CHAT,
						activity.getIntent().getStringExtra(GalleryActivity.SET_CONTACT_NUMBER)));
				pages.add(EventsFragment.newInstance(EventTypeFilter.LINK_ATTACHMENTS_FREE_CHAT,
						activity.getIntent().getStringExtra(GalleryActivity.SET_CONTACT_NUMBER)));

			}
			else
			{
				pages.add(EventsFragment.newInstance(EventTypeFilter.FILE_ATTACHMENTS_GROUP_CHAT,
						activity.getIntent().getStringExtra(GalleryActivity.SET_CONTACT_NUMBER)));
				pages.add(EventsFragment.newInstance(EventTypeFilter.LINK_ATTACHMENTS_GROUP_CHAT,
						activity.getIntent().getStringExtra(GalleryActivity.SET_CONTACT_NUMBER)));
			}
		}
	}

}
