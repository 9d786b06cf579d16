/*
 * Maps the subtype of a document's mime type to a Res that pairs an icon with a label string. The
 * static block fills the table once, and after that it is only read through
 * getResourcesByMimetype.
 */
package unique.packagename.util;

import com.jalvatra.vippie2.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Icon and label of a document by the subtype of its mime type ("pdf" of "application/pdf").
 */
public final class MimeTypeResolver {

	private static final Map<String, Res> RESOURCES = new HashMap<String, Res>();

	static {
		// The old binary subtype and the Office Open XML subtype of each format share one Res
		// instance, so both show the same label; every entry here uses the same icon.
		Res word = new Res(R.drawable.ic_doc, R.string.document_type_word);
		Res excel = new Res(R.drawable.ic_doc, R.string.document_type_excel);
		Res ppt = new Res(R.drawable.ic_doc, R.string.document_type_ppt);
		RESOURCES.put("pdf", new Res(R.drawable.ic_doc, R.string.document_type_pdf));
		RESOURCES.put("msword", word);
		RESOURCES.put("vnd.openxmlformats-officedocument.wordprocessingml.document", word);
		RESOURCES.put("vnd.ms-excel", excel);
		RESOURCES.put("vnd.openxmlformats-officedocument.spreadsheetml.sheet", excel);
		RESOURCES.put("vnd.ms-powerpoint", ppt);
		RESOURCES.put("vnd.openxmlformats-officedocument.presentationml.presentation", ppt);
	}

	private MimeTypeResolver() {
	}

	/** Null for a subtype with no resources of its own. */
	public static Res getResourcesByMimetype(String subtype) {
		// The lookup is exact and case-sensitive on the subtype alone: a full "application/pdf" or
		// a null argument gets null.
		return RESOURCES.get(subtype);
	}

	/**
	 * An immutable pair of resource ids; the constructor is package-private, so only code in this
	 * package creates them.
	 */
	public static class Res {
		private final int mIconId;
		private final int mStringId;

		Res(int iconId, int stringId) {
			mIconId = iconId;
			mStringId = stringId;
		}

		public int getIconId() {
			return mIconId;
		}

		public int getStringId() {
			return mStringId;
		}
	}
}
