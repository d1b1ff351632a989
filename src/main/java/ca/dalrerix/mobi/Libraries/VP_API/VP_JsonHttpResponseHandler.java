/*
 * Adapts the loopj JSON handler so that each success or failure callback records its payload and a
 * matching response type. Each callback then funnels into a two-argument onSuccess or onFailure,
 * which stores status and headers before calling the subclass's doSuccess or doFailure. The
 * callbacks are final, so subclasses cannot skip this recording. The deferred dfd is exposed as a
 * promise, and settling it is left to subclasses through the protected field.
 */
package ca.dalrerix.mobi.Libraries.VP_API;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VP_JsonHttpResponseHandler extends JsonHttpResponseHandler implements VP_HttpResponseHandlerInterface {
    private static String DEBUG_TAG = "JSON HTTP RESPONSE DEBUG";

    private int statusCode;
    private Header[] headers;
    protected JSONObject responseObject;
    protected JSONArray responseArray;
    protected String responseString;
    protected VP_HttpRequest.RESPONSE_TYPE responseType;

    protected DeferredObject dfd = new DeferredObject();

    @Override
    public Promise getPromise() {
        return dfd.promise();
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Header[] getHeaders() {
        return headers;
    }

    @Override
    public String getResponseString() {
        // Renders the body by type with two-space indentation. A JSON rendering error marks the
        // type INVALID; an object error falls through to try the array, and a failed array breaks
        // out to return the raw string field. INVALID returns a fixed placeholder.
        switch (responseType) {
            case JSON_OBJECT:
                try {
                    return responseObject.toString(2);
                } catch (JSONException e) {
                    responseType = VP_HttpRequest.RESPONSE_TYPE.INVALID;
                }
                // falls through to the array attempt
            case JSON_ARRAY:
                try {
                    return responseArray.toString(2);
                } catch (JSONException e) {
                    responseType = VP_HttpRequest.RESPONSE_TYPE.INVALID;
                }
                break;
            case STRING:
                return responseString;
            default:
                responseType = VP_HttpRequest.RESPONSE_TYPE.INVALID;
                return "NO RESPONSE AVAILABLE";
        }
        return responseString;
    }

    @Override
    public VP_HttpRequest.RESPONSE_TYPE getResponseType() {
        return responseType;
    }

    /**
     * Hooks for subclasses, called only after the status, headers and payload are recorded.
     */
    public abstract void doSuccess();
    public abstract void doFailure();

    @Override
    public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        this.responseObject = response;
        this.responseType = VP_HttpRequest.RESPONSE_TYPE.JSON_OBJECT;
        this.onSuccess(statusCode,headers);
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        this.responseArray = response;
        this.responseType = VP_HttpRequest.RESPONSE_TYPE.JSON_ARRAY;
        this.onSuccess(statusCode, headers);
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, String responseString) {
        this.responseString = responseString;
        this.responseType = VP_HttpRequest.RESPONSE_TYPE.STRING;
        this.onSuccess(statusCode, headers);
    }

    /**
     * Shared end of every success overload: status and headers are stored before doSuccess so that
     * the subclass and the debug log can read them.
     */
    public final void onSuccess(int statusCode, Header[] headers) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.doSuccess();
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // A non-JSON failure body is kept as text, and the throwable is not stored.
        this.responseString = responseString;
        this.responseType = VP_HttpRequest.RESPONSE_TYPE.STRING;
        this.onFailure(statusCode, headers);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        this.responseArray = errorResponse;
        this.responseType = VP_HttpRequest.RESPONSE_TYPE.JSON_ARRAY;
        this.onFailure(statusCode, headers);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        this.responseObject = errorResponse;
        this.responseType = VP_HttpRequest.RESPONSE_TYPE.JSON_OBJECT;
        this.onFailure(statusCode, headers);
    }

    /**
     * Shared end of every failure overload, mirroring the success path before calling doFailure.
     */
    public final void onFailure(int statusCode, Header[] headers) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.doFailure();
    }
}
