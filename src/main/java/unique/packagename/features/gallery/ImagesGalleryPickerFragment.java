/*
 * Lets the user pick media for the hosting activity from a grid of MediaContent that
 * setExtraContent supplies before the view is created. A tap returns that one item's URI at once.
 * A long press starts multi-selection, and the action mode then shows a single pick action that
 * returns every selected item. URIs are built from the display mode's content URI plus the item id
 * and sent back through sendResults. The activity gets RESULT_OK with a "multi_uris" list and then
 * finishes. The display mode also decides whether a thumbnail comes from the file path or from the
 * media store by id.
 */
package unique.packagename.features.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.camera.BitmapManager;
import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.util.FileUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class ImagesGalleryPickerFragment extends GalleryFragment {
    /**
     * Passed to the adapter for tile sizing in getAdapter; the grid's column count still comes
     * from the base getSpanCount.
     */
    protected static final int SPAN_COUNT = 4;

    protected static final int MENU_ITEM_PICK = 3;

    /**
     * Starts empty and is replaced by setExtraContent; the reference is shared with the adapter
     * that getAdapter creates.
     */
    protected List <MediaContent> mList = new ArrayList<>();


    private GestureDetector mGestureDetector;
    private Map<String, List<MediaContent>> mBucketMap;
    AlbumsGalleryPickerFragment.DisplayMode mDisplayMode;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mBucketMap = new HashMap<String, List<MediaContent>>();
        // With no items, showGallery is not called here, so no adapter is installed.
        if (mList != null && !mList.isEmpty()) {
            showGallery();
        }

        return v;
    }

    @Override
    public String getName(Context context) {
        return getString(R.string.media_picker_title);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        boolean retValue = true;

        // The mode starts only from a long press on a shown tile, so mAdapter is set by the time
        // this runs.
        int selectedCount = mAdapter.getSelectedItemCount();

        Log.d("GalleryFragment onPrepareActionMode() selectedcount: " + selectedCount);

        menu.clear();

        if (selectedCount > 0) {
            // A single check icon replaces the base class's delete and forward items, and no title
            // is set.
            menu.add(0, MENU_ITEM_PICK, 1, "");
            setParamsForActionMenu(menu, MENU_ITEM_PICK, R.drawable.ic_check_white);
        } else {
            retValue = false;
        }

        return retValue;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        List<MediaContent> result;

        switch (item.getItemId()) {
            case MENU_ITEM_PICK:
                // Items arrive in ascending position order, so the URIs keep grid order.
                result = mAdapter.getSelectedItems();

                ArrayList<Uri> uris = new ArrayList<>();
                for (MediaContent content: result) {
                    Uri resultUri =getMediaItemContentUri(content);
                    uris.add(resultUri);
                }

                sendResults(uris);
                break;
        }

        // sendResults has already finished the activity; ending the mode still clears the
        // adapter's selection through onDestroyActionMode.
        mode.finish();
        mActionMode = null;
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @NonNull
    @Override
    protected RecyclerView.LayoutManager getLayoutManager() {
     return  (GridLayoutManager) super.getLayoutManager();
    }

    @Override
    protected  GalleryAdapter getAdapter(){
        return new ImagePickerAdapter(mList, SPAN_COUNT);
    }


    @Override
    protected void deleteItem(Object item) {

    }

    @Override
    protected void forwardItems(List<Object> items) {

    }

    /**
     * Long presses go through here, and the first selection starts the action mode through the
     * adapter.
     */
    final void myToggleSelection(int position) {
        mAdapter.toggleSelection(position);

        mAdapter.getSelectedItemCount();
    }

    protected Uri getMediaItemContentUri(MediaContent content) {
        // Depends on mDisplayMode from setExtraContent; for example, id "42" gives the mode's
        // content URI followed by "/42".
        return Uri.parse(mDisplayMode.getContentUri().toString() + "/" + content.getId());
    }

    protected Uri getContentUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Must be called before onCreateView for the grid to show, because only that method calls
     * showGallery; the list is kept by reference.
     */
    public void setExtraContent(AlbumsGalleryPickerFragment.DisplayMode displayMode, List<MediaContent> items) {

        mDisplayMode = displayMode;
        mList = items;
    }

    protected void sendResults(ArrayList<Uri> uris) {
        final Activity activity = getActivity();

        Intent data = new Intent();
        // The extra is added only for a non-empty list, but RESULT_OK is sent either way.
        if (uris != null && !uris.isEmpty()) {
            data.putParcelableArrayListExtra("multi_uris", uris);
        }

        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    /**
     * A single pick is wrapped in a one-element list, so the caller always reads the same
     * "multi_uris" extra.
     */
    protected void sendResult(Uri uri) {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);
        sendResults(uris);
    }

    public class ImagePickerAdapter extends GalleryAdapter<MediaContent> {
        private BitmapManager manager;
        private AppImageLoader imageLoader;

        ImagePickerAdapter(List list, int span) {
            super(list, span);
            manager = BitmapManager.instance();
            imageLoader = AppImageLoader.getInstance();
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            // The long-click listener is attached after the base bind, alongside the base tap
            // handler, on every rebind.
            holder.view.setOnLongClickListener(mOnLongClickListener);
        }

        View.OnLongClickListener mOnLongClickListener
                = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The position is read from the view when the press happens, so a recycled view
                // reports the item it shows now.
                final int position = mGalleryRecycler.getChildAdapterPosition(view);
                myToggleSelection(position);
                return true;
            }
        };

        @Override
        protected void onItemClick(MediaContent item) {
            sendResult(getMediaItemContentUri(item));
        }

        @Override
        protected void setThumbnail(ViewHolder holder, MediaContent content) {

            // IMAGE mode loads the fixed-up file path through the image loader; other modes fetch
            // a MICRO_KIND thumbnail by id, which must parse as a long.
            if (mDisplayMode. equals(AlbumsGalleryPickerFragment.DisplayMode.IMAGE)) {
                imageLoader.displayImage(FileUtils.fixImagePath(content.getPath()),
                        holder.imageView,
                        AppImageLoader.GALLERY_IMAGE_OPTIONS);
            } else {
                Bitmap bitmap = manager.getThumbnail(getActivity().getContentResolver(),
                        Long.parseLong(content.getId()), MediaStore.Images.Thumbnails.MICRO_KIND, null, true);

                holder.imageView.setImageBitmap(bitmap);
            }
        }
    }
}
