/*
 * Parcelable creator that rebuilds ThreadData through its Parcel constructor and allocates
 * ThreadData arrays of the requested size.
 */
package unique.packagename.events.data.thread;

import android.os.Parcel;
import android.os.Parcelable;

final class ThreadDataCreator
        implements Parcelable.Creator<ThreadData> {
    @Override
    public final ThreadData createFromParcel(Parcel source) {
        return new ThreadData(source);
    }

    @Override
    public final ThreadData[] newArray(int size) {
        return new ThreadData[size];
    }
}
