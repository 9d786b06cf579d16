/*
 * Tiny reply preview for a shared contact: the body is an emoji-map label, then ": ", then the
 * event's "data2" value.
 */
package unique.packagename.events.tiny.entry;

import unique.packagename.util.EmojiMap;

public class ContactVCardTinyEventEntry extends TinyEventEntry {

	public ContactVCardTinyEventEntry() {

	}

	@Override
	protected void setupBody(ViewHolder holder) {
		String textTemplate = EmojiMap.getContent(holder.body.getContext(), 5) + ": ";
		String text = textTemplate + holder.dataReplay.getData("data2");
		holder.body.setText(text);
	}

}
