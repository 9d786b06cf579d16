package com.jalvatra.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Parcelable.Creator of Uri: rebuilds a Uri from what its writeToParcel wrote.
 */
final class UriCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel in) {
		return new Uri(in);
	}

	@Override
	public Object[] newArray(int size) {
		return new Uri[size];
	}
}
