/*
 * Builds an AbstractInitializer by reflection from the class PluginUtil resolves under
 * "initializer", trying the plugin source first and then the default source. Either attempt needs
 * a public no-argument constructor, and any failure is printed and skipped. Returns null when
 * neither source yields an instance, so callers must check the result before calling initialize.
 */
package com.alvilin.plugincenter.misc.init;

import android.content.Context;

import com.alvilin.plugincenter.PluginUtil;

import java.lang.reflect.Constructor;

public final class InitializerFactory {
	
    public static AbstractInitializer createInitializer(Context context) {
    	AbstractInitializer instance = null;
        try {
    		Class<?> clazz = PluginUtil.loadPluginClass(context, "initializer");
    		if (clazz != null) {
    			// An empty parameter array selects the no-argument constructor.
    			Constructor<?> constructor = clazz.getConstructor(new Class[0]);
    			instance = (AbstractInitializer) constructor.newInstance();
    			if (instance != null) {
        			return instance;
    			}
    		}
    	} catch(Throwable e) {
    		e.printStackTrace();
    	}
    	
       	// Reached when no plugin class is found, instantiation fails, or the cast throws.
       	instance = createDefaultInitializer(context);
        
        return instance;
    }

	private static AbstractInitializer createDefaultInitializer(Context context) {
		try {
			Class<?> clazz = PluginUtil.loadDefaultClass(context, "initializer");
    		if (clazz != null) {
    			Constructor<?> constructor = clazz.getConstructor(new Class[0]);
    			return (AbstractInitializer) constructor.newInstance();
			}
    	} catch(Throwable e) {
    		e.printStackTrace();
    	}

		return null;
	}

}
