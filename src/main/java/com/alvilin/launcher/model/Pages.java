/*
 * Holds the ordered pages of a layout together with layout defaults shared by them. scaleLayout
 * fits the defaults and each page to the screen and marks the object as adjusted, and
 * applyCategories forwards category counts to every page. The copy methods, isSameLayout and
 * equals let a new layout be compared with and merged into the current one. Copies share Page
 * objects by reference, and getPages hands out the live list.
 */
package com.alvilin.launcher.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvilin.common.api.impl.types.Category;
import com.alvilin.common.util.StringUtil;
import com.alvilin.launcher.util.ItemLinkUtil;

import java.util.ArrayList;
import java.util.List;

public class Pages implements Data {
    
    /**
     * Set by scaleLayout only; it is neither parceled nor copied, and equals ignores it.
     */
    public boolean adjusted = false;
    public String background;
    private final ArrayList<Page> pages = new ArrayList<Page>();
    
    public int columns;
    public int rows;
    public int spacing;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int itemWidth;
    public int itemHeight;
    
    public Pages() {}
    
    /**
     * Must read in the order writeToParcel writes: background, the nine layout ints, then the page
     * list.
     */
    private Pages(Parcel in) {
        background = in.readString();
        
        columns = in.readInt();
        rows = in.readInt();
        spacing = in.readInt();
        marginLeft = in.readInt();
        marginTop = in.readInt();
        marginRight = in.readInt();
        marginBottom = in.readInt();
        itemWidth = in.readInt();
        itemHeight = in.readInt();

        in.readList(pages, Page.class.getClassLoader());
    }

    /**
     * 用另一个pages对象的数据和页面拷贝建立.
     */
    public Pages(final Pages other){
        this.background = other.background;
        this.columns = other.columns;
        this.rows = other.rows;
        this.spacing = other.spacing;
        this.marginLeft = other.marginLeft;
        this.marginTop = other.marginTop;
        this.marginRight = other.marginRight;
        this.marginBottom = other.marginBottom;
        this.itemWidth = other.itemWidth;
        this.itemHeight = other.itemHeight;
        // Only references are copied, so both objects hold the same Page instances and item
        // changes show in both; adjusted starts false.
        this.pages.addAll(other.pages);
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(background);
        
        dest.writeInt(columns);
        dest.writeInt(rows);
        dest.writeInt(spacing);
        dest.writeInt(marginLeft);
        dest.writeInt(marginTop);
        dest.writeInt(marginRight);
        dest.writeInt(marginBottom);
        dest.writeInt(itemWidth);
        dest.writeInt(itemHeight);
        
        dest.writeList(pages);
    }

    public static final Parcelable.Creator<Pages> CREATOR = new Parcelable.Creator<Pages>() {
        @Override
        public Pages createFromParcel(Parcel in) { return new Pages(in); }
        @Override
        public Pages[] newArray(int size) { return new Pages[size]; }
    }; 
    
    @Override
    public int describeContents() { return 4099; }
    
    public final void addPage(final Page page) {
        pages.add(page);
    }
    
    /**
     * Follows ArrayList rules: index must be 0 to size, and later pages shift right.
     */
    public final void insertPage(int index, final Page page) {
        pages.add(index, page);
    }
    
    /**
     * Index must be below the page count or IndexOutOfBoundsException is thrown.
     */
    public final void replacePage(int index, final Page newPage) {
        pages.set(index, newPage);
    }
    
    public final void removePage(int index) {
        pages.remove(index);
    }
    
    /**
     * Self-copy is skipped because clearing the list first would also empty the source. adjusted
     * is not copied.
     */
    public final void copyFrom(final Pages other) {
        if (other != this) {
            background = other.background;
            columns = other.columns;
            rows = other.rows;
            spacing = other.spacing;
            marginLeft = other.marginLeft;
            marginTop = other.marginTop;
            marginRight = other.marginRight;
            marginBottom = other.marginBottom;
            itemWidth = other.itemWidth;
            itemHeight = other.itemHeight;
            pages.clear();
            pages.addAll(other.pages);
        }
    }
    
