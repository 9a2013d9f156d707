/*
 * Gson model for one category number with its list of ProgramInfo entries.
 */
package com.alvilin.livevideo.program.label;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProgramCategoryGroup {

	@SerializedName("category")
    public int category;

	@SerializedName("data")
	public List<ProgramInfo> data;

}
