/*
 * Shows contacts as a browsable group tree. Tapping a group row opens that group, and tapping a
 * contact row goes to the base class handling. A breadcrumb bar, drawn from the group path that
 * mQueryParams returns, lets the user jump back to any group on that path. The bar's tag keeps the
 * first group of that list, so a search or a page switch can restore it later. Each navigation
 * redraws the bar, refreshes the adapter and restarts loader 1, and a delayed message on a weakly
 * held handler then scrolls the bar to its right end.
 */
package unique.packagename.contacts.view.tree;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import java.lang.ref.WeakReference;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.groups.Group;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactsCursorFragmentAbstract;
import unique.packagename.contacts.view.ContactsSearchQuery;

@SuppressWarnings("deprecation")
public class ContactsTreeFragment extends ContactsCursorFragmentAbstract {
	
	/**
	 * Message id the handler uses to scroll the breadcrumb bar once its new nodes have been added.
	 */
	private static final	int					MSG_SCROLL_NAVIGATION_BAR	= 1;
	private					OwnHandler			mHandler;
								/**
								 * Whole navigation area: it is faded while free actions are
								 * visible and hidden on the ALL and FAVORITE pages.
								 */
								View				mNavigationCmp;
	/**
	 * Breadcrumb container; its tag holds the first group of the last path drawn, and filter and
	 * changePage read it to restore the group scope.
	 */
	private					LinearLayout		mNavigationBar;
								HorizontalScrollView mNavigationScroll;
	
	/**
	 * The filter is stored as its ordinal under the "type" key, so reordering the ContactsFilter
	 * constants changes what stored arguments mean.
	 */
	public static ContactsTreeFragment newInstance(ContactsFilter type) {
		ContactsTreeFragment fragment = new ContactsTreeFragment();
		Bundle b = new Bundle();
		b.putInt("type", type.ordinal());
		fragment.setArguments(b);
		return fragment;
	}
	
