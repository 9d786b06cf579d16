/*
 * Builds short preview text for attachment messages: a pictographic symbol followed by either a
 * localized label or a file name. The static table is filled once when the class loads and is
 * keyed by message type. Both getContent methods return null for any message type not in the
 * table.
 */
package unique.packagename.util;

import android.content.Context;

import com.jalvatra.vippie2.R;

import java.util.LinkedHashMap;

public final class EmojiMap {

    /**
     * A Unicode code point, which may lie outside the Basic Multilingual Plane, so
     * Character.toChars can return two chars.
     */
    private int unicode;
    private int textId;

    static final LinkedHashMap<Integer, EmojiMap> emojiMap =
            new LinkedHashMap<>();

    private EmojiMap(int unicode, int textId) {
        this.unicode = unicode;
        this.textId = textId;
    }

    // Keyed by message type
    static {
        emojiMap.put(1, new EmojiMap(0x1f4cc, R.string.location_attachment));
        emojiMap.put(2, new EmojiMap(0x1F4F7, R.string.image_attachment));
        emojiMap.put(4, new EmojiMap(0x1F3B5, R.string.audio_attachment));
        emojiMap.put(3, new EmojiMap(0x1F4F9, R.string.video_attachment));
        emojiMap.put(6, new EmojiMap(0x1F4C4, R.string.notification_file_attachment));
        emojiMap.put(5, new EmojiMap(0x1F464, R.string.notification_vcard_attachment));
    }

    private static LinkedHashMap<Integer, EmojiMap> getEmojiList() {
        return emojiMap;
    }

    public static String getContent(Context context, int messageType) {
        String str = null;
        if (getEmojiList().containsKey(messageType)) {
            EmojiMap entry = getEmojiList().get(messageType);
            // For type 2, code point 0x1F4F7 becomes a surrogate pair, followed by a space and the
            // image_attachment string.
            str = new String(Character.toChars(entry.unicode)) + " " + context.getString(entry.textId);
        }
        return str;
    }

    /**
     * Same lookup, but the file argument replaces the localized label.
     */
    public static String getContent(int messageType, String file) {
        String str = null;
        if (getEmojiList().containsKey(messageType)) {
            EmojiMap entry = getEmojiList().get(messageType);
            str = new String(Character.toChars(entry.unicode)) + " " + file;
        }
        return str;
    }
}
