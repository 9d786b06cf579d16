/*
 * Tiny reply preview for an image attachment. The body is a fixed emoji-map text, and the
 * attachment thumbnail is loaded into the image view through the holder's image loader.
 */
package unique.packagename.events.tiny.entry;

import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.util.EmojiMap;
import unique.packagename.util.imageloader.AppImageLoader;

public class ImageTinyEventEntry extends TinyEventEntry {

	@Override
	protected void setupBody(ViewHolder holder) {
		String replyMessage = EmojiMap.getContent(holder.body.getContext(), 2);
		holder.body.setText(replyMessage);
	}

	@Override
	protected void setupImage(ViewHolder holder) {
		String url = ((ImageAttachmentEventData) holder.dataReplay).resolveThumpPath();
		holder.imageLoader.displayImage(url, holder.image, AppImageLoader.OPTIONS_IMAGE_ATTACHMENT);
	}

}
