/*
 * Shows items as a grid of square tiles in a RecyclerView and lets the user select several of them
 * through a contextual ActionMode. Subclasses supply the adapter and the delete and forward
 * actions, and showGallery installs the adapter and switches the empty message. The inner adapter
 * keeps the selected positions and a selection-mode flag. Each toggle starts, refreshes or
 * finishes the fragment's ActionMode, whose callbacks rebuild the menu from the selected count and
 * clear the adapter's selection when the mode ends. Tile size comes from the screen width and span
 * count, and MarginDecoration spaces the cells.
 */
package unique.packagename.features.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieFragment;
import unique.packagename.ui.UIHelper;

/**
 * Base class for gallery fragments that display images in grid form. Contains logic for displaying them in grid and
 * selecting them.
 */
public abstract class GalleryFragment extends VippieFragment implements ActionMode.Callback {

    /**
     * Menu item ids used both when items are added in onPrepareActionMode and when they are
     * dispatched in onActionItemClicked.
     */
    private static final int MENU_ITEM_DELETE = 0;
    private static final int MENU_ITEM_FORWARD = 1;

    /**
     * Default column count, used by the grid layout manager and by MarginDecoration through
     * getSpanCount.
     */
    public static final int SPAN_COUNT = 4;

    protected RecyclerView mGalleryRecycler;
    protected GalleryAdapter mAdapter;
    protected TextView mEmptyMessage;
    /**
     * Non-null only while a contextual mode is running; the adapter checks it to decide between
     * starting a new mode and invalidating the current one.
     */
    protected ActionMode mActionMode;
    protected Handler mHandler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.gallery_fragment_media_pick, null);
        mGalleryRecycler = (RecyclerView) view.findViewById(R.id.gallery_recycler);
        // The layout manager comes from an overridable hook, so subclasses can change the grid
        // before any adapter is set.
        mGalleryRecycler.setLayoutManager(getLayoutManager());

        mEmptyMessage = (TextView) view.findViewById(R.id.gallery_message);

        //after OS reloaded activity due to low memory, clear up existing actionMode, just swithcing back to view
        //restore save is partial -only fragments are restored. It is user friendlier if he resumes where he left
        //off
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }

        return view;
    }

    @NonNull
    protected RecyclerView.LayoutManager getLayoutManager() {
        // Column count is read through getSpanCount, so an override there changes the grid and
        // MarginDecoration's first-column test together.
        return new GridLayoutManager(getActivity(), getSpanCount());
    }

    protected int getSpanCount() {
        return SPAN_COUNT;
    }

    /**
     * Fetches new adapter and shows galery with it.
     */
    protected void showGallery() {
        // A new adapter is created on every call. If it is null or empty, the empty message is
        // shown.
        mAdapter = getAdapter();
        mGalleryRecycler.setAdapter(mAdapter);

        if (mAdapter != null && mAdapter.getItemCount() > 0) {
            mEmptyMessage.setVisibility(View.GONE);
        } else {
            mEmptyMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework that the menu was not updated, which is what happens
        // when nothing is selected.
        boolean retValue = true;

        int selectedCount = mAdapter.getSelectedItemCount();

        Log.d("GalleryFragment onPrepareActionMode() selectedcount: " + selectedCount);

        // The menu is rebuilt from scratch on every invalidate, so items never pile up as the
        // count changes.
        menu.clear();

        if (selectedCount > 0) {
            // Items are added with empty titles and shown only as icons; order 0 for delete and 1
            // for forward puts delete first.
            menu.add(0, MENU_ITEM_FORWARD, 1, "");
            setParamsForActionMenu(menu, MENU_ITEM_FORWARD, R.drawable.ic_forward);

            // Title shows the live count, for example "3" after three toggles, because
            // handleActionMode invalidates the mode after each toggle.
            mode.setTitle(getString(R.string.gallery_selected, String.valueOf(selectedCount)));

            menu.add(0, MENU_ITEM_DELETE, 0, "");
            setParamsForActionMenu(menu, MENU_ITEM_DELETE, R.drawable.ic_delete_w);
        } else {
            retValue = false;
        }

        return retValue;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        List result;

        switch (item.getItemId()) {
            case MENU_ITEM_DELETE:
                // Selected items come back in ascending position order, and each one is handed to
                // the subclass separately.
                result = mAdapter.getSelectedItems();
                for (Object object : result) {
                    deleteItem(object);
                }
                break;
            case MENU_ITEM_FORWARD:
                result = mAdapter.getSelectedItems();
                forwardItems(result);
                break;
        }
        // Finishing the mode triggers onDestroyActionMode, which clears the adapter's selection
        // and leaves selection mode.
        mode.finish();
        mActionMode = null;
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;
        if (mAdapter != null) {
            // Resetting the flag makes the next tap go to onItemClick again instead of toggling a
            // selection.
            mAdapter.mSelectionMode = false;
            // clearSelections rebinds every row, so all checkmarks are hidden.
            mAdapter.clearSelections();
        }
    }

    /**
     * Sets params for icons in action bar.
     */
    protected MenuItem setParamsForActionMenu(Menu menu, int menuItem, @DrawableRes int drawable) {
        MenuItem retValue;
        // findItem must find an item already added with this id, so this is called right after
        // menu.add.
        retValue = menu.findItem(menuItem).setIcon(drawable);
        // With empty titles the items have to stay in the bar as icons, which is why they are
        // forced to show always.
        retValue.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return retValue;
    }

    /**
     * Returns the side of one square tile in dp: the screen width in dp, less the recycler_margin
     * gaps between columns, divided by spanCount.
     */
    public static float getRecyclerViewItemSize(Activity activity, int spanCount) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;

        float dpScale = activity.getResources().getDisplayMetrics().density;
        // Example: 1080 px wide at density 3 gives 360 dp.
        float displayWidth = width / dpScale;

        // There are spanCount - 1 gaps between columns; with a 6 px margin at density 3 that is 2
        // dp × 3 = 6 dp for four columns, so each tile is (360 - 6) / 4 = 88.5 dp.
        float marginNegative = (activity.getResources().getDimension(R.dimen.recycler_margin) / dpScale) * (spanCount - 1);
        float itemSize = (displayWidth - marginNegative) / spanCount;

        return itemSize;
    }

    abstract protected void deleteItem(Object item);
    abstract protected void forwardItems(List<Object> items);
    abstract protected GalleryAdapter getAdapter();

    @Override
    public String getName(Context context) {
        return context.getString(R.string.gallery_title);
    }

    public abstract class GalleryAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

        /**
         * Selection state is indexed by adapter position, so it stays correct only while this list
         * keeps its order.
         */
        protected List<T> mList;
        /**
         * Holds only true entries, because toggleSelection deletes a key instead of storing false;
         * size() therefore equals the selected count.
         */
        protected SparseBooleanArray selectedItems;
        private float mTileSize;
        private int mSpan;

        boolean mSelectionMode = false;

        public GalleryAdapter(List list, int span) {
            this.mList = list;
            this.mSpan = span;
            // The list must be non-null; its size is only the starting capacity.
            selectedItems = new SparseBooleanArray(mList.size());
            // Tile size is computed once here and needs the fragment to be attached, because it
            // reads the activity's display.
            mTileSize = GalleryFragment.getRecyclerViewItemSize(getActivity(), mSpan);
        }

        public void toggleSelection(int position) {
            // A selected position is removed and any other position is marked, so repeated taps
            // flip the state.
            if (selectedItems.get(position, false)) {
                selectedItems.delete(position);
            }
            else {
                selectedItems.put(position, true);
            }

            // Selection mode lasts exactly as long as at least one item is selected; the last
            // deselection ends it.
            mSelectionMode = getSelectedItemCount() > 0;
            handleActionMode();

            notifyItemChanged(position);
        }

        protected void handleActionMode() {
            if (mSelectionMode) {
                if (mActionMode == null) {
                    // The fragment is the callback, so the menu and title come from
                    // onPrepareActionMode.
                    mActionMode = getActivity().startActionMode(GalleryFragment.this);
                }

                // Invalidating runs onPrepareActionMode again, which refreshes the count in the
                // title and the menu items.
                mActionMode.invalidate();
            } else {
                if (mActionMode != null) {
                    // Finishing runs onDestroyActionMode, which also clears selections.
                    mActionMode.finish();
                    mActionMode = null;
                }
            }
        }

        public void clearSelections() {
            selectedItems.clear();
            notifyDataSetChanged();
        }

        public int getSelectedItemCount() {
            return selectedItems.size();
        }

        public List<T> getSelectedItems() {
            List items = new ArrayList(selectedItems.size());
            for (int i = 0; i < selectedItems.size(); i++) {
                // keyAt walks keys in ascending order, so selecting 5 and then 2 returns the items
                // at 2 and then 5.
                items.add(getItem(selectedItems.keyAt(i)));
            }
            return items;
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.image_search_web_thumbnail, viewGroup, false);
            ViewHolder viewHolder = new ViewHolder(view);

            makeImageViewSquare(viewGroup, viewHolder);
            return viewHolder;
        }

        protected void makeImageViewSquare(ViewGroup viewGroup, ViewHolder viewHolder) {
            //square image within grid cell
            int dimension = UIHelper.getDpAsPx(viewGroup.getContext(), mTileSize);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dimension, dimension);
            viewHolder.imageView.setLayoutParams(params);

            if (viewHolder.checkmark != null) {
                // The checkmark overlay gets the same square parameters so it covers the whole
                // image.
                viewHolder.checkmark.setLayoutParams(params);
            }
        }


        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.item = getItem(position);

            // Holders are recycled, so the background is reset on every bind before the thumbnail
            // is set.
            holder.imageView.setBackgroundColor(holder.imageView.getContext().getResources().getColor(R.color.transparent));

            setThumbnail(holder, (T) holder.item);

            // Visibility is set both ways because a recycled holder may still show an earlier
            // item's checkmark.
            if (selectedItems.get(position)) {
                holder.checkmark.setVisibility(View.VISIBLE);
            } else {
                holder.checkmark.setVisibility(View.GONE);
            }

            //Create onClickListener
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside selection mode a tap opens the item; once something is selected,
                    // taps change the selection.
                    if (mSelectionMode) {
                        //only the media picker limits the number of selected items
                        if (!(getActivity() instanceof MediaPickerActivity)) {
                            toggleSelection(position);
                        } else {
                            // Toggling is allowed while the count is below getMaxItem(). At the
                            // limit, a tap can only remove an item that is already selected.
                            if (selectedItems.size() < ((MediaPickerActivity) getActivity()).getMaxItem()) {
                                toggleSelection(position);
                            } else if (selectedItems.get(position, false)) {
                                selectedItems.delete(position);
                                mSelectionMode = getSelectedItemCount() > 0;
                                handleActionMode();
                                notifyItemChanged(position);
                            }
                        }
                    } else {
                        onItemClick((T) holder.item);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        public T getItem(int position) {
            return mList.get(position);
        }

        abstract protected void setThumbnail(ViewHolder holder, T item);
        abstract protected void onItemClick(T item);
    }

    public class MarginDecoration extends RecyclerView.ItemDecoration {

        private int margin;

        public MarginDecoration(Context context) {
            // Pixel value of recycler_margin, the same dimension that getRecyclerViewItemSize
            // subtracts in dp.
            margin = context.getResources().getDimensionPixelSize(R.dimen.recycler_margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildLayoutPosition(view);

            // With four columns, positions 0, 4 and 8 get no right offset and every other position
            // gets the full margin; each row gets half the margin above and below.
            if (position % getSpanCount() == 0) {
                outRect.set(0, margin / 2, 0, margin / 2);
            } else {
                outRect.set(0, margin / 2, margin, margin / 2);
            }
        }
    }

    /**
     * Every view lookup happens once per inflated view; any field stays null when the inflated
     * layout lacks that id.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public Object item;
        public ImageView imageView;
        public ImageView icon;
        public ImageView smallIcon;
        public TextView label ;
        public LinearLayout infoSection;
        public LinearLayout checkmark;
        public View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            imageView = (ImageView) view.findViewById(R.id.image);
            infoSection = (LinearLayout) view.findViewById(R.id.gallery_info_section);
            label = (TextView) view.findViewById(R.id.gallery_info_label);
            smallIcon = (ImageView) view.findViewById(R.id.gallery_info_icon_small);
            icon = (ImageView) view.findViewById(R.id.gallery_icon);
            checkmark = (LinearLayout) view.findViewById(R.id.gallery_check_selection);
        }
    }
}
