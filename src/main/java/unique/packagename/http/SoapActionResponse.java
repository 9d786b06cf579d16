/*
 * Holds a SOAP request outcome: a status code, the reply object and the exception.
 * SoapRequestAsyncTask fills the reply on success and the exception on failure, and leaves the
 * other null.
 */
package unique.packagename.http;

import org.ksoap2.serialization.SoapObject;

public class SoapActionResponse {
	private final int status;
	private final SoapObject response;
	private final Exception exception;

    public static int RESPONSE_CODE_OK = 1;
    public static int RESPONSE_CODE_FAILED = 2;

	public SoapActionResponse(int status, SoapObject response, Exception exception) {
		this.status = status;
		this.response = response;
		this.exception = exception;
	}

	public int getStatus() {
		return status;
	}
	
	public SoapObject getResponse() {
		return response;
	}
	
	public Exception getException() {
		return exception;
	}
}
