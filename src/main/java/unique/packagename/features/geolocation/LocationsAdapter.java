/*
 * Feeds a list of PlaceItem into list rows that show a name, an address and an icon loaded from
 * its URL by the shared image loader. Rows are recycled, and each row keeps its found child views
 * in a ViewHolder stored as the view's tag. The adapter keeps the caller's list itself rather than
 * a copy.
 */
package unique.packagename.features.geolocation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.util.imageloader.AppImageLoader;

/**
 * An adapter for displaying list of {@link PlaceItem}s.
 */
class LocationsAdapter extends BaseAdapter {

    /**
     * This empty list is replaced by the list passed to the constructor.
     */
    private List<PlaceItem> addresses = new ArrayList<PlaceItem>();

    private ImageLoader mImageLoader = AppImageLoader.getInstance();

    private LayoutInflater mLayoutInflater;

    /**
     * Instantiates a new locations adapter.
     * 
     * @param context
     *            the context
     * @param addresses
     *            the addresses
     */
    public LocationsAdapter(Context context, List<PlaceItem> addresses) {
        this.addresses = addresses;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Returns position of given {@link PlaceItem}.
     * 
     * @param address
     *            the address
     * @return the place position
     */
    public int getPlacePosition(PlaceItem address) {
        // The whole list is scanned with equals, so with duplicates the last matching index is
        // returned, and -1 when there is no match.
        int pos = -1;
        for (int i = 0; i < addresses.size(); i++) {
            if (addresses.get(i).equals(address)) {
                pos = i;
            }
        }

        return pos;

    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public PlaceItem getItem(int i) {
        return addresses.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder(this);
            view = mLayoutInflater.inflate(R.layout.location_list_row, null);
            holder.address = (TextView) view.findViewById(R.id.map_row_address);
            holder.name = (TextView) view.findViewById(R.id.map_row_name);
            holder.avatar = (ImageView) view.findViewById(R.id.map_row_avatar);
        } else {
            // A recycled row already carries the holder made when it was first inflated.
            holder = (ViewHolder) view.getTag();
        }
        // Set on both paths; for a recycled row it stores the same holder again.
        view.setTag(holder);

        PlaceItem place = addresses.get(i);

        Log.d("MapActivity place details url: " + place.getUrl());
        holder.name.setText(place.getName());
        holder.address.setText(place.getAddress());
        // The icon is fetched by URL into the row's avatar view each time the row is bound.
        mImageLoader.displayImage(place.getIconUrl(), holder.avatar);
        return view;
    }

    @Override
    public boolean isEmpty() {
        return addresses.isEmpty();
    }
}
