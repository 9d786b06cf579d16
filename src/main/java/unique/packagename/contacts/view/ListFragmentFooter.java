/*
 * A list footer that reuses the contact row layout to show one line of text, here a typed phone
 * number. changeText sets the text, turning null into empty, and getText reads it back.
 */
package unique.packagename.contacts.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

@SuppressWarnings("nls")
public class ListFragmentFooter extends LinearLayout {

	TextView numberView;

	public ListFragmentFooter(final Context context) {
		super(context);
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.contacts_list_row, this, true);

		// The row's name view holds the footer text.
		numberView = (TextView) findViewById(R.id.contacts_row_name);

	}

	public void changeText(String mNewText) {
		if (mNewText != null) {
			numberView.setText(mNewText);
		} else {
			numberView.setText("");
		}
	}

	public String getText() {
		return numberView.getText().toString();
	}

}