	@Override
	protected ContactsSearchQuery getContactsQuery() {
		return new ContactsSearchQuery(getActivity(), true);
	}
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// Created here, before any navigation, because updateNavigationBar posts its scroll
		// message through it.
		mHandler = new OwnHandler(this);
		// The adapter shares mQueryParams with this fragment and gets a listener that fades the
		// navigation area while free actions show.
		mAdapter = new ContactsTreeCursorAdapter(getActivity(), mQueryParams, getFreeActionsListener());
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.contacts_tree_fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup cont, Bundle savedState) {
		View v = super.onCreateView(inflater, cont, savedState);
		
		
		mNavigationCmp = v.findViewById(R.id.navigation_component);
		mNavigationScroll = (HorizontalScrollView) v.findViewById(R.id.navigation_scroll);
		mNavigationBar = (LinearLayout) v.findViewById(R.id.navigation_bar);
		
		v.findViewById(R.id.navigation_up).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// changeGroupToParent returns the new path, which navigateTo draws into the bar
				// before reloading.
				navigateTo(mQueryParams.changeGroupToParent());
			}
		});
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//refresh icons
		VippieApplication.getSipManager().getPresenceManager().refreshAllPresences();
	}
	
	/**
	 * when free actions are visible, we want gray-out background a little
	 */
	private ContactsTreeCursorAdapter.IFreeActionsVisibilityListener getFreeActionsListener() {
		return new ContactsTreeCursorAdapter.IFreeActionsVisibilityListener() {
			
			@Override
			public void onVisibilityChange(boolean visible) {
				// Fades to 10% opacity while free actions are shown and back to full opacity when
				// they hide.
				mNavigationCmp.setAlpha((visible) ? 0.1f : 1f);
			}
		};
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Group rows open the group in place; contact rows keep the base class behaviour; other
		// view types do nothing.
		int viewType = mAdapter.getItemViewType(position);
		
		// view type 1 is a group, 0 is a contact
		if (viewType == 1) {
			Group group = (Group) mAdapter.getItem(position);
			navigateTo(mQueryParams.changeGroupTo(group));
		} else if (viewType == 0) {
			super.onItemClick(parent, v, position, id);
		}
	}
	
	@Override
	public void filter(String query) {
		if (!isAdded()) {
			return;
		}
		if (TextUtils.isEmpty(query)) {
			query = null;
		}
		// An empty stored query is also treated as null, so "" and null compare equal and clearing
		// an already empty search triggers no reload.
		String oldQuery = (TextUtils.isEmpty(mQueryParams.getTextQuery())) ? null : mQueryParams.getTextQuery();
		if (!TextUtils.equals(query, oldQuery)) {
			mQueryParams.setTextQuery(query);
			
			// Clearing the search returns to the group saved in the bar's tag, or to no group if
			// no bar was drawn. A non-empty search drops the group scope so it can match all
			// contacts.
			if (query == null) {
				if (mNavigationBar.getTag() != null) {
					Group g = (Group) mNavigationBar.getTag();
					mQueryParams.changeGroupTo(g);
				} else {
					mQueryParams.changeGroupTo(null);
				}
			} else {
				if (mQueryParams.getCurrentGroup() != null) {
					mQueryParams.changeGroupTo(null);
				}
			}
			// Only the loader restarts here; the bar is not redrawn, so its tag still names the
			// group to return to.
			getLoaderManager().restartLoader(1, null, this);
			
		}
	}
	
	private void updateNavigationBar(List<Group> groups) {
		if (groups == null) {
			return;
		}
		if (!isAdded()) {
			return;
		}
		// Nodes are added from the last index to the first: for a list [C, B, Home] the bar reads
		// Home / B / C, and the tag gets C, which is drawn rightmost.
		mNavigationBar.removeAllViews();
		for (int i = groups.size() - 1; i >= 0; i--) {
			addNode(groups.get(i), mNavigationBar);
		}
		mNavigationBar.setTag(groups.get(0));
		// The 100 ms delay gives the new nodes time to be laid out before the scroll view jumps
		// right to show the rightmost node.
		mHandler.sendEmptyMessageDelayed(MSG_SCROLL_NAVIGATION_BAR, 100);
		
	}
	
	/**
	 * Every navigation path goes through here with the group list returned by a changeGroup call
	 * on mQueryParams: redraw the bar, refresh rows, then reload.
	 */
	final void navigateTo(List<Group> groups) {
		updateNavigationBar(groups);
		mAdapter.notifyDataSetChanged();
		getLoaderManager().restartLoader(1, null, this);
	}
	
	private void addNode(Group g, LinearLayout parent) {
		View node;
		// A group named exactly "Home" is drawn as an icon with no divider. Every other group gets
		// a "/" divider before it, so the home node leads without a slash.
		if ("Home".equals(g.getName())) {
			ImageView iw = new ImageView(getActivity());
			iw.setImageResource(R.drawable.home);
			node = iw;
		} else {
			parent.addView(getDivider());
			TextView tv = new TextView(getActivity());
			tv.setText(g.getName());
			tv.setTextSize(18f);
			node = tv;
		}
		// The tag carries the group so the click listener can read it back from the clicked view.
		node.setTag(g);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels, so the 10-pixel margin varies in size across screen densities.
		params.setMargins(10, 10, 10, 10);
		node.setLayoutParams(params);
		node.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Group g = (Group) v.getTag();
				navigateTo(mQueryParams.changeGroupTo(g));
			}
		});
		
		parent.addView(node);
	}
	
	/**
	 * Builds a "/" separator at the same text size, 18, as the group labels.
	 */
	private View getDivider() {
		TextView tv = new TextView(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(params);
		tv.setText("/");
		tv.setTextSize(18f);
		return tv;
	}
	
	@Override
	public void changePage(ContactsFilter type) {
		mQueryParams.setType(type);
		
		switch (type) {
			
			case BUDDY:
				// On the first BUDDY visit there is no tag, so the default path is loaded and
				// drawn. Later visits reuse the tagged group without redrawing, because the bar
				// still shows it.
				if (mNavigationBar.getTag() == null) {
					navigateTo(mQueryParams.changeGroupToDefault());
				} else {
					mQueryParams.changeGroupTo((Group) mNavigationBar.getTag());
				}
			
				mNavigationCmp.setVisibility(View.VISIBLE);
		
				break;
		
		
			// ALL and FAVORITE drop the group scope and hide the navigation area; the bar and its
			// tag stay, so returning to BUDDY restores the same group.
			case ALL:
				mQueryParams.changeGroupTo(null);
				mNavigationCmp.setVisibility(View.GONE);
				break;
			
			case FAVORITE:
				mQueryParams.changeGroupTo(null);
				mNavigationCmp.setVisibility(View.GONE);
				break;
		
		}
		// The base class runs last, after the query params already carry this page's type and
		// group.
		super.changePage(type);
	}
	
	/**
	 * When contact data change, it reloads contact groups into the shared query params and redraws
	 * the list rows on the handler's thread.
	 */
	private static class ContactsContentObserver extends ContentObserver {
		
		final ContactsTreeFragment	fragment;
		
		ContactsContentObserver(ContactsTreeFragment fragment, Handler handler) {
			super(handler);
			this.fragment = fragment;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// update the group list and notify adapter's views to update
			fragment.mQueryParams.reloadContactGroups(fragment.getActivity());
			fragment.mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public ContentObserver getContactChangeObserver() {
		// new Handler() binds to the calling thread's looper, so onChange callbacks run on that
		// thread.
		return new ContactsContentObserver(this, new Handler());
	}
	
	/**
	 * Holds the fragment through a WeakReference, so a pending delayed message does not keep it
	 * reachable; messages that arrive after the fragment is collected are dropped.
	 */
	private static class OwnHandler extends Handler {
		WeakReference<ContactsTreeFragment>	frag;
		
		OwnHandler(ContactsTreeFragment frag) {
			this.frag = new WeakReference<>(frag);
		}
		
		@Override
		public void dispatchMessage(android.os.Message msg) {
			ContactsTreeFragment f = frag.get();
			if (f == null) {
				return;
			}
			
			switch (msg.what) {
				case MSG_SCROLL_NAVIGATION_BAR:
					f.mNavigationScroll.fullScroll(View.FOCUS_RIGHT);
					break;
				
			}
		}
	}
}
