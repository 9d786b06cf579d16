package com.jalvatra.util;

import android.os.Parcel;
import android.os.Parcelable;

import unique.packagename.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for user info, host, display part.
 */
public class Uri implements Parcelable {
	
	/** Thread safe pool of recycled uris, one queue per class. */
	private static final Map pool = new HashMap();
	
	/** User part of the uri */
	private String user;
	
	/** Host label for a uri */
	private String host;
	
	/** Display name associated with sip uri */
	private String displayName; 
	
	/** Additional params appended to the uri */
	private String params;
	
	/** internal cache */
	private String userInfoCache;
	
	/** internal cache */
	private String uriCache;
	
	/**
	 * Parcelable needs this static CREATOR field to rebuild instances.
	 */
	public static final Parcelable.Creator CREATOR = new UriCreator();
	
    protected Uri() {
    }
	
	/**
	 * Reads user, host, displayName and params in that order, which must match writeToParcel.
	 */
	protected Uri(Parcel in) {
		setFields(in.readString(), in.readString(), in.readString(), in.readString());
	}
	
	public Uri(String user, String params) {
		this(user, null, null, params);
	}

	public Uri(String user, String host, String displayName, String params) {
		setFields(user, host, displayName, params);
	}

	public String getUser() {
		return user;
	}
	
	public String getHost() {
		return host;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * The base class has no scheme, so getUriString adds no prefix. Subclasses may override this.
	 */
	public String getScheme() {
		return "";
	}
	
	public String getParams() {
		return params;
	}
	
	protected void clearCache() {
		userInfoCache = null;
		uriCache = null;
	}
	
	/**
	 * Every field change clears both caches, so getUriString and getUserInfo never return stale text.
	 */
	protected void setFields(String user, String host, String displayName, String params) {
		this.user = user;
		this.host = host;
		this.displayName = displayName;
		this.params = params;
		clearCache();
	}
	
	/**
	 * Params are appended with no separator, so they must carry their own leading character. For
	 * user "u", host "h" and params ";p", the user info is "u@h;p".
	 */
	protected void buildCache() {
		if (userInfoCache == null) {
			if (!StringUtils.isEmpty(host)) {
				userInfoCache = String.format("%s@%s%s", user, host, params);
			} else {
				// Without a host, the user info is just the user, and params are left out.
				userInfoCache = user;
			}
		}

		// With scheme "sip" the uri becomes "sip:u@h;p". With an empty scheme it is "u@h;p".
		if (uriCache == null) {
			String scheme = getScheme();
			if (StringUtils.isEmpty(scheme)) {
				scheme = "";
			} else {
				scheme += ":";
			}
			
			if (!StringUtils.isEmpty(host)) {
				uriCache = String.format("%s%s@%s%s", scheme, user, host, params);	
			} else {
				uriCache = String.format("%s%s%s", scheme, user, params);
			}
			
		}
	}
	
	public String getUriString() {
		buildCache();
		return uriCache;
	}
	
	/**
	 * This string is built fresh on every call and is not cached. A display name "D" gives "\"D\"
	 * u@h;p".
	 */
	public String getDisplayUri() {
		String scheme = getScheme();
		if (StringUtils.isEmpty(scheme)) {
			scheme = "";
		} else {
			scheme += ":";
		}
		
		if (!StringUtils.isEmpty(host)) {
			if (!StringUtils.isEmpty(displayName)) {
				return String.format("\"%s\" %s%s@%s%s", displayName, scheme, user, host, params);
			} else {
				return String.format("%s%s@%s%s", scheme, user, host, params);	
			}
		}
		
		if (!StringUtils.isEmpty(displayName)) {
			return String.format("\"%s\" %s%s%s", displayName, scheme, user, params);
		} else {
			return String.format("%s%s%s", scheme, user, params);
		}
	}
	
	public String getUserInfo() {
		buildCache();
		return userInfoCache;
	}
	
	/**
	 * Checks if uri has user and host parts not empty.
	 * @return true if uri has user and host parts not empty
	 */	
	public boolean hasUserAndHost() {
		return (!StringUtils.isEmpty(user) && !StringUtils.isEmpty(host));
	}
	
	/** 
	 * Remove illegal characters from the user part.
	 * Note that this does not remove + char which may be valid character.
	 */
	public void sanitizeUser() {
	    // Only letters, digits and _ # ? @ + . , * - are kept. For example, "a b(1)" becomes
	    // "ab1". The cache is cleared here.
	    Pattern p = Pattern.compile("[^A-Za-z0-9_#?@+_.,*-]");
	    Matcher m = p.matcher(user);
	    user = m.replaceAll("");
	    clearCache();
	}
	
	public String toString() {
		return getUriString();
	}
	
	/**
	 * Returns null when this class has no pooled instance yet. A pooled instance keeps its old
	 * fields until setFields is called.
	 */
	protected static Uri obtainFromPool(Class clazz) {
		synchronized (pool) {
			Queue queue = (Queue)pool.get(clazz);
			Uri pa = null;
			if (queue != null) {
				pa = (Uri)queue.poll();
			}
			return pa;
		}
	}
	
	/**
	 * Pools are keyed by runtime class, so subclasses never share a queue.
	 */
	protected static void recycle(Uri pa) {
		Class clazz = pa.getClass();
		
		synchronized (pool) {
			Queue queue = (Queue)pool.get(clazz);
			if (queue == null) {
				// Each queue holds at most 20 instances. Once it is full, offer drops the extra
				// instance.
				queue = new ArrayBlockingQueue(20);
				pool.put(clazz, queue);
			}
			queue.offer(pa);
		}
	}
	
    public void release() {
    	Uri.recycle(this);
    }
    
    /**
     * Equality needs the same runtime class and the same getUriString text. The display name is not part
     * of it.
     */
    public boolean equals(Object o) {
    	boolean result = false;
    	if (o != null) {
    		if (o == this) {
    			result = true;
    		} else if (o.getClass() == getClass()) {
    			result = ((Uri)o).getUriString().equals(getUriString());
    		}
    	}
    	return result;
    }
    
    /**
     * Only the user contributes to the hash.
     */
    public int hashCode() {
    	return user.hashCode();
    }
	
    /** Implementing Parcelable...*/
	
    public int describeContents() {
        // No file descriptors are written, so the value is 0.
        return 0;
    }
	
	/**
	 * The write order must match the read order in Uri(Parcel).
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(user);
		dest.writeString(host);
		dest.writeString(displayName);
		dest.writeString(params);
	}	
	
}
