/*
 * Declares what a response handler exposes to a request: its promise, status, headers, body text
 * and response type.
 */
package ca.dalrerix.mobi.Libraries.VP_API;

import org.apache.http.Header;
import org.jdeferred.Promise;

public interface VP_HttpResponseHandlerInterface {
    public Promise getPromise();
    public int getStatusCode();
    public Header[] getHeaders();
    public String getResponseString();
    public VP_HttpRequest.RESPONSE_TYPE getResponseType();
}
