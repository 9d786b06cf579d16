/*
 * Supplies the current codec list and can reset it.
 */
package com.jalvatra.sip;

public interface CodecsProvider {

	Codec[] getCodecs();

	void reset();

}
