/*
 * Gson model of a default plugin entry: name, directory, file, class name, and a free-form string
 * map read from the JSON key "properties".
 */
package com.alvilin.pluginservice.config;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public final class DefaultPlugin {

	@SerializedName("name")
    private String name;
	@SerializedName("dir")
    private String dir;
	@SerializedName("file")
    private String file;
	@SerializedName("class")
    private String className;
	@SerializedName("properties")
    private Map<String, String> properties;
    
	public final String getName() {
		return name;
	}
	public final String getDir() {
		return dir;
	}
	public final String getFile() {
		return file;
	}
	public final String getClassName() {
		return className;
	}
	/**
	 * Returns null both when the whole properties object was absent and when the key is not in it.
	 */
	public final String getProperty(String key) {
		return properties != null ? properties.get(key) : null;
	}
	@Override
	public final String toString() {
		return "DefaultPlugin [name=" + name + ", dir=" + dir + ", file="
				+ file + ", className=" + className + ", properties="
				+ properties + "]";
	}

}
