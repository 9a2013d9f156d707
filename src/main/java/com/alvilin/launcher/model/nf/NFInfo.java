/*
 * Base of the result entries: each holds a title and description, writes and reads them to a
 * Parcel in that fixed order, sorts by title, and equals only an entry of the same concrete class
 * with the same text.
 */
package com.alvilin.launcher.model.nf;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/** result条目信息的封装类的顶层类 */
public abstract class NFInfo implements Parcelable, Serializable, Comparable<Object> {
    /** 条目指代的实际标题 */
    public String title;
    /** 条目指代的实际描述 */
    public String description;

    /** 根据条目的标题进行比较 */
    @Override
    public int compareTo(Object obj) {
        // A non-NFInfo argument throws ClassCastException; the order is plain String order of
        // titles, so "Abc" sorts before "abc".
        NFInfo nf = (NFInfo) obj;
        return title.compareTo(nf.title);
    }

    protected NFInfo(Parcel in) {
        // Must read in the order writeToParcel writes: title, then description.
        this.title = in.readString();
        this.description = in.readString();
    }

    public NFInfo(String title, String description) {
        // 必须有空的代替值（不能是null），
        // 否则比较时可能会导致崩溃。
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
    }

    /** 比较两个条目的内容，相同则被认为是相等的 */
    @Override
    public boolean equals(Object obj) {
        boolean ans = false;
        if (obj == null) {
            return false;
        }
        // Exact class comparison means an NFTvInfo and an NFVodInfo with the same text are not
        // equal.
        if (obj.getClass() == this.getClass()) {
            if (this.title.equals(((NFInfo) obj).title)
            && this.description.equals(((NFInfo) obj).description)) {
                ans = true;
            }
        }
        return ans;
    }

    /** 将内容信息输出为字符串 */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        sb.append("title=").append(title);
        sb.append("  descrip=").append(description);
        return sb.toString();
    }
}
