/*
 * Tiny reply preview for a file, whose body text comes from the emoji map given the event's
 * "data5" value. The image stays hidden by the base class.
 */
package unique.packagename.events.tiny.entry;

import unique.packagename.util.EmojiMap;

public class FileTinyEventEntry extends TinyEventEntry {

    @Override
    protected void setupBody(ViewHolder holder) {
        String textTemplate = EmojiMap.getContent(6, holder.dataReplay.getData("data5"));
        holder.body.setText(textTemplate);
    }

}
