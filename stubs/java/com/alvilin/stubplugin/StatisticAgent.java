/*
 * Stand-in for the statistics agent plugin ("statistic_agent"), which can't be had. The app loads
 * it as its default plugin (assets/plugin_list.json, res/raw/statistic_agent) through
 * StatisticAgentFactory, and DataStatisticsManager hands it each event that the screens send to
 * the backend (IBackendService.postSessionEvent). Nothing is sent to any server: as in the Umeng stand-in,
 * each event is written to the log.
 */
package com.alvilin.stubplugin;

import android.content.Context;
import android.util.Log;

import com.alvilin.plugincenter.misc.statistic.AbsStatisticAgent;

import java.util.Map;

public class StatisticAgent extends AbsStatisticAgent {
    private static final String TAG = "StatisticAgent";

    public StatisticAgent(Context context) {
        super(context);
    }

    @Override
    public void onSessionEvent(Map<String, Object> statisticInfo) {
        Log.d(TAG, "event " + statisticInfo);
    }

    /** Events are written as they come: nothing is held back. */
    @Override
    public void flush() {
    }

    @Override
    public void exit() {
        Log.d(TAG, "exit");
    }
}
