// Stand-in for com.google.android.gms.vision.barcode.Barcode (old play-services-vision, not served): a decoded
// barcode, its format and value; it travels in intents.
package com.google.android.gms.vision.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {
	public static final int ALL_FORMATS = 0;
	public static final int QR_CODE = 256;

	public int format;
	public String rawValue;
	public String displayValue;

	public Barcode(int format, String rawValue, String displayValue) {
		this.format = format;
		this.rawValue = rawValue;
		this.displayValue = displayValue;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only three fields are parcelled; the library's Barcode also carries value format, corner
		// points and typed contents.
		dest.writeInt(format);
		dest.writeString(rawValue);
		dest.writeString(displayValue);
	}

	public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
		@Override
		public Barcode createFromParcel(Parcel in) {
			return new Barcode(in.readInt(), in.readString(), in.readString());
		}

		@Override
		public Barcode[] newArray(int size) {
			return new Barcode[size];
		}
	};
}
