/*
 * Collects the views of one amounts row once, so the adapter can fill recycled rows without
 * searching the layout again.
 */
package unique.packagename.features.transfer;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

class AmountsViewHolder {
    TextView price;
    TextView cost;
    AmountsRow row;

    private AmountsViewHolder() {}

    public static AmountsViewHolder createViewHolder(View v) {

        AmountsViewHolder holder = new AmountsViewHolder();
        holder.price = (TextView) v.findViewById(R.id.recharge_row_desc);
        holder.cost = (TextView) v.findViewById(R.id.recharge_row_value);
        holder.row = (AmountsRow) v.findViewById(R.id.amounts_row);
        // Wiring the row to its radio here is what lets the list's checked state show on the
        // button.
        holder.row.setRadio((RadioButton)v.findViewById(R.id.amounts_radio));
        return holder;
    }
}
