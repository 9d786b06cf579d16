package unique.packagename.contacts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.util.StorageUtils;

/**
 * Fetches the picture of an app user who is in no contact (by login) off the UI thread and shows
 * it; until destroy() is called.
 */
public class ContactAvatarRetriever {

	private volatile boolean mDestroyed;

	/**
	 * Shows the login's avatar in the view, or the fallback picture (if any) when there is none.
	 */
	public void loadAvatar(final String login, final Bitmap fallback, final ImageView view, final Activity activity,
			final Handler handler) {
		if (TextUtils.isEmpty(login)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				AvatarManager.getInstance().getAvatar(login);
				Bitmap avatar = BitmapFactory.decodeFile(StorageUtils.getFolder("avatars/") + login + ".jpg");
				final Bitmap picture = avatar != null ? avatar : fallback;
				if (picture != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!mDestroyed && !activity.isFinishing()) {
								view.setImageBitmap(picture);
							}
						}
					});
				}
			}
		}).start();
	}

	public void destroy() {
		mDestroyed = true;
	}
}
