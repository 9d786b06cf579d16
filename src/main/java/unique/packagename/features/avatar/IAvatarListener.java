package unique.packagename.features.avatar;

/**
 * Told by AvatarManager when an avatar has been downloaded.
 */
public interface IAvatarListener {

	void onNewAvatarThumbnailDownloaded(String login);

	void onMyProfileAvatarDownloaded();

	void onNewAvatarDownloaded(String login);
}
