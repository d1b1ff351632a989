/*
 * Keeps the app's single signed-in user. login sends a request through VP_Services.getAPI(); on
 * success it stores the e-mail, password and login time in private shared preferences, caches the
 * response JSON, sets isLoggedIn and notifies the registered OnUserLoginChange listeners. logout
 * clears that state and tells the listeners. attemptLastLogin replays the stored credentials and
 * reports the outcome to analytics. requiresReauthentication compares the stored login time with a
 * configured interval.
 */
package ca.dalrerix.mobi.Models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ca.dalrerix.mobi.App_Config;
import ca.dalrerix.mobi.Libraries.VP_API.VP_API;
import ca.dalrerix.mobi.Libraries.VP_API.VP_APIRequest;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestRejected;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestResolved;
import ca.dalrerix.mobi.Libraries.VP_Analytics;
import ca.dalrerix.mobi.VP_Services;

import java.util.ArrayList;

import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONException;
import org.json.JSONObject;

public class VP_User {

    private static String USER_PREFS_KEY = "VP_USER_PREFS";
    private static String LAST_LOGIN_KEY = "VP_LAST_LOGIN";

    public static String EMAIL_KEY = "VP_EMAIL";
    public static String PASSWORD_KEY = "VP_PASSWORD";

    /**
     * Created lazily by getUser on its first call. The constructor is private, so all callers
     * share this one instance.
     */
    private static VP_User user = null;
    private static String DEBUG_TAG = "USER DEBUG";

    public interface OnUserLoginChange {
        void onUserLogin(VP_User user);
        void onUserLogout(VP_User user);
    }

    /**
     * The most recent login request. It is kept so that cancelLogin and the next login can cancel
     * it.
     */
    private VP_APIRequest loginRequest = null;
    private ArrayList<OnUserLoginChange> listeners = new ArrayList<OnUserLoginChange>();
    private JSONObject userData = new JSONObject();
    private JSONObject loginResponse = new JSONObject();
    private boolean isLoggedIn = false;

    private VP_User() {

    }

    public static VP_User getUser() {
        if(user == null) {
            user = new VP_User();
        }
        return user;
    }

    public void cancelLogin() {
        if(loginRequest != null) {
            loginRequest.cancel();
        }
    }

