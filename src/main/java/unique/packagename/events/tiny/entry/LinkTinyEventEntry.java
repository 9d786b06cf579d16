/*
 * Tiny reply preview for a link. The body is the link event's message text, and the icon link is
 * loaded into the image view.
 */
package unique.packagename.events.tiny.entry;

import unique.packagename.events.data.LinkEventData;
import unique.packagename.util.imageloader.AppImageLoader;

public class LinkTinyEventEntry extends TinyEventEntry {

	@Override
	protected void setupBody(ViewHolder holder) {
		String textTemplate = ((LinkEventData) holder.dataReplay).getMessageBody();
		holder.body.setText(textTemplate);
	}

	@Override
	protected void setupImage(ViewHolder holder) {
		LinkEventData linkData = (LinkEventData) holder.dataReplay;
		String linkUrl = linkData.getIconLink();

		// The loader is taken from AppImageLoader.getInstance() here, not from the holder.
		AppImageLoader imageLoader = AppImageLoader.getInstance();
		imageLoader.displayImage(linkUrl, holder.image, AppImageLoader.OPTIONS_IMAGE_ATTACHMENT);
	}

}
