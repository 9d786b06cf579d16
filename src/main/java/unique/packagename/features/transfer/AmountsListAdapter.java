/*
 * Feeds a list of transfer products to a list view, one row per product showing its destination
 * amount and its source amount. The entries are supplied after construction through setEntries,
 * and until then the list reports no rows. Each inflated row keeps a holder in its tag, so
 * recycled rows reuse their looked-up views.
 */
package unique.packagename.features.transfer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalvatra.vippie2.R;

import java.util.ArrayList;

public class AmountsListAdapter extends BaseAdapter {

    private ArrayList<TransferProduct> mEntries;
    private LayoutInflater mLayoutInflater;

    public AmountsListAdapter(Context cxt) {
        mLayoutInflater = LayoutInflater.from(cxt);
    }

    public void setEntries(ArrayList<TransferProduct> entries) {
        this.mEntries = entries;
    }

    /**
     * A null entry list counts as empty, so the list can be attached before the products arrive.
     */
    public int getCount() {
        return (mEntries != null) ? mEntries.size() : 0;
    }

    public Object getItem(int position) {
        return mEntries.get(position);
    }

    public long getItemId(int position) {
        // Every row reports the same id of 0, so positions, not ids, identify a product.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        AmountsViewHolder holder;
        if (convertView == null) {
            // New rows get a holder stored as the view's tag, which the else branch reads back
            // when the row is recycled.
            convertView = mLayoutInflater.inflate(R.layout.amounts_list_row, null);
            holder = AmountsViewHolder.createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AmountsViewHolder) convertView.getTag();
        }

        holder.price.setText(mEntries.get(position).getDestAmountFormatted());
        holder.cost.setText(mEntries.get(position).getSrcAmountFormatted());

        return convertView;
    }
}
