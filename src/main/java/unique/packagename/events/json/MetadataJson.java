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


	public void setCaption(String caption) {
		this.caption = caption;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public MetadataReplay getMetadataReplay() {
		return replay;
	}

	public void setMetadataReplay(MetadataReplay replay) {
		this.replay = replay;
	}
}
