// Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid of its time, not served). There is no
// Firebase backend: the instance's token is a random one made once per process.
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {
	private static FirebaseInstanceId sInstance;

	private final String token;

	private FirebaseInstanceId() {
		byte[] bytes = new byte[24];
		new SecureRandom().nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		token = sb.toString();
	}

	public static synchronized FirebaseInstanceId getInstance() {
		if (sInstance == null) {
			sInstance = new FirebaseInstanceId();
		}
		return sInstance;
	}

	public String getToken() {
		return token;
	}
}
