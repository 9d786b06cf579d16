/*
 * Lists the codecs of one type in their stored order with a checkbox each and writes every tick
 * straight to the preferences. The type comes in the intent as the enum's name.
 */
package unique.packagename.codec;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieActionBarActivity;

/**
 * The audio or video codecs of calls, in their order; ticking one turns it on or off
 * ("codec_<name>" in the preferences, as CodecStorage reads it).
 */
public class CodecActivity extends VippieActionBarActivity {

	private static final String EXTRA_TYPE = "codec_type";

	/**
	 * The type travels as its name and comes back through valueOf, so the intent has to carry it.
	 */
	public static void startActivity(Context context, Codec.TYPE type) {
		context.startActivity(new Intent(context, CodecActivity.class).putExtra(EXTRA_TYPE, type.name()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Codec.TYPE type = Codec.TYPE.valueOf(getIntent().getStringExtra(EXTRA_TYPE));
		final List<Codec> codecs = new ArrayList<Codec>();
		// getCodecOrderedList also reloads each codec's on/off flag from the preferences, which
		// the checkboxes below read.
		for (Codec codec : new CodecStorage().getCodecOrderedList(this)) {
			if (codec.getType() == type) {
				codecs.add(codec);
			}
		}
		ListView list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<Codec>(this, android.R.layout.simple_list_item_multiple_choice, codecs));
		// Row positions match the codecs list, so position i is codecs.get(i).
		for (int i = 0; i < codecs.size(); i++) {
			list.setItemChecked(i, codecs.get(i).isEnable());
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// OPUS gives the key "codec_opus"; commit writes synchronously, and the codec's
				// in-memory flag changes only on the next getCodecOrderedList.
				PreferenceManager.getDefaultSharedPreferences(CodecActivity.this).edit()
						.putBoolean("codec_" + codecs.get(position).name().toLowerCase(),
								((ListView) parent).isItemChecked(position)).commit();
			}
		});
		setContentView(list);
	}
}
