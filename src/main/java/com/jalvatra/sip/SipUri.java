package com.jalvatra.sip;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.util.Logger;
import com.jalvatra.util.Uri;
import unique.packagename.util.StringUtils;

import java.util.regex.Pattern;

/**
 * SIP URI parser.
 */
public class SipUri extends Uri implements Parcelable {
    
    private static String numberPattern = "^[0-9\\-#\\+\\*\\(\\)]+$";

    public static final Parcelable.Creator CREATOR = new SipUriCreator();

    private String mScheme = "sip";

    /** A phone number reached over the phone network (paid call or SMS), not an app user. */
    private boolean mExternal;

    protected SipFormattedUri mFormattedUri;

    @Override
    public boolean hasUserAndHost() {
        return !StringUtils.isBlank(getUser());
    }

    @Override
    public String getScheme() {
        return mScheme;
    }

    public void setScheme(String scheme) {
        mScheme = scheme;
        clearCache();
        mFormattedUri = null;
    }

    public boolean isExternal() {
        return mExternal;
    }

    public void setExternal(boolean external) {
        mExternal = external;
        mFormattedUri = null;
    }

    /**
     * Parses a string such as "alice", "sip:alice@host" or "\"Alice\" <sip:alice@host>".
     */
    public SipUri(String uri) {
        SipUri parsed = parseUri(uri, false);
        setFields(parsed.getUser(), parsed.getHost(), parsed.getDisplayName(), parsed.getParams());
    }

    public SipUri(SipUri uri) {
        super(uri.getUser(), uri.getHost(), uri.getDisplayName(), uri.getParams());
        mScheme = uri.mScheme;
        mExternal = uri.mExternal;
    }

    public SipUri(String u, String params) {
        this(u, null, null, params);
    }

    public SipUri(String u, String h, String dn, String pm) {
        // silently strip fragment from user names
        super(stripFragment(u), h, dn, pm);
    }

    public static SipUri obtain(String u, String h, String dn, String pms) {
        SipUri ret = (SipUri) Uri.obtainFromPool(SipUri.class);
        if (ret != null) {
            ret.setFields(stripFragment(u), h, dn, pms);
        } else {
            ret = new SipUri(stripFragment(u), h, dn, pms);
        }
        return ret;
    }
    
    public static SipUri withUser(SipUri  u, String newUser) {
        return obtain(newUser, u.getHost(), u.getDisplayName(), u.getParams());
    }

    /**
     * @return true if this URI is a numeric URI.
     */
    public boolean hasNumericUser() {
        String dn = getDisplayName();
        
        if (StringUtils.isEmpty(dn))
            dn = getUser();
        
        return isNumeric(dn);
    }
    
    /**
     * A phone number that a paid call or SMS can reach.
     */
    public boolean isGsmCallable() {
        return hasNumericUser();
    }

    /**
     * Utility method to determine if given string is numeric or no.
     * @param number string representing number
     * @return true if given string is represents a number, otherwise false
     */
    public static boolean isNumeric(String number) {
        return Pattern.matches (numberPattern, number);
    }
    
    /**
     * @return true if this URI has a host name. 
     */
    public boolean hasHost() {
        return !StringUtils.isBlank(getHost());
    }
    
    /**
     * Helper to parse a SipUri using a String.
     * @param str a String representation of a SipUri
     */
    public static SipUri parse(String str) {
        
        SipUri u = parseUri(str, false);
        
        return u;
    }
    
    public static SipUri withDisplayName(String str, String displayName) {
        SipUri u = parseUri(str, false);
        
        u.setFields(u.getUser(), u.getHost(), displayName, u.getParams());

        return u;
    }
    
    /**
     * Parse a SipUri.
     * @note content of parameters field is not parsed.
     */
    public static SipUri parseUri (String str, boolean usePool) {

        SipUri ret = null;
        
        if (str != null)
        {
            str = str.trim();
            int sipIdx = 0, sipEnd = str.length();
            if ((sipIdx = str.indexOf("sip:")) > 0) {
                // might be an angle bracket
                if (str.charAt(sipIdx - 1) == '<') {
                    sipIdx--;
                    if ((sipEnd = str.lastIndexOf('>')) < 0) {
                        Logger.debug("Invalid SIP URI: " + str);
                        sipEnd = str.length();
                    }
                }
            }
            String dn = null;
            if (sipIdx > 0) {
                dn = str.substring(0, sipIdx).trim();
                if (dn.length() >= 2 && dn.startsWith("\"") && dn.endsWith("\""))
                    dn = dn.substring(1, dn.length() - 1).trim();
                if (dn.length() == 0)
                    dn = null;
            }
            int userIdx = -1;
            if (sipIdx >= 0) {
                userIdx = str.indexOf(':', sipIdx);
            }
            int paramIdx = str.indexOf(';', sipIdx);
            if (paramIdx < 0 || paramIdx > sipEnd) {
                paramIdx = sipEnd;
            }
            int hostIdx = str.indexOf('@', sipIdx);
            if (hostIdx < 0)
            {
                hostIdx = paramIdx;
            }
            String u = str.substring(userIdx + 1, hostIdx);
            
            String h = null;
            if (hostIdx + 1 < paramIdx) {
                h = str.substring(hostIdx + 1, paramIdx);
                if (h.length() == 0)
                    h = null;
            }
            String pm = str.substring(paramIdx, sipEnd);
            
            ret = usePool ? obtain(u, h, dn, pm) : new SipUri(u, h, dn, pm);
        }
        return ret;
    }

    public SipFormattedUri buildFormattedUri() {
        return buildFormattedUri(false);
    }

    /**
     * The address as events keep it (see SipFormattedUri). Built once and cached until the scheme
     * or the external flag changes.
     */
    public SipFormattedUri buildFormattedUri(boolean compareNumbers) {
        if (mFormattedUri == null) {
            mFormattedUri = new SipFormattedUri(this, isExternal());
        }
        return mFormattedUri;
    }

    /**
     * The value of the events' number column for this address.
     */
    public String getSearchEventReference() {
        return buildFormattedUri().getUser();
    }

    public String getSearchContactReference() {
        return buildFormattedUri().getUser();
    }

    public String getGroupChatId() {
        return getUser();
    }

    public String getFullUriString() {
        return getDisplayUri();
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation.
     *
     * @return a bitmask indicating the set of special object types marshaled
     * by this Parcelable object instance.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     * May be 0 or PARCELABLE_WRITE_RETURN_VALUE.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(mScheme);
        dest.writeInt(mExternal ? 1 : 0);
    }
    protected SipUri(Parcel in)
    {
        super(in);
        mScheme = in.readString();
        mExternal = in.readInt() == 1;
    }
    
    private static String stripFragment(String u) {
        int hashPos = u.indexOf('#');
        if (hashPos >= 0) {
            return u.substring(0, hashPos);
        }
        return u;
    }

}
