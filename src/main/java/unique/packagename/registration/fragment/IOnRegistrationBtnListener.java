package unique.packagename.registration.fragment;

public interface IOnRegistrationBtnListener {
	/**
	 * Implementations may leave this empty, as SingleActivityRegistration does.
	 */
	void onRegistrationTypeChangeClicked();
	// registration type, see SingleActivityRegistration.REGISTRATION_NUMBER and REGISTRATION_EMAIL
	void onRegistrationZeroStep(int loginType);
}
