/*
 * Tiny reply preview for a video attachment. The body is a fixed emoji-map text followed by the
 * duration in parentheses when the duration is positive. The thumbnail is loaded into the image
 * view through the holder's image loader.
 */
package unique.packagename.events.tiny.entry;

import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.EmojiMap;
import unique.packagename.util.imageloader.AppImageLoader;

public class VideoTinyEventEntry extends TinyEventEntry {

	@Override
	protected void setupBody(ViewHolder holder) {

		String textTemplate = EmojiMap.getContent(holder.body.getContext(), 3);

		VideoAttachmentEventData videoData = (VideoAttachmentEventData) holder.dataReplay;
		String sleepingId = getDurationString(videoData);

		String text = textTemplate + sleepingId;

		holder.body.setText(text);
	}

	private String getDurationString(VideoAttachmentEventData videoData) {
		int duration = videoData.getDuration();

		// For example, a duration of 0 leaves this empty, while a positive millisecond value
		// becomes " (" + formatted + ")".
		String sleepingId = "";
		if (duration > 0) {
			String durationStr = DateAndTimeFormater.formatDurationMilisec(duration);
			sleepingId = " (" + durationStr + ")";
		}
		return sleepingId;
	}

	@Override
	protected void setupImage(ViewHolder holder) {
		// The cast relies on this entry being bound only to video attachment events.
		String path = ((VideoAttachmentEventData) holder.dataReplay).resolveThumpPath();
		holder.imageLoader.displayImage(path, holder.image, AppImageLoader.OPTIONS_IMAGE_ATTACHMENT);
	}

}
