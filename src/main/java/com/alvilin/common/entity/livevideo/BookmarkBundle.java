package com.alvilin.common.entity.livevideo;

import com.alvilin.backend.cloudrecovery.BookmarkDb;

import java.util.List;

/**
 * 书签包括metadata
 */
public final class BookmarkBundle {

    /**
     * 书签列表
     */
    public List<Bookmark> bookmarks;

    /**
     * metadata
     */
    public BookmarkDb.QueryCallback metadata;

    public Object extra;

    /**
     * This form leaves metadata and extra null, so readers must allow for both being absent.
     */
    public BookmarkBundle(List<Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
        this.metadata = null;
    }

    public BookmarkBundle(List<Bookmark> bookmarks, BookmarkDb.QueryCallback metadata, Object extra) {
        this.bookmarks = bookmarks;
        this.metadata = metadata;
        this.extra = extra;
    }
}
