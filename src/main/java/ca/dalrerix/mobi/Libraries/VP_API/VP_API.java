/*
 * Builds and sends the app's server requests through one shared loopj AsyncHttpClient. Each static
 * factory method creates a VP_APIRequest for one endpoint with its parameters and attaches a
 * VP_JsonHttpResponseHandler whose doSuccess and doFailure settle the handler's dfd by resolving
 * or rejecting it. Callers then pass the request to doRequest or doAPIRequest on the instance from
 * getAPI, which starts it on the client. The client carries a persistent cookie store, a
 * User-Agent header built from the app config and a long timeout. In the DEV environment it also
 * carries basic-auth credentials taken from string resources.
 */
package ca.dalrerix.mobi.Libraries.VP_API;

import android.content.Context;
import android.util.Log;

import ca.dalrerix.mobi.App_Config;
import ca.dalrerix.mobi.Libraries.VP_DataCache.VP_DataCache;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class VP_API {

    private static String DEBUG_TAG = "API DEBUG";

    /**
     * This single client is used by every request sent through doRequest, so the cookies, headers,
     * timeout and auth set in the constructor apply to all of them.
     */
    private static AsyncHttpClient httpClient;

    /**
     * This is created during class initialization, so the constructor has configured httpClient
     * before getAPI can return this instance.
     */
    private static VP_API api = new VP_API();

    /**
     * This value is passed to loopj's setTimeout, which takes milliseconds, so requests are
     * allowed 100 seconds.
     */
    private static final int TIMEOUT = 100000;

    /**
     * Returns the one shared instance; if httpClient has been left null, the check builds a bare
     * client that has no cookie store, headers or auth.
     */
    public static VP_API getAPI(){
        if(httpClient == null){
            httpClient = new AsyncHttpClient();
        }
        return api;
    }

    /**
     * The constructor is private, so the static api field holds the only instance; configuration
     * runs only while httpClient is still null.
     */
    private VP_API(){
        if(httpClient == null){
            Context ctx = VP_Services.getContext();
            httpClient = new AsyncHttpClient();

            App_Config config = VP_Services.getConfig();
            // Backed by the app context, so cookies set by a response, such as a login session,
            // are sent with later requests and kept across app restarts.
            PersistentCookieStore cookieStore = new PersistentCookieStore(VP_Services.getContext());
            httpClient.setCookieStore(cookieStore);

            // For example, if getUserAgent returns X and getBuild returns 42, the header becomes
            // "X (Build 42)".
            httpClient.addHeader("User-Agent", String.format("%s (Build %s)", config.getUserAgent(), config.getBuild()));
            httpClient.setTimeout(TIMEOUT);

            // Basic auth is added only in DEV; other environments send no credentials in this
            // header.
            if(config.getEnvironment() == App_Config.VP_ENVIRONMENT.DEV){
                Log.d(DEBUG_TAG, "SETTING BASIC AUTH CREDENTIALS");
                Log.d(DEBUG_TAG, "User: " + ctx.getString(R.string.basic_auth_user));
                httpClient.setBasicAuth(ctx.getString(R.string.basic_auth_user), ctx.getString(R.string.basic_auth_pass));
            }
        }
    }

    /**
     * The cast holds because doRequest returns the same object it was given.
     */
    public VP_APIRequest doAPIRequest(VP_APIRequest req){
        return (VP_APIRequest) doRequest(req);
    }

    /**
     * POST requests go to the client's post method, while GET and any other request type fall
     * through to get. The RequestHandle that loopj returns is passed to req through
     * startRequestWithHandle, and req itself is returned.
     */
    public VP_HttpRequest doRequest(VP_HttpRequest req){
        switch(req.getRequestType()){
            case POST:
                req.startRequestWithHandle(
                    httpClient.post(req.url,req.getRequestParams(),req.responseHandler)
                );
                break;
            case GET:
            default:
                req.startRequestWithHandle(
                    httpClient.get(req.url,req.getRequestParams(),req.responseHandler)
                );
                break;
        }
        return req;
    }

    /**
     * Request API
     */

    public static VP_APIRequest getConfigSyncRequest(){
        RequestParams requestParams = new RequestParams();
        requestParams.put("environment",VP_Services.getConfig().getEnvironmentInt());
        requestParams.put("device","android");
        requestParams.put("build",VP_Services.getConfig().getBuild());

        VP_APIRequest configSyncRequest = new VP_APIRequest("ios","config", VP_HttpRequest.REQUEST_TYPE.GET,requestParams);
        // The default handler resolves only a JSON object reply; any other reply type rejects as
        // INVALID_RESPONSE.
        VP_JsonHttpResponseHandler responseHandler = VP_APIRequest.getDefaultResponseHandlerExpectingTypeWithRequest(VP_HttpRequest.RESPONSE_TYPE.JSON_OBJECT,configSyncRequest);

        configSyncRequest.setResponseHandler(responseHandler);
        return configSyncRequest;
    }

    public static VP_APIRequest getLoginRequest(String email,String password,boolean remember){
        RequestParams requestParams = new RequestParams();
        requestParams.put("email",email);
        requestParams.put("password",password);
        // The remember flag is sent as 1 or 0.
        requestParams.put("remember",remember ? 1 : 0);

        VP_APIRequest loginRequest = new VP_APIRequest("user","loginWithData", VP_HttpRequest.REQUEST_TYPE.POST,requestParams);
        VP_JsonHttpResponseHandler responseHandler = new VP_JsonHttpResponseHandler(){
            @Override
            public void doSuccess() {
                Log.d(VP_API.DEBUG_TAG,responseObject.toString());
                // A reply that is not a JSON object rejects with the generic login message.
                if(responseType != VP_HttpRequest.RESPONSE_TYPE.JSON_OBJECT){
                    dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.INVALID_RESPONSE, "A server error occurred while trying to log you in. Please try again."));
                    return;
                }
                try{
                    // The returned value is discarded: the call only tests that "data" holds a
                    // JSON object and throws otherwise, which sends control to the error branch.
                    responseObject.getJSONObject("data");
                    dfd.resolve(new VP_HttpRequestResolved(responseType,responseObject));
                }catch(JSONException e){
                    try{
                        // Without data, the server's "error" string becomes the rejection message;
                        // if that is missing as well, the generic message is used.
                        String errorMessage = responseObject.getString("error");
                        dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.INVALID_RESPONSE,errorMessage));
                    }catch(JSONException e1){
                        dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.INVALID_RESPONSE, "A server error occurred while trying to log you in. Please try again."));
                    }
                }
            }

            @Override
            public void doFailure() {
                // Every transport failure rejects as UNKNOWN with the generic message, whatever
                // the status code.
                dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.UNKNOWN, "A server error occurred while trying to log you in. Please try again."));
            }
        };

        loginRequest.setResponseHandler(responseHandler);
        return loginRequest;
    }

    public static VP_APIRequest getLogoutRequest(){
        VP_APIRequest logoutRequest = new VP_APIRequest("user","logout", VP_HttpRequest.REQUEST_TYPE.GET,new RequestParams());
        VP_JsonHttpResponseHandler responseHandler = new VP_JsonHttpResponseHandler(){
            @Override
            public void doSuccess() {
                // Success and failure both resolve with type INVALID and an empty payload, so
                // callers of logout never see a rejection.
                dfd.resolve(new VP_HttpRequestResolved(VP_HttpRequest.RESPONSE_TYPE.INVALID,""));
            }

            @Override
            public void doFailure() {
                dfd.resolve(new VP_HttpRequestResolved(VP_HttpRequest.RESPONSE_TYPE.INVALID,""));
            }
        };

        logoutRequest.setResponseHandler(responseHandler);
        return logoutRequest;
    }

    public static VP_APIRequest getPaneRequestWithParams(VP_DataCache.VP_DATACACHE_PANE pane,RequestParams params){
        // The pane index becomes a path segment: for index 3 the URL ends in
        // properties/panes/3.json.
        String method = "panes/".concat(String.format("%d",VP_DataCache.getIndexForPane(pane)));
        VP_APIRequest paneRequest = new VP_APIRequest("properties",method, VP_HttpRequest.REQUEST_TYPE.GET,params);
        VP_JsonHttpResponseHandler responseHandler = VP_APIRequest.getDefaultResponseHandlerExpectingTypeWithRequest(VP_HttpRequest.RESPONSE_TYPE.JSON_OBJECT,paneRequest);

        paneRequest.setResponseHandler(responseHandler);
        return paneRequest;
    }

    public static VP_APIRequest getOmniboxRequestWIthQuery(String query){
        RequestParams requestParams = new RequestParams();
        requestParams.put("query",query);
        // Sends the query as a GET parameter; the default handler requires a JSON object reply.
        VP_APIRequest omniboxRequest = new VP_APIRequest("ios","omnibox", VP_HttpRequest.REQUEST_TYPE.GET,requestParams);
        VP_JsonHttpResponseHandler responseHandler = VP_APIRequest.getDefaultResponseHandlerExpectingTypeWithRequest(VP_HttpRequest.RESPONSE_TYPE.JSON_OBJECT,omniboxRequest);

        omniboxRequest.setResponseHandler(responseHandler);
        return omniboxRequest;
    }

    public static VP_APIRequest getPhotosRequestForPid(String pid){
        // The pid forms the last path segment, so pid "123" gives
        // properties/mobile_photos/123.json.
        String method = "mobile_photos/".concat(pid);
        VP_APIRequest photosRequest = new VP_APIRequest("properties", method, VP_HttpRequest.REQUEST_TYPE.GET,new RequestParams());
        VP_JsonHttpResponseHandler responseHandler = VP_APIRequest.getDefaultResponseHandlerExpectingTypeWithRequest(VP_HttpRequest.RESPONSE_TYPE.JSON_OBJECT,photosRequest);

        photosRequest.setResponseHandler(responseHandler);
        return photosRequest;
    }

    public static VP_APIRequest getFollowRequestForPid(String pid,boolean follow){
        RequestParams params = new RequestParams();
        params.put("pid",pid);

        // The HTTP verb stays POST in both cases, and the intended verb travels in _method.
        // Following posts to favourites, while unfollowing targets favourites/<pid>; pid is also
        // sent as a parameter either way.
        String method;
        if(follow){
            method = "favourites";
            params.put("_method","post");
        }else{
            method = "favourites/".concat(pid);
            params.put("_method","delete");
        }

        // Declared final so the anonymous handler can check isCancelled on it.
        final VP_APIRequest followRequest = new VP_APIRequest("user",method, VP_HttpRequest.REQUEST_TYPE.POST,params);
        VP_JsonHttpResponseHandler responseHandler = new VP_JsonHttpResponseHandler(){
            @Override
            public void doSuccess() {

                if(getResponseType() != VP_HttpRequest.RESPONSE_TYPE.JSON_OBJECT){
                    dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.INVALID_RESPONSE,""));
                    return;
                }

                // Any non-null "error" value rejects as SERVER_ERROR. The message is left empty if
                // it cannot be read, and a missing or JSON-null error resolves with the whole
                // object.
                if(!responseObject.isNull("error")){
                    String error = "";
                    try{
                        error = responseObject.getString("error");
                    }catch(JSONException e){
                    }
                    dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.SERVER_ERROR,error));
                }else{
                    dfd.resolve(new VP_HttpRequestResolved(VP_HttpRequest.RESPONSE_TYPE.JSON_OBJECT,responseObject));
                }
            }

            @Override
            public void doFailure() {
                // A cancelled request reports CANCELLED, and every other failure reports UNKNOWN.
                if(followRequest.isCancelled()){
                    dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.CANCELLED,""));
                }else{
                    dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.UNKNOWN,""));
                }
            }
        };

        followRequest.setResponseHandler(responseHandler);
        return followRequest;
    }

    public static VP_APIRequest getOverviewRequestForPID(String pid,boolean includePropertyObject){
        RequestParams requestParams = new RequestParams();
        // The include_property flag is sent as 1 or 0.
        requestParams.put("include_property",includePropertyObject ? 1 : 0);

        final VP_APIRequest request = new VP_APIRequest("properties","mobile_complete/".concat(pid), VP_HttpRequest.REQUEST_TYPE.GET,requestParams);
        VP_JsonHttpResponseHandler responseHandler = new VP_JsonHttpResponseHandler(){
            @Override
            public void doSuccess() {

                if(getResponseType() != VP_HttpRequest.RESPONSE_TYPE.JSON_OBJECT){
                    dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.INVALID_RESPONSE,""));
                    return;
                }

                if(!responseObject.isNull("error")){
                    String error = "";
                    try{
                        error = responseObject.getString("error");
                    }catch(JSONException e){
                        Log.d(VP_API.DEBUG_TAG,e.getMessage());
                    }
                    dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.SERVER_ERROR,error));
                }else{
                    dfd.resolve(new VP_HttpRequestResolved(VP_HttpRequest.RESPONSE_TYPE.JSON_OBJECT,responseObject));
                }
            }

            @Override
            public void doFailure() {
                // Cancellation is checked first, so a cancelled request reports CANCELLED whatever
                // its status. After that, a 500 maps to SERVER_ERROR and all other codes map to
                // UNKNOWN.
                if(request.isCancelled()){
                    dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.CANCELLED,""));
                }else if(getStatusCode() == 500){
                    dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.SERVER_ERROR,""));
                }else{
                    dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.UNKNOWN,""));
                }
            }
        };

        request.setResponseHandler(responseHandler);
        return request;
    }

    public static VP_APIRequest getSaveSearchRequest(String searchName,RequestParams searchCriteria,List<Map<String,String>> notifications){
        // These calls add to the caller's RequestParams object, so searchCriteria itself holds
        // notifications and name afterward and becomes the POST body.
        searchCriteria.put("notifications",notifications);
        searchCriteria.put("name",searchName);

        final VP_APIRequest saveSearchRequest = new VP_APIRequest("user","search_save", VP_HttpRequest.REQUEST_TYPE.POST,searchCriteria);
        VP_JsonHttpResponseHandler responseHandler = new VP_JsonHttpResponseHandler(){
            @Override
            public void doSuccess() {

                if(getResponseType() != VP_HttpRequest.RESPONSE_TYPE.JSON_OBJECT){
                    dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.INVALID_RESPONSE,""));
                    return;
                }

                // Success follows the same rule as the follow request: a non-null "error" rejects
                // as SERVER_ERROR, and otherwise the whole object resolves.
                if(!responseObject.isNull("error")){
                    String error = "";
                    try{
                        error = responseObject.getString("error");
                    }catch(JSONException e){
                        Log.d(VP_API.DEBUG_TAG,e.getMessage());
                    }
                    dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.SERVER_ERROR,error));
                }else{
                    dfd.resolve(new VP_HttpRequestResolved(VP_HttpRequest.RESPONSE_TYPE.JSON_OBJECT,responseObject));
                }
            }

            @Override
            public void doFailure() {
                if(saveSearchRequest.isCancelled()){
                    dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.CANCELLED,""));
                }else{
                    dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.UNKNOWN,""));
                }
            }
        };

        saveSearchRequest.setResponseHandler(responseHandler);
        return saveSearchRequest;
    }

    /**
     * Toggles one notification field of a saved search, sending state as 1 or 0; the default
     * handler requires a JSON object reply.
     */
    public static VP_APIRequest getChangeNotificationRequest(String searchID,String notificationField,boolean state){
        RequestParams requestParams = new RequestParams();
        requestParams.put("id",searchID);
        requestParams.put("type",notificationField);
        requestParams.put("state",state ? 1 : 0);

        VP_APIRequest notifySearchRequest = new VP_APIRequest("user","search_notify", VP_HttpRequest.REQUEST_TYPE.POST,requestParams);
        VP_JsonHttpResponseHandler responseHandler = VP_APIRequest.getDefaultResponseHandlerExpectingTypeWithRequest(VP_HttpRequest.RESPONSE_TYPE.JSON_OBJECT,notifySearchRequest);

        notifySearchRequest.setResponseHandler(responseHandler);
        return notifySearchRequest;
    }

    public static VP_APIRequest getDeleteSavedSearchRequest(String searchID){
        RequestParams requestParams = new RequestParams();
        requestParams.put("id",searchID);

        VP_APIRequest deleteSavedSearchRequest = new VP_APIRequest("user","search_remove", VP_HttpRequest.REQUEST_TYPE.POST,requestParams);
        VP_JsonHttpResponseHandler responseHandler = new VP_JsonHttpResponseHandler(){
            @Override
            public void doSuccess() {
                if(getResponseType() != VP_HttpRequest.RESPONSE_TYPE.JSON_OBJECT){
                    dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.INVALID_RESPONSE,""));
                    return;
                }

                try {
                    // Resolves only when "result" reads as "true". A missing key throws, is logged
                    // and falls through to the rejection below, and any other value reaches that
                    // rejection too.
                    if(responseObject.getString("result").equals("true")){
                        dfd.resolve(new VP_HttpRequestResolved(getResponseType(),responseObject));
                        return;
                    }
                } catch (JSONException e) {
                    Log.d(VP_API.DEBUG_TAG,e.getMessage());
                }


                dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.INVALID_RESPONSE, ""));
            }

            @Override
            public void doFailure() {
                // Any failure rejects as SERVER_ERROR, whatever the status code.
                dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.SERVER_ERROR,""));
            }
        };

        deleteSavedSearchRequest.setResponseHandler(responseHandler);
        return deleteSavedSearchRequest;
    }

    public static VP_APIRequest getListViewAdRequest(List<String> exclude){
        RequestParams requestParams = new RequestParams();
        // The exclude parameter is left out when the list is null or empty.
        if(exclude != null && exclude.size() != 0){
            requestParams.put("exclude",exclude);
        }
        VP_APIRequest listAdRequest = new VP_APIRequest("advert","maplist", VP_HttpRequest.REQUEST_TYPE.GET,requestParams);
        VP_JsonHttpResponseHandler responseHandler = new VP_JsonHttpResponseHandler() {
            @Override
            public void doSuccess() {
                // Resolving needs a JSON object in which img_src, url and advert_id are all
                // present and non-null; if any one is missing, the request rejects.
                if(getResponseType() != VP_HttpRequest.RESPONSE_TYPE.JSON_OBJECT ||
                        responseObject.isNull("img_src") ||
                        responseObject.isNull("url") ||
                        responseObject.isNull("advert_id")){

                    dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.INVALID_RESPONSE,""));
                } else {
                    dfd.resolve(new VP_HttpRequestResolved(VP_HttpRequest.RESPONSE_TYPE.JSON_OBJECT,responseObject));
                }
            }

            @Override
            public void doFailure() {
                // Any failure rejects as SERVER_ERROR, whatever the status code.
                dfd.reject(new VP_HttpRequestRejected(VP_HttpRequestRejected.REQUEST_FAILED_REASON.SERVER_ERROR,""));
            }
        };
        listAdRequest.setResponseHandler(responseHandler);
        return listAdRequest;
    }

    public static VP_APIRequest getAndroidErrorRequest(String activityName,Map<String,String> meta,String errorMessage){
        RequestParams requestParams = new RequestParams();
        requestParams.put("activity",activityName);
        requestParams.put("message",errorMessage);
        requestParams.put("meta",meta);

        Log.d(DEBUG_TAG, requestParams.toString());

        VP_APIRequest errorRequest = new VP_APIRequest("user","android_error", VP_HttpRequest.REQUEST_TYPE.POST,requestParams);
        // The handler expects a STRING reply, so a JSON reply here would reject as
        // INVALID_RESPONSE.
        VP_JsonHttpResponseHandler responseHandler = VP_APIRequest.getDefaultResponseHandlerExpectingTypeWithRequest(VP_HttpRequest.RESPONSE_TYPE.STRING,errorRequest);
        // loopj hands a plain string reply to onSuccess only outside its RFC 5179 mode.
        responseHandler.setUseRFC5179CompatibilityMode(false);
        errorRequest.setResponseHandler(responseHandler);
        return errorRequest;
    }

}
