/*
 * A list preference for a privacy choice with three options: everyone, contacts or nobody. Each
 * option is an enum constant whose stored string is its ordinal, and the entry labels come from an
 * array resource. Every constructor starts the preference at TYPE_EVERYONE. The summary shows the
 * chosen entry and is refreshed whenever the type is set or the dialog closes.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.google.gson.annotations.SerializedName;
import com.jalvatra.vippie2.R;

public class PreferencePrivacy extends AbstractTypeListPreference<PreferencePrivacy.Type> {


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PreferencePrivacy(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setType(getTypeDefault());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PreferencePrivacy(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setType(getTypeDefault());
    }

    public PreferencePrivacy(Context context, AttributeSet attrs) {
        super(context, attrs);
        setType(getTypeDefault());
    }

    public PreferencePrivacy(Context context) {
        super(context);
        setType(getTypeDefault());
    }

    @Override
    protected int getEntriesResourcesId() {
        return R.array.settings_privacy_type;
    }

    @Override
    protected int ordinal(Type type) {
        return type.ordinal();
    }

    @Override
    protected Type[] allValues() {
        return Type.values();
    }

    @Override
    protected Type getTypeDefault() {
        return Type.TYPE_EVERYONE;
    }

    public Type getType() {
        // Maps the stored string value back to a constant through the base class's getType.
        return getType(getValue());
    }

    @Override
    public void setType(@Nullable Type type) {
        // The summary is refreshed after every change of type.
        super.setType(type);
        updateSummary();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        updateSummary();
    }

    private void updateSummary() {
        setSummary(getEntry());
    }

    /**
     * SerializedName gives the Gson names, while the preference stores the ordinal string.
     * Example: TYPE_CONTACTS is stored as "1".
     */
    public enum Type implements AbstractTypeListPreference.Type {
        @SerializedName("everyone")
        TYPE_EVERYONE,
        @SerializedName("contacts")
        TYPE_CONTACTS,
        @SerializedName("nobody")
        TYPE_NOBODY;

        @Override
        public final String getStringValue() {
            return String.valueOf(ordinal());
        }
    }
}
