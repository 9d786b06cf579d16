package com.jalvatra.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One contact of Android's contacts provider as the app sees it: the aggregate's id, lookup key,
 * name, photo and star, and its phones (numbers from the phone book and the app's own buddy rows).
 */
public class Contact implements Parcelable {

	private long mId = -1;
	private String mLookupKey;
	private String mDisplayName;
	private String mPhotoUri;
	private String mThumbnailUri;
	private boolean mFavorite;
	private long mBuddyRawId = -1;
	private final List<Phone> mPhones = new ArrayList<Phone>();

	public Contact(long id, String lookupKey, String displayName, String photoUri, String thumbnailUri,
			boolean favorite) {
		mId = id;
		mLookupKey = lookupKey;
		mDisplayName = displayName;
		mPhotoUri = photoUri;
		mThumbnailUri = thumbnailUri;
		mFavorite = favorite;
	}

	/**
	 * A contact for a number that is in no phone book entry: id -1 and the number as its one phone.
	 */
	public static Contact newInstanceForNoContact(String number, String displayName) {
		Contact contact = new Contact(-1, null, displayName, null, null, false);
		contact.addPhone(Phone.newNativePhone(number, 0));
		return contact;
	}

	public long getId() {
		return mId;
	}

	public String getLookupKey() {
		return mLookupKey;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getPhotoUri() {
		return mPhotoUri;
	}

	public String getThumbnailUri() {
		return mThumbnailUri;
	}

	public boolean isFavorite() {
		return mFavorite;
	}

	public void setFavorite(boolean favorite) {
		mFavorite = favorite;
	}

	public void addPhone(Phone phone) {
		mPhones.add(phone);
	}

	public Collection<Phone> getPhones() {
		return mPhones;
	}

	/**
	 * The phones in the order a chooser dialog lists them.
	 */
	public List<Phone> getPhoneList() {
		return mPhones;
	}

	public int getPhonesCount() {
		return mPhones.size();
	}

	public Phone getFirstPhone() {
		return mPhones.isEmpty() ? null : mPhones.get(0);
	}

	/**
	 * @return the first phone that belongs to an app user (has a login), or null.
	 */
	public Phone getFirstBuddyPhone() {
		for (Phone phone : mPhones) {
			if (!phone.isExternal() && phone.getLogin() != null && phone.getLogin().length() > 0) {
				return phone;
			}
		}
		return null;
	}

	public boolean hasVippieId() {
		return getFirstBuddyPhone() != null;
	}

	/**
	 * The call log's video indicator: the contact store keeps no profile video of a contact, so none has one
	 * (and none is left unseen).
	 */
	public boolean hasVideo() {
		return false;
	}

	public boolean isVideoSeen() {
		return true;
	}

	/**
	 * @return the raw contact of the app's account that holds the buddy rows, or -1.
	 */
	public long getBuddyRawId() {
		return mBuddyRawId;
	}

	public void setBuddyRawId(long rawId) {
		mBuddyRawId = rawId;
	}

	@Override
	public String toString() {
		return mDisplayName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeString(mLookupKey);
		dest.writeString(mDisplayName);
		dest.writeString(mPhotoUri);
		dest.writeString(mThumbnailUri);
		dest.writeInt(mFavorite ? 1 : 0);
		dest.writeLong(mBuddyRawId);
		dest.writeTypedList(mPhones);
	}

	protected Contact(Parcel in) {
		this(in.readLong(), in.readString(), in.readString(), in.readString(), in.readString(), in.readInt() == 1);
		mBuddyRawId = in.readLong();
		in.readTypedList(mPhones, Phone.CREATOR);
	}

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		@Override
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};
}
