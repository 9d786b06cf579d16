package unique.packagename.messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import com.jalvatra.vippie2.R;

/**
 * The emoticons a message can hold: each text code (such as ":)") and the picture shown for it.
 * ALL_EMOT_STRINGS_PATTERN finds the codes in a text, with the code in group 1.
 */
public class EmotIcons {

	public static class Entry {
		private final String mEmotString;
		private final int mDrawableId;

		Entry(String emotString, int drawableId) {
			mEmotString = emotString;
			mDrawableId = drawableId;
		}

		public String emotString() {
			return mEmotString;
		}

		public int drawableId() {
			return mDrawableId;
		}
	}

	public static final List<Entry> ENTRIES;
	public static final Pattern ALL_EMOT_STRINGS_PATTERN;

	static {
		List<Entry> entries = new ArrayList<Entry>();
		entries.add(new Entry(":)", R.drawable.emot_smile));
		entries.add(new Entry(":(", R.drawable.emot_sad));
		entries.add(new Entry(":D", R.drawable.emot_grin));
		entries.add(new Entry(";)", R.drawable.emot_wink));
		entries.add(new Entry(":P", R.drawable.emot_tongue));
		entries.add(new Entry(":O", R.drawable.emot_surprised));
		entries.add(new Entry(":*", R.drawable.emot_kiss));
		ENTRIES = Collections.unmodifiableList(entries);

		StringBuilder codes = new StringBuilder();
		for (Entry entry : ENTRIES) {
			if (codes.length() > 0) {
				codes.append('|');
			}
			codes.append(Pattern.quote(entry.emotString()));
		}
		ALL_EMOT_STRINGS_PATTERN = Pattern.compile("(" + codes + ")");
	}

	/**
	 * Returns the entry of a code, or null when the code is not an emoticon.
	 */
	public static Entry get(String emotString) {
		for (Entry entry : ENTRIES) {
			if (entry.emotString().equals(emotString)) {
				return entry;
			}
		}
		return null;
	}
}
