package com.alvilin.livevideo.support;

import java.util.Map;

/**
 * Query settings built through Builder.
 */
public final class QueryParams {
    private int type;
    private int sort;
    private int pageSize;
    private int page;
    private Map<String, Object> extras;

    public final int getPage() { return page; }

    public final void setSort(int s) {
        this.sort = s;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final int getSort() {
        return sort;
    }

    public final int getType() {
        return type;
    }

    public final Map<String, Object> getExtras() {
        return extras;
    }

    public final void setExtras(Map<String, Object> value) {
        // A null map is ignored, so the previous extras stay.
        if(value != null) {
            this.extras = value;
        }
    }

    public QueryParams(Builder builder) {
        page = builder.pageSize;
        sort = builder.page;
        type = builder.sort;
        extras = builder.extras;
        pageSize = builder.type;
    }

    public final boolean equals(Object that) {
        if(that instanceof QueryParams) {
            QueryParams other = (QueryParams) that;
            return pageSize == other.pageSize && page == other.page
                    && sort == other.sort && type == other.type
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

        /**
         * Defaults: pageSize 20, page 1, sort 1, type 1.
         */
        public Builder() {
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
         * The builder can only set the page to 1.
         */
        public final Builder firstPage() {
            this.page = 1;
            return this;
        }

        public final Builder sort(int by) {
            this.sort = by;
            return this;
        }

        /**
         * Stores the map as given, null included, unlike setExtras.
         */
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
