package unique.packagename.registration.fragment;

public interface IOnLoginBtnListener {
	/**
	 * @param loginType type of login to start
	 */
	public void onLoginZeroStep(int loginType);
	public void onLoginTypeChangeClicked();
	void onHiddenChanged(Type type);
	
	/**
	 * The two login variants: provisioning code or email.
	 */
	public enum Type{
		PROVISIONING, EMAIL
	}
}
