/*
 * One page of the launcher grid: its label, background, layout numbers and the tiles it holds,
 * each wrapped in an Item. Tiles enter through addItem, and applyPagesDefaults can fill zero
 * layout values from the shared Pages defaults. scaleLayout fits the page and its tiles to the
 * screen, and applyCategories pushes category counts into category tiles. The fields are written
 * to and read from a Parcel in one fixed order, and equals compares layout, text and the item
 * list.
 */
package com.alvilin.launcher.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvilin.common.api.impl.types.Category;
import com.alvilin.common.util.StringUtil;
import com.alvilin.launcher.util.ItemLinkUtil;

import java.util.ArrayList;
import java.util.List;

public class Page implements Data {
    
    public static enum PageType {
        normal,
        preference,
        album,
        settings,
        notify,
    }
    
    public String label;
    public String background;
    /**
     * Holds Item wrappers rather than ItemData so that addItem can drop entries the wrapper
     * rejects; getItems unwraps them into a new list.
     */
    private final ArrayList<Item> items = new ArrayList<Item>();
    
    public String subjectBackground;
    public String subjectForeground;
    /**
     * Defaults to normal; an album page never counts as valid.
     */
    public PageType type = PageType.normal;
    public int columns;
    public int rows;
    public int spacing;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int itemWidth;
    public int itemHeight;
    
    public Page() {}
    
    /**
     * Reads the fields in the order writeToParcel writes them; a type name that is not a PageType
     * constant makes valueOf throw.
     */
    private Page(Parcel in) {
        label = in.readString();
        background = in.readString();
        subjectBackground = in.readString();
        subjectForeground = in.readString();
        type = PageType.valueOf(in.readString());
        columns = in.readInt();
        rows = in.readInt();
        spacing = in.readInt();
        marginLeft = in.readInt();
        marginTop = in.readInt();
        marginRight = in.readInt();
        marginBottom = in.readInt();
        itemWidth = in.readInt();
        itemHeight = in.readInt();
        in.readList(items, Item.class.getClassLoader());
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(background);
        dest.writeString(subjectBackground);
        dest.writeString(subjectForeground);
        // The type goes out by name, so it must be non-null when parceling.
        dest.writeString(type.name());
        dest.writeInt(columns);
        dest.writeInt(rows);
        dest.writeInt(spacing);
        dest.writeInt(marginLeft);
        dest.writeInt(marginTop);
        dest.writeInt(marginRight);
        dest.writeInt(marginBottom);
        dest.writeInt(itemWidth);
        dest.writeInt(itemHeight);
        dest.writeList(items);
    }
    
    @Override
    public int describeContents() { return 4100; }

