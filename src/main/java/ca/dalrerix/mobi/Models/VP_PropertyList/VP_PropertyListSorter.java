/*
 * Holds a display name and the comparator VP_PropertyList sorts with. No equals is defined here,
 * so the list finds a sorter in its sorters by identity.
 */
package ca.dalrerix.mobi.Models.VP_PropertyList;

import ca.dalrerix.mobi.Models.VP_Property;

import java.util.Comparator;

public class VP_PropertyListSorter {
    private String sorterName;
    private Comparator<VP_Property> comparator;

    public VP_PropertyListSorter(String mSorterName, Comparator<VP_Property> mComparator){
        this.sorterName = mSorterName;
        this.comparator = mComparator;
    }

    public Comparator<VP_Property> getComparator(){
        return this.comparator;
    }

    public String getSorterName(){
        return this.sorterName;
    }
}
