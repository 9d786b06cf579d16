/*
 * Shows picked attachments as pager pages: images in a crop view with cropping switched off,
 * videos in a VideoView that starts playing as soon as its page is built. setPrimaryItem then
 * starts the video on the page that becomes current and pauses videos on the other attached pages.
 * Each page view is tagged with TAG followed by its position, e.g. "PagerAdapterItem3". swapList
 * replaces the list, and with POSITION_NONE the pager rebuilds every page.
 */
package unique.packagename.features.attachment;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.isseiaoki.simplecropview.CropImageView;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;

import unique.packagename.util.imageloader.AppImageLoader;

public class ImagePagerAdapter extends PagerAdapter {

    public static final String TAG = "PagerAdapterItem";
    private final LayoutInflater inflater;
    final Context context;
    private ArrayList<MultiAttachmentModel> attachmentPathsList;
    private Object primaryItem;


    ImagePagerAdapter(Context context, ArrayList<MultiAttachmentModel> attachmentPathsList) {

        this.attachmentPathsList = attachmentPathsList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public int getCount() {
        return attachmentPathsList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView;
        // Type 2 is the image type set by MultiAttachmentModel; every other type gets the video
        // layout.
        if (attachmentPathsList.get(position).getType() == 2) {
            itemView = inflater.inflate(R.layout.multi_attachment_pager_image_item, container, false);
            CropImageView imageView = (CropImageView) itemView
                    .findViewById(R.id.image);
            imageView.setCropEnabled(false);
            imageView.setCropMode(CropImageView.CropMode.RATIO_FREE);

            AppImageLoader.getInstance().displayImage(attachmentPathsList.get(position).getFullPath().getPath(), imageView);
        } else {
            itemView = inflater.inflate(R.layout.multi_attachment_pager_video_item, container, false);
            final VideoView videoView = (VideoView) itemView
                    .findViewById(R.id.video);

            videoView.setVideoPath(attachmentPathsList.get(position).getFullPath().getPath());
            videoView.seekTo(100);
            // The video surface is drawn on top only until the player is prepared, when onPrepared
            // sets it back.
            videoView.setZOrderOnTop(true);
            videoView.start();
            videoView.requestFocus();
            videoView.performClick();
            final View page = itemView;
            // Once prepared, a hidden MediaController is attached, and a tap anywhere on the page
            // rewinds to the start and shows the controls.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    videoView.setZOrderOnTop(false);

                    final MediaController mediaController = new MediaController(context);
                    mediaController.setMediaPlayer(videoView);
                    mediaController.hide();
                    videoView.setMediaController(mediaController);

                    page.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            videoView.seekTo(0);
                            mediaController.show();
                        }
                    });

                }
            });
        }
        container.addView(itemView);
        itemView.setTag(TAG + position);
        return itemView;
    }

    public void swapList(ArrayList<MultiAttachmentModel> newPathList) {
        attachmentPathsList = newPathList;
        this.notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager calls this repeatedly for the same page; returning early stops play and pause
        // being reissued until the current page changes.
        if (object == primaryItem) {
            return;
        }
        primaryItem = object;
        // Only the page on screen plays; the neighbour pages kept by the pager stay paused.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // Image pages have no R.id.video view, so they return null here and are skipped.
            VideoView video = (VideoView) child.findViewById(R.id.video);
            if (video == null) {
                continue;
            }
            if (child == object) {
                video.start();
            } else {
                video.pause();
            }
        }
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * The view must be the image page for position; dropping the path from the cache first makes
     * displayImage load the file again instead of the cached bitmap.
     */
    public void reloadCurrentItem(View view, int position) {
        AppImageLoader imageLoader = AppImageLoader.getInstance();
        CropImageView imageView = (CropImageView) view
                .findViewById(R.id.image);
        String pathDef = attachmentPathsList.get(position).getFullPath().getPath();
        imageLoader.removeFromCache(pathDef);
        imageLoader.displayImage(pathDef, imageView);
    }

}
