/*
 * Provides a list preference choosing when a popup is shown, backed by a four-value enum whose
 * ordinal, as text, is the stored value. The base class is given the entries array, the enum
 * constants through allValues and ordinal, and TYPE_NO_POPUP as the default; showPopup then checks
 * a chosen type against the current screen state.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.PowerManager;
import android.util.AttributeSet;

import com.jalvatra.vippie2.R;

public class PopupNotificationPreference extends AbstractTypeListPreference {
	@TargetApi(21)
	public PopupNotificationPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@TargetApi(21)
	public PopupNotificationPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PopupNotificationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PopupNotificationPreference(Context context) {
		super(context);
	}

	@Override
	protected int getEntriesResourcesId() {
		return R.array.popup_notification_strings;
	}

	public Type getType() {
		// The cast holds because allValues supplies only this enum's constants.
		return (Type) getType(getValue());
	}

	@Override
	protected int ordinal(AbstractTypeListPreference.Type _type) {
		return ((Type) _type).ordinal();
	}

	@Override
	protected AbstractTypeListPreference.Type[] allValues() {
		return Type.values();
	}

	@Override
	protected AbstractTypeListPreference.Type getTypeDefault() {
		return Type.TYPE_NO_POPUP;
	}

	/**
	 * The screen state is read even when the type alone decides. A null type matches no branch and
	 * gives false. Example: TYPE_ONLY_WHEN_SCREEN_OFF with the screen on returns false.
	 */
	public static boolean showPopup(Context pContext, Type pType) {
		final PowerManager powerManager = (PowerManager) pContext.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = powerManager.isScreenOn();
		if (pType == Type.TYPE_NO_POPUP) {
			return false;
		} else if (pType == Type.TYPE_ALWAYS_SHOW_POPUP) {
			return true;
		} else if (pType == Type.TYPE_ONLY_WHEN_SCREEN_ON && isScreenOn) {
			return true;
		} else if (pType == Type.TYPE_ONLY_WHEN_SCREEN_OFF && !isScreenOn) {
			return true;
		}
		return false;
	}

	/**
	 * Index must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static Type getTypeByIndex(int index) {
		return Type.values()[index];
	}

	public enum Type implements AbstractTypeListPreference.Type {
		TYPE_NO_POPUP, TYPE_ONLY_WHEN_SCREEN_ON, TYPE_ONLY_WHEN_SCREEN_OFF, TYPE_ALWAYS_SHOW_POPUP;

		/**
		 * TYPE_ALWAYS_SHOW_POPUP gives "3", so reordering the constants changes what saved values
		 * mean.
		 */
		public final String getStringValue() {
			return String.valueOf(ordinal());
		}
	}
}
