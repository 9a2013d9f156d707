/*
 * Paging, sort, category and extras for a list query, built through Builder. The Builder defaults
 * are pageSize 20, page 1, sort 1 and type 1. Builder's sort becomes order and its type becomes
 * category. After building, only page, order and extras can change, through the setters, and
 * equals compares all five values.
 */
package com.alvilin.livevideo.support;

import java.util.Map;

public final class QueryParams {
    private int order;
    private int page;
    private int category;
    private int pageSize;
    private Map<String, Object> extras;

    public final int getPageSize() { return pageSize; }

    public final void setPage(int p) {
        this.page = p;
    }

    public final void setOrder(int order) {
        this.order = order;
    }

    public final int getPage() {
        return page;
    }

    public final int getOrder() {
        return order;
    }

    public final Map<String, Object> getExtras() {
        return extras;
    }

    public final void setExtras(Map<String, Object> value) {
        // A null argument is ignored, so extras cannot be cleared this way once set, though the
        // Builder may leave it null.
        if(value != null) {
            this.extras = value;
        }
    }

    public QueryParams(Builder builder) {
        pageSize = builder.pageSize;
        page = builder.page;
        order = builder.sort;
        extras = builder.extras;
        category = builder.type;
    }

    /**
     * extras is compared with Map.equals, and null equals only null.
     */
    public final boolean equals(Object that) {
        if(that instanceof QueryParams) {
            QueryParams other = (QueryParams) that;
            return category == other.category && pageSize == other.pageSize
                    && page == other.page && order == other.order
                    && (extras == null ? other.extras == null : extras.equals(other.extras));
        }
        return false;
    }

    public static final class Builder {
        private int sort;
        private int type;
        private Map<String, Object> extras;
        private int pageSize;
        private int page;

        public Builder() {
            // These defaults apply unless overridden by the setters below.
            this.pageSize = 20;
            this.page = 1;
            this.sort = 1;
            this.type = 1;
        }

        public final Builder pageSize(int size) {
            this.pageSize = size;
            return this;
        }

        /**
         * The Builder has no other page setter, so every built query starts at page 1, and paging
         * moves on through setPage.
         */
        public final Builder firstPage() {
            this.page = 1;
            return this;
        }

        public final Builder sort(int by) {
            this.sort = by;
            return this;
        }

        public final Builder extras(Map<String, Object> ext) {
            this.extras = ext;
            return this;
        }

        public final Builder type(int value) {
            this.type = value;
            return this;
        }

        public final QueryParams build() {
            return new QueryParams(this);
        }

    }
}
