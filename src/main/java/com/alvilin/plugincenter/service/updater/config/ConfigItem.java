/*
 * Holds one named plugin config entry as parsed by Gson: a priority, string properties and a list
 * of files. After parsing, resolveFilePaths drops files this client cannot use, keeps each
 * destination inside a private app folder and keeps one entry per file name. markUpdatedFiles then
 * compares against the previously saved item, enabling new or newer files and deleting downloads
 * of dropped ones. The enabled flag is transient, so hasEnabledFile and getEnabledFiles reflect
 * only marks made in this process. save writes the item as JSON into shared preferences keyed by
 * its name.
 */
package com.alvilin.plugincenter.service.updater.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.alvilin.plugincenter.service.updater.AbstractUpdater;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigItem implements Comparable {
    @SerializedName("name")
    private String name;
    @SerializedName("priority")
    private int priority;
    @SerializedName("properties")
    private Map<String, String> properties;
    @SerializedName("file_list")
    private List<PluginFile> fileList;

    @Override
    public int compareTo(Object another) {
        ConfigItem item = (ConfigItem) another;
        // Orders by ascending priority: priorities 3 and 5 give -2, so 3 sorts first. A null
        // argument gives 1, ranking this item above it. The argument must be a ConfigItem or null.
        return item == null ? 1 : this.priority - item.priority;
    }

    public final void resolveFilePaths(Context ctx, String folderName) {
        try {
            // Keyed by file name so duplicate entries collapse to one.
            Map<String, PluginFile> filter = new HashMap();
            if ((this.fileList != null) && (!this.fileList.isEmpty())) {
                for (PluginFile file : this.fileList) {
                    if ((file == null) || (!file.isCompatible()))
                        continue;
                    // With no destination, the path becomes folder/name and is accepted only if it
                    // stays inside that folder; a name such as ../x is skipped. Only this branch
                    // attaches the owning ConfigItem to the file.
                    if ((file.getDestPath() == null) || (file.getDestPath().trim().isEmpty())) {
                        File folder = ctx.getDir(folderName, Context.MODE_PRIVATE);
                        String destPath = folder.getAbsolutePath() + File.separator + file.getName();
                        if (!isInside(folder, new File(destPath)))
                            continue;
                        file.setDestPath(destPath);
                        file.setConfigItem(this);
                    } else if (!isInside(ctx.getDir(folderName, Context.MODE_PRIVATE), new File(file.getDestPath()))) {
                        continue;
                    }

                    String name = file.getName();
                    if (filter.containsKey(name)) {
                        PluginFile latest =  filter.get(name);
                        // Keeps the entry with the higher minClientVersion, or the later one on a
                        // tie: entries with 10 then 12 keep 12, and 12 then 12 keep the second.
                        latest = (latest == null) || ((file != null) && (latest.getMinClientVersion() <= file.getMinClientVersion())) ? file : latest;

                        filter.put(name, latest);
                    } else {
                        filter.put(name, file);
                    }
                }
                // The list is rebuilt in HashMap order, so the original order is lost. If every
                // file was filtered out, the list becomes empty. An exception before this line
                // leaves the old list in place.
                this.fileList = new ArrayList(filter.values());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static boolean isInside(File base, File target) {
        try {
            // The trailing separator makes the base itself and siblings like base2 count as
            // outside. Canonical paths resolve .. and symbolic links before the prefix test.
            return target.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public final String getName()
    {
        return this.name;
    }

    public final List<PluginFile> getFileList()
    {
        return this.fileList;
    }

    public final String getProperty(String key)
    {
        // Returns null both when the key is missing and when there are no properties.
        return (this.properties == null) || (this.properties.isEmpty()) ? null : this.properties.get(key);
    }

    public String toString()
    {
        return "ConfigItem [name=" + this.name + ", properties=" + this.properties + ", fileList=" + this.fileList + "]";
    }

    public final void markUpdatedFiles(ConfigItem oldItem)
    {
        try
        {
            // An empty new list enables nothing and deletes nothing.
            if ((this.fileList == null) || (this.fileList.isEmpty())) {
                return;
            }
            HashMap oldList = new HashMap();
            if ((oldItem != null) && (oldItem.fileList != null)) {
                for (PluginFile file : oldItem.fileList) {
                    oldList.put(file.getName(), file);
                }
            }
            for (PluginFile file : this.fileList) {
                if (file != null)
                {
                    // Removing the match leaves in oldList only old files that the new list lacks,
                    // which the loop below deletes.
                    PluginFile originalFile = (PluginFile)oldList.remove(file.getName());
                    // Enables files that have no old counterpart or a higher version. With old a
                    // v1 and b v1 and new a v2 and c v1, a and c are enabled. An equal version
                    // stays disabled.
                    if ((originalFile == null) || (file.getVersion() > originalFile.getVersion())) {
                        file.setEnabled(true);

                    }

                }
            }
            // In that example, b's download path is deleted because the new item no longer lists
            // it.
            for (PluginFile file : (Collection<PluginFile>) oldList.values()) {
                if (file != null)
                {
                    file.deleteDownloadPath();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final boolean hasEnabledFile() {
        // Returns false until markUpdatedFiles or setEnabled marks a file, since the flag is not
        // restored from JSON.
        if ((this.fileList == null) || (this.fileList.isEmpty())) {
            return false;
        }
        for (PluginFile file : this.fileList) {
            if ((file != null) && (file.isEnabled()))
                return true;
        }
        return false;
    }

    public final List<PluginFile> getEnabledFiles()
    {
        List list = new ArrayList();
        if ((this.fileList == null) || (this.fileList.isEmpty())) {
            return list;
        }
        for (PluginFile file : this.fileList) {
            if ((file != null) && (file.isEnabled()))
                list.add(file);
        }
        return list;
    }

    public final PluginFile getJarOrDexFile()
    {
        if ((this.fileList == null) || (this.fileList.isEmpty())) {
            return null;
        }
        for (PluginFile file : this.fileList)
            if (file != null)
                try {
                    String name = file.getName();
                    if (name != null)
                    {
                        // The suffix test has no dot, and the first match in list order wins;
                        // after resolveFilePaths that order is hash order.
                        if (name.endsWith("jar")) {
                            return file;
                        }

                        if (name.endsWith("dex")) {
                            return file;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
        return null;
    }

    public final PluginFile getSoFile()
    {
        if ((this.fileList == null) || (this.fileList.isEmpty())) {
            return null;
        }
        for (PluginFile file : this.fileList)
            if (file != null)
                try {
                    String name = file.getName();
                    // Same first-match rule, using the so suffix.
                    if ((name != null) && (name.endsWith("so")))
                        return file;
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
        return null;
    }

    public final void save(Context ctx)
    {
        try {
            // Opened with MODE_MULTI_PROCESS, and the value is stored under this item's name.
            SharedPreferences pref = ctx.getSharedPreferences(AbstractUpdater.PLUGIN_SP_NAME, Context.MODE_MULTI_PROCESS);
            Gson gson = new Gson();
            String newConfig = gson.toJson(this);
            // commit writes synchronously. Gson leaves out the transient enabled and configItem
            // fields but keeps each file's destPath and downloadPath.
            pref.edit().putString(this.name, newConfig).commit();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
