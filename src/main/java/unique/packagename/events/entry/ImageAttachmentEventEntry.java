/*
 * Renders image attachment events in a list. newView inflates the row, picks the image's corner
 * colour from the message direction and makes the image a square sized from the display width.
 * bindView then loads the thumbnail through the image loader, or hands the event to
 * saveForProcessing when the file is missing. It also shows upload or download progress taken from
 * the ProgressEntryCache that initCache creates, and the optional caption. A click opens
 * AttachmentViewerActivity for the event.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jalvatra.vippie2.R;

import java.io.File;

import unique.packagename.attachement.Progress;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.StringDecorator;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.RoundedImageView;

public class ImageAttachmentEventEntry extends EventEntry {

    /**
     * Fraction of display width used for both sides of the square image; on a 1080-pixel-wide
     * display the image becomes 810 by 810 pixels.
     */
    private final static float VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN = 0.75f;

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache cache) {
        return new ViewHolder(cache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode mode, IEntryCache cache) {
        // The cast below relies on inflateWrappedView leaving a ViewHolder from
        // getViewHolderInstance as the view's tag.
        final View result = inflateWrappedView(inflater, parent, cursor, R.layout.image_attachement_item, mode, cache);
        final ViewHolder viewHolder = (ViewHolder) result.getTag();

        viewHolder.image = (RoundedImageView) result.findViewById(R.id.body_image);
        viewHolder.tinyComponent = (FrameLayout) result.findViewById(R.id.tiny_component);

        viewHolder.caption = (TextView) result.findViewById(R.id.caption);

        int isIncomingMessage = cursor.getInt(EventsContract.DataColumns.DIRECTION_CURSOR_INDEX);
        // Any direction but incoming is styled as outgoing. The corner
        // colour follows the matching row background.
        if(isIncomingMessage == EventsContract.DataColumns.Direction.INCOMING) {
            viewHolder.image.setRoundedCorners(R.color.messages_incoming_row_bg, 30);
        } else {
            viewHolder.image.setRoundedCorners(R.color.messages_outgoing_row_bg, 30);
        }
        // Runs once per inflated view, so the square size is fixed when the row is created, not on
        // each bind.
        setScreenProportionalSquareImageView(parent, viewHolder.image);
        viewHolder.loading = (ProgressBar) result.findViewById(R.id.loading);
        viewHolder.progressUploadDownload = (DonutProgress) result.findViewById(R.id.progress_uploader_downloader);

        return result;
    }

    private void setScreenProportionalSquareImageView(ViewGroup parent,
                                                      final RoundedImageView imageView) {
        final Context context = parent.getContext();
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        // The float product is truncated toward zero by the int cast. The params object from
        // getLayoutParams is changed in place, and no setLayoutParams call follows.
        layoutParams.width = (int)(display.getWidth() * VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN);
        layoutParams.height = layoutParams.width;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery, final IEntryCache cache) {
        // The shared binding runs first; every step below reads viewHolder.data for the current
        // row.
        super.bindView(view, context, cursor, searchQuery, cache);
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        setImage(viewHolder, context);

        // The cast requires the cache to be a ProgressEntryCache, the type initCache returns; any
        // other cache throws ClassCastException here.
        ProgressEntryCache eventCache = (ProgressEntryCache) cache;
        setProgress(viewHolder, eventCache.getProgress(viewHolder.data.getId()), eventCache);

        // caption is null when the inflated layout has no view with that id, since findViewById
        // returns null.
        if(viewHolder.caption != null) {
            setCaption(viewHolder);
        }
    }

    private void setImage(final ViewHolder viewHolder, Context context) {
        ImageAttachmentEventData eventData = (ImageAttachmentEventData)viewHolder.data;
        final String mediumPath = eventData.resolveThumpPath();
        // Clearing first keeps a recycled view from showing the previous row's image while the new
        // one loads, or when there is no path at all.
        viewHolder.image.setImageDrawable(null);
        // An empty path leaves the image blank. An existing file is loaded asynchronously, with
        // the spinner shown until the loader reports completion, failure or cancellation. A
        // missing file goes to saveForProcessing, unless a transaction is pending or the event is
        // in error.
        if(!TextUtils.isEmpty(mediumPath)) {
            if(new File(mediumPath).exists()) {
                viewHolder.imageLoader.displayImage(mediumPath, viewHolder.image, AppImageLoader.OPTIONS_IMAGE_ATTACHMENT, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        viewHolder.loading.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        viewHolder.loading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        viewHolder.loading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        viewHolder.loading.setVisibility(View.GONE);
                    }
                });
            } else if(!eventData.isPendingTransaction() && !eventData.isError()) {
                eventData.saveForProcessing(context);
            }
        }
    }

    @Override
    public void onItemClick(View view, Activity activity, Object action) {
        ViewHolder holder = (ViewHolder) view.getTag();
        ImageAttachmentEventData eventData = (ImageAttachmentEventData) holder.data;

        // The viewer's own helper packs the event data into the intent extras before launch.
        Intent intent = new Intent(activity, AttachmentViewerActivity.class);
        AttachmentViewerActivity.addExtraDataToIntent(intent, eventData);
        activity.startActivity(intent);
    }

    public static class ViewHolder extends EventEntry.ViewHolder {

        RoundedImageView image;
        TextView caption;
        ProgressBar loading;
        LinearLayout statusContainer;
        DonutProgress progressUploadDownload;

        public ViewHolder(IEntryCache cache) {
            super(cache);
        }
    }

    @Override
    public IEntryCache initCache() {
        // Must stay a ProgressEntryCache, because bindView casts the cache to that type.
        return new ProgressEntryCache();
    }

    /**
     * Null progress, or any state other than UPDATE or SUCCESSFUL, hides the ring. UPDATE shows
     * the current percentage. SUCCESSFUL shows the final percentage, removes the stored progress
     * so later binds take the null path, sets the animation flag and starts the finish animation.
     */
    private void setProgress(final ViewHolder holder, Progress progress, final ProgressEntryCache eventCache) {
        if(progress == null) {
            // While the flag is set, clearAnimation is skipped, so the finish animation stays
            // attached until onAnimationEnd clears the flag.
            if(!eventCache.hasAnimateProgressBar(holder.data.getId())) {
                holder.progressUploadDownload.clearAnimation();
            }
            holder.progressUploadDownload.setVisibility(View.GONE);
        } else if(progress.getState() == Progress.State.UPDATE){
            holder.progressUploadDownload.setProgress(progress.getPercentProgress());
            holder.progressUploadDownload.setVisibility(View.VISIBLE);
        } else if(progress.getState() == Progress.State.SUCCESSFUL) {
            holder.progressUploadDownload.setProgress(progress.getPercentProgress());
            holder.progressUploadDownload.setVisibility(View.VISIBLE);
            // Deleting before animating means the next bind sees null progress, and with the flag
            // set it leaves the running animation alone.
            eventCache.deleteProgress(holder.data.getId());
            eventCache.updateAnimateProgressBar(holder.data.getId(), true);
            animateProgressUploadDownload(holder, eventCache);
        } else {
            if(!eventCache.hasAnimateProgressBar(holder.data.getId())) {
                holder.progressUploadDownload.clearAnimation();
            }
            holder.progressUploadDownload.setVisibility(View.GONE);
        }
    }

    private void setCaption(ViewHolder viewHolder) {
        ImageAttachmentEventData eventData = (ImageAttachmentEventData) viewHolder.data;
        final String caption = eventData.getCaption();
        // A null or empty caption hides the view. Otherwise the text is formatted, decorated and
        // highlighted before being shown.
        if(!TextUtils.isEmpty(caption)) {
            setFormattedAndDecoratedText(viewHolder, caption);
            viewHolder.caption.setVisibility(View.VISIBLE);
            viewHolder.caption.setFocusable(false);
        } else {
            viewHolder.caption.setVisibility(View.GONE);
        }
    }

    private void setFormattedAndDecoratedText(ViewHolder holder, String messageBody) {
        // Plain body becomes HTML markup, then a Spanned, then decorated text, and search matches
        // are highlighted into the caption view. Here Html.fromHtml gets no image getter.
        String messageHtml = MessageHtmlFormater.formatAsHtml(messageBody);
        final Spanned spanned = Html.fromHtml(messageHtml);
        CharSequence text = StringDecorator.getDecoratedString(spanned);
        highlightText(holder.caption, text, holder.searchQuery);
    }

    private void animateProgressUploadDownload(final ViewHolder holder, final ProgressEntryCache eventCache) {
        // The id is captured before the callback is registered. onAnimationEnd therefore clears
        // the flag for this event even if the holder has since been rebound to another row.
        final long eventId = holder.data.getId();
        final Animation progressRotation = AnimationUtils.loadAnimation(holder.progressUploadDownload.getContext().getApplicationContext(), R.anim.progress);
        progressRotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                eventCache.updateAnimateProgressBar(eventId, false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        holder.progressUploadDownload.startAnimation(progressRotation);
    }
}
