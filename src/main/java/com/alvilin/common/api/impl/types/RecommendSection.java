package com.alvilin.common.api.impl.types;

import com.alvilin.common.util.StringUtil;
import com.alvilin.recommend.data.ProgramItem2;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class RecommendSection implements ApiData {

    public long updateTime;
    public String title;
	/**
	 * LinkedHashMap keeps keys in insertion order when iterated.
	 */
	public LinkedHashMap<String, ArrayList<ProgramItem2>> items = new LinkedHashMap<String, ArrayList<ProgramItem2>>();

    public final boolean hasTitle() {
        return !StringUtil.isBlank(title);
    }
}
