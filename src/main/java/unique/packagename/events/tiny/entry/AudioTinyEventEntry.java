/*
 * Tiny reply preview for an audio attachment. The body shows a fixed emoji-map text followed by
 * the clip length in parentheses when it is known, and the image view is hidden.
 */
package unique.packagename.events.tiny.entry;

import android.view.View;

import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.EmojiMap;

public class AudioTinyEventEntry extends TinyEventEntry {

	@Override
	protected void setupBody(ViewHolder holder) {
		String textTemplate = EmojiMap.getContent(holder.body.getContext(), 4);

		AudioAttachmentEventData audioData = (AudioAttachmentEventData) holder.dataReplay;

		// This is an empty string when the duration is zero or negative, so no parentheses appear.
		String sleepingId = getDurationString(audioData);

		String text = textTemplate + sleepingId;
		holder.body.setText(text);
	}

	private String getDurationString(AudioAttachmentEventData audioData) {
		int duration = audioData.getDuration();
		String sleepingId = "";
		if (duration > 0) {
			// The duration is treated as milliseconds. For example, a positive value produces a
			// suffix of " (" + formatted + ")".
			String durationStr = DateAndTimeFormater.formatDurationMilisec(duration);
			sleepingId = " (" + durationStr + ")";
		}
		return sleepingId;
	}

	@Override
	protected void setupImage(ViewHolder holder) {
		holder.image.setVisibility(View.GONE);
	}

}
