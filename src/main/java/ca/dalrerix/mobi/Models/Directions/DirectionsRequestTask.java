/*
 * Fetches a route between two places from the Google Directions web service on a background thread
 * and settles a jdeferred Deferred with the parsed result. The constructor builds the request URL,
 * and doInBackground reads the body and parses it into a DirectionsResponse. onPostExecute then
 * runs on the UI thread and resolves the Deferred with that response, or rejects it with false
 * when any step failed.
 */
package ca.dalrerix.mobi.Models.Directions;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.jdeferred.Deferred;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsRequestTask extends AsyncTask<Void, Void, DirectionsResponse> {

    private static String DEBUG_TAG = "DIRECTIONS REQUEST TASK";

    private URL mURL;
    private Deferred<DirectionsResponse, Boolean, Void> mDirectionsDfd;

    public DirectionsRequestTask(String origin, String destination, Deferred<DirectionsResponse, Boolean, Void> dfd) {
        try {
            // Origin and destination are inserted as given. If the URL cannot be built, mURL stays
            // null, so doInBackground skips the request and returns null, which leads to a
            // rejection.
            mURL = new URL(String.format("https://maps.googleapis.com/maps/api/directions/json?origin=%s&destination=%s", origin, destination));
        } catch (MalformedURLException e) {
            Log.d(DEBUG_TAG, e.getMessage());
        }
        mDirectionsDfd = dfd;
    }

    @Override
    protected DirectionsResponse doInBackground(Void... params) {
        if(mURL != null) {
            try (InputStream responseInputStream = mURL.openStream();
                 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseInputStream))) {
                String response = bufferedReader.readLine();
                // Lines are joined with no separator, which leaves the meaning of the JSON
                // unchanged.
                for(String next = ""; (next = bufferedReader.readLine()) != null; ) {
                    response += next;
                }
                Log.d(DEBUG_TAG, "DIRECTIONS RECEIVED");

                try {
                    Log.d(DEBUG_TAG, String.format("%s", response));
                    return new DirectionsResponse(new JSONObject(response));
                } catch (JSONException e) {
                    Log.d(DEBUG_TAG, String.format("JSON EXCEPTION %s", e.getMessage()));
                }

            } catch (IOException e) {
                Log.d(DEBUG_TAG, String.format("IOEXCEPTION %s", e.getMessage()));
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(DirectionsResponse response) {
        // When the task was cancelled, the Deferred is neither resolved nor rejected here.
        if(!isCancelled()) {
            if (response == null) {
                Log.d(DEBUG_TAG, "RESPONSE WAS NULL");
                mDirectionsDfd.reject(false);
            } else {
                Log.d(DEBUG_TAG, "RESPONSE RECEIVED AND DECODED");
                mDirectionsDfd.resolve(response);
            }
        }
    }
}
