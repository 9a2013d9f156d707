/*
 * Builds a list of ProgramButton beans from a JSON array, one per element, using JsonBeanParser. A
 * null array leaves the list empty.
 */
package com.alvilin.common.api.impl.types;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.alvilin.parse.JsonBeanParser;
import com.alvilin.livevideo.program.label.ProgramButton;

public final class RecommendList {
	private ArrayList<TypeListData.CommendData> commends = new ArrayList<TypeListData.CommendData>();

	private ArrayList<ProgramButton> programs = new ArrayList<ProgramButton>();

	public RecommendList(JSONArray jsonArray) {
		parseJson(jsonArray);
	}

	private void parseJson(JSONArray jsonArray) {
		if (jsonArray != null) {
			int jsonArrayLength = jsonArray.length();

			JSONObject jsonObject;
			// An element that is not a JSON object ends the loop and keeps the buttons parsed so
			// far. A bean that fails to parse is skipped, and the loop goes on.
			for (int i = 0; i < jsonArrayLength; i++) {
				try {
					jsonObject = jsonArray.getJSONObject(i);
					if (jsonObject != null) {
						try {
							programs.add((ProgramButton) new JsonBeanParser(ProgramButton.class).parse(jsonObject.toString()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					break;
				}
			}
		}
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public final ArrayList<ProgramButton> getPrograms() {
		return programs;
	}

}
