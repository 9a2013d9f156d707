/*
 * Creates video players and Sources objects for a numeric player type. It loads classes from a dex
 * named "player_" plus the type, trying the plugin copy first and the default copy second. Loaded
 * classes are cached per type in classCache, a plain HashMap shared by all calls without
 * synchronization. createPlayer first obtains a Sources; if that says to use the default player, a
 * DefaultVideoPlayer is built directly, otherwise the cached player class is instantiated. Each
 * lookup reloads the classes up to three times, after which Sources falls back to a new empty
 * Sources and the player to null.
 */
package com.alvilin.plugincenter.livevideo.videoplayer;

import android.content.Context;

import com.alvilin.common.Launcher;
import com.alvilin.common.api.impl.types.Sources;
import com.alvilin.common.util.CollectionUtils;
import com.alvilin.common.util.LogUtil;
import com.alvilin.plugincenter.PluginUtil;
import com.alvilin.videoplayer.players.DefaultVideoPlayer;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 播放器工厂
 */
public final class PlayerFactory {
    /**
     * Read once during class initialization, so any later change to Launcher.appContext is not
     * seen here.
     */
    private static Context context = Launcher.appContext;
    /**
     * Maps each player type to a map holding "sources_class" and "player_class". Either value may
     * be null when the dex supplied only one of the two classes.
     */
    private static Map<Integer, Map<String, Class<?>>> classCache = new HashMap<Integer, Map<String, Class<?>>>();

    public static Sources getSources(int player_type) {
		/*
		 * 200 按 201 处理
		 */
    	if (player_type == 200) {
    		player_type = 201;
    	}

    	// Type 0 returns a plain Sources without loading any dex.
    	if (player_type == 0) {
    		return new Sources();
    	} else {
    		return loadSources(player_type, 3);
    	}
    }

    public static AbstractVideoPlayer createPlayer(Context activity, int player_type) {
    	/*
		 * 200 按 201 处理
		 */
    	if (player_type == 200) {
    		player_type = 201;
    	}
    	
        AbstractVideoPlayer player = null;
        // The 200-to-201 mapping is already done at this point, so getSources receives 201 and
        // applies its own mapping to no effect.
        Sources sources = getSources(player_type);
        if (sources != null) {
        	if (sources.useDefPlayer()) {
        		// Built with the class-level application Context, not the activity argument that
        		// loadPlayer uses.
        		player = new DefaultVideoPlayer(context);
        	} else {
        		player = loadPlayer(activity, player_type, 3);
        	}
        }
        return player;

    }

    /**
     * Retries through recursion. For example, an uncached type 201 loads the classes and recurses
     * with 2. If sources_class is still missing, it loads again with 1, then with 0, and then
     * returns a new Sources. At most three loads happen per call.
     */
    private static Sources loadSources(int player_type, int time_checkout) {
        Sources sources = null;

        if (classCache.containsKey(player_type)) {
            Map<String, Class<?>> clsMap = classCache.get(player_type);
            if (clsMap != null) {
                Class<?> cls = clsMap.get("sources_class");
                if (cls != null) {
                    try {
                        // newInstance needs a public no-argument constructor. A failure is logged
                        // and falls through to the retry below.
                        sources = (Sources) cls.newInstance();
                        if (sources != null)
                            return sources;
                    } catch (Exception e) {
                    	LogUtil.debug("PlayerFactory" ,"Exception");
                        e.printStackTrace();
                    }
                }
            }
        }

        if (time_checkout > 0) {
        	LogUtil.debug("PlayerFactory" ,"try to load player dex, try times = " + (time_checkout));
            loadPluginClasses(player_type);
            // The pre-decrement passes 2, 1 and then 0, which ends the recursion.
            return loadSources(player_type, --time_checkout);
        } else {
            return new Sources();
        }
    }

    private static AbstractVideoPlayer loadPlayer(Context activity, int player_type, int time_checkout) {
        AbstractVideoPlayer player = null;

        // Uses the same cache and retry scheme as loadSources, but reads "player_class" and
        // returns null once the attempts run out.
        if (classCache.containsKey(player_type)) {
            Map<String, Class<?>> clsMap = classCache.get(player_type);
            if (clsMap != null) {
                Class<?> cls = clsMap.get("player_class");
                if (cls != null) {
                    try {
                        // Instantiated with the caller's Context, so the player class needs a
                        // public single-Context constructor.
                        Constructor<?> constructor = cls.getConstructor(new Class[]{Context.class});
                        player = (AbstractVideoPlayer) constructor.newInstance(activity);
                        if (player != null){
                            return player;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (time_checkout > 0) {
            loadPluginClasses(player_type);
            return loadPlayer(activity, player_type, --time_checkout);
        }
        return null;
    }

    /**
     * Replaces the cache entry for the type only when the plugin or default map yields at least
     * one of the two classes. Otherwise any existing entry is left as it was.
     */
    private static void loadPluginClasses(final int player_type) {

        try {
            String dexFile = "player_" + player_type;
            List<String> keys = new ArrayList<String>();
            keys.add("sources_class_name");
            keys.add("player_class_name");
            Map<String, Class<?>> classes = PluginUtil.loadPluginClasses(
                    context, dexFile, keys);

            if (!CollectionUtils.isEmpty(classes)) {
                Class<?> sources_class = classes.get("sources_class_name");
                Class<?> player_class = classes.get("player_class_name");

                // Caches the pair even if one class is null, so a later lookup of the missing
                // class triggers another reload.
                if (sources_class != null || player_class != null) {
                    Map<String, Class<?>> clsMap = new HashMap<String, Class<?>>();
                    clsMap.put("sources_class", sources_class);
                    clsMap.put("player_class", player_class);
                    classCache.put(player_type, clsMap);
                    // Returning here skips the default load once the plugin supplies any class.
                    return;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Reached when the plugin map is empty, both classes are null, or loading threw.
        try {
            String dexFile = "player_" + player_type;
            List<String> keys = new ArrayList<String>();
            keys.add("sources_class_name");
            keys.add("player_class_name");
            Map<String, Class<?>> classes = PluginUtil.loadDefaultClasses(
                    context, dexFile, keys);

            if (!CollectionUtils.isEmpty(classes)) {
                Class<?> sources_class = classes.get("sources_class_name");
                Class<?> player_class = classes.get("player_class_name");

                if (sources_class != null || player_class != null) {
                    Map<String, Class<?>> clsMap = new HashMap<String, Class<?>>();
                    clsMap.put("sources_class", sources_class);
                    clsMap.put("player_class", player_class);
                    classCache.put(player_type, clsMap);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
