/*
 * Checks that the emoticon button opens the picker and that a tapped emoticon inserts its code at
 * the cursor, followed by a space. The code comes from the view's content description. The MESSAGE
 * body the buddy receives must end with the combined text.
 */
package unique.packagename.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import javax.sip.message.Request;

import stubs.sip.SipUserAgent;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;

/**
 * The compose bar's button opens the emoticons; a tapped one goes into the text at the cursor and is sent
 * with it.
 */
@RunWith(RobolectricTestRunner.class)
public class EmoticonsTest {

	private RegisteredUser mUser;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
	}

	@After
	public void tearDown() {
		mUser.close();
	}

	@Test
	public void aPickedEmoticonIsSentInTheText() throws Exception {
		SipUserAgent bob = mUser.buddy("48600100300", "bobpw");
		mUser.addPhoneBookContact("Bob", "+48 600 100 300");
		mUser.syncContacts();
		MessagesFragmentActivity chat = RegisteredUser.openChat(mUser.launch(), R.id.messages_new_free_msg, "Bob");

		EditText text = (EditText) chat.findViewById(R.id.edt_message_content);
		text.setText("see you");
		// Puts the cursor at the end, index 7 for "see you", so the code is appended.
		text.setSelection(text.length());
		chat.findViewById(R.id.btn_messages_pico_candy).performClick();
		ViewGroup picker = (ViewGroup) chat.findViewById(R.id.emot_icons_picker);
		assertEquals(View.VISIBLE, picker.getVisibility());
		View smile = picker.getChildAt(0);
		// The expected code is read from the first emoticon's content description rather than
		// fixed, so the assertions follow whatever the picker lists first.
		String code = smile.getContentDescription().toString();
		smile.performClick();
		// Insertion adds the code and a trailing space: "see you", then the code, then " ".
		assertEquals("see you" + code + " ", text.getText().toString());
		chat.findViewById(R.id.btn_message_send).performClick();

		String[] body = new String[1];
		AppFlow.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Request got = bob.awaitRequest(Request.MESSAGE, 0);
			// Polls with the clock moving 100 ms per round; MESSAGE bodies without "see you" are
			// read and skipped.
			return got != null && (body[0] = new String(got.getRawContent(), "UTF-8")).contains("see you");
		});
		assertTrue(body[0], body[0].endsWith("see you" + code + " "));
	}
}
