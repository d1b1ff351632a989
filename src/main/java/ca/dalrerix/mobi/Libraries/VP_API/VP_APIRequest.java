/*
 * Turns a controller and method name into a full API URL and stores the request type and
 * parameters in the fields inherited from VP_HttpRequest. It also supplies the stock
 * VP_JsonHttpResponseHandler that VP_API attaches to several endpoints. That handler resolves its
 * dfd with the reply only when the reply type matches the expected one, and it maps HTTP failures
 * to rejection reasons.
 */
package ca.dalrerix.mobi.Libraries.VP_API;

import android.util.Log;

import ca.dalrerix.mobi.App_Config;
import ca.dalrerix.mobi.VP_Services;

import com.loopj.android.http.RequestParams;

public class VP_APIRequest extends VP_HttpRequest<VP_JsonHttpResponseHandler>{

    private static String DEBUG_TAG = "API REQUEST DEBUG";

    /**
     * Configuration
     */
    private static String DEFAULT_DATA_TYPE = "json";

    /**
     * Instantiation
     */
    public VP_APIRequest(String controller, String method,REQUEST_TYPE type,RequestParams params){
        // With domain D and version V, controller "user" and method "logout" give
        // D/V/user/logout.json. The domain and version are read from config at construction time.
        this.url = getBaseUrl().concat("/")
                               .concat(getApiVersion())
                               .concat("/")
                               .concat(controller)
                               .concat("/")
                               .concat(method)
                               .concat(".")
                               .concat(DEFAULT_DATA_TYPE);

        this.requestType = type;
        this.requestParams = params;
    }

    /**
     * Returns root value of base url
     * @return string
     */
    private String getBaseUrl(){
        // Reads the API_DOMAIN item from the app config on each call.
        return VP_Services.getConfig().getConfigItem(App_Config.API_DOMAIN);
    }

    /**
     * Returns string value for current api version
     * @return string
     */
    private String getApiVersion(){
        // Reads the version from the API_VERSION string resource.
        return VP_Services.getConfig().getResourceString(ca.dalrerix.mobi.R.string.API_VERSION);
    }

    /**
     * Default Response Handlers
     */
    public static VP_JsonHttpResponseHandler getDefaultResponseHandlerExpectingTypeWithRequest(final RESPONSE_TYPE expectedResponseType,final VP_APIRequest apiRequest){
        // The handler captures expectedResponseType and apiRequest, which are final for that
        // reason, and reads them only when the reply arrives.
        VP_JsonHttpResponseHandler responseHandler = new VP_JsonHttpResponseHandler(){

            @Override
            public void doSuccess() {
                // When the reply type differs from the expected one, the request rejects as
                // INVALID_RESPONSE and both type names are logged.
                if(responseType == expectedResponseType) {

                    Log.d(VP_APIRequest.DEBUG_TAG, "DEFAULT HANDLER SUCCESS");
                    /**
                     * Determine which object should be resolved.
                     */
                    Object response;
                    // Picks the payload that matches the reply type; STRING and any other type
                    // resolve with responseString.
                    switch(responseType){
                        case JSON_OBJECT:
                            response = responseObject;
                            break;
                        case JSON_ARRAY:
                            response = responseArray;
                            break;
                        case STRING:
                        default:
                            response = responseString;
                            break;
                    }

                    dfd.resolve(new VP_HttpRequestResolved(responseType, response));
                } else {
                    Log.d(VP_APIRequest.DEBUG_TAG,"DEFAULT HANDLER SUCCESS - FAILED - RESPONSE TYPES DO NOT MATCH");
                    Log.d(VP_APIRequest.DEBUG_TAG,"EXPECTED: ".concat(VP_HttpRequest.responseTypeToString(expectedResponseType)).concat(" ACTUAL: ".concat(VP_HttpRequest.responseTypeToString(responseType))));
                    dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.INVALID_RESPONSE,""));
                }
            }

            @Override
            public void doFailure() {
                Log.d(VP_APIRequest.DEBUG_TAG,"DEFAULT HANDLER FAILURE");
                // A 404 maps to NOT_FOUND and a 500 to SERVER_ERROR. Cancellation is checked only
                // for other codes, which report CANCELLED or else UNKNOWN.
                switch(getStatusCode()){
                    case 404:
                        dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.NOT_FOUND,""));
                        break;
                    case 500:
                        dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.SERVER_ERROR,""));
                        break;
                    default:
                        if(apiRequest.isCancelled()){
                            dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.CANCELLED,""));
                        } else {
                            dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.UNKNOWN,""));
                        }
                        break;
                }
            }
        };

        return responseHandler;
    }

}
