/*
 * Receives the result of a token send, called on the worker thread that sent it: onRegistered or
 * onUnRegistered on success, onFailed otherwise.
 */
package unique.packagename.service.cloud;

public interface CloudMessagingRegistrationListener {
    void onRegistered ();

    void onUnRegistered ();

    void onFailed ();
}
