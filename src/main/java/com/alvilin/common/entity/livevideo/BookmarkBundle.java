package com.alvilin.common.entity.livevideo;

import com.alvilin.backend.cloudrecovery.BookmarkDb;

import java.util.List;

/**
 * 书签包括callback
 */
public final class BookmarkBundle {

    /**
     * 书签列表
     */
    public List<Bookmark> bookmarks;

    /**
     * callback
     */
    public BookmarkDb.QueryCallback callback;

    public Object extra;

    /**
     * This form leaves callback and extra null, so readers must allow for both being absent.
     */
    public BookmarkBundle(List<Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
        this.callback = null;
    }

    public BookmarkBundle(List<Bookmark> bookmarks, BookmarkDb.QueryCallback callback, Object extra) {
        this.bookmarks = bookmarks;
        this.callback = callback;
        this.extra = extra;
    }
}
