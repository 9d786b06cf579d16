package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference over an enum-like set of types: the entries come from a string array in the types' order,
 * and the stored value is the chosen type's string value.
 */
public abstract class AbstractTypeListPreference<T extends AbstractTypeListPreference.Type> extends ListPreference {

	/**
	 * A choice of the list; its string value is what the preference stores.
	 */
	public interface Type {
		String getStringValue();
	}

	@TargetApi(21)
	public AbstractTypeListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	@TargetApi(21)
	public AbstractTypeListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public AbstractTypeListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AbstractTypeListPreference(Context context) {
		super(context);
		init();
	}

	private void init() {
		setEntries(getEntriesResourcesId());
		T[] types = allValues();
		CharSequence[] values = new CharSequence[types.length];
		for (T type : types) {
			values[ordinal(type)] = type.getStringValue();
		}
		setEntryValues(values);
		setDefaultValue(getTypeDefault().getStringValue());
	}

	protected abstract int getEntriesResourcesId();

	protected abstract int ordinal(T type);

	protected abstract T[] allValues();

	protected abstract T getTypeDefault();

	/**
	 * The type whose string value is given; the default type for none or an unknown one.
	 */
	protected T getType(String value) {
		for (T type : allValues()) {
			if (type.getStringValue().equals(value)) {
				return type;
			}
		}
		return getTypeDefault();
	}

	public void setType(T type) {
		setValue(type == null ? null : type.getStringValue());
	}
}
