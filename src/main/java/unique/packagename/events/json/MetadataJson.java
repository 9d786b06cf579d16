package unique.packagename.events.json;

/**
 * The JSON block that attachment and reply messages carry in their body, written and read with
 * Gson: caption, duration (ms), size (bytes), filename, content type and the replied message.
 */
public class MetadataJson {

	private String caption;
	private Integer duration;
	private Long size;
	private String filename;
	private String contentType;
	private MetadataReplay replay;

