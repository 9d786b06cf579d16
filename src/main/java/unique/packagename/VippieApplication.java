package unique.packagename;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

/**
 * The application: holds the app-wide singletons that the rest of the code reaches through static accessors.
 */
public class VippieApplication extends Application {

	private static VippieApplication sInstance;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	public static Context getContext() {
		return sInstance;
	}

	public static String getAppVersion() {
		try {
			return sInstance.getPackageManager().getPackageInfo(sInstance.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static AssetManager getAssetsManager() {
		return sInstance.getAssets();
	}
}
