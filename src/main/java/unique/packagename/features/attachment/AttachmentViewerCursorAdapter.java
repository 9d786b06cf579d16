/*
 * Pages attachment events from a cursor, inflating an image layout or a video layout per row,
 * showing whichever local file is present and requesting the full file when it is missing. The
 * page count is five times the row count, and every position is reduced modulo the row count, so
 * the pager cycles through the same rows. Download progress is kept per event id in one map:
 * startDownloadFullContent creates or reads an entry while a page is built, and onProgressChanged
 * replaces entries and tells the caller whether to refresh. Because getItemPosition returns
 * POSITION_NONE, each notifyDataSetChanged rebuilds every page, which is how stored progress
 * reaches the views.
 */
package unique.packagename.features.attachment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.util.HashMap;

import unique.packagename.attachement.Progress;
import unique.packagename.attachement.ProgressStateChange;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.util.imageloader.AppImageLoader;

public class AttachmentViewerCursorAdapter extends PagerAdapter {
    /**
     * Minimum growth in sent kilobytes before an UPDATE event replaces the stored one; e.g. with
     * 200 KB stored, an event at 250 KB is dropped and one at 300 KB is kept.
     */
    private final int UPDATE_PROGRESS_THRESHOLD = 100;
    Context context;
    private LayoutInflater inflater;
    private Cursor cursor;
    private AppImageLoader imageLoader = AppImageLoader.getInstance();
    /**
     * Latest progress per event id, shared between page building and onProgressChanged.
     */
    private HashMap<Long, Progress> progressHashMap = new HashMap<>();

    public AttachmentViewerCursorAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Closes the previous cursor before keeping the new one, so callers must not use the old
     * cursor afterwards; the pager is not notified here.
     */
    public void swapCursor(Cursor cursor) {
        if (this.cursor != null) {
            this.cursor.close();
        }
        this.cursor = cursor;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // E.g. 4 rows give 20 pages, and pages 0, 4, 8, 12 and 16 all show row 0; an empty cursor
        // gives 0 pages.
        return cursor.getCount() * 5;
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager destroy and recreate every page on notifyDataSetChanged.
        return POSITION_NONE;
    }

    int getCursorCount() {
        return cursor.getCount();
    }

    EventData getDataFromPosition(int position) {
        // Only valid with at least one row, since the modulo throws ArithmeticException on a zero
        // count; returns null when the cursor cannot move to the row.
        return cursor.moveToPosition(position % cursor.getCount()) ? new EventData(cursor) : null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView;
        // Maps the page back to a row, e.g. page 13 with 5 rows reads row 3; the cursor stays on
        // that row because both helpers below read from it.
        position %= cursor.getCount();
        cursor.moveToPosition(position);
        // Any subtype other than image gets the video layout.
        if (cursor.getInt(EventsContract.DataColumns.SUBTYPE_CURSOR_INDEX) == EventsContract.Image.CONTENT_ITEM_SUBTYPE) {
            itemView = inflater.inflate(R.layout.image_viewer_item, container, false);
            ImageViewTouch imageView = (ImageViewTouch) itemView.findViewById(R.id.image);
            imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            instantiateItemForImage(imageView, (ProgressBar) itemView.findViewById(R.id.empty_image_progress), (ProgressBar) itemView.findViewById(R.id.progress), (TextView) itemView.findViewById(R.id.progress_text));
        } else {
            itemView = inflater.inflate(R.layout.video_viewer_item, container, false);
            instantiateItemForVideo((ImageView) itemView.findViewById(R.id.image), (ProgressBar) itemView.findViewById(R.id.empty_image_progress), (ProgressBar) itemView.findViewById(R.id.progress), (TextView) itemView.findViewById(R.id.progress_text));
        }
        container.addView(itemView);
        return itemView;

    }

