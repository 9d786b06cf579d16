/*
 * Fills a strip of picked attachment thumbnails followed by one add cell, with at most
 * MAX_ITEMS_COUNT cells in all. Positions below the list size show the file at that position and
 * report taps through onItem; the position right after the list shows the pick button and reports
 * onAdd. Each cell's image is a square whose side is mImageWidth in dp.
 */
package unique.packagename.features.attachment;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvatra.vippie2.R;

import java.util.ArrayList;

import unique.packagename.ui.UIHelper;
import unique.packagename.util.imageloader.AppImageLoader;

public class ImageRecyclerAdapter extends RecyclerView.Adapter<ImageRecyclerAdapter.ViewHolder> {

    /**
     * The one extra cell for the add button.
     */
    private static final int ADD_ONE_FOR_PLUS =  1;
    public static final int MAX_ITEMS_COUNT = 10;
    private final float mImageWidth;
    MultiAttachmentsActivity.IOnOptionClicked mItemClickListener;
    private ArrayList<MultiAttachmentModel> attachmentPathsList;

    public void swapList(ArrayList<MultiAttachmentModel> newPathList) {
        attachmentPathsList = newPathList;
        this.notifyDataSetChanged();
    }

    public ImageRecyclerAdapter(ArrayList<MultiAttachmentModel> attachmentPathsList, float mImageWidth, MultiAttachmentsActivity.IOnOptionClicked mItemClickListener) {
        this.attachmentPathsList = attachmentPathsList;
        this.mItemClickListener = mItemClickListener;
        this.mImageWidth = mImageWidth;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.multi_attachment_item, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(v);

        // The width is treated as dp and converted to pixels after dropping its fraction through
        // the int cast.
        int mBackgroundImageWidthPixels = UIHelper.getDpAsPx(viewGroup.getContext(), (int) mImageWidth);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mBackgroundImageWidthPixels, mBackgroundImageWidthPixels);
        viewHolder.imageView.setLayoutParams(lp);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int i) {
        // E.g. with 3 items, positions 0 to 2 show images and position 3 is the add cell.
        if (i < attachmentPathsList.size()) {
            AppImageLoader imageLoader = AppImageLoader.getInstance();
            // Clears the add cell's background, since a recycled holder that showed the add cell
            // may now be bound to an image.
            viewHolder.imageView.setBackgroundColor(ContextCompat.getColor(viewHolder.imageView.getContext(), R.color.transparent));
            String pathDef = attachmentPathsList.get(i).getFullPath().getPath();
            imageLoader.displayImage(pathDef, viewHolder.imageView);
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position this holder was bound with; swapList's
                    // notifyDataSetChanged rebinds holders so it follows the new list.
                    mItemClickListener.onItem(i);
                }
            });
        } else {
            viewHolder.imageView.setImageResource(R.drawable.btn_pick_1);
            viewHolder.imageView.setBackgroundResource(R.drawable.frame_rounded_black_white_bg);
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onAdd();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // E.g. 9 items give 10 cells with the add cell last; 10 or more items give 10 image cells
        // and no add cell.
        int itemCount = attachmentPathsList.size() + ADD_ONE_FOR_PLUS;
        if (itemCount < MAX_ITEMS_COUNT) {
            return itemCount;
        } else {
            return MAX_ITEMS_COUNT;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView imageView;
        public String path;
        public ViewHolder(View v)
        {
            super(v);
            imageView= (ImageView) v.findViewById(R.id.image);
        }
    }
}
