/*
 * Country adapter whose closed spinner row shows the prepared country name with its flag,
 * optionally in a text color fixed at construction.
 */
package unique.packagename.registration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

public class ChooseLocationCountryAdapter extends CountryAdapter {

    /**
     * -2 means no override. Any other value is applied as the text color.
     */
    private int mColor = -2;

    public ChooseLocationCountryAdapter(Context context) {
        super(context);
    }

    public ChooseLocationCountryAdapter(Context context, int color) {
        super(context);
        mColor = color;
    }

    @Override
    protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.registration_spinner_item_closed_label, null);
        }
        // Reads mEntries directly, so the position must lie within the loaded entries.
        String label = mEntries[position];
        TextView labelTV = (TextView) convertView.findViewById(R.id.label);
        labelTV.setText(prepareCountryName(label));

        // A color is applied only when it differs from -2; since mColor never changes after
        // construction, every row of one adapter is styled the same way.
        if (mColor != -2) {
            labelTV.setTextColor(mColor);
        }
        updateFlag(convertView, label);

        return convertView;
    }
}
