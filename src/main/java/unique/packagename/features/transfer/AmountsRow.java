/*
 * A row layout that can be checked, passing every check query and change to a radio button given
 * to it after construction, so a single-choice list can tick the row's button.
 */
package unique.packagename.features.transfer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class AmountsRow extends LinearLayout implements Checkable {

    private RadioButton radio;

    public AmountsRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AmountsRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmountsRow(Context context) {
        super(context);
    }

    @Override
    public void setChecked(boolean checked) {
        radio.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return radio.isChecked();
    }

    @Override
    public void toggle() {
        radio.setChecked(!radio.isChecked());
    }

    public void setRadio(RadioButton radio) {
        this.radio = radio;
    }

}
