/*
 * Tiny reply preview for a shared location. The body is a fixed emoji-map text, and the image is
 * loaded from a URL built from the event's latitude and longitude with a size of 300 by 300.
 */
package unique.packagename.events.tiny.entry;

import android.util.Log;
import android.view.View;

import unique.packagename.events.data.LocationEventData;
import unique.packagename.util.EmojiMap;

public class LocationTinyEventEntry extends TinyEventEntry {
	private final String TAG = "LocationTinyEventEntry";
	@Override
	protected void setupBody(ViewHolder holder) {
		String textTemplate = EmojiMap.getContent(holder.body.getContext(), 1);
		holder.body.setText(textTemplate);
	}

	@Override
	protected void setupImage(ViewHolder holder) {
		try {
			LocationEventData location = (LocationEventData) holder.dataReplay;
			String imageUrl = location.getLocationUriString(location.getLatitude(), location.getLongitude(), 300, 300);
			holder.imageLoader.displayImage(imageUrl, holder.image);
		} catch (NumberFormatException e) {
			Log.w(TAG, "Could not parse doubles", e);
		}
		holder.image.setVisibility(View.VISIBLE);
	}

}
