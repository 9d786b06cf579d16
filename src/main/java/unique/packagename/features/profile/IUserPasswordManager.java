/*
 * Callbacks reporting a password request's start and end, its set, changed and existence results,
 * and its communication and validation errors.
 */
package unique.packagename.features.profile;

public interface IUserPasswordManager {

	void onCommunicationError();

	void onPasswordSetResult();

	void onPasswordChangedResult();

	void onPasswordExistResult(boolean exists);

	void onPasswordErrorUnknown();

	void onPasswordErrorWrongOldPassword();

	void onPasswordErrorNewPassEqualsOld();

	void onRequestStart();

	void onRequestEnd();
}
