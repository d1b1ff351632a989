/*
 * A search field that sends each submitted query to the API as an omnibox request and reports
 * start, failure and the parsed result to one listener. Only one request is tracked at a time: a
 * new submit, closing the field or clearing the text cancels the current one. The submit button is
 * disabled while a request runs and is re-enabled when non-empty text is typed.
 */
package ca.dalrerix.mobi.Views;

import android.content.Context;
import android.util.Log;
import android.widget.SearchView;

import ca.dalrerix.mobi.Libraries.VP_API.VP_API;
import ca.dalrerix.mobi.Libraries.VP_API.VP_APIRequest;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestRejected;
import ca.dalrerix.mobi.Libraries.VP_API.VP_HttpRequestResolved;
import ca.dalrerix.mobi.Models.VP_OmniboxResult;
import ca.dalrerix.mobi.R;
import ca.dalrerix.mobi.VP_Services;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class Omnibox extends SearchView implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    private static String DEBUG_TAG = "OMNIBOX DEBUG";

    public interface OnOmniboxListener {
        void onOmniboxRequestStarted();
        void onOmniboxRequestFailed(VP_HttpRequestRejected failure);
        void onOmniboxRequestFinished(VP_OmniboxResult result);
    }

    /**
     * Latest text typed or submitted; it starts empty, so getQueryText returns a string even
     * before any input.
     */
    private String mQuery = "";
    private OnOmniboxListener mListener;
    private VP_APIRequest mOmniboxRequest;

    public Omnibox(Context ctx) {
        super(ctx);
        setQueryHint(VP_Services.getResources().getString(R.string.search_hint));
        setOnQueryTextListener(this);
        setOnCloseListener(this);
    }

    public void setListener(OnOmniboxListener listener) {
        mListener = listener;
    }

    public void cancelRequest() {
        if (mOmniboxRequest != null) { mOmniboxRequest.cancel(); }
    }

    // PREVENT CLOSING
    // ----------------

    @Override
    public boolean onClose() {
        // Returning true tells SearchView the close was handled, so it does not clear and collapse
        // itself; only the request is cancelled.
        cancelRequest();
        return true;
    }

    // REQUESTS
    // ---------

    @Override
    public boolean onQueryTextSubmit(String s) {
        // The previous request is cancelled before its field is overwritten, so only the newest
        // request stays cancellable.
        cancelRequest();
        mQuery = s;
        mOmniboxRequest = VP_API.getOmniboxRequestWIthQuery(s);
        Log.d(DEBUG_TAG, "PERFORMING OMNIBOX REQUEST FOR " + s);
        // Stays disabled until onQueryTextChange sees non-empty text again.
        setSubmitButtonEnabled(false);
        // mListener is called without a null check, so setListener must run before the first
        // submit.
        mListener.onOmniboxRequestStarted();
        VP_Services.getAPI().doAPIRequest(mOmniboxRequest).promise().fail(new FailCallback<VP_HttpRequestRejected>() {
            @Override
            public void onFail(VP_HttpRequestRejected result) {
                // Each rejection is passed on with no check of its reason.
                mListener.onOmniboxRequestFailed(result);
            }
        }).done(new DoneCallback<VP_HttpRequestResolved>() {
            @Override
            public void onDone(VP_HttpRequestResolved result) {
                Log.d(DEBUG_TAG, "OMNIBOX RESULT " + result.getResponseString());
                mListener.onOmniboxRequestFinished(VP_OmniboxResult.vpOmniboxResultFromJSON(result.getResponseObject()));
            }
        });
        // Returning true marks the submit as handled, so SearchView does not launch its default
        // search.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        mQuery = s;
        setSubmitButtonEnabled(s.length() != 0);
        // Emptying the field cancels any request still running.
        if (s.length() == 0) {
            cancelRequest();
        }
        return true;
    }

    public String getQueryText() {
        return mQuery;
    }
}
