/*
 * Feeds the steps of one DirectionsLeg to the list, bypassing ArrayAdapter's own item storage.
 * getCount and getItem read the leg directly, and getView fills a recycled or new
 * DirectionsListItem with the step and its 1-based order. A null leg gives an empty list.
 */
package ca.dalrerix.mobi.Fragments.DirectionsList;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ca.dalrerix.mobi.Models.Directions.DirectionsLeg;
import ca.dalrerix.mobi.Models.Directions.DirectionsStep;
import ca.dalrerix.mobi.Views.Directions.DirectionsListItem;

public class DirectionsListArrayAdapter extends ArrayAdapter {
    private DirectionsLeg mDirectionsLeg;

    public DirectionsListArrayAdapter(Context context, int resource, DirectionsLeg leg) {
        super(context, resource);
        mDirectionsLeg = leg;
    }

    public void setDirectionsLeg(DirectionsLeg leg) {
        // The check is by identity, so passing the same leg object again, even after its steps
        // change, does not refresh the list.
        if (mDirectionsLeg != leg) {
            mDirectionsLeg = leg;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mDirectionsLeg == null ? 0 : mDirectionsLeg.getNumSteps();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused when given, and the displayed order starts at 1, so position 0
        // shows as step 1.
        DirectionsListItem item = convertView == null ? new DirectionsListItem(getContext()) : (DirectionsListItem)convertView;
        item.setDirectionsStep(getItem(position));
        item.setOrder(position + 1);

        return item;
    }

    @Override
    public DirectionsStep getItem(int position) {
        return mDirectionsLeg == null ? null : mDirectionsLeg.getSteps().get(position);
    }
}
