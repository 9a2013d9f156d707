package com.alvilin.livetv.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * an ArrayList copy of a backing list whose get() wraps the index around
 * the size; remove() also removes the element from the backing list.
 * 
 * this class is not synchronized.
 */
public final class CyclicList<E> extends ArrayList<E> {

    private List<E> mBackingList;
    
    public CyclicList(List<E> backingList) {
        super(backingList);
        mBackingList = backingList;
    }
    
    @Override
    public final E get(int index) {
        // An empty list returns null. Otherwise the index wraps; with size 3, get(7) returns
        // element 1. A negative index keeps its sign under % and throws.
        return super.size() <= 0 ? null : super.get(index % super.size());
    }
    
    @Override
    public final boolean remove(Object o) {
        if (mBackingList != null) {
            // Only remove(Object) reaches the backing list; all other changes affect only this
            // copy.
            mBackingList.remove(o);
        }
        return super.remove(o);
    }
    
}
