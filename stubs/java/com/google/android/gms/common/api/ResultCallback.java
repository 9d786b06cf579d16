// Stand-in for com.google.android.gms.common.api.ResultCallback (old play-services-base, not served).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
	void onResult(R result);
}
