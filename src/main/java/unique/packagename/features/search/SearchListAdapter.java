/*
 * Turns a list of FoundUser results into two-line rows with an avatar for the search screen's
 * ListView. The type fixed at construction picks which field leads each row: user name, phone
 * number or e-mail. Every row builder applies the same fallback for the second line and the same
 * avatar rule: a user flagged as having a file gets a thumbnail read from local storage, any other
 * user gets the image loader called with an empty path. Entries are stored as given, not copied,
 * so clearing here empties the caller's list too.
 */
package unique.packagename.features.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import unique.packagename.util.StorageUtils;
import unique.packagename.util.StringUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/* package */class SearchListAdapter extends BaseAdapter {
	/**
	 * The one type named outside this class; the search fragment passes it.
	 */
	static final int TYPE_VIPPIE_ID = 1;

	private static final int TYPE_PHONE_NO = 2;

	private static final int TYPE_MAIL = 3;

	private LayoutInflater mLayoutInflater;

	/**
	 * Null until setEntries is first called; getCount treats null as zero rows.
	 */
	private ArrayList<FoundUser> mEntries;

	private AppImageLoader imageLoader;

	private int adapterType;

	public SearchListAdapter(Context context, int type) {
		this.adapterType = type;
		mLayoutInflater = LayoutInflater.from(context);
		imageLoader = AppImageLoader.getInstance();
	}

	public void setEntries(ArrayList<FoundUser> entries) {
		mEntries = entries;
	}

	@Override
	public int getCount() {
		return mEntries != null ? mEntries.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mEntries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart; the fragment's click handler uses
		// the position instead.
		return 0;
	}

	/**
	 * This method clears adapter values
	 */
	public void clearAdapter() {
		// Clears the very list passed to setEntries and refreshes only when such a list exists.
		if (mEntries != null) {
			mEntries.clear();
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are inflated once and then recycled; the ViewHolder kept in the tag spares the
		// findViewById lookups on reuse.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.search_list_row, null);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.search_row_avatar);
			holder.firstRow = (TextView) convertView.findViewById(R.id.search_first_row);
			holder.secondRow = (TextView) convertView.findViewById(R.id.search_second_row);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FoundUser user = mEntries.get(position);
		View newConvertView;
		// Any type other than the three constants falls through to the e-mail layout.
		switch (adapterType) {
		case TYPE_PHONE_NO:
			newConvertView = getPhoneNumberView(user, convertView, holder);
			break;
		case TYPE_MAIL:
			newConvertView = getMailView(user, convertView, holder);
			break;
		case TYPE_VIPPIE_ID:
			newConvertView = getVippieIDView(mEntries.get(position), convertView, holder);
			break;
		default:
			newConvertView = getMailView(user, convertView, holder);
			break;
		}
		return newConvertView;

	}

	private View getMailView(FoundUser user, View convertView, ViewHolder holder) {
		// The e-mail stays on the second line only when a name exists; without one the fallback
		// below overwrites it.
		holder.secondRow.setText(user.getEmail());
		// Empty first and last names give " ", which trims to empty and selects the fallback.
		String fullName = user.getFirstName() + " " + user.getLastName();
		if (!StringUtils.isNullOrEmptyWhenTrimmed(fullName)) {
			holder.firstRow.setText(fullName);
			holder.firstRow.setVisibility(View.VISIBLE);
		} else {
			// Fallback order for the second line: phone number, then e-mail, then country.
			if (!StringUtils.isNullOrEmpty(user.getPhoneNumber())) {
				holder.secondRow.setText(user.getPhoneNumber());
				holder.secondRow.setVisibility(View.VISIBLE);
			} else if (!StringUtils.isNullOrEmpty(user.getEmail())) {
				holder.secondRow.setText(user.getEmail());
				holder.secondRow.setVisibility(View.VISIBLE);
			} else {
				holder.secondRow.setText(user.getCountry());
				holder.secondRow.setVisibility(View.VISIBLE);
			}
		}
		// Only users flagged with a file get a thumbnail lookup; the rest go straight to the image
		// loader with an empty path.
		if (user.isFileExist()) {
			loadAvatarIfFound(user.getLogin(), holder.avatar, fullName);
		} else {
			resetAvatarToDefault(holder.avatar, fullName);
		}
		return convertView;
	}

	private View getPhoneNumberView(FoundUser user, View convertView, ViewHolder holder) {
		// The phone leads here, so with no name and a phone present both lines show the phone.
		holder.firstRow.setText(user.getPhoneNumber());
		String fullName = user.getFirstName() + " " + user.getLastName();
		if (!StringUtils.isNullOrEmptyWhenTrimmed(fullName)) {
			holder.secondRow.setText(fullName);
			holder.secondRow.setVisibility(View.VISIBLE);
		} else {
			if (!StringUtils.isNullOrEmpty(user.getPhoneNumber())) {
				holder.secondRow.setText(user.getPhoneNumber());
				holder.secondRow.setVisibility(View.VISIBLE);
			} else if (!StringUtils.isNullOrEmpty(user.getEmail())) {
				holder.secondRow.setText(user.getEmail());
				holder.secondRow.setVisibility(View.VISIBLE);
			} else {
				holder.secondRow.setText(user.getCountry());
				holder.secondRow.setVisibility(View.VISIBLE);
			}
		}
		if (user.isFileExist()) {
			loadAvatarIfFound(user.getLogin(), holder.avatar, fullName);
		} else {
			resetAvatarToDefault(holder.avatar, fullName);
		}
		return convertView;
	}

	private View getVippieIDView(FoundUser user, View convertView, ViewHolder holder) {
		// The user name always leads and is forced visible, since a recycled row may carry another
		// state.
		holder.firstRow.setText(user.getUserName());
		holder.firstRow.setVisibility(View.VISIBLE);
		String fullName = user.getFirstName() + " " + user.getLastName();
		if (!StringUtils.isNullOrEmptyWhenTrimmed(fullName)) {
			holder.secondRow.setText(fullName);
			holder.secondRow.setVisibility(View.VISIBLE);
		} else {
			if (!StringUtils.isNullOrEmpty(user.getPhoneNumber())) {
				holder.secondRow.setText(user.getPhoneNumber());
				holder.secondRow.setVisibility(View.VISIBLE);
			} else if (!StringUtils.isNullOrEmpty(user.getEmail())) {
				holder.secondRow.setText(user.getEmail());
				holder.secondRow.setVisibility(View.VISIBLE);
			} else {
				holder.secondRow.setText(user.getCountry());
				holder.secondRow.setVisibility(View.VISIBLE);
			}
		}
		if (user.isFileExist()) {
			loadAvatarIfFound(user.getLogin(), holder.avatar, fullName);
		} else {
			resetAvatarToDefault(holder.avatar, fullName);
		}
		return convertView;
	}

	private void loadAvatarIfFound(String login, ImageView avatar, String fullName) {
		// An empty login leaves the avatar view as it was.
		if (!TextUtils.isEmpty(login)) {
			loadAvatar(login, avatar, fullName);
		}
	}

	private void loadAvatar(String login, ImageView avatar, String fullName) {

		try {
			// The file name is the login plus "_thumbnail.jpg" in the temp folder; login "alice"
			// reads "alice_thumbnail.jpg" there.
			String thumbnailPath = StorageUtils.getFolder("temp/") + login + "_thumbnail" + ".jpg";
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(thumbnailPath));
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				// The stream is closed whether or not decoding succeeds, and a failing close is
				// ignored.
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
			// A file that exists but cannot be decoded leaves the view's current image in place.
			if (bitmap != null) {
				avatar.setImageBitmap(bitmap);

				// The decoded bitmap shows at once, then the same path is also handed to the image
				// loader together with the name.
				imageLoader.displayPhoto(thumbnailPath, avatar, fullName);
			}
		} catch (FileNotFoundException e) {
			// A missing file falls back to the image loader with an empty path.
			resetAvatarToDefault(avatar, fullName);
			e.printStackTrace();
		}
	}

	private void resetAvatarToDefault(ImageView avatar, String fullName) {
		imageLoader.displayPhoto("", avatar, fullName);
	}

	/**
	 * Holds a row's three views in the row's tag so recycled rows can be refilled directly.
	 */
	static class ViewHolder {
		ImageView avatar;

		TextView firstRow;

		TextView secondRow;
	}
}
