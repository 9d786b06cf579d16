package unique.packagename.features.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import unique.packagename.VippieApplication;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.StringUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Avatars of the user, of other users and of group chats: downloads them from the web API into the
 * "avatars/" folder (thumbnails of found users into "temp/"), uploads and deletes the user's own
 * and tells the listeners. The web API keeps them under "avatar": GET avatar/&lt;login&gt;,
 * avatar/thumbnail/&lt;login&gt;, avatar/gc/&lt;id&gt;; POST (field "datafile") avatar and avatar/gc/&lt;id&gt;,
 * DELETE avatar, which answer the new avatar timestamp.
 */
public class AvatarManager {

	private static final String AvatarLink = "avatar";

	public enum AvatarType {
		FULL_SIZE
	}

	/**
	 * getGCAvatar's answer when a new picture was stored.
	 */
	public static final int AVATAR_DOWNLOADED = 2;
	public static final int AVATAR_NOT_DOWNLOADED = 0;

	private static AvatarManager sInstance;

	private final List<IAvatarListener> mListeners = new CopyOnWriteArrayList<IAvatarListener>();

	public static synchronized AvatarManager getInstance() {
		if (sInstance == null) {
			sInstance = new AvatarManager();
		}
		return sInstance;
	}

	/**
	 * A file sent by sendMultiPartRequest under the given form field.
	 */
	public static class MultiPartFile {
		final String path;
		final String mimeType;
		final String fieldName;

		public MultiPartFile(String path, String mimeType, String fieldName) {
			this.path = path;
			this.mimeType = mimeType;
			this.fieldName = fieldName;
		}
	}

