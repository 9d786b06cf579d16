package com.jalvatra.contacts;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Uri;

import unique.packagename.sip.PhoneNumberVippie;

/**
 * One number of a contact. An app user's number carries the login it is reached at (the SIP
 * user); an external one is a plain phone number, reached by paid call or SMS.
 */
public class Phone extends SipUri implements Cloneable {

	private String mNumber;
	private String mLogin;
	private int mType;
	private String mLabel;
	private boolean mBlocked;
	private boolean mBlockedYou;

	public Phone(String number, String login, int type, String label, boolean external) {
		super(external || TextUtils.isEmpty(login) ? number : login, "", number, "");
		mNumber = number;
		mLogin = login;
		mType = type;
		mLabel = label;
		setExternal(external);
	}

	/**
	 * A number of the phone book with no app login (type as in CommonDataKinds.Phone.TYPE).
	 */
	public static Phone newNativePhone(String number, int type) {
		return new Phone(number, null, type, null, true);
	}

	public String getNumber() {
		return mNumber;
	}

	public String getLogin() {
		return mLogin;
	}

	public int getType() {
		return mType;
	}

	public String getTypeName() {
		return mLabel;
	}

	public CharSequence getTypeLabel(Context context) {
		return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), mType, mLabel);
	}

	/**
	 * The number as a plain URI (no scheme), as the numbers list shows it.
	 */
	public Uri getUri() {
		return new Uri(mNumber, "");
	}

	public String getNormalizedNumber() {
		return PhoneNumberVippie.normalizeNumber(mNumber);
	}

	/**
	 * A paid call or SMS needs a number to reach.
	 */
	public boolean isGsmCallable() {
		return !TextUtils.isEmpty(mNumber);
	}

	/**
	 * With external true, an app user's number as a paid call or SMS reaches it: the number itself.
	 */
	@Override
	public SipFormattedUri buildFormattedUri(boolean external) {
		return external && !isExternal() ? newNativePhone(mNumber, mType).buildFormattedUri() : super.buildFormattedUri(external);
	}

	public boolean isBlocked() {
		return mBlocked;
	}

	public void setBlocked(boolean blocked) {
		mBlocked = blocked;
	}

	public boolean isContactBlockedYou() {
		return mBlockedYou;
	}

	public void setContactBlockedYou(boolean blockedYou) {
		mBlockedYou = blockedYou;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mNumber);
		dest.writeString(mLogin);
		dest.writeInt(mType);
		dest.writeString(mLabel);
		dest.writeInt(mBlocked ? 1 : 0);
		dest.writeInt(mBlockedYou ? 1 : 0);
	}

	protected Phone(Parcel in) {
		super(in);
		mNumber = in.readString();
		mLogin = in.readString();
		mType = in.readInt();
		mLabel = in.readString();
		mBlocked = in.readInt() == 1;
		mBlockedYou = in.readInt() == 1;
	}

	public static final Parcelable.Creator<Phone> CREATOR = new Parcelable.Creator<Phone>() {
		@Override
		public Phone createFromParcel(Parcel in) {
			return new Phone(in);
		}

		@Override
		public Phone[] newArray(int size) {
			return new Phone[size];
		}
	};
}