    public final int getPageCount() {
        return pages.size();
    }
    
    /**
     * Returns the internal list, so changes made by the caller alter this object.
     */
    public final List<Page> getPages() {
        return pages;
    }
    
    /**
     * True as soon as one page passes Page.isValid; an empty list gives false.
     */
    public final boolean hasValidPage() {
        boolean valid = false;
        for (Page page : pages) {
            if (page.isValid()) {
                valid = true;
                break;
            }
        }
        return valid;
    }
    
    public final boolean isSameBackground(final Pages other) {
        return StringUtil.isEqual(background, other.background);
    }
    
    public final void setBackgroundFrom(final Pages other) {
        background = other.background;
    }
    
    public final void setBackground(final String bg) {
        background = bg;
    }
    
    /**
     * Compares six layout fields, the same six copyLayout copies; marginBottom, itemWidth and
     * itemHeight are ignored.
     */
    public final boolean isSameLayout(final Pages other) {
        return (columns == other.columns
                && rows == other.rows
                && spacing == other.spacing
                && marginLeft == other.marginLeft
                && marginTop == other.marginTop
                && marginRight == other.marginRight);
    }
    
    public final void copyLayout(final Pages other) {
        columns = other.columns;
        rows = other.rows;
        spacing = other.spacing;
        marginLeft = other.marginLeft;
        marginTop = other.marginTop;
        marginRight = other.marginRight;
    }
    
    /**
     * Empties each page's items but keeps the pages, so getPageCount is unchanged.
     */
    public final void clearPages() {
        for (Page page : pages) {
            page.clearItems();
        }
    }
    
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Pages) {
            final Pages other = (Pages)o;
            // Every layout field and the page list count here; adjusted does not.
            result = (StringUtil.isEqual(background, other.background)
                    && columns == other.columns
                    && rows == other.rows
                    && spacing == other.spacing
                    && marginBottom == other.marginBottom 
                    && itemWidth == other.itemWidth 
                    && itemHeight == other.itemHeight 
                    && marginLeft == other.marginLeft 
                    && marginTop == other.marginTop 
                    && marginRight == other.marginRight 
                    && pages.equals(other.pages));
        }
        return result;
    }
    
    @Override
    public String toString() {
        return "background=" + background + " pages=" + pages;
    }
    
    /**
     * Skips everything when no page is valid. Each page then decides again for itself, so an
     * invalid page keeps raw values while the shared defaults are scaled. adjusted records the
     * call but is not checked, so a second call scales again.
     */
    public final void scaleLayout() {
        if (hasValidPage()) {
            itemHeight = ItemLinkUtil.scaleForScreen(itemHeight);
            marginBottom = ItemLinkUtil.scaleForScreen(marginBottom);
            itemWidth = ItemLinkUtil.scaleForScreen(itemWidth);
            marginLeft = ItemLinkUtil.scaleForScreen(marginLeft);
            marginTop = ItemLinkUtil.scaleForScreen(marginTop);
            marginRight = ItemLinkUtil.scaleForScreen(marginRight);
            columns = ItemLinkUtil.scaleForScreen(columns);
            rows = ItemLinkUtil.scaleForScreen(rows);
            spacing = ItemLinkUtil.scaleForScreen(spacing);
            
            for (Page page : pages) {
                page.scaleLayout();
            }
            
            adjusted = true;
        }
    }

    public final void applyCategories(final List<Category> categories) {
        // Returns early when no page is valid or the list is null or empty; the null check spares
        // Page.applyCategories from iterating over null.
        if (!hasValidPage()) {
            return;
        }
        if (categories == null || categories.isEmpty()) {
            return;
        }
        for (Page page : pages) {
            page.applyCategories(categories);
        }
    }
}
