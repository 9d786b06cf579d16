/*
 * SIP URI variant for group chats whose string constructor forces the "gc" scheme. It can be
 * written to and rebuilt from a Parcel through CREATOR, and it caches its formatted form after the
 * first build.
 */
package unique.packagename.messages.groupchat;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

/**
 * For group chat handling
 */
public class GcUri extends SipUri implements Parcelable {

    public static final String GC_SCHEME = "gc";

    public GcUri(String uri){
        super(uri);
        // Set after the super call so that "gc" replaces any scheme the parent constructor set.
        setScheme(GC_SCHEME);
    }

    public GcUri(Parcel source){
        super(source);
    }

    @Override
    public SipFormattedUri buildFormattedUri(boolean compareNumbers) {
        // Built once and reused afterwards; compareNumbers is not consulted here.
        if(mFormattedUri == null){
            mFormattedUri = new SipFormattedUri(this, isExternal());
        }

        return mFormattedUri;

    }

    public static final Creator<GcUri> CREATOR = new Creator<GcUri>(){
        public final GcUri createFromParcel(Parcel src) {
            return new GcUri(src);
        }

        public final GcUri[] newArray(int size) {
            return new GcUri[size];
        }
    };
}
