package unique.packagename.events.json;

/**
 * The conf id of the message that a message replies to.
 */
public class MetadataReplay {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
