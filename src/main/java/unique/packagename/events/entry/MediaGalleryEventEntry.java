/*
 * Renders one square cell of a media gallery grid and opens the matching viewer when the cell is
 * tapped. newView builds and tags its own holder and sizes the image and selection overlay to a
 * quarter of the screen width after the gaps between cells are taken out. bindView picks the look
 * by event subtype: 2 shows a thumbnail with a loading spinner, 3 a thumbnail under a play button,
 * 4 a plain colour under a music button. When a thumbnail file is not on disk yet, the event goes
 * to saveForProcessing unless it is already pending or in error, and the cell stays blank.
 * onItemClick branches on the same subtypes, sending 2 and 3 to AttachmentViewerActivity and the
 * rest to GalleryAudioPlayerActivity.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jalvatra.vippie2.R;

import java.io.File;

import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.features.player.GalleryAudioPlayerActivity;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.SquareImageView;

public class MediaGalleryEventEntry extends EventEntry {

	@Override
	protected MediaGalleryEventEntry.ViewHolder getViewHolderInstance(
			IEntryCache entryCache) {
		return new MediaGalleryEventEntry.ViewHolder(entryCache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor,
			IEntryTypeProvider.ViewMode mode, IEntryCache entryCache) {
		View v = inflateWrappedView(inflater, parent, cursor, R.layout.media_event_entry,
				mode, entryCache);
		// This newView builds the holder itself and stores it as the view's tag below, so bindView
		// and onItemClick read this instance.
		MediaGalleryEventEntry.ViewHolder holder = new MediaGalleryEventEntry.ViewHolder(
				entryCache);
		holder.imageLoader = AppImageLoader.getInstance();
		holder.image = (SquareImageView) v.findViewById(R.id.image);
		holder.loading = (ProgressBar) v.findViewById(R.id.loading);
		holder.playButton = (ImageView) v.findViewById(R.id.play_button);
		holder.checkSection = (LinearLayout) v.findViewById(R.id.gallery_check_selection);
		// The cell size is computed in dp for four cells per row and truncated to an int, so 88.5
		// dp becomes 88.
		int screenSquareDpSize = (int) getRecyclerViewItemSize(parent.getContext(), 4);
		makeImageViewSquare(parent, holder, screenSquareDpSize);

		v.setTag(holder);

		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor,
			EventsSearchQuery searchQuery, IEntryCache entryCache) {
		super.bindView(view, context, cursor, searchQuery, entryCache);
		final MediaGalleryEventEntry.ViewHolder holder = (MediaGalleryEventEntry.ViewHolder) view.getTag();

		if (holder.data.getSubtype() == 2) {
			// Hiding the button here matters because a recycled cell of subtype 3 or 4 may have
			// left it visible.
			holder.playButton.setVisibility(View.GONE);
			setImage(holder, context);
		} else if (holder.data.getSubtype() == 3) {
			setVideoImage(context, holder);
			holder.playButton.setVisibility(View.VISIBLE);
			holder.playButton.setBackgroundResource(R.drawable.button_attachments_play);
		} else if (holder.data.getSubtype() == 4) {
			holder.playButton.setVisibility(View.VISIBLE);
			holder.playButton.setBackgroundResource(R.drawable.music);
			setAudioImage(holder);
		}
	}

	private void setImage(MediaGalleryEventEntry.ViewHolder holder, final Context context) {
		// A final copy so the anonymous listener below can capture the holder.
		final MediaGalleryEventEntry.ViewHolder holderF = holder;
		ImageAttachmentEventData d = (ImageAttachmentEventData) holder.data;
		final String path = d.resolveThumpPath();
		// Clearing first stops a recycled cell from showing the previous item's picture while the
		// new one loads or while its thumbnail is missing.
		holder.image.setImageDrawable(null);
		// A null or empty path leaves the cell blank and requests no processing.
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.exists()) {
				// The spinner is shown when loading starts and hidden in the failed, complete and
				// cancelled callbacks, so it is not left visible however the load ends.
				holder.imageLoader.displayImage(path, holder.image,
						AppImageLoader.OPTIONS_GALLERY, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						holderF.loading.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
												FailReason failReason) {
						holderF.loading.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
												  Bitmap loadedImage) {
						holderF.loading.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						holderF.loading.setVisibility(View.GONE);
					}
				});
			} else {
				// Processing is requested only when the event is neither pending nor in error, so
				// binding the same cell again during an outstanding request does not queue it
				// twice, and a failed item is not resubmitted on every bind.
				if (!d.isPendingTransaction() && !d.isError()) {
					d.saveForProcessing(context);
				}
			}
		}
	}

	/**
	 * Same flow as setImage without the loading spinner listener.
	 */
	private void setVideoImage(Context context, MediaGalleryEventEntry.ViewHolder holder) {
		ImageAttachmentEventData d = (ImageAttachmentEventData) holder.data;
		final String path = d.resolveThumpPath();
		holder.image.setImageDrawable(null);
		File file = new File(path);
		if (file.exists()) {
			holder.imageLoader.displayImage(path, holder.image,
					AppImageLoader.OPTIONS_GALLERY, null);
		} else {
			if (!d.isPendingTransaction() && !d.isError()) {
				d.saveForProcessing(context);
			}
		}
	}

	private void setAudioImage(MediaGalleryEventEntry.ViewHolder holder) {
		// Audio items have no thumbnail, so the cell is filled with a colour resource beneath the
		// music button set in bindView.
		holder.image.setImageResource(R.color.vippie_violet);
	}

	@Override
	public void onItemClick(View view, Activity activity, Object object) {
		final MediaGalleryEventEntry.ViewHolder holder = (MediaGalleryEventEntry.ViewHolder) view.getTag();

		if (holder.data.getSubtype() == 2) {
			ImageAttachmentEventData item = (ImageAttachmentEventData) holder.data;
			Intent i = new Intent(activity, AttachmentViewerActivity.class);
			AttachmentViewerActivity.addExtraDataToIntent(i, item);
			activity.startActivity(i);
		} else if (holder.data.getSubtype() == 3) {
			VideoAttachmentEventData item = ((VideoAttachmentEventData) holder.data);
			Intent i = new Intent(activity, AttachmentViewerActivity.class);
			AttachmentViewerActivity.addExtraDataToIntent(i, item);
			activity.startActivity(i);
		} else {
			Intent i = new Intent(activity, GalleryAudioPlayerActivity.class);
			i.putExtra("number", holder.data.getNumber());
			i.putExtra("data", holder.data);
			activity.startActivity(i);
		}
	}

	/**
	 * Returns the width of one of numberOfChildren cells in dp: a 1080 px wide screen at density 3
	 * is 360 dp, a recycler_margin of 6 px is 2 dp, three gaps leave 354 dp, and four cells get
	 * 88.5 dp each. The context must be an Activity, or the casts throw ClassCastException.
	 */
	private float getRecyclerViewItemSize(Context context, int numberOfChildren) {
		Activity activity = (Activity) context;
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = activity.getResources().getDisplayMetrics().density;
		float dpWidth = outMetrics.widthPixels / density;
		float margin = activity.getResources().getDimension(R.dimen.recycler_margin)
				/ density;

		// Margins are subtracted only between cells, numberOfChildren minus one of them, not at
		// the outer edges.
		float totalWidth = dpWidth - margin * (numberOfChildren - 1);

		float elementWidth = totalWidth / numberOfChildren;

		return elementWidth;
	}

	private void makeImageViewSquare(View parent, MediaGalleryEventEntry.ViewHolder holder,
									 int screenSquareDpSize) {
		// The value UIHelper.getDpAsPx returns is used for both width and height, so the cell
		// stays square.
		int dpToPx = UIHelper.getDpAsPx(parent.getContext(), screenSquareDpSize);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPx,
				dpToPx);
		// One LayoutParams instance is shared by the image and the selection overlay, so both
		// always have the same size; RelativeLayout params assume both views sit inside a
		// RelativeLayout.
		holder.image.setLayoutParams(layoutParams);
		holder.checkSection.setLayoutParams(layoutParams);
	}

	/**
	 * Holds the grid cell views; data and imageLoader are inherited from the base holder.
	 */
	public static class ViewHolder extends EventEntry.ViewHolder {
		ImageView playButton;
		SquareImageView image;
		ProgressBar loading;
		LinearLayout checkSection;

		public ViewHolder(IEntryCache entryCache) {
			super(entryCache);
		}
	}
}
