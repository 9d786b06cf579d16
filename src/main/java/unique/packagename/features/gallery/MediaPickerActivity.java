/*
 * Lets the user pick media from albums in a tabbed pager, with an image tab and a video tab each
 * turned on by an intent extra. onCreate reads an optional selection limit, builds the pager
 * adapter from the extras and binds the tab strip to the pager; getMaxItem exposes that limit.
 * showItemPickerFragment adds an ImagesGalleryPickerFragment on a back-stack entry and hides the
 * tabs, and onBackPressed shows them again before the default back handling.
 */
package unique.packagename.features.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;

import com.astuetzC.PagerSlidingTabStrip;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.IVippieFragment;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.features.gallery.AlbumsGalleryPickerFragment.DisplayMode;
import unique.packagename.ui.TypefaceSpan;
import unique.packagename.widget.MotorTrackerViewPager;

public class MediaPickerActivity extends VippieActionBarActivity
{
	/**
	 * Extra keys read by getGalleryTabsPagerAdapter; the static setters store a flag under them
	 * and return the same intent for chaining.
	 */
	public static final String EXTRA_SHOW_IMAGES = "extra_allow_images";
	public static final String EXTRA_SHOW_VIDEO = "extra_allow_video";
	public final static String RESULT_SUBTYPE = "RESULT_TYPE";

	protected MotorTrackerViewPager mViewPager;
	protected PagerSlidingTabStrip mPagerSlidingTabStrip;

	private FragmentPagerAdapter mPagerAdapter;
	/**
	 * Used when the intent carries no "max_items" extra.
	 */
	private int maxItemsToSelected = 9;

	public static Intent setShowImagesExtra(Intent intent, boolean allowImages)
	{
		intent.putExtra(EXTRA_SHOW_IMAGES, allowImages);
		return intent;
	}

	public static Intent setShowVideosExtra(Intent intent, boolean allowVideos)
	{
		intent.putExtra(EXTRA_SHOW_VIDEO, allowVideos);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_media_pick);

		if (getIntent().getExtras() != null)
		{
			// A "max_items" extra replaces the default. If the bundle has no such key, the default
			// is kept.
			maxItemsToSelected = getIntent().getExtras().getInt("max_items", maxItemsToSelected);
		}

		mViewPager = (MotorTrackerViewPager) findViewById(R.id.viewpager);
		mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		mPagerAdapter = getGalleryTabsPagerAdapter();
		// A limit of two keeps both possible tab pages alive while swiping between them.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter(mPagerAdapter);

		setupTabs();
	}

	private void setupTabs()
	{
		mPagerSlidingTabStrip.setViewPager(mViewPager);
	}

	@NonNull
	protected FragmentPagerAdapter getGalleryTabsPagerAdapter()
	{
		Intent intent = getIntent();
		boolean showImages = intent.getBooleanExtra(EXTRA_SHOW_IMAGES, true);
		boolean showVideo = intent.getBooleanExtra(EXTRA_SHOW_VIDEO, true);
		// A missing extra counts as true, so an intent with neither extra shows both tabs.
		return new MediaPickerActivity.MediaPickerTabsPagerAdapter(this, getSupportFragmentManager(), showImages,
				showVideo);
	}

	@Override
	public String getName()
	{
		return getString(R.string.gallery_title);
	}

	public int getMaxItem()
	{
		return maxItemsToSelected;
	}

	static class MediaPickerTabsPagerAdapter extends FragmentPagerAdapter
	{

		final MediaPickerActivity activity;
		ArrayList<IVippieFragment> pages = new ArrayList<IVippieFragment>();
		String[] titles;

		public MediaPickerTabsPagerAdapter(MediaPickerActivity activity, FragmentManager fm, boolean allowImages,
				boolean allowVideo)
		{
			super(fm);
			this.activity = activity;
			// Titles are looked up by page position, in the same order as the pages.
			titles = new String[]
					{
							activity.getString(R.string.tab_images), activity.getString(R.string.tab_video)
					};
			// Without images the pages list starts with the video fragment, so the titles are cut
			// to the video title to keep index 0 aligned. With only video off, two titles remain
			// for one page and getCount limits lookups to the first.
			if (!allowImages)
				titles = new String[] { titles[1] };
			initPages(allowImages, allowVideo);
		}

		@Override
		public Fragment getItem(int position)
		{
			return (Fragment) pages.get(position);
		}

		@Override
		public int getCount()
		{
			// The page count, not the titles length, bounds positions: zero with both flags off,
			// up to two with both on.
			return pages.size();
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			SpannableString string = new SpannableString(titles[position]);
			// The span covers the whole title so all of the tab text draws with TypefaceSpan.
			string.setSpan(new TypefaceSpan(), 0, string.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			return string;
		}

		void initPages(boolean allowImages, boolean allowVideo)
		{
			if (allowImages)
			{
				AlbumsGalleryPickerFragment fragment1 = AlbumsGalleryPickerFragment.newInstance();
				pages.add(fragment1);
			}
			if (allowVideo)
			{
				AlbumsGalleryPickerFragment fragment2 = AlbumsGalleryPickerFragment.newInstance();
				// Both tabs use the same album fragment class; only the second switches to video
				// display mode.
				fragment2.setDisplayMode(DisplayMode.VIDEO);
				pages.add(fragment2);
			}
		}

	}

	protected void showItemPickerFragment(DisplayMode mode, List<MediaContent> checked)
	{
		ImagesGalleryPickerFragment fragment = new ImagesGalleryPickerFragment();
		fragment.setExtraContent(mode, checked);
		// Added under tag and back-stack name "fr", so Back removes this fragment before it leaves
		// the activity.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment, fragment, "fr")
				.addToBackStack("fr")
				.commit();
		mPagerSlidingTabStrip.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed()
	{
		// Tabs are made visible first, then the default handling pops the picker or finishes the
		// activity.
		mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
		super.onBackPressed();
	}
}