    private void instantiateItemForVideo(ImageView imageView, ProgressBar progressEmptyImage, ProgressBar progress, TextView progressText) {
        VideoAttachmentEventData data = new VideoAttachmentEventData(cursor);
        String pathDef = data.resolveThumpPath();
        // Shows the thumbnail when it is on disk; otherwise the empty-image spinner is shown
        // instead.
        if (new File(pathDef).exists()) {
            progressEmptyImage.setVisibility(View.INVISIBLE);
            imageLoader.displayImage(pathDef, imageView);
        } else {
            progressEmptyImage.setVisibility(View.VISIBLE);
        }

        final File file = new File(data.resolveOrigPath());

        // A download is requested, or its stored progress shown, only while the full video is
        // missing; otherwise the progress views keep their inflated state.
        if (!file.exists()) {
            startDownloadFullContent(progress, progressText, data);
        }

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The file is checked at tap time, so a video that finishes downloading after the
                // page was built still opens; before then taps do nothing.
                if (file.exists() && file.canRead()) {
                    Intent newIntent = new Intent(Intent.ACTION_VIEW);
                    newIntent.setDataAndType(Uri.parse("file://" + file.getPath()), "video/mp4");
                    context.startActivity(newIntent);
                }
            }
        });
    }

    private void instantiateItemForImage(ImageViewTouch imageView, ProgressBar progressEmptyImage, ProgressBar progress, TextView progressText) {
        ImageAttachmentEventData data = new ImageAttachmentEventData(cursor);
        // With no source id only the temp original, then the temp thumbnail, are tried, and no
        // download is started.
        if (TextUtils.isEmpty(data.getAttachmentSourceId())) {
            String pathDef = data.getTempOrigPath();

            if (new File(pathDef).exists()) {
                progressEmptyImage.setVisibility(View.INVISIBLE);
                imageLoader.displayImage(data.getTempOrigPath(), imageView, AppImageLoader.OPTIONS_ATTACHMENT_VIEWER);
            } else if (new File(data.getTempThumbPath()).exists()) {
                progressEmptyImage.setVisibility(View.INVISIBLE);
                imageLoader.displayImage(data.getTempThumbPath(), imageView);
            } else {
                progressEmptyImage.setVisibility(View.VISIBLE);
            }

        } else if (new File(data.getOrigPath()).exists()) {
            progressEmptyImage.setVisibility(View.INVISIBLE);
            imageLoader.displayImage(data.getOrigPath(), imageView, AppImageLoader.OPTIONS_ATTACHMENT_VIEWER);
        } else if (new File(data.getThumpPath()).exists()) {
            progressEmptyImage.setVisibility(View.INVISIBLE);
            imageLoader.displayImage(data.getThumpPath(), imageView);
            startDownloadFullContent(progress, progressText, data);
        } else {
            progressEmptyImage.setVisibility(View.VISIBLE);
            startDownloadFullContent(progress, progressText, data);
        }
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        return v == o;
    }

    private void startDownloadFullContent(ProgressBar progress, TextView progressText, ImageAttachmentEventData data) {
        // Keyed by event id, so a download is requested at most once per event while the entry
        // exists; later pages for that event only reflect the stored state.
        Progress p = progressHashMap.get(data.getId());
        if (p == null) {
            p = ProgressStateChange.newInstance(Progress.AttachmentSizeType.FULL, data);
            progressHashMap.put(data.getId(), p);

            progressText.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);


            // A pending transaction skips the request but the entry is still stored, so later
            // pages will not request it either.
            if (!data.isPendingTransaction()) {
                data.setDownloadFullContent(true);
                data.setDirty(true);
                data.saveForProcessing(context); //call processor to download full attachment
            }
        } else {
            // Hidden on SUCCESSFUL and any state other than UPDATE or UNKNOWN; shown with byte
            // counts and KB text on UPDATE, and shown without numbers on UNKNOWN.
            switch (p.getState()) {
                case SUCCESSFUL:
                    progressText.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                    break;
                case UPDATE:
                    progressText.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.VISIBLE);

                    // A max that differs from the total size marks a bar that has not been set up
                    // yet, so the total size is set only once per view.
                    if (progress.getMax() != (int) p.getSizeInBytes()) {
                        progress.setMax((int) p.getSizeInBytes());
                        progress.setSecondaryProgress((int) p.getSizeInBytes());
                    }
                    progress.setProgress((int) p.getSentBytes());
                    progressText.setText(context.getString(R.string.progress_in_kb, p.getSentKBytes(), p.getSizeInKBytes()));
                    break;
                case UNKNOWN:
                    progressText.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.VISIBLE);
                    break;
                default:
                    progressText.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Returns true when pages should be redrawn. Full-size events are stored when no entry exists,
     * when they are UPDATE events at least UPDATE_PROGRESS_THRESHOLD KB past the stored one, or
     * when they are other states and the stored state is not SUCCESSFUL. Thumbnail events are
     * never stored; a SUCCESSFUL one only asks for a redraw when the stored full-size state is
     * UNKNOWN.
     */
    boolean onProgressChanged(Progress event) {
        boolean needToInform = false;
        // sub types 2 and 3: image and video
        if (event.getEventSubType() == 2 || event.getEventSubType() == 3) {
            Progress p = progressHashMap.get(event.getEventId());
            if (event.getAttachmentSizeType().equals(Progress.AttachmentSizeType.FULL)) {
                if (p != null) {
                    if (event.getState().equals(Progress.State.UPDATE)) {
                        int lastKBytes = p.getSentKBytes();
                        if (event.getSentKBytes() - lastKBytes >= UPDATE_PROGRESS_THRESHOLD) {
                            progressHashMap.put(event.getEventId(), event);
                            needToInform = true;
                        }
                    } else if (!p.getState().equals(Progress.State.SUCCESSFUL)) {
                        progressHashMap.put(event.getEventId(), event);
                        needToInform = true;
                    }
                } else {
                    // An entry stored here before any page for the event was built means
                    // startDownloadFullContent will show this state rather than request a
                    // download.
                    progressHashMap.put(event.getEventId(), event);
                    needToInform = true;
                }
            } else if (p != null && p.getState().equals(Progress.State.UNKNOWN) && event.getState().equals(Progress.State.SUCCESSFUL)) {//thumbnail
                needToInform = true;
            }
        }
        return needToInform;
    }
}
