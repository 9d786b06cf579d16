/*
 * Carries the outcome of an HTTP action: a Status plus, depending on the constructor, text
 * results, an arbitrary result object, a status code, headers, or a failure reason with its
 * exception. It can also act as a container. Once add has been called, each getter returns the
 * first added response's value and the object's own fields are ignored.
 */
package unique.packagename.http;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HttpActionResponse {
    public enum Status {OK, FAIL, AUTH_FAIL}
    public interface Code {
        int UNKNOWN_EXCEPTION = 999;
        int CLIENT_PROTOCOL_EXCEPTION = 998;
        int IO_EXCEPTION = 995;
        int ILLEGAL_STATE_EXCEPTION = 997;
        int JSON_EXCEPTION = 996;
    }

    private Status status;
    private String reasonFail;
    private String[] results;
    private Object resultObj;
    private Exception exception;
    private int statusCode;
    private Map<String, String> headers;
    /**
     * Null until the first add; its presence switches every getter to delegate to the first entry.
     */
    private List<HttpActionResponse> responses;

    public List<HttpActionResponse> getResponses() {
        return responses;
    }

    public HttpActionResponse(Status status, String[] results) {
        this.status = status;
        this.results = results;
    }

    public HttpActionResponse(Status status, int statusCode) {
        this.status = status;
        this.statusCode = statusCode;
    }

    /**
     * When passing null here, cast it to Object: a bare null matches the String[] constructor
     * instead, because that one is more specific.
     */
    public HttpActionResponse(Status status, Object resultObj) {
        this.status = status;
        this.resultObj = resultObj;
    }

    public HttpActionResponse(Status status, String[] results, Object resultObj) {
        this.status = status;
        this.results = results;
        this.resultObj = resultObj;
    }

    public HttpActionResponse(Status status, String reasonFail, Exception exception) {
        this.status = status;
        this.reasonFail = reasonFail;
        this.exception = exception;
    }
    public HttpActionResponse(Status status, Map<String, String> headers,
            String[] results, Object resultObj){
        this.status = status;
        this.headers = headers;
        this.results = results;
        this.resultObj = resultObj;
    }
    public HttpActionResponse() {
    }


    public Status getStatus() {
        // Only the first added response is consulted; later ones are reachable only through
        // getResponses.
        return responses == null ? status : responses.get(0).getStatus();
    }

    public String[] getResults() {
        return responses == null ? results : responses.get(0).getResults();
    }
    public Object getObj(){
        return this.responses == null ? resultObj : responses.get(0).getObj();
    }

    public int getStatusCode() {
        return responses == null ? statusCode : responses.get(0).getStatusCode();
    }

    /**
     * Responses keep insertion order, so the first one added decides what the getters report.
     */
    public void add(HttpActionResponse response) {
        if (responses == null) {
            responses = new LinkedList<HttpActionResponse>();
        }
        responses.add(response);
    }

    public Map<String, String> getHeaders() {
        return responses == null ? headers : responses.get(0).getHeaders();
    }
}
