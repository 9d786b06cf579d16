package unique.packagename.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.sip.SipUserAgent;
import unique.packagename.AppFlow;
import unique.packagename.RegisteredUser;
import unique.packagename.events.EventsContract;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.StringUtils;

/** The search of a chat marks the messages with the text typed and looks back for older ones. */
@RunWith(RobolectricTestRunner.class)
public class ChatSearchTest {

	private RegisteredUser mUser;
	private SipUserAgent mBob;

	@Before
	public void setUp() throws Exception {
		mUser = new RegisteredUser();
		mBob = mUser.buddy("600100300", "bobs");
	}

	@After
	public void tearDown() {
		mBob.close();
		mUser.close();
	}

	/** the first view of the type, or the first text view showing the text in its own */
	private static View find(View view, Class<?> type, String text) {
		if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().contains(text))) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void marksAndFindsTheText() throws Exception {
		TabsFragmentActivity tabs = mUser.launch();
		ListView threads = mUser.messages(tabs);
		String alice = "sip:" + mUser.account.login + "@" + mUser.sip.getDomain();
		String[] texts = { "lake or sea?", "see you there", "the lake is cold" };
		for (int i = 0; i < texts.length; i++) {
			mBob.sendMessage(alice, "text/plain", "~[ID:s" + i + "]" + texts[i]);
			int sent = i + 1;
			AppFlow.waitFor(() -> stored() == sent);
		}
		// the first came two days ago: the chat shows a date row above it and one above today's
		ContentValues before = new ContentValues();
		long then = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
		before.put("timestamp", then);
		before.put("date", StringUtils.truncateToDate(then));
		RuntimeEnvironment.getApplication().getContentResolver().update(EventsContract.Message.CONTENT_URI, before, "data1=?", new String[] { texts[0] });
		AppFlow.waitFor(() -> threads.getChildCount() == 1);
		threads.performItemClick(threads.getChildAt(0), 0, threads.getAdapter().getItemId(0));
		MessagesFragmentActivity chat = AppFlow.next(MessagesFragmentActivity.class);
		View window = chat.getWindow().getDecorView();
		// scrolled down to the latest
		ListView list = (ListView) find(window, ListView.class, null);
		AppFlow.waitFor(() -> list.getCount() >= texts.length);
		list.setSelection(list.getCount() - 1);
		AppFlow.waitFor(() -> find(window, TextView.class, "the lake is cold") != null);

		// the matches in sight are marked as the text is typed
		shadowOf(chat).clickMenuItem(R.id.action_messages_search);
		SearchView search = (SearchView) find(window, SearchView.class, null);
		search.setQuery("lake", false);
		shadowOf(Looper.getMainLooper()).idle();
		Spanned marked = (Spanned) ((TextView) find(window, TextView.class, "the lake is cold")).getText();
		assertEquals(1, marked.getSpans(0, marked.length(), BackgroundColorSpan.class).length);
		// looking back finds the older one and selects its row, and after it no more
		search.setQuery("lake", true);
		AppFlow.waitFor(() -> find(list.getSelectedView(), TextView.class, "lake or sea?") != null);
		assertNull(ShadowToast.getLatestToast());
		search.setQuery("lake", true);
		AppFlow.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(chat.getString(R.string.messages_search_highlight_error), ShadowToast.getTextOfLatestToast());
	}

	private static int stored() {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(EventsContract.Message.CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}
}
