package unique.packagename.features.search;

import java.util.ArrayList;

/**
 * Receives the results of a UserSearch, by the kind of term searched.
 */
public interface IUserSearch {
	void onEmail(ArrayList<FoundUser> userList);

	void onNumber(ArrayList<FoundUser> userList);

	void onVippieId(ArrayList<FoundUser> userList);

	void onAllQueryUsersFound(ArrayList<FoundUser> userList);

	void onFoundUserAdd(FoundUser user);

	void onError();

	void onUpdateView();

	void onStart();

	void onEnd();
}
