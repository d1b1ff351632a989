/*
 * Builds a list-view advert from a JSON object holding an image link, an open link and an advert
 * id. The three values are then exposed through read-only getters, and the private constructor
 * makes the static factory the only way to create one.
 */
package ca.dalrerix.mobi.Models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class VP_ListViewAd {
	// Logcat tag
    private static String DEBUG_TAG = "VP_LISTVIEWAD DEBUG";

    private String mAdImageURL;
    private String mAdOpenURL;
    private String mAdId;

    private VP_ListViewAd() {};

    public static VP_ListViewAd vpListViewAdFromJSONObject(JSONObject jsonObject) {
        VP_ListViewAd vp_listViewAd = new VP_ListViewAd();

        try {
            vp_listViewAd.mAdImageURL = jsonObject.getString("img_src");
            vp_listViewAd.mAdOpenURL = jsonObject.getString("url");
            vp_listViewAd.mAdId = jsonObject.getString("advert_id");

        } catch (JSONException e) {
            Log.d(DEBUG_TAG, e.getMessage());
            // If any of the three keys is missing, the whole advert becomes null rather than
            // partly filled, so callers must null-check the result.
            vp_listViewAd = null;
        }

        return vp_listViewAd;
    }

    public String getImageURL() {
        return mAdImageURL;
    }

    public String getAdId() {
        return mAdId;
    }

    public String getAdOpenURL() {
        return mAdOpenURL;
    }
}
