/*
 * Groups recommended programs under string keys, together with a title and an update time.
 */
package com.alvilin.common.api.impl.types;

import com.alvilin.common.util.StringUtil;
import com.alvilin.recommend.data.RecommendProgram;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class RecommendSection implements ApiData {

    public long updateTime;
    public String title;
	/**
	 * LinkedHashMap keeps keys in insertion order, so groups come back in the order they were
	 * added.
	 */
	public LinkedHashMap<String, ArrayList<RecommendProgram>> items = new LinkedHashMap<String, ArrayList<RecommendProgram>>();

    public final boolean hasTitle() {
        return !StringUtil.isBlank(title);
    }
}
