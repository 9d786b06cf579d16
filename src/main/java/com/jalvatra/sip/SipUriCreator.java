package com.jalvatra.sip;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An implementation of the {@link Creator} interface for {@link SipUri} objects.
 * 
 *
 */
final class SipUriCreator implements Parcelable.Creator {
    
    /**
     * Parcelable.Creator is used raw here, so results are returned as Object.
     */
    @Override
    public Object createFromParcel(Parcel in) {return createSipUri(in);}
    
    @Override
    public Object[] newArray(int size) {return newSipUriArray(size);}
    
    /**
     * Creates a new array of SipUri items.
     * @param theSize how many elements in the array
     * @return an empty array of SipUri elements
     */
    public SipUri[] newSipUriArray(int theSize) {
    	return new SipUri[theSize];
    }
    
    /**
     * Creates a single SipUri object from a parcel.
     * @param in the parcel which needs to be turned into a SipUri 
     * @return a SipUri object
     */
    public SipUri createSipUri(Parcel in) {
        // Fields must be read in the same order SipUri writes them to the parcel.
        return new SipUri(in);
    }

}
