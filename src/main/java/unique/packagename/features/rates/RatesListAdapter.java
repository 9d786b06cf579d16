package unique.packagename.features.rates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import java.util.ArrayList;

public class RatesListAdapter extends BaseAdapter {
    /**
     * LayoutInflater for list rows
     */
    private LayoutInflater mLayoutInflater;
    /**
     * ArrayList of rate entries shown in the list
     */
    private ArrayList<RateEntry> mEntries;

    /**
     * Constructor for creation of adapter.
     */
    public RatesListAdapter(Context context){
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Setter for the rate entries shown by the adapter
     */
    public void setEntries(ArrayList<RateEntry> entries) {
        // Keeps the caller's list reference rather than a copy. Callers must call
        // notifyDataSetChanged afterwards.
        mEntries = entries;
    }

    /**
     * Return array list size if array list exists otherwise returns 0
     */
    @Override
    public int getCount() {
        return (mEntries != null ? mEntries.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        // Requires setEntries to have been called. Until then getCount returns 0, so no positions
        // are requested.
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    /**
     * Returns a row view with the country and rate of the entry at the given position
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, and convertView is not reused.
        View rv = mLayoutInflater.inflate(R.layout.rates_list_row , null);
        TextView mCountry = (TextView)rv.findViewById(R.id.rate_row_country);
        TextView mRate = (TextView)rv.findViewById(R.id.rate_row_rate);
        mCountry.setText(mEntries.get(position).getCountry());
        mRate.setText(mEntries.get(position).getRate());
        return rv;
    }
}
