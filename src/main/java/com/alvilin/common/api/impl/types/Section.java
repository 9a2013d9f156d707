/*
 * Names a list of SectionItem entries; the list starts empty rather than null.
 */
package com.alvilin.common.api.impl.types;

public final class Section implements ApiData {
    public String name;
    public ItemList<SectionItem> items = new ItemList<SectionItem>();
}
