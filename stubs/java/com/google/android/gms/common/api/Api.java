// Stand-in for com.google.android.gms.common.api.Api (old play-services-base, not served): names an API a client
// is built with.
package com.google.android.gms.common.api;

public final class Api {
	private final String name;

	public Api(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
