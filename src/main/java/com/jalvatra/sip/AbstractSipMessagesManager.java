package com.jalvatra.sip;

import unique.packagename.sip.IOnSipInfoListener;

/**
 * Hands the XML of received SIP INFO requests to its listeners, while the SIP manager is open.
 */
public abstract class AbstractSipMessagesManager {

	protected ISipManager mSipManager;

	protected AbstractSipMessagesManager() {
	}

	protected void open(ISipManager mgr) {
		mSipManager = mgr;
	}

	protected void close() {
		mSipManager = null;
	}

	public abstract void addInfoListener(IOnSipInfoListener listener);

	public abstract void removeInfoListener(IOnSipInfoListener listener);

	public abstract void notifyOnSipInfo(SipUri from, String body);
}
