/*
 * Wraps the Pages tree of one layout together with an id. Only the Pages are parceled and
 * compared, so layoutId comes back as 0 after a Parcel round trip and never affects equals.
 */
package com.alvilin.launcher.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Layout implements Data {
    
    /**
     * Set only through setLayoutId and not read anywhere in this class.
     */
    private long layoutId;
    private Pages pages;
    
    public Layout() {
        pages = new Pages();
    }
    
    /**
     * Reads back exactly what writeToParcel writes, the Pages alone.
     */
    private Layout(Parcel in) {
        pages = Pages.CREATOR.createFromParcel(in);
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        pages.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<Layout> CREATOR = new Parcelable.Creator<Layout>() {
        @Override
        public Layout createFromParcel(Parcel in) { return new Layout(in); }
        @Override
        public Layout[] newArray(int size) { return new Layout[size]; }
    }; 

    
    @Override
    public int describeContents() { return 4097; }
    
    public final void setLayoutId(final long id) {
    	layoutId = id;
    }

    public final Pages getPages() {
        return pages;
    }
    
    public final boolean hasValidPages() {
        return pages.hasValidPage();
    }
    
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Layout) {
            final Layout other = (Layout)o;
            result = pages.equals(other.pages);
        }
        return result;
    }
}
