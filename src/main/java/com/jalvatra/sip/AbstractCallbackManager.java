package com.jalvatra.sip;

/**
 * Base implementation of each CallbackManager implementation.
 */
public abstract class AbstractCallbackManager implements CodecsProvider {
	
	/** Main listener of Manager */
	private SipSession listener;
	
	/**
	 * Holds a single listener. A new one replaces the previous.
	 */
	protected void setListener(SipSession listener) {
		this.listener = listener;
	}

	protected void clearListener() {
		this.listener = null;
	}

	/**
	 * Reset codecs by dispatching each codec returned by getCodecs().
	 */
	@Override
	public void reset() {
		// Codecs are dispatched in the order getCodecs returns them, one dispatch per codec.
		final Codec[] codecs = getCodecs();
		for (final Codec c : codecs) {
			dispatch(c);
		}
	}
	
	/**
	 * Actual engine implementation is responsible for this method.
	 */
	public abstract void dispatch(Codec codec);
	
}
