/*
 * Adapts a list of contacts to rows that each show an avatar, a name and a "+"-prefixed number,
 * reusing row views through a ViewHolder stored as the view tag. The list reference is kept, and
 * reloadList removes an entry from it by index and refreshes the view.
 */
package unique.packagename.block;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.vippie2.R;

import java.util.List;

import unique.packagename.util.imageloader.AppImageLoader;

public class BlockListAdapter extends BaseAdapter {

	/**
	 * This is the caller's list itself, so reloadList changes the same list the caller passed in.
	 */
	List<Contact> mList;
	Context mContext;
	private AppImageLoader mAppImageLoader;
	protected final LayoutInflater mLayoutInflater;

    /**
     * index must be in the range 0 to getCount() - 1, or List.remove throws. notifyDataSetChanged
     * makes the ListView redraw its rows without the removed entry.
     */
    public void reloadList(int index)
    {
        mList.remove(index);
        notifyDataSetChanged();
    }

	public BlockListAdapter(Context context, List<Contact> list) {
		this.mList = list;
		this.mContext = context;
		mAppImageLoader = AppImageLoader.getInstance();
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Contact getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Contact contact = getItem(position);
		String name = contact.getDisplayName();
		String number = contact.getFirstBuddyPhone().getNumber();
		ViewHolder holder;

		// A new row is inflated and its three child views are cached in a holder. A recycled row
		// gets its holder back from the tag, which avoids repeated findViewById calls.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.block_list_row,
					null);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.avatar_image);
			holder.name = (TextView) convertView.findViewById(R.id.row_name);
			holder.number = (TextView) convertView
					.findViewById(R.id.row_number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// With a null display name, the name and photo are cleared.
		if (contact.getDisplayName() != null) {
			setName(holder, name);
			mAppImageLoader.displayPhoto(contact.getThumbnailUri(),
					holder.avatar, contact.getDisplayName());
		} else {
			setName(holder, "");
			mAppImageLoader.displayPhoto(null, holder.avatar, null);
		}
		
		if (contact != null) {
			setNumber(holder, number);
 
		}
		
		return convertView;
	}
	
	private void setName(ViewHolder holder, String name) {
		holder.name.setText(name);
	}
	
	private void setNumber(ViewHolder holder, String number) {
		// Prefixes a plus sign unless the number has one; for example "48123" shows as "+48123".
		holder.number.setText(number.startsWith("+") ? number : "+" + number);
	}

	/**
	 * Holds one row's child views so getView can fill a recycled row directly.
	 */
	public class ViewHolder {
		public ImageView avatar;
		public TextView name;
		public TextView number;

		protected ViewHolder() {
		}
	}
}
