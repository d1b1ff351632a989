/*
 * Shows a list of saved searches and reports a tapped row to the host activity. onAttach builds
 * the adapter and checks that the activity implements the listener. onCreateView then inflates the
 * layout and binds the list to that same adapter, and onItemClick looks the search up by position
 * and forwards it. The listener is cleared in onDetach, so a click that arrives after detaching is
 * dropped.
 */
package ca.dalrerix.mobi.Fragments.SavedSearchesList;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import ca.dalrerix.mobi.Models.VP_Search;
import ca.dalrerix.mobi.R;

/**
 * Lists the saved searches held in the data cache's saved-searches pane.
 * Activities that contain this fragment must implement the
 * {@link OnSavedSearchesFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class VP_SavedSearchesFragment extends Fragment implements AdapterView.OnItemClickListener {

    private AbsListView mListView;

    private OnSavedSearchesFragmentInteractionListener mListener;
    /**
     * A new adapter is created on every attach and handed out by getListAdapter, so anything that
     * fills it must fetch it after onAttach.
     */
    private VP_SavedSearchesAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_savedsearches, container, false);

        mListView = (AbsListView) v.findViewById(android.R.id.list);
        // The fragment is its own click listener, so taps reach onItemClick below.
        mListView.setOnItemClickListener(this);
        // mAdapter was created in onAttach, which runs before onCreateView.
        mListView.setAdapter(mAdapter);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The adapter is made here because the activity registers it with the data cache in
        // onAttachFragment, which runs right after this.
        mAdapter = new VP_SavedSearchesAdapter(activity, R.layout.view_search);

        // The cast fails at attach time and is rethrown with the activity's name in the message,
        // so a host without the interface fails here and not on the first click.
        try {
            mListener = (OnSavedSearchesFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSavedSearchesFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Returns null until onAttach has run, and a fresh adapter after each re-attach.
     */
    public VP_SavedSearchesAdapter getListAdapter() {
        return mAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The listener is null from onDetach until the next onAttach. The position is used
        // directly as the adapter index.
        if (mListener != null) {
            mListener.onSavedSearchSelected(mAdapter.getItem(position));
        }
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface OnSavedSearchesFragmentInteractionListener {
        void onSavedSearchSelected(VP_Search search);
    }
}
