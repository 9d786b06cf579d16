/*
 * Holds five privacy choices, each a PreferencePrivacy.Type: who may see the status, the text
 * status, the last-seen time, the video avatar and the image avatar. Gson maps each field to the
 * short JSON key in its SerializedName, so a Java field can be renamed freely, but changing a key
 * changes the JSON form. The getters and setters do no checks, and a field that is never set stays
 * null.
 */
package unique.packagename.features.presence;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import unique.packagename.settings.preference.PreferencePrivacy;

public class Privacy {
	
	/**
	 * The key string, not the field name, is what appears in the JSON. All five keys must stay
	 * distinct or Gson cannot map the fields.
	 */
	@Expose
    @SerializedName("ss")
    private PreferencePrivacy.Type showStatus;
	
	@Expose
    @SerializedName("sts")
    private PreferencePrivacy.Type showTextStatus;

	@Expose
    @SerializedName("sls")
    private PreferencePrivacy.Type showLastSeen;	
	
	@Expose
    @SerializedName("sav")
    private PreferencePrivacy.Type showAvatarVideo;
	
	@Expose
    @SerializedName("sai")
    private PreferencePrivacy.Type showAvatarImage;	

	public PreferencePrivacy.Type getShowStatus() {
		return showStatus;
	}

	public void setShowStatus(final PreferencePrivacy.Type show_status) {
		showStatus = show_status;
	}

	public PreferencePrivacy.Type getShowTextStatus() {
		return showTextStatus;
	}

	public void setShowTextStatus(
			final PreferencePrivacy.Type show_text_status) {
		showTextStatus = show_text_status;
	}

	public PreferencePrivacy.Type getShowLastSeen() {
		return showLastSeen;
	}

	public void setShowLastSeen(PreferencePrivacy.Type showLastSeen) {
		this.showLastSeen = showLastSeen;
	}

	public PreferencePrivacy.Type getShowAvatarVideo() {
		return showAvatarVideo;
	}

	public void setShowAvatarVideo(final PreferencePrivacy.Type show_avatar_video) {
		showAvatarVideo = show_avatar_video;
	}

	public PreferencePrivacy.Type getShowAvatarImage() {
		return showAvatarImage;
	}

	public void setShowAvatarImage(final PreferencePrivacy.Type show_avatar_image) {
		showAvatarImage = show_avatar_image;
	}
}
