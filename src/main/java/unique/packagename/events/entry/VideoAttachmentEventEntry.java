/*
 * Renders video attachment rows and opens the video on tap. newView inflates the video layout,
 * stores child views in the holder, picks the corner colour from the message direction and makes
 * the thumbnail a square sized to the screen. bindView shows the thumbnail, duration, caption and
 * upload or download state, which it reads from the ProgressEntryCache created by initCache. A
 * successful transfer removes its cache entry and flags a one-time bar animation; the animation's
 * end clears that flag. onItemClick opens the attachment viewer, also stacking a conversation
 * screen and an external video viewer when the original file is readable.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.TaskStackBuilder;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.jalvatra.vippie2.R;

import java.io.File;

import unique.packagename.attachement.Progress;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.StringDecorator;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.RoundedImageView;
import android.widget.LinearLayout;

/**
 * Entry that represent video attached to message.
 */
public class VideoAttachmentEventEntry extends EventEntry {

    /**
     * video image has to be square and variable size. This constant expressing vertical fixed width
     * of image proportional to width of screen.
     */
    private static final float VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN = 0.75f;

    @Override
    protected VideoAttachmentEventEntry.ViewHolder getViewHolderInstance(IEntryCache cache) {
        return new VideoAttachmentEventEntry.ViewHolder(cache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor,
                        IEntryTypeProvider.ViewMode viewMode, IEntryCache cache) {
        View view = inflateWrappedView(inflater, parent, cursor, R.layout.message_video_item, viewMode, cache);
        VideoAttachmentEventEntry.ViewHolder holder = (VideoAttachmentEventEntry.ViewHolder) view.getTag();
        holder.videoPicture = (RoundedImageView) view.findViewById(R.id.video_image);
        holder.videoDuration = (TextView) view.findViewById(R.id.video_duration);
        holder.caption = (TextView) view.findViewById(R.id.caption);

        // Direction is read straight from the cursor column rather than from holder data.
        if (cursor.getInt(EventsContract.DataColumns.DIRECTION_CURSOR_INDEX) == EventsContract.DataColumns.Direction.INCOMING) {
            // The corner colour is chosen once at inflation and is not reapplied in
            // bindView.
            holder.videoPicture.setRoundedCorners(
                    R.color.messages_incoming_row_bg, 30);
        } else {
            holder.videoPicture.setRoundedCorners(
                    R.color.messages_outgoing_row_bg, 30);
        }

        // parent supplies only the context used to reach the window manager.
        setScreenProportionalSquareImageView(parent, holder.videoPicture);

        holder.loading = (ProgressBar) view.findViewById(R.id.loading);
        holder.tinyComponent = (FrameLayout) view.findViewById(R.id.tiny_component);
        holder.progressUploadDownload = (DonutProgress) view.findViewById(R.id.progress_uploader_downloader);
        holder.videoPlayer = view.findViewById(R.id.video_play);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache cache) {
        super.bindView(view, context, cursor, searchQuery, cache);
        VideoAttachmentEventEntry.ViewHolder holder = (VideoAttachmentEventEntry.ViewHolder) view.getTag();
        setVideoImage(context, holder);
        setVideoDuration(holder);

        // This cast requires the cache to be the one built by initCache; any other IEntryCache
        // implementation throws ClassCastException here.
        ProgressEntryCache eventEntryCache = (ProgressEntryCache) cache;
        Progress progress = eventEntryCache.getProgress(holder.data.getId());
        // setProgress may delete the cached entry, but the local progress still holds the
        // SUCCESSFUL value. setVideoPlayer therefore shows the play icon in this same bind.
        setProgress(holder, progress, eventEntryCache);
        setVideoPlayer(holder, progress);

        // The caption view is optional in the layout, so rows without it skip caption handling.
        if (holder.caption != null) {
            setCaption(holder);
        }
    }

    private void setScreenProportionalSquareImageView(ViewGroup parent, RoundedImageView imageView){
        WindowManager wm = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        // Example: a 1080 px wide display gives (int)(1080 * 0.75) = 810, and the next line copies
        // that value to the height to keep the picture square.
        layoutParams.width = (int) (display.getWidth() * VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN);
        layoutParams.height = layoutParams.width;
    }

    private void setVideoImage(Context context, VideoAttachmentEventEntry.ViewHolder holder) {
        // Cast to the image data type here while other methods cast to VideoAttachmentEventData,
        // so holder.data must pass both casts.
        ImageAttachmentEventData data = (ImageAttachmentEventData) holder.data;

        String path = data.resolveThumpPath();
        // Cleared first so a reused view does not keep the previous row's picture while the new
        // one loads, or when there is nothing to load.
        holder.videoPicture.setImageDrawable(null);
        // If the file is missing and the event is pending or in error, nothing is queued and the
        // picture stays empty.
        if (new File(path).exists()) {
            holder.imageLoader.displayImage(path, holder.videoPicture, AppImageLoader.OPTIONS_IMAGE_ATTACHMENT, null);
        } else if (!data.isPendingTransaction() && !data.isError()) {
            // thumbnail is missing and nothing is in progress, so queue it for processing
            data.saveForProcessing(context);
        }
    }

    private void setVideoDuration(VideoAttachmentEventEntry.ViewHolder holder) {
        String text = getDurationString((VideoAttachmentEventData) holder.data);
        holder.videoDuration.setText(text);
    }

    private String getDurationString(VideoAttachmentEventData videoData) {
        int duration = videoData.getDuration();
        // Example: a duration of 0 or less yields an empty label. A positive value is passed to
        // the formatter as milliseconds.
        String result = duration > 0
                ? DateAndTimeFormater.formatDurationMilisec(duration)
                : "";
        return result;
    }

    @Override
    public void onItemClick(View view, Activity activity, Object analyticsService) {
        VideoAttachmentEventEntry.ViewHolder holder = (VideoAttachmentEventEntry.ViewHolder) view.getTag();
        VideoAttachmentEventData data = (VideoAttachmentEventData) holder.data;
        // Uses the original file path, not the thumbnail path used for the row picture.
        final File file = new File(data.resolveOrigPath());

        // With a readable file, three activities start as one back stack: the conversation with
        // its parent stack, then the attachment viewer, with the external video viewer on top.
        // Back from the player returns to the viewer and then to the conversation.
        if (file.exists() && file.canRead()) {
            // Group chats are opened by number; other chats are opened by the remote SIP URI.
            Intent activityIntent = data.isGroupChatType()
                    ? GroupChatActivity.newInstance(activity, data.getNumber())
                    : MessagesFragmentActivity.newInstance(activity, data.getRemoteSipUri(), null);

            Intent openFileInExternalViewer = new Intent(Intent.ACTION_VIEW);
            openFileInExternalViewer.setDataAndType(Uri.parse("file://" + file.getPath()),
                    "video/mp4");

            Intent attachmentIntent = new Intent(activity, AttachmentViewerActivity.class);
            AttachmentViewerActivity.addExtraDataToIntent(attachmentIntent, data);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
            stackBuilder.addNextIntentWithParentStack(activityIntent);
            stackBuilder.addNextIntent(attachmentIntent);
            stackBuilder.addNextIntent(openFileInExternalViewer);
            stackBuilder.startActivities();

        } else {
            // If the file is missing or unreadable, only the attachment viewer opens, carrying the
            // event data extras.
            Intent attachmentIntent = new Intent(activity, AttachmentViewerActivity.class);

            AttachmentViewerActivity.addExtraDataToIntent(attachmentIntent, data);
            activity.startActivity(attachmentIntent);
        }
    }

    /**
     * Each call returns a new, empty cache; bindView depends on it being a ProgressEntryCache.
     */
    @Override
    public IEntryCache initCache() {
        ProgressEntryCache eventEntryCache = new ProgressEntryCache();
        return eventEntryCache;
    }

    /**
     * A null progress or any state other than UPDATE and SUCCESSFUL hides the bar. UPDATE shows
     * the percentage. SUCCESSFUL shows the final percentage, removes the cache entry, sets the
     * animation flag and starts the animation. clearAnimation is skipped while the flag is set, so
     * a rebind during the animation does not cancel it.
     */
    private void setProgress(VideoAttachmentEventEntry.ViewHolder holder, Progress progress,
                             ProgressEntryCache eventEntryCache) {
        if (progress == null) {
            if (!eventEntryCache.hasAnimateProgressBar(holder.data.getId())) {
                holder.progressUploadDownload.clearAnimation();
            }
            holder.progressUploadDownload.setVisibility(View.GONE);
        } else if (progress.getState() == Progress.State.UPDATE) {
            holder.progressUploadDownload.setProgress(progress.getPercentProgress());
            holder.progressUploadDownload.setVisibility(View.VISIBLE);
        } else if (progress.getState() == Progress.State.SUCCESSFUL) {
            holder.progressUploadDownload.setProgress(progress.getPercentProgress());
            holder.progressUploadDownload.setVisibility(View.VISIBLE);
            // delete progress from cache
            eventEntryCache.deleteProgress(holder.data.getId());
            // save animation state
            eventEntryCache.updateAnimateProgressBar(holder.data.getId(), true);
            // Since the entry is gone, the next bind sees null and hides the bar. The flag keeps
            // that bind from clearing the running animation.
            animateProgressUploadDownload(holder, eventEntryCache);
        } else {
            if (!eventEntryCache.hasAnimateProgressBar(holder.data.getId())) {
                holder.progressUploadDownload.clearAnimation();
            }
            holder.progressUploadDownload.setVisibility(View.GONE);
        }
    }

    /**
     * The play icon is hidden only while a transfer is in the UPDATE state; null progress and
     * every other state show it.
     */
    private void setVideoPlayer(VideoAttachmentEventEntry.ViewHolder holder, Progress progress) {
        if (progress == null) {
            holder.videoPlayer.setVisibility(View.VISIBLE);
        } else if (progress.getState() == Progress.State.UPDATE) {
            holder.videoPlayer.setVisibility(View.GONE);
        } else {
            holder.videoPlayer.setVisibility(View.VISIBLE);
        }
    }

    private void setCaption(VideoAttachmentEventEntry.ViewHolder holder) {
        VideoAttachmentEventData data = (VideoAttachmentEventData) holder.data;
        String caption = data.getCaption();

        // TextUtils.isEmpty treats a null caption the same as an empty one, so both hide the view.
        if (!TextUtils.isEmpty(caption)) {
            setFormattedAndDecoratedText(holder, caption);
            holder.caption.setVisibility(View.VISIBLE);
            holder.caption.setFocusable(false);
        } else {
            holder.caption.setVisibility(View.GONE);
        }
    }

    private void setFormattedAndDecoratedText(VideoAttachmentEventEntry.ViewHolder holder, String caption) {
        // format and decorate caption
        String formattedCaption = MessageHtmlFormater.formatAsHtml(caption);
        // No image getter is passed here, unlike message bodies, so emoticon images in the caption
        // are not loaded through EmotIconsImageGetter.
        Spanned spanned = Html.fromHtml(formattedCaption);
        // The query comes from the holder rather than the bindView argument, so it reflects
        // whatever the base bind stored there.
        highlightText(holder.caption, StringDecorator.getDecoratedString(spanned), holder.searchQuery);
    }

    // After file upload/download we expect smooth transition of downloaders/uploaders
    private void animateProgressUploadDownload(VideoAttachmentEventEntry.ViewHolder holder, final ProgressEntryCache eventEntryCache) {
        // Captured before the listener is built so the flag is cleared for this event even if the
        // holder is rebound to another row before the animation ends.
        final long eventId = holder.data.getId();
        // The animation is loaded with the application context rather than the view's own context.
        Animation animation = AnimationUtils.loadAnimation(
                holder.progressUploadDownload.getContext().getApplicationContext(),
                R.anim.progress);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // after the animation ends, clear the flag so the bar is not animated again
                eventEntryCache.updateAnimateProgressBar(eventId, false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        holder.progressUploadDownload.startAnimation(animation);
    }

    /**
     * Fields are package-private and are set in newView; statusContainer is not assigned there.
     */
    public static class ViewHolder extends EventEntry.ViewHolder {

        RoundedImageView videoPicture;
        TextView videoDuration;
        TextView caption;
        LinearLayout statusContainer;
        ProgressBar loading;
        DonutProgress progressUploadDownload;
        View videoPlayer;

        public ViewHolder(IEntryCache cache) {
            super(cache);
        }
    }
}
