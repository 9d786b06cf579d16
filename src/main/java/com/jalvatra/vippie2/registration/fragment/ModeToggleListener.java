/*
 * Implemented by RegistrationActivity, whose toggleMode swaps the phone and email sign-up pages.
 */
package com.jalvatra.vippie2.registration.fragment;

public interface ModeToggleListener {
	void toggleMode();
}
