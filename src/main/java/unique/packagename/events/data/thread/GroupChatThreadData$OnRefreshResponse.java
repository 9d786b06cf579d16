package unique.packagename.events.data.thread;

/**
 * Receives requestRefreshDataAsync results; onError gets the failed response's status code.
 */
public interface GroupChatThreadData$OnRefreshResponse {

	void onStatusResponse(GroupChatThreadData gcData);

	void onConferenceStatusResponse(GroupChatThreadData gcData);

	void onError(int errorCode);
}
