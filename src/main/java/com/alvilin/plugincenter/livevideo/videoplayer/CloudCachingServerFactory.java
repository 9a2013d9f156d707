/*
 * Provides one lazily created caching server for the process. It is built by reflection from the
 * "player_400" plugin classes, falling back to the default class set. getInstance uses
 * double-checked locking on a volatile field, so create runs at most once as long as it yields a
 * non-null server. If both the plugin and the default attempts produce null, instance stays null
 * and the next getInstance call tries again.
 */
package com.alvilin.plugincenter.livevideo.videoplayer;

import android.content.Context;

import com.alvilin.common.Launcher;
import com.alvilin.common.util.CollectionUtils;
import com.alvilin.plugincenter.PluginUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CloudCachingServerFactory {
    /**
     * Volatile so that a thread passing the unlocked null check sees a fully constructed server,
     * not a partly published one.
     */
    private static volatile AbstractCloudCachingServer instance = null;
    private static final String KEY_SERVERS_CLASS_NAME = "server_class_name";
    
    public static AbstractCloudCachingServer getInstance() {
        if (instance == null) {
            synchronized (AbstractCloudCachingServer.class) {
                if (instance == null) {
                    instance = create();
                }
            }
        }
        return instance;
    }
    
    /**
     * Tries the plugin class first. An empty map, a missing class name, a null result or any
     * Throwable all lead to createDefault.
     */
    private static AbstractCloudCachingServer create() {
        AbstractCloudCachingServer instance = null;
        
        try {
            List<String> keys = new ArrayList<String>();
            keys.add(KEY_SERVERS_CLASS_NAME);
            Map<String, Class<?>> classes = PluginUtil.loadPluginClasses(Launcher.appContext, "player_400" , keys);
			if (!CollectionUtils.isEmpty(classes)) {
				Class<?> clazz = classes.get(KEY_SERVERS_CLASS_NAME);
				if (clazz != null) {
		    		// getConstructor finds only a public constructor taking one Context. A missing
		    		// constructor, or a class that is not an AbstractCloudCachingServer, throws
		    		// and is caught below.
		    		Constructor<?> constructor = clazz.getConstructor(new Class[]{Context.class});
		    		instance = (AbstractCloudCachingServer) constructor.newInstance(Launcher.appContext);
				}
				if (instance != null) {
					return instance;
				}
			}
        } catch(Throwable e) {
        	e.printStackTrace();
        }
        
        instance = createDefault();
        
        return instance;
    }

	private static AbstractCloudCachingServer createDefault() {
        AbstractCloudCachingServer instance = null;
        
        try {
			List<String> keys = new ArrayList<String>();
			keys.add(KEY_SERVERS_CLASS_NAME);
			Map<String, Class<?>> classes = PluginUtil.loadDefaultClasses(Launcher.appContext, "player_400" , keys);
			
			if (!CollectionUtils.isEmpty(classes)) {
				Class<?> clazz = classes.get(KEY_SERVERS_CLASS_NAME);
	    		if (clazz != null) {
		    		Constructor<?> constructor = clazz.getConstructor(new Class[]{Context.class});
		    		instance = (AbstractCloudCachingServer) constructor.newInstance(Launcher.appContext);
				}
				// Once the default map is non-empty, this returns even when the class was absent
				// and instance is still null.
				return instance;
			}
        } catch(Throwable e) {
        	e.printStackTrace();
        }
        
        return instance;
	}
}
