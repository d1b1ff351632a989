/*
 * Wraps one HTTP request made with the loopj async client. It holds the method, the parameters,
 * the URL, the RequestHandle of the running call and a response handler that also exposes a
 * promise, status, headers and body. setResponseHandler must run before promise() or the debug log
 * is used, since both read the handler, and it hooks the log to run when that promise settles.
 * startRequestWithHandle stores the handle that cancel, isCancelled and isFinished delegate to;
 * until it is stored, those return false or do nothing.
 */
package ca.dalrerix.mobi.Libraries.VP_API;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

public class VP_HttpRequest <T extends AsyncHttpResponseHandler & VP_HttpResponseHandlerInterface>{
    private static String DEBUG_TAG = "HTTP REQUEST DEBUG";
    public enum REQUEST_TYPE {GET, POST};
    public enum RESPONSE_TYPE {INVALID, STRING, JSON_OBJECT, JSON_ARRAY};

    protected REQUEST_TYPE requestType;
    protected RequestParams requestParams;
    protected String url;
    protected RequestHandle requestHandle;
    protected T responseHandler;

    public static String requestTypeToString(REQUEST_TYPE requestType) {
        switch (requestType) {
            case GET:
                return "GET";
            case POST:
                return "POST";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Maps the enum to a log label: JSON_ARRAY gives "ARRAY", JSON_OBJECT gives "OBJECT", and
     * INVALID reaches the default.
     */
    public static String responseTypeToString(RESPONSE_TYPE responseType) {
        switch (responseType) {
            case JSON_ARRAY:
                return "ARRAY";
            case JSON_OBJECT:
                return "OBJECT";
            case STRING:
                return "STRING";
            default:
                return "INVALID";
        }
    }

    /**
     * Dumps the request and the handler's recorded response, so the handler must already hold
     * headers and the params must be set, as both are dereferenced. The type is logged before the
     * body because getResponseString can downgrade the handler's type to INVALID.
     */
    private void doDebugLog() {
        Log.d(DEBUG_TAG, "URL: " + this.url);
        Log.d(DEBUG_TAG, "METHOD: " + requestTypeToString(this.getRequestType()));
        Log.d(DEBUG_TAG, "REQUEST PARAMETERS:" + this.getRequestParams().toString());
        Log.d(DEBUG_TAG, "STATUS CODE: " + String.format("%d", this.responseHandler.getStatusCode()));
        for (Header header:this.responseHandler.getHeaders()) {
            Log.v(DEBUG_TAG, header.getName() + ":" + header.getValue());
        }
        Log.d(DEBUG_TAG, "RESPONSE TYPE:" + responseTypeToString(this.responseHandler.getResponseType()));
        Log.d(DEBUG_TAG, "RESPONSE TEXT (VERBOSE):");
        Log.v(DEBUG_TAG, this.responseHandler.getResponseString());
    }

    protected void setResponseHandler(T responseHandler) {
        this.responseHandler = responseHandler;
        Log.d(DEBUG_TAG, "SETTING RESPONSE HANDLER IN REQUEST FOR URL " + this.url);
        // Captured so the anonymous callback can reach this request, since inside it "this" would
        // be the callback itself.
        final VP_HttpRequest request = this;
        // we set this result to always call doDebugLog
        responseHandler.getPromise().always(new AlwaysCallback<VP_HttpRequestResolved, VP_HttpRequestRejected>() {
            @Override
            public void onAlways(Promise.State state, VP_HttpRequestResolved vpHttpRequestResolved, VP_HttpRequestRejected vpHttpRequestRejected) {
                request.doDebugLog();
            }
        });
    }

    public REQUEST_TYPE getRequestType() {
        return requestType;
    }

    public void startRequestWithHandle(RequestHandle requestHandle) {
        this.requestHandle = requestHandle;
    }
    public RequestParams getRequestParams() {
        return requestParams;
    }

    public void cancel() {
        if (requestHandle != null) {
            requestHandle.cancel(true);
        }
    }

    public Promise promise() {
        return responseHandler.getPromise();
    }

    public boolean isCancelled() { return requestHandle != null && requestHandle.isCancelled(); }
    public boolean isFinished() { return requestHandle != null && requestHandle.isFinished(); }
}
