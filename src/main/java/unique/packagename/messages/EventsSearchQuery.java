package unique.packagename.messages;

/**
 * The text searched for in a list of events and how matches are marked: a text appearance style
 * or a background colour resource (either may be null).
 */
public class EventsSearchQuery {

	private final Integer mStyleId;
	private final Integer mColorBackgroundId;
	private String mTextSearchQuery;

	public EventsSearchQuery(Integer styleId, Integer colorBackgroundId) {
		mStyleId = styleId;
		mColorBackgroundId = colorBackgroundId;
	}

	public Integer getStyleId() {
		return mStyleId;
	}

	public Integer getColorBackgroundId() {
		return mColorBackgroundId;
	}

	public String getTextSearchQuery() {
		return mTextSearchQuery;
	}

	public void setTextSearchQuery(String textSearchQuery) {
		mTextSearchQuery = textSearchQuery;
	}
}
