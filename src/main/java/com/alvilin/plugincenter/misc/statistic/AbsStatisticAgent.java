/*
 * Base type for statistics agents that take session events as key-value maps and can flush and
 * exit.
 */
package com.alvilin.plugincenter.misc.statistic;

import android.content.Context;

import java.util.Map;

public abstract class AbsStatisticAgent {
	public AbsStatisticAgent(Context context) {
	}

	public abstract void onSessionEvent(Map<String, Object> statisticInfo);
	public abstract void flush();
	public abstract void exit();
}
