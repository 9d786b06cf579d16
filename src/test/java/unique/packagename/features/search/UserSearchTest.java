package unique.packagename.features.search;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.webapi.WebApiServer;
import unique.packagename.AppFlow;

/**
 * J65's search below the add-contact screen (not in the build yet): the term's kind picks the
 * search, /search.ashx answers, and "nf" (nobody found) gives an empty result, not an error.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSearchTest {

	private WebApiServer server;
	private final BlockingQueue<String> results = new ArrayBlockingQueue<String>(10);

	@Before
	public void setUp() {
		server = AppFlow.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void result(String kind, ArrayList<FoundUser> users) {
		StringBuilder text = new StringBuilder(kind);
		for (FoundUser user : users) {
			text.append(' ').append(user.getLogin());
		}
		results.add(text.toString());
	}

	private String search(UserSearch search, String term) throws InterruptedException {
		search.search(term);
		return results.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void searchesByNumberEmailOrIdAndReportsNobodyFound() throws InterruptedException {
		WebApiServer.Account ann = server.createAccount("44", "447700900123", "Pw123456a");
		ann.email = "ann@example.com";
		UserSearch search = new UserSearch(new IUserSearch() {
			public void onEmail(ArrayList<FoundUser> users) { result("email", users); }
			public void onNumber(ArrayList<FoundUser> users) { result("number", users); }
			public void onVippieId(ArrayList<FoundUser> users) { result("id", users); }
			public void onAllQueryUsersFound(ArrayList<FoundUser> users) { result("any", users); }
			public void onFoundUserAdd(FoundUser user) { }
			public void onError() { results.add("error"); }
			public void onUpdateView() { }
			public void onStart() { }
			public void onEnd() { }
		});

		assertEquals("number " + ann.login, search(search, "+44 7700 900123"));
		assertEquals("email " + ann.login, search(search, "ann@example.com"));
		assertEquals("any " + ann.login, search(search, ann.login));
		assertEquals("email", search(search, "bob@example.com"));
		search.destroy();
	}
}
