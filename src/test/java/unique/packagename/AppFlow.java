package unique.packagename;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.camera.CropImageActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import stubs.webapi.WebApiServer;
import unique.packagename.settings.SettingsEditor;

/**
 * Test helper: drives the app as a user would, from the launcher on, against the web API
 * replacement.
 */
public final class AppFlow {

	private static final Map<Activity, ActivityController<? extends Activity>> sControllers = new WeakHashMap<>();

	private AppFlow() {
	}

	/** starts a web API replacement and points the app's settings at it */
	public static WebApiServer startServer() {
		WebApiServer server = WebApiServer.start();
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting(SettingsEditor.KEY_WEB_SERVER_URL, server.url());
		editor.setSetting(SettingsEditor.KEY_PROVISIONING_SERVER_URL, server.url());
		editor.setSetting(SettingsEditor.KEY_ONLINE_SHOP_URL, server.url() + "/osand/wsOnlineShop.asmx");
		editor.setSetting(SettingsEditor.KEY_CALL_THRU_URL, server.url() + "/access_ani.xml");
		editor.commit();
		VippieApplication.getWAServersProvider().reset();
		return server;
	}

	/** the app from its launcher icon: Main, its splash, then the screen it opens */
	public static Activity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), Main.class.getName());
		Robolectric.buildActivity(Main.class, launcher).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return next(Activity.class);
	}

	/** brings up the activity the app started last; it must be of the given class */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Class<T> expected) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			fail("no activity started");
		}
		try {
			Class<? extends Activity> started = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (expected != Activity.class) {
				assertEquals(expected, started);
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(started, intent).setup();
			sControllers.put(controller.get(), controller);
			return (T) controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** the crop screen that the caller started saves its crop, whose result goes back to the caller */
	public static void cropAndSave(Activity caller) {
		CropImageActivity crop = next(CropImageActivity.class);
		ViewGroup buttons = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) buttons.getChildAt(1)).getChildAt(1).performClick(); // save
		shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
	}

	/** runs the main thread until the condition holds (the app works on its own threads meanwhile) */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("condition not met in 20 s");
	}

	/** the user presses back on a screen AppFlow brought up: once it finishes, the host pauses, stops and destroys it */
	public static void back(Activity screen) {
		screen.onBackPressed();
		if (screen.isFinishing()) {
			// the platform's back ends in the screen's own finish(); Robolectric's only marks it finished
			screen.finish();
			sControllers.remove(screen).pause().stop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
	/** a finger held on the list's row at the position: a long-press, again while the list's data changed under it */
	public static void longPress(ListView list, int position) {
		for (int tries = 0; tries < 3 && list.getCheckedItemCount() == 0; tries++) {
			shadowOf(Looper.getMainLooper()).idle();
			View row = list.getChildAt(position - list.getFirstVisiblePosition());
			float x = row.getLeft() + row.getWidth() / 2f;
			float y = row.getTop() + row.getHeight() / 2f;
			long down = SystemClock.uptimeMillis();
			list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** picks the entry of that title on the bar a long-press brought up, as a button or from its overflow */
	public static void pickAction(Activity activity, int title) {
		ActionMenuView bar = actionBar(activity.getWindow().getDecorView(), false);
		String wanted = activity.getString(title);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < bar.getMenu().size(); i++) {
			MenuItem item = bar.getMenu().getItem(i);
			shown.append(item.getTitle()).append(", ");
			if (wanted.equals(String.valueOf(item.getTitle()))) {
				View button = bar.findViewById(item.getItemId());
				if (button != null) {
					button.performClick();
				} else {
					bar.getMenu().performIdentifierAction(item.getItemId(), 0);
				}
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no action " + wanted + " in " + shown);
	}

	/** the buttons of the bar a long-press brought up */
	private static ActionMenuView actionBar(View view, boolean inModeBar) {
		if (view instanceof ActionMenuView && inModeBar) {
			return (ActionMenuView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ActionMenuView found = actionBar(((ViewGroup) view).getChildAt(i), inModeBar || view instanceof ActionBarContextView);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
