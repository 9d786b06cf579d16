package unique.packagename.contacts.view;

/**
 * What a contacts list row shows of an app user: the thumbnail and whether video calls work.
 */
public class ContactPartialViewData {
	public String tumbPhotoUri;
	public boolean isVideo;
}
