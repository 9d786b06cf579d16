/*
 * Holds the three row views that LocationsAdapter finds once per inflated row, kept in the row's
 * tag for reuse.
 */
package unique.packagename.features.geolocation;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
        TextView name;
        TextView address;
        ImageView avatar;
        final LocationsAdapter adapter;

        ViewHolder(LocationsAdapter locationsAdapter) {
            this.adapter = locationsAdapter;
        }
    }
