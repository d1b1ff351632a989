/*
 * Carries a successful result as a JSON object, a JSON array or a string, chosen by the response
 * type given to the constructor.
 */
package ca.dalrerix.mobi.Libraries.VP_API;

import org.json.JSONArray;
import org.json.JSONObject;

public class VP_HttpRequestResolved {
    private static String DEBUG_TAG = "HTTP REQUEST REJECTED DEBUG";

    private String responseString = "";
    private JSONObject responseObject = new JSONObject();
    private JSONArray responseArray = new JSONArray();
    private VP_HttpRequest.RESPONSE_TYPE responseType;

    /**
     * data must match the type: JSON_OBJECT casts it to JSONObject, JSON_ARRAY to JSONArray, and
     * any other type to String. Unchosen fields keep their empty defaults, so a JSON_OBJECT result
     * returns "" from getResponseString.
     */
    public VP_HttpRequestResolved(VP_HttpRequest.RESPONSE_TYPE responseType, Object data) {
        this.responseType = responseType;
        switch (this.responseType) {
            case JSON_OBJECT:
                this.responseObject = (JSONObject) data;
                break;
            case JSON_ARRAY:
                this.responseArray = (JSONArray) data;
                break;
            default:
                this.responseString = (String) data;
                break;
        }

    }

    public JSONObject getResponseObject() {
        return responseObject;
    }

    public String getResponseString() {
        return responseString;
    }
}
