package unique.packagename.codec;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The order of the codecs and which are on, kept in the preferences ("codecs_order": names in
 * order, "codec_<name>": on or off). Codecs missing from the order follow in their own order.
 */
public class CodecStorage {

	private static final String KEY_ORDER = "codecs_order";
	private static final String KEY_ENABLE = "codec_";

	public List<Codec> getCodecOrderedList(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		List<Codec> codecs = new ArrayList<Codec>();
		String order = prefs.getString(KEY_ORDER, "");
		if (!TextUtils.isEmpty(order)) {
			for (String name : order.split(",")) {
				for (Codec codec : Codec.values()) {
					if (codec.name().equalsIgnoreCase(name.trim()) && !codecs.contains(codec)) {
						codecs.add(codec);
					}
				}
			}
		}
		for (Codec codec : Codec.values()) {
			if (!codecs.contains(codec)) {
				codecs.add(codec);
			}
			codec.setEnable(prefs.getBoolean(KEY_ENABLE + codec.name().toLowerCase(), true));
		}
		return codecs;
	}

	public void loadSortedCodecs(Context context) {
		getCodecOrderedList(context);
	}
}