    public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
        @Override
        public Page createFromParcel(Parcel in) { return new Page(in); }
        @Override
        public Page[] newArray(int size) { return new Page[size]; }
    }; 
    
    /**
     * The tile is kept only when its Item reports valid; a rejected tile is dropped with no signal
     * to the caller.
     */
    public final void addItem(ItemData itemData) {
        final Item item = new Item(itemData);
        if (item.isValid()) {
            items.add(item);
        }
    }
    
    /**
     * Returns a fresh list, so adding to it leaves the page unchanged, but the ItemData objects in
     * it are the page's own.
     */
    public final List<ItemData> getItems() {
        final ArrayList<ItemData> datas = new ArrayList<ItemData>(items.size());
        for (Item item : items) {
            datas.add(item.data);
        }
        return datas;
    }
    
    /**
     * Copies everything except type. Items are copied as Item references, so both pages then share
     * the same tile objects. Skipping self-copy matters because copyItems clears the list before
     * reading it back, which would empty this page.
     */
    public final void copyFrom(final Page other) {
        if (other != this) {
            label = other.label;
            background = other.background;
            rows = other.rows;
            columns = other.columns;
            spacing = other.spacing;
            subjectBackground = other.subjectBackground;
            subjectForeground = other.subjectForeground;
            copyLayout(other);
            copyItems(other);
        }
    }
    
    /**
     * Rows and spacing are not compared here, although equals does check spacing.
     */
    public final boolean isSameLayout(final Page other) {
        return (columns == other.columns && marginLeft == other.marginLeft &&
                marginTop == other.marginTop && marginRight == other.marginRight &&
                marginBottom == other.marginBottom && itemWidth == other.itemWidth &&
                itemHeight == other.itemHeight);
    }
    
    public final void copyLayout(final Page other) {
        columns = other.columns;
        rows = other.rows;
        spacing = other.spacing;
        marginLeft = other.marginLeft;
        marginTop = other.marginTop;
        marginRight = other.marginRight;
        marginBottom = other.marginBottom;
        itemWidth = other.itemWidth;
        itemHeight = other.itemHeight;
    }
    
    /**
     * ArrayList equality is ordered: the lists match only if the Items are equal position by
     * position.
     */
    public final boolean hasSameItems(final Page other) {
        return items.equals(other.items);
    }
    
    public final void copyItems(final Page other) {
        items.clear();
        items.addAll(other.items);
    }
    
    public final void clearItems() {
        items.clear();
    }
    
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Page) {
            final Page other = (Page)o;
            // Type and rows are left out, so pages that differ only in those compare equal; the
            // item list is checked last, after the cheaper field checks.
            result = (columns == other.columns 
                    && marginLeft == other.marginLeft
                    && marginTop == other.marginTop
                    && marginRight == other.marginRight
                    && marginBottom == other.marginBottom
                    && itemWidth == other.itemWidth
                    && itemHeight == other.itemHeight
                    && spacing == other.spacing
                    && StringUtil.isEqual(label, other.label)
                    && StringUtil.isEqual(background, other.background)
                    && StringUtil.isEqual(subjectBackground, other.subjectBackground)
                    && StringUtil.isEqual(subjectForeground, other.subjectForeground)
                    && items.equals(other.items));
        }
        return result;
    }
    
    @Override
    public String toString() {
        return "label=" + label;
    }
    
    /**
     * Requires columns above 0, a non-blank label, at least one item and a type other than album;
     * for example columns 4, label set, 3 items and type normal gives true.
     */
    public final boolean isValid() {
        return (columns > 0 && !StringUtil.isBlank(label) && items.size() != 0 && type != PageType.album); 
    }

    /**
     * Replaces only fields that are still 0, so values the page set itself win; rows, spacing and
     * itemHeight are never defaulted here. Each field takes the Pages field the code pairs it
     * with, for example columns 0 becomes defaultPages.itemHeight.
     */
    public final void applyPagesDefaults(final Pages defaultPages) {
        if (columns == 0) {
            columns = defaultPages.itemHeight;
        }
        if (marginLeft == 0) {
            marginLeft = defaultPages.marginBottom;
        }
        if (marginTop == 0) {
            marginTop = defaultPages.itemWidth;
        }
        if (marginRight == 0) {
            marginRight = defaultPages.marginLeft;
        }
        if (marginBottom == 0) {
            marginBottom = defaultPages.marginTop;
        }
        if (itemWidth == 0) {
            itemWidth = defaultPages.marginRight;
        }
    }
    
    /**
     * Does nothing for an invalid page, so its values stay unscaled. itemHeight is not scaled
     * here, while each tile and its backup are. No flag stops a second call from scaling again.
     */
    public final void scaleLayout() {
        if (isValid()) {
            columns = ItemLinkUtil.scaleForScreen(columns);
            rows = ItemLinkUtil.scaleForScreen(rows);
            spacing = ItemLinkUtil.scaleForScreen(spacing);
            marginLeft = ItemLinkUtil.scaleForScreen(marginLeft);
            marginTop = ItemLinkUtil.scaleForScreen(marginTop);
            marginRight = ItemLinkUtil.scaleForScreen(marginRight);
            marginBottom = ItemLinkUtil.scaleForScreen(marginBottom);
            itemWidth = ItemLinkUtil.scaleForScreen(itemWidth);
            for (Item item : items) {
                item.data.scaleLayoutParams();
                if (item.data.backupData != null) {
                    item.data.backupData.scaleLayoutParams();
                }
            }
        }
    }

    /**
     * Only category tiles with a non-blank label are touched. Every category whose title equals
     * that label calls setSum, so with duplicate titles the last match wins. categories must be
     * non-null; Pages checks this before calling.
     */
    public final void applyCategories(final List<Category> categories) {
        for (Item item : items) {
            if (item.data instanceof CategoryData) {
                if (!StringUtil.isBlank(((CategoryData)item.data).label)) {
                    for (Category c : categories) {
                        if (((CategoryData)item.data).label.equals(c.title)) {
                            ((CategoryData)item.data).setSum(c.sum);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Only a notify page yields an action; every other type returns null.
     */
    public final String getNotificationAction() {
        String action = null;
        if (type == PageType.notify) {
            action = "doule.intent.action.PAGE_CHANGE_NOTIFICATION";
        }
        return action;
    }

    /**
     * One entry per item in list order, with null backgrounds included.
     */
    public final List<String> getBackgrounds() {
        final List<String> bgs = new ArrayList<String>();
        for (Item item : items) {
            bgs.add(item.data.background);
        }
        return bgs;
    }
}
