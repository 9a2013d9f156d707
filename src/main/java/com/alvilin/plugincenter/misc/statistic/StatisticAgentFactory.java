/*
 * Creates a statistics agent by reflection, trying the plugin class registered as statistic_agent
 * and then the bundled default under the same key. Each candidate needs a public Context
 * constructor, and null is returned when both attempts fail.
 */
package com.alvilin.plugincenter.misc.statistic;

import android.content.Context;

import com.alvilin.plugincenter.PluginUtil;

import java.lang.reflect.Constructor;

public final class StatisticAgentFactory {
    public static AbsStatisticAgent create(Context context) {
    	AbsStatisticAgent agent = null;
        try {
            Class<?> clsLoad = PluginUtil.loadPluginClass(context,
            		"statistic_agent");
            if (clsLoad != null) {
                Constructor<?> ctr = clsLoad.getConstructor(new Class[] {Context.class});
                if (ctr != null) {
                    agent = (AbsStatisticAgent) ctr.newInstance(new Object[] {context});
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (agent == null) {
        	agent = createDefault(context);
        }
        return agent;
    }

	private static AbsStatisticAgent createDefault(Context context) {
		AbsStatisticAgent agent = null;
        try {
            Class<?> clsLoad = PluginUtil.loadDefaultClass(context, "statistic_agent");
            if (clsLoad != null) {
                Constructor<?> ctr = clsLoad.getConstructor(new Class[] {Context.class});
                if (ctr != null) {
                    agent = (AbsStatisticAgent) ctr.newInstance(new Object[] {context});
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
		return agent;
	}

}