    public Promise<VP_User, VP_HttpRequestRejected, Boolean> login(final String email, final String password) {
        // Cancel existing login request
        cancelLogin();

        loginRequest = VP_Services.getAPI().doAPIRequest(VP_API.getLoginRequest(email, password, false));
        return loginRequest.promise().done(new DoneCallback<VP_HttpRequestResolved>() {
            @Override
            public void onDone(VP_HttpRequestResolved vpHttpRequestResolved) {
                SharedPreferences userPreferences = VP_Services.getContext().getSharedPreferences(USER_PREFS_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor userEditor = userPreferences.edit();
                userEditor.putString(EMAIL_KEY, email);
                userEditor.putString(PASSWORD_KEY, password);
                // Stored in whole seconds since the epoch, the unit requiresReauthentication
                // compares against.
                userEditor.putLong(LAST_LOGIN_KEY, System.currentTimeMillis() / 1000L);
                userEditor.apply();

                loginResponse = vpHttpRequestResolved.getResponseObject();
                Log.d(DEBUG_TAG, loginResponse.toString());
                try {
                    // If the response has no "data" object, userData keeps its previous value and
                    // the login still counts as successful.
                    userData = vpHttpRequestResolved.getResponseObject().getJSONObject("data");
                } catch (JSONException ignored) {

                }
                Log.d(DEBUG_TAG, "USER LOGIN SUCCESS");
                isLoggedIn = true;
                for(OnUserLoginChange listener : listeners) {
                    listener.onUserLogin(VP_User.this);
                }
            }
        }).fail(new FailCallback<VP_HttpRequestRejected>() {
            @Override
            public void onFail(VP_HttpRequestRejected vpHttpRequestRejected) {
                Log.d(DEBUG_TAG, "USER LOGIN FAIL");
            }
        }).then(new DonePipe<VP_HttpRequestResolved, VP_User, VP_HttpRequestRejected, Boolean>() {
            @Override
            public Promise<VP_User, VP_HttpRequestRejected, Boolean> pipeDone(VP_HttpRequestResolved vpHttpRequestResolved) {
                return new DeferredObject<VP_User, VP_HttpRequestRejected, Boolean>().resolve(VP_User.this).promise();
            }
        });
    }

    public void logout() {
        // The logout request is sent without waiting for its result, and local state is cleared at
        // once, whatever the server answers.
        VP_Services.getAPI().doAPIRequest(VP_API.getLogoutRequest());

        SharedPreferences userPreferences = VP_Services.getContext().getSharedPreferences(USER_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor userEditor = userPreferences.edit();
        // Only the password is removed; the e-mail and last login time stay, so getLastEmail still
        // returns the last address. commit writes synchronously before the listeners are told.
        userEditor.remove(PASSWORD_KEY).commit();

        loginResponse = new JSONObject();
        userData = new JSONObject();
        isLoggedIn = false;

        for(OnUserLoginChange listener : listeners) {
            listener.onUserLogout(this);
        }
    }

    public String getFullName() {
        String fullName = "";
        if(isLoggedIn) {
            try {
                // Read from the top level of the login response, not from userData.
                fullName = loginResponse.getString("fullname");
            } catch (JSONException e) {
                Log.d(DEBUG_TAG, e.getMessage());
            }
        }
        return fullName;
    }

    public String getEmail() {
        String email = "";
        if(isLoggedIn) {
            try {
                email = loginResponse.getString("email");
            } catch (JSONException e) {
                Log.d(DEBUG_TAG, e.getMessage());
            }
        }
        return email;
    }

    public void addListener(OnUserLoginChange listener) {
        // Duplicates are found with equals and skipped, so a listener registered twice is notified
        // only once.
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(OnUserLoginChange listener) {
        if(listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public Promise<VP_User, VP_HttpRequestRejected, Boolean> attemptLastLogin() {
        SharedPreferences userPreferences = VP_Services.getContext().getSharedPreferences(USER_PREFS_KEY, Context.MODE_PRIVATE);

        String email = userPreferences.getString(EMAIL_KEY, "");
        String password = userPreferences.getString(PASSWORD_KEY, "");

        // Both values must be non-empty. A first run, or any run after logout has removed the
        // password, goes to the else branch.
        if(!email.equals("") && !password.equals("")) {
            return login(email, password).done(new DoneCallback<VP_User>() {
                @Override
                public void onDone(VP_User vp_user) {
                    VP_Services.getAnalytics().trackEvent(
                            VP_Analytics.EVENT_CATEGORY.USER,
                            VP_Analytics.EVENT_ACTION.AUTOLOGIN_REQUEST, "SUCCESS");
                }
            }).fail(new FailCallback<VP_HttpRequestRejected>() {
                @Override
                public void onFail(VP_HttpRequestRejected vpHttpRequestRejected) {
                    VP_HttpRequestRejected.REQUEST_FAILED_REASON reason = vpHttpRequestRejected.getFailedReason();
                    // Cancelled requests and an unavailable network are not reported as autologin
                    // failures.
                    if(reason != VP_HttpRequestRejected.REQUEST_FAILED_REASON.CANCELLED && reason != VP_HttpRequestRejected.REQUEST_FAILED_REASON.NETWORK_UNAVAILABLE) {
                        VP_Services.getAnalytics().trackEvent(
                                VP_Analytics.EVENT_CATEGORY.USER,
                                VP_Analytics.EVENT_ACTION.AUTOLOGIN_REQUEST, "FAIL");

                    }
                }
            });
        }
        else {
            VP_Services.getAnalytics().trackEvent(
                    VP_Analytics.EVENT_CATEGORY.USER,
                    VP_Analytics.EVENT_ACTION.AUTOLOGIN_REQUEST, "E-MAIL/PASSWORD NOT AVAILABLE");
            // Callers must check for null, since no promise exists when there are no stored
            // credentials.
            return null;
        }
    }

    public String getLastEmail() {
        SharedPreferences userPreferences = VP_Services.getContext().getSharedPreferences(USER_PREFS_KEY, Context.MODE_PRIVATE);
        String email = userPreferences.getString(EMAIL_KEY, "");

        return email;
    }

    public boolean requiresReauthentication() {
        boolean requiresReauthentication = false;

        SharedPreferences userPreferences = VP_Services.getContext().getSharedPreferences(USER_PREFS_KEY, Context.MODE_PRIVATE);
        // Defaults to 0 when no login was ever stored. The elapsed time then equals the current
        // epoch seconds and exceeds any interval smaller than that.
        long lastLoginTime = userPreferences.getLong(LAST_LOGIN_KEY, 0);
        String reauthenticateAfterString = VP_Services.getConfig().getConfigItem(App_Config.REAUTHENTICATE_AFTER);
        // An empty config value turns the check off and the method returns false. A non-numeric
        // value makes Long.parseLong throw NumberFormatException.
        if(!reauthenticateAfterString.equals("")) {
            long reauthenticateInterval = Long.parseLong(reauthenticateAfterString);
            // Example: with an interval of 3600 and a login 4000 seconds ago, 4000 > 3600 gives
            // true. A login exactly 3600 seconds ago gives false, because the test is strictly
            // greater.
            if(((System.currentTimeMillis() / 1000L) - lastLoginTime) > reauthenticateInterval) {
                requiresReauthentication = true;
            }
        }

        return requiresReauthentication;
    }
}
