/*
 * Parses a pipeliner contact from JSON. First name, last name, email and phone are required, and
 * the factory throws VP_PipelinerException if any of them cannot be read. The photo is optional:
 * when a non-empty photos array exists, its last entry is joined to the live image domain read
 * from app resources to form a full link.
 */
package ca.dalrerix.mobi.Models;

import android.util.Log;

import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VP_Pipeliner {
    private static String DEBUG_TAG = "PIPELINER MODEL DEBUG";

    // Member Variables
    private String mFname;
    private String mLname;
    private String mEmail;
    private String mPhone;
    private String mPhotoUrl;
    
    private VP_Pipeliner() {}
    
    public static VP_Pipeliner vpPipelinerFromJSON(JSONObject json) throws VP_PipelinerException {
    	VP_Pipeliner pipeliner = new VP_Pipeliner();

        Log.d(DEBUG_TAG, "ATTEMTPING PIPELINER CREATION");
    	
    	try {
            pipeliner.mFname = json.getString("member_fname");
            pipeliner.mLname = json.getString("member_lname");
            pipeliner.mEmail = json.getString("member_email");
            pipeliner.mPhone = json.getString("member_phone");

            try {
                // A missing or malformed photos array is only logged, so mPhotoUrl stays null and
                // the contact is still returned.
                JSONArray photos = json.getJSONArray("photos");
                Log.d(DEBUG_TAG, "GETTING PHOTO URL");

                if (photos.length() > 0) {
                    // The last element wins; with photos ["a.jpg","b.jpg"] the link ends in
                    // "/pipeline/img/b.jpg".
                    String photoToUse = photos.getString(photos.length() - 1);
                    String imgDomain = VP_Services.getResources().getString(R.string.IMG_DOMAIN_live);

                    pipeliner.mPhotoUrl = String.format("%s/pipeline/img/%s", imgDomain, photoToUse);

                    Log.d(DEBUG_TAG, pipeliner.mPhotoUrl);
                }
            } catch (JSONException e) {
                Log.d(DEBUG_TAG, e.toString());
            }
    	} catch (JSONException e) {
            Log.d(DEBUG_TAG, e.toString());
    		// The JSON error text is carried into the checked exception so callers can see which
    		// key failed.
    		throw new VP_PipelinerException(e.getMessage());
    	}
    	
    	return pipeliner;
    }
    
    public String getPhone() { return mPhone; }
    public String getEmail() { return mEmail; }
    public String getFname() { return mFname; }
    public String getName() { return String.format("%s %s", mFname, mLname); }
    public String getPhotoUrl() { return mPhotoUrl; }

    public static class VP_PipelinerException extends Exception {
    	public VP_PipelinerException(String message) {
    		super(message);
    	}
    }
}
