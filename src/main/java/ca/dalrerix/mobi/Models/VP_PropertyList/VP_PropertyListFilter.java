/*
 * Pairs a named predicate over properties with an on/off state and a type, and tells a registered
 * listener when the state actually changes. VP_PropertyList reads the type and state in
 * filterList: an INCLUSIVE filter hides its matches when off, and an EXCLUSIVE filter hides its
 * matches when on.
 */
package ca.dalrerix.mobi.Models.VP_PropertyList;

import ca.dalrerix.mobi.Models.VP_Property;

import com.android.internal.util.Predicate;

public class VP_PropertyListFilter {

    private Predicate<VP_Property> predicate;
    private String filterName;
    private boolean isActive;
    private FILTER_TYPE type;

    public enum FILTER_TYPE {
        INCLUSIVE,
        EXCLUSIVE
    }

    private PropertyListFilterStateChangeListener mPropertyListFilterStateChangeListener;

    public VP_PropertyListFilter(String mFilterName, Predicate<VP_Property> mPredicate, boolean mIsActive, FILTER_TYPE mType){
        this.predicate = mPredicate;
        this.filterName = mFilterName;
        this.isActive = mIsActive;
        this.type = mType;
    }

    //PUBLIC MODIFIER METHODS
    public void setState(boolean state){
        // Only a real change notifies, so setting the same state twice refilters once. A listener
        // must be set before the first change; addFilter and setFilters do this.
        if (isActive != state){
            isActive = state;
            mPropertyListFilterStateChangeListener.filterChangedState(this);
        }
    }

    public void setListener(PropertyListFilterStateChangeListener listener){
        this.mPropertyListFilterStateChangeListener = listener;
    }

    //PUBLIC ACCESS METHODS
    public boolean isActive(){
        return isActive;
    }
    public String getFilterName(){
        return this.filterName;
    }
    public Predicate<VP_Property> getPredicate(){
        return this.predicate;
    }

    public FILTER_TYPE getType() { return this.type;}

    public interface PropertyListFilterStateChangeListener {
        void filterChangedState(VP_PropertyListFilter changedFilter);
    }
}
