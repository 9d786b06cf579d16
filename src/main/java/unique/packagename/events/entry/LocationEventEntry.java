/*
 * Renders a chat row for a shared location as a static map image with an optional place caption,
 * and opens a map screen when the row is tapped. newView inflates location_item, rounds the image
 * corners in the row's background colour and sizes the image as a square three quarters of the
 * display width. bindView then fills the caption from data7 and data5 and loads a map whose URL is
 * built from data2 and data1. onItemClick reads data1, data2, data4 and data3 from the same
 * EventData to build the MapActivity intent.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.features.geolocation.MapActivity;
import unique.packagename.features.geolocation.VippieMark;
import unique.packagename.messages.EmotIconsImageGetter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.widget.RoundedImageView;

public class LocationEventEntry extends EventEntry {

	public static final String TAG = "LocationEventEntry";

	private EmotIconsImageGetter mEmotIconsImageGetter;
	/**
	 * Fraction of the display width used for both sides of the map image; on a 1080 px wide
	 * display the image becomes 810 by 810 px.
	 */
	private static final float VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN = 0.75f;

	/**
	 * Returns the location holder subtype, which every cast of view.getTag() in this class
	 * requires.
	 */
	@Override
	protected LocationEventEntry.ViewHolder getViewHolderInstance(
			IEntryCache entryCache) {
		return new LocationEventEntry.ViewHolder(entryCache);
	}

	/**
	 * Fills the holder that inflateWrappedView stored as the view's tag, so that layout must tag
	 * the view with a LocationEventEntry.ViewHolder.
	 */
	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor,
			IEntryTypeProvider.ViewMode mode, IEntryCache entryCache) {

		View v = inflateWrappedView(inflater, parent, cursor,
				R.layout.location_item, mode, entryCache);

		LocationEventEntry.ViewHolder holder = (LocationEventEntry.ViewHolder) v.getTag();
		holder.imageMap = (RoundedImageView) v.findViewById(R.id.location_image);

		// an incoming row gets the incoming row background, anything else the outgoing one
		if (cursor.getInt(EventsContract.DataColumns.DIRECTION_CURSOR_INDEX) == EventsContract.DataColumns.Direction.INCOMING) {
			int color = R.color.messages_incoming_row_bg;
			holder.imageMap.setRoundedCorners(color, 30);
		} else {
			int color = R.color.messages_outgoing_row_bg;
			holder.imageMap.setRoundedCorners(color, 30);
		}

		// This runs in newView rather than bindView, so the size is set once per inflated view and
		// not again on each bind.
		setScreenProportionalSquareImageView(parent, holder.imageMap);
		holder.placeText = (TextView) v.findViewById(R.id.messages_list_row_text);
		holder.tinyComponent = (FrameLayout) v.findViewById(R.id.tiny_component);
		mEmotIconsImageGetter = new EmotIconsImageGetter(inflater.getContext());
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor,
			EventsSearchQuery searchQuery, IEntryCache entryCache) {
		// The base bind is called before the setters below, which read holder.data for the current
		// row.
		super.bindView(view, context, cursor, searchQuery, entryCache);
		final LocationEventEntry.ViewHolder holder = (LocationEventEntry.ViewHolder) view.getTag();
		setPlaceText(holder);
		setLocation(holder);
	}

	@SuppressWarnings("deprecation")
	private void setScreenProportionalSquareImageView(ViewGroup parent, ImageView imageMap) {
		Display display = ((WindowManager) parent.getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		ViewGroup.LayoutParams layoutParams = imageMap.getLayoutParams();
		// Display.getWidth is the full display width in pixels, not the parent's width, so list
		// padding or margins do not shrink the image.
		layoutParams.width = (int) (display.getWidth() * VERTICAL_FIXED_WIDTH_OF_IMAGE_PROPORTIONALLY_TO_WIDTH_OF_SCREEN);
		layoutParams.height = layoutParams.width;
	}

	public void setPlaceText(LocationEventEntry.ViewHolder holder) {
		// TextUtils.isEmpty treats both null and an empty string as empty, so a row without data7
		// hides the caption instead of showing a blank line; otherwise data7 and data5 appear on
		// two lines.
		if (TextUtils.isEmpty(holder.data.getData("data7"))) {
			holder.placeText.setVisibility(View.GONE);
		} else {
			holder.placeText.setVisibility(View.VISIBLE);
			holder.placeText.setText(holder.data.getData("data7") + "\n"
					+ holder.data.getData("data5"));
		}
	}

	/**
	 * On unparsable or missing coordinates (a location whose payload failed to parse) the warning
	 * is logged and the image view keeps whatever it showed before.
	 */
	void setLocation(LocationEventEntry.ViewHolder holder) {
		try {
			// data2 is passed first and data1 second, and the same 300 value is given as both
			// width and height, so the map is requested at 300x300.
			String mapUrl = provideMapURL(Double.parseDouble(holder.data
					.getData("data2")), Double.parseDouble(holder.data
					.getData("data1")), PART_TIME_SCALE_HEIGHT,
					PART_TIME_SCALE_HEIGHT);
			holder.imageLoader.displayImage(mapUrl, holder.imageMap);
		} catch (NumberFormatException | NullPointerException e) {
			Log.w(TAG, "Could not parse doubles", e);
		}
	}

	/**
	 * Used as both the width and the height of the requested map image.
	 */
	private static final int PART_TIME_SCALE_HEIGHT = 300;

	/**
	 * Locale.US keeps a dot as the decimal separator, since a comma would break the coordinate
	 * pairs; %f prints six decimals, so 52.2297 and 21.0122 give center=52.229700,21.012200 and
	 * the same pair after %7C, the URL-encoded pipe produced by the doubled percent sign. Zoom 14
	 * and scale 2 are fixed.
	 */
	private String provideMapURL(double lon, double lgt, int w, int h) {
		return String
				.format(Locale.US,
						"http://maps.googleapis.com/maps/api/staticmap?center=%f,%f"
								+ "&zoom=%d&size=%dx%d&scale=%d&markers=color:blue%%7C%f,%f"
								+ "&sensor=true&visual_refresh=true", lon, lgt, 14, w, h, 2, lon,
						lgt);
	}

	@Override
	public void onItemClick(View view, Activity activity, Object object) {
		final LocationEventEntry.ViewHolder holder = (LocationEventEntry.ViewHolder) view.getTag();
		final EventData item = holder.data;

		Intent i = new Intent(activity, MapActivity.class);
		List<VippieMark> list = new LinkedList<VippieMark>();
		// The single marker is built from data1, data2 and data4 as parsed here; the zoom passed
		// alongside it comes from data3.
		list.add(new VippieMark(Double.parseDouble(item
				.getData("data1")), Double.parseDouble(item
				.getData("data2")), item
				.getData("data4")));
		// The cast selects the Serializable overload of putExtra, because LinkedList implements
		// Serializable while the List interface does not.
		i.putExtra("intent_received_markers", (LinkedList<VippieMark>) list);
		i.putExtra("intent_zoom",
				Float.parseFloat(item.getData("data3")));
		activity.startActivity(i);
	}

	/**
	 * Adds the caption and map image views to the base holder; newView also fills the inherited
	 * tinyComponent.
	 */
	public static class ViewHolder extends EventEntry.ViewHolder {
		TextView placeText;
		RoundedImageView imageMap;

		public ViewHolder(IEntryCache entryCache) {
			super(entryCache);
		}
	}
}