	public void addAvatarListener(IAvatarListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeAvatarListener(IAvatarListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * The user's own avatar file, e.g. "&lt;avatars folder&gt;bobav.jpg"; also its image cache key.
	 */
	public String getMyAvatarUri() {
		return getMyAvatarPath(VippieApplication.getSettings().getUserName());
	}

	private static String getMyAvatarPath(String login) {
		return StorageUtils.getFolder("avatars/") + login + "av.jpg";
	}

	public void setMyAvatarImageBitmap(Bitmap bitmap) {
		final String path = getMyAvatarUri();
		try {
			OutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
			out.close();
		} catch (IOException e) {
			Log.e("AvatarManager: cannot store my avatar", e);
		}
		AppImageLoader.getInstance().removeFromCache(path);
	}

	public void removeMyAvatar() {
		final String path = getMyAvatarUri();
		new File(path).delete();
		AppImageLoader.getInstance().removeFromCache(path);
	}

	/**
	 * Removes the local avatar of a login.
	 */
	public void deleteAvatar(String login) {
		final String path = StorageUtils.getFolder("avatars/") + login + ".jpg";
		new File(path).delete();
		AppImageLoader.getInstance().removeFromCache(path);
	}

	public static Bitmap loadAvatarImageBitmap(String login) {
		return BitmapFactory.decodeFile(getMyAvatarPath(login));
	}

	/**
	 * Downloads the user's own avatar in the background; listeners hear onMyProfileAvatarDownloaded.
	 */
	public void getMyAvatar(Context context) {
		final String login = VippieApplication.getSettings().getUserName();
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (download(AvatarLink + "/" + login, getMyAvatarPath(login))) {
					for (IAvatarListener listener : mListeners) {
						listener.onMyProfileAvatarDownloaded();
					}
				}
			}
		}).start();
	}

	/**
	 * Downloads (blocking) the avatar of a login into "avatars/&lt;login&gt;.jpg".
	 */
	public void getAvatar(String login) {
		if (download(AvatarLink + "/" + login, StorageUtils.getFolder("avatars/") + login + ".jpg")) {
			for (IAvatarListener listener : mListeners) {
				listener.onNewAvatarDownloaded(login);
			}
		}
	}

	/**
	 * Downloads (blocking) the thumbnail of a found user into "temp/&lt;login&gt;_thumbnail.jpg".
	 */
	public void getTempThumbnailAvatar(String login) {
		if (download(AvatarLink + "/thumbnail/" + login, StorageUtils.getFolder("temp/") + login + "_thumbnail.jpg")) {
			for (IAvatarListener listener : mListeners) {
				listener.onNewAvatarThumbnailDownloaded(login);
			}
		}
	}

	/**
	 * Downloads (blocking) a group chat's picture into "avatars/&lt;id&gt;.jpg".
	 */
	public int getGCAvatar(String groupChatId, AvatarType type) {
		return download(AvatarLink + "/gc/" + groupChatId, StorageUtils.getFolder("avatars/") + groupChatId + ".jpg")
				? AVATAR_DOWNLOADED : AVATAR_NOT_DOWNLOADED;
	}

	public static File getFileContactVideo(String login) {
		return new File(getFileContactVideoPath(login));
	}

	public static String getFileContactVideoPath(String id) {
		return StorageUtils.getFolder("avatars/") + id + "_video.mp4";
	}

	public static String getFileGroupVideoPath(String id) {
		return StorageUtils.getFolder("avatars/") + id + "_gc_video.mp4";
	}

	public static String getFileGroupChatVideoThumbPath(String id) {
		return StorageUtils.getFolder("avatars/") + id + "_gc_video_thumb.jpg";
	}

	/**
	 * Uploads the picture as the user's avatar.
	 *
	 * @return the new avatar timestamp, "" on failure.
	 */
	public static String sendAvatar(String path) {
		return sendAvatar(AvatarLink, path);
	}

	/**
	 * Uploads a group chat's picture, the file getGCAvatar stores it in, as the user's avatar goes up.
	 *
	 * @return the new avatar timestamp, "" on failure.
	 */
	public static String sendGCAvatar(String groupChatId) {
		return sendAvatar(AvatarLink + "/gc/" + groupChatId, StorageUtils.getFolder("avatars/") + groupChatId + ".jpg");
	}

	private static String sendAvatar(String link, String path) {
		ArrayList<MultiPartFile> files = new ArrayList<MultiPartFile>(1);
		files.add(new MultiPartFile(path, "image/jpeg", "datafile"));
		return sendMultiPartRequest(files, VippieApplication.getWAServersProvider().createUri(link),
				new ArrayList<NameValuePair>(), true, false);
	}

	/**
	 * Deletes the user's avatar on the server.
	 *
	 * @return the new avatar timestamp, "" on failure.
	 */
	public static String deleteMyAvatar() {
		try {
			HttpURLConnection connection = open(VippieApplication.getWAServersProvider().createUri(AvatarLink), "DELETE", true);
			return readAnswer(connection);
		} catch (IOException e) {
			Log.e("AvatarManager: delete failed", e);
			return "";
		}
	}

	/**
	 * Posts the files and the form fields as multipart/form-data.
	 *
	 * @param userAuth
	 * 		sends the user's credentials as Basic authorization
	 * @param credentialsInForm
	 * 		also sends them as the form fields "l" and "p"
	 * @return the reply body, "" on failure.
	 */
	public static String sendMultiPartRequest(ArrayList<MultiPartFile> files, String url, ArrayList<NameValuePair> params,
			boolean userAuth, boolean credentialsInForm) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (MultiPartFile file : files) {
			builder.addBinaryBody(file.fieldName, new File(file.path), ContentType.create(file.mimeType), new File(file.path).getName());
		}
		for (NameValuePair param : params) {
			builder.addTextBody(param.getName(), param.getValue());
		}
		if (credentialsInForm) {
			Settings settings = VippieApplication.getSettings();
			builder.addTextBody("l", settings.getUserName());
			builder.addTextBody("p", settings.getPassword());
		}
		HttpEntity entity = builder.build();
		try {
			HttpURLConnection connection = open(url, "POST", userAuth);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
			OutputStream out = connection.getOutputStream();
			try {
				entity.writeTo(out);
			} finally {
				out.close();
			}
			return readAnswer(connection);
		} catch (IOException e) {
			Log.e("AvatarManager: upload failed", e);
			return "";
		}
	}

	private static HttpURLConnection open(String url, String method, boolean userAuth) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		if (userAuth) {
			Settings settings = VippieApplication.getSettings();
			String credentials = settings.getUserName() + ":" + settings.getPassword();
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
		}
		return connection;
	}

	private static String readAnswer(HttpURLConnection connection) throws IOException {
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return "";
		}
		InputStream in = connection.getInputStream();
		try {
			return StringUtils.convertStreamToString(in).trim();
		} finally {
			in.close();
		}
	}

	/**
	 * Fetches a picture from the web API into the file; false when the server has none.
	 */
	private static boolean download(String path, String file) {
		try {
			HttpURLConnection connection = open(VippieApplication.getWAServersProvider().createUri(path), "GET", true);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(file);
				boolean complete = false;
				try {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
					complete = true;
				} finally {
					if (!complete) {
						new File(file).delete();
					}
					out.close();
				}
			} finally {
				in.close();
			}
			AppImageLoader.getInstance().removeFromCache(file);
			return true;
		} catch (IOException e) {
			Log.e("AvatarManager: download failed", e);
			return false;
		}
	}
}
