package unique.packagename;

/**
 * Told each time one of the app's activities is created.
 */
public interface IActivityStartListener {

	void onActivityStarted();
}
