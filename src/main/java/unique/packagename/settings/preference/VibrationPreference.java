/*
 * Offers a list preference of four vibration patterns, where each enum constant holds a timing
 * array and is saved as its ordinal in string form. The inherited list logic calls back into
 * getEntriesResourcesId, ordinal, allValues and getTypeDefault to build its entries and fall back
 * to a default. getType passes the current stored value to the inherited lookup to turn it back
 * into a constant.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;

import com.jalvatra.vippie2.R;

public class VibrationPreference extends AbstractTypeListPreference<VibrationPreference.Type> {

	public enum Type implements AbstractTypeListPreference.Type {
		/**
		 * Stored values and getTypeByIndex both rely on ordinals, so reordering or inserting
		 * constants changes which pattern an already saved value selects.
		 */
		TYPE_OFF(new long[] { 0, 0, 0 }),
		TYPE_DEFAULT(new long[] { 0, 400, 400 }),
		TYPE_SHORT(new long[] { 0, 300, 300, 300, 300 }),
		TYPE_LONG(new long[] { 0, 600, 600, 600, 600 });

		long[] vibrationTimeParrent;

		private Type(long[] vibrationTime) {
			this.vibrationTimeParrent = vibrationTime;
		}

		/**
		 * Returns the constant's own array, so changing its elements changes the pattern for every
		 * later caller.
		 */
		public final long[] getVibrationTime() {
			return vibrationTimeParrent;
		}

		/**
		 * The ordinal becomes the saved text, for example TYPE_SHORT gives "2".
		 */
		public final String getStringValue() {
			return String.valueOf(ordinal());
		}
	}

	@TargetApi(21)
	public VibrationPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@TargetApi(21)
	public VibrationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public VibrationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VibrationPreference(Context context) {
		super(context);
	}

	@Override
	protected int getEntriesResourcesId() {
		return R.array.vibration_strings;
	}

	@Override
	protected int ordinal(Type type) {
		return type.ordinal();
	}

	@Override
	protected VibrationPreference.Type[] allValues() {
		return VibrationPreference.Type.values();
	}

	@Override
	protected VibrationPreference.Type getTypeDefault() {
		return Type.TYPE_DEFAULT;
	}

	/**
	 * An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
	 */
	public static Type getTypeByIndex(int index) {
		return Type.values()[index];
	}

	public Type getType() {
		return getType(getValue());
	}
}
