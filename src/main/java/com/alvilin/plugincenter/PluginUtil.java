/*
 * Resolves plugin code and native libraries. A bundled asset list is parsed once into pluginCache,
 * and per-plugin download records are read as JSON from the "plugin_info" shared preferences. Each
 * file in a record is checked by MD5, and when it is missing or mismatched it is restored from a
 * ".back" copy, external storage, the private http and bts dirs, the app lib dir or a raw
 * resource. The loaders then open the verified jar or dex with DexClassLoader, or return the path
 * of the .so file. A record that fails a loader's checks is removed from the preferences, so later
 * calls find no plugin. The loadDefault methods skip the records and instead copy a raw resource
 * named in the asset list into a private dir before loading it.
 */
package com.alvilin.plugincenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alvilin.common.Launcher;
import com.alvilin.common.util.CollectionUtils;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.Md5Util;
import com.alvilin.common.util.StringUtil;
import com.alvilin.plugincenter.service.updater.config.ConfigItem;
import com.alvilin.plugincenter.service.updater.config.PluginFile;
import com.alvilin.pluginservice.config.DefaultPlugin;
import com.alvilin.pluginservice.config.PluginListItem;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public final class PluginUtil {
    /**
     * Keyed by plugin name and filled only by loadPluginList. If two list items share a name, the
     * later one replaces the earlier; null items are skipped.
     */
    protected static Map<String, PluginListItem> pluginCache = new HashMap<String, PluginListItem>();
    
    static {
        // Runs on first use of the class and reads from Launcher.appContext, so that context must
        // already be set. If it is not, the failure is caught in loadPluginList and the cache
        // stays empty.
        loadPluginList();
    }
    
    @SuppressWarnings("static-access")
    private static void loadPluginList() {
        try {
            String listJson = null;

            // Reads the whole asset as text before handing it to Gson.
            listJson = StringUtil.readLines(
                    Launcher.appContext.getAssets()
                        .open("plugin_list.json", 
                          AssetManager.ACCESS_STREAMING));
            
            // The anonymous TypeToken subclass carries the generic element type, which a plain
            // List.class could not, so Gson builds PluginListItem objects rather than maps.
            List<PluginListItem> list = new Gson().fromJson(listJson, 
                new TypeToken<List<PluginListItem>>() {}.getType());
            // A null or empty parse result leaves the cache untouched.
            if (!CollectionUtils.isEmpty(list)) {
                for (PluginListItem p : list) {
                    if (p != null) {
                        pluginCache.put(p.getName(), p);
                    }
                }
            }
        } catch (Throwable e) {
            // A missing asset or malformed JSON is swallowed. Lookups then find no entry: version
            // checks fall back to 0, and the default-plugin loaders return null.
            e.printStackTrace();
        }
    }
    
    /**
     * Loads the single class named by the "class_name" property of the stored record for
     * pluginName. On success the record is kept. Every failure after the blank-input check returns
     * null and removes the record, so the next call needs a fresh download record.
     */
    public static Class<?> loadPluginClass(Context context,
            String pluginName) {
        Class<?> clazz = null;
        if (context == null || StringUtil.isBlank(pluginName)) {
            return clazz;
        }

        try {
            // read version info
            int version = 0;
            // The minimum version comes from the bundled list. An unlisted plugin keeps 0, which
            // accepts any stored version. Example: with a minimum of 3, a stored jar of version 2
            // is rejected at the check below.
            PluginListItem pi = pluginCache.get(pluginName);
            if (pi != null) {
                version = pi.getMinVersion(); 
            }
            
            // read config info
            ConfigItem configItem = getPluginInfo(context, pluginName);
            // isPluginValid may also restore missing or corrupt files from the fallback locations
            // as a side effect, so files can be rewritten on disk before loading begins.
            if (configItem == null || !isPluginValid(context, configItem)) {
                // 下面的配置文件版本不一致，表示下载有问题
                // 需要清除信息
                context.getSharedPreferences("plugin_info",
                        Context.MODE_MULTI_PROCESS).edit().remove(pluginName).commit();
                return clazz;
            }
            
            // check config info
            PluginFile jarOrDex = configItem.getJarOrDexFile();
            if (jarOrDex == null ||
                    jarOrDex.getVersion() < version
                    || StringUtil.isBlank(jarOrDex.getName()) ||
                    StringUtil.isBlank(jarOrDex.getDestPath())) {
                // 下面的配置文件版本不一致，表示下载有问题
                // 需要清除信息
                context.getSharedPreferences("plugin_info",
                        Context.MODE_MULTI_PROCESS).edit().remove(pluginName).commit();
                return clazz;
            }
            
            // Deletes any optimized output in the odex dir named after the jar, with "jar" swapped
            // for "dex", so the loader below produces it again from the current file.
            deleteOdex(context, jarOrDex.getName());

            // plugin jar file
            File jarFile = new File(jarOrDex.getDestPath());
            String cname = configItem.getProperty("class_name");
            // load class
            if (jarFile.exists() && !StringUtil.isBlank(cname)) {
                try {
                    // Arguments are the dex path, the private "odex" dir for optimized output, the
                    // jar's own directory as the native library search path, and the app class
                    // loader as parent, so lookups delegate to the app's classes first.
                    clazz = new DexClassLoader(
                                    jarFile.getAbsolutePath(),
                                    context.getDir("odex", Context.MODE_PRIVATE).getAbsolutePath(),
                                    jarFile.getParent(),
                                    context.getClassLoader())
                            .loadClass(cname);
                    if (clazz != null) {
                        LogUtil.debug("PluginUtil", "Load " + clazz);
                        return clazz;
                    }
                } catch (ClassNotFoundException e) {
                    // A missing class falls through to the record removal below, the same as a
                    // missing jar or a blank class name.
                    e.printStackTrace();
                }
            }
            
            // loading failed, clear the info
            context.getSharedPreferences("plugin_info",
                    Context.MODE_MULTI_PROCESS).edit().remove(pluginName).commit();
        } catch (Throwable e) {
            // Any other failure, including one from isPluginValid's file work, also clears the
            // record. The nested try keeps a second failure from escaping.
            e.printStackTrace();
            try {
                context.getSharedPreferences("plugin_info",
                        Context.MODE_MULTI_PROCESS).edit().remove(pluginName).commit();
            } catch(Throwable t) {
                t.printStackTrace();
            }
        }
        return clazz;
    }
    
    /**
     * Like loadPluginClass, but each key names a property in the record whose value is a class
     * name. All classes come from one shared loader. The result maps key to class and may be empty
     * when no key has a property. It is null on any failure, and the record is then removed.
     */
    public static Map<String, Class<?>> loadPluginClasses(Context context,
            String pluginName, List<String> keys) {
        Map<String, Class<?>> map = null;
        if (context == null || StringUtil.isBlank(pluginName)
                || CollectionUtils.isEmpty(keys)) {
            return map;
        }

        try {
            // read version info
            int version = 0;
            PluginListItem pi = pluginCache.get(pluginName);
            if (pi != null) {
                version = pi.getMinVersion(); 
            }
            
            // read config info
            ConfigItem configItem = getPluginInfo(context, pluginName);
            if (configItem == null || !isPluginValid(context, configItem)) {
                // 下面的配置文件版本不一致，表示下载有问题
                // 需要清除信息
                context.getSharedPreferences("plugin_info",
                        Context.MODE_MULTI_PROCESS).edit().remove(pluginName).commit();
                return map;
            }
            
            // check config info
            PluginFile jarOrDex = configItem.getJarOrDexFile();
            if (jarOrDex == null ||
                    jarOrDex.getVersion() < version
                    || StringUtil.isBlank(jarOrDex.getName()) ||
                    StringUtil.isBlank(jarOrDex.getDestPath())) {
                // 下面的配置文件版本不一致，表示下载有问题
                // 需要清除信息
                context.getSharedPreferences("plugin_info",
                        Context.MODE_MULTI_PROCESS).edit().remove(pluginName).commit();
                return map;
            }
            
            deleteOdex(context, jarOrDex.getName());

            // plugin jar file
            File jarFile = new File(jarOrDex.getDestPath());
            // load class
            if (jarFile.exists()) {
                // The map is created only once the jar exists, so a missing jar returns null
                // rather than an empty map.
                map = new HashMap<String, Class<?>>();
                DexClassLoader loader = new DexClassLoader(
                    jarFile.getAbsolutePath(),
                    context.getDir("odex", Context.MODE_PRIVATE).getAbsolutePath(),
                    jarFile.getParent(),
                    context.getClassLoader());
                // Keys whose property is blank are skipped silently and are absent from the
                // result.
                for (String key : keys) {
                    String cname = configItem.getProperty(key);
                    if (!StringUtil.isBlank(cname)) {
                        // loadClass throws when a name is not found. That jumps to the outer
                        // catch, which discards every class loaded so far and removes the record.
                        Class<?> clazz = loader.loadClass(cname);
                        if (clazz != null) {
                            LogUtil.debug("PluginUtil", "Load " + clazz);
                            map.put(key, clazz);
                        }
                    }
                }
                return map;
            }
            
            // plugin file is missing, clear the info
            context.getSharedPreferences("plugin_info",
                    Context.MODE_MULTI_PROCESS).edit().remove(pluginName).commit();
        } catch (Throwable e) {
            e.printStackTrace();
            map = null;
            try {
                context.getSharedPreferences("plugin_info",
                        Context.MODE_MULTI_PROCESS).edit().remove(pluginName).commit();
            } catch(Throwable t) {
                t.printStackTrace();
            }
        }
        return map;
    }
    
    /**
     * Loads the fallback plugin bundled in the APK as a raw resource, described by the
     * DefaultPlugin entry of the asset list. It copies the resource to getDir(dir)/name when
     * needed and loads className from the copy. plugin_info is never read or changed here.
     */
    public static Class<?> loadDefaultClass(Context context, String pluginName) {
        Class<?> clazz = null;
        if (context == null || StringUtil.isBlank(pluginName)) {
            return clazz;
        }
        

        try {
            // read config info
            PluginListItem pi = pluginCache.get(pluginName);
            if (pi == null) {
                return clazz;
            }
            
            DefaultPlugin dpi = pi.getDefaultPlugin();
            if (dpi == null) {
                return clazz;
            }
            
            String fileName = dpi.getName();
            String dirName = dpi.getDir();
            String fileRes = dpi.getFile();
            String className = dpi.getClassName();
            int fileResId = 0;
            // getIdentifier returns 0 when no raw resource has that name, which the check below
            // treats as unusable.
            if (!StringUtil.isBlank(fileRes)) {
                fileResId = context.getResources().getIdentifier(fileRes,
                    "raw", context.getPackageName());
            }
            // All four strings and a resolved resource id are required; any one missing returns
            // null.
            if (StringUtil.isBlank(fileName) 
                    || StringUtil.isBlank(fileRes)
                    || StringUtil.isBlank(dirName)
                    || StringUtil.isBlank(className)
                    || fileResId == 0) {
                return clazz;
            }
            
            // default plugin file
            File fileFile = new File(context.getDir(dirName, Context.MODE_PRIVATE), fileName);
            
            // copy if necessary, need to check the existing one
            if (fileFile.exists()) {
                // An existing copy is compared by MD5 with the bundled resource and deleted on
                // mismatch, so it is replaced by the copy step below. If hashing fails or yields a
                // blank hash, the old copy is kept.
                InputStream is = null; 
                try {
                    String fileMd5 = Md5Util.md5File(fileFile);
                    is = context.getResources().openRawResource(fileResId);
                    String fileMd5Res = Md5Util.md5Stream(is);
                    
                    if (!StringUtil.isBlank(fileMd5) 
                            && !fileMd5.equalsIgnoreCase(fileMd5Res)) {
                        fileFile.delete();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // copy file
            if (!fileFile.exists()) {
                InputStream is = null; 
                try {
                    is = context.getResources().openRawResource(fileResId);
                    FileOutputStream fos = new FileOutputStream(fileFile);
                    // A copy that reports failure is deleted so that a truncated file is not
                    // loaded now or accepted on a later call.
                    if (!FileUtil.copyStream(is, fos)) {
                        fileFile.delete();
                    }
                } catch(Throwable e) {
                    e.printStackTrace();
                    fileFile.delete();
                }
            }
            
            if (fileFile.exists()) {
                try {
                    // Unlike downloaded plugins, which search their own directory for native code,
                    // the default plugin searches the app's lib directory next to its files dir.
                    clazz = new DexClassLoader(
                            fileFile.getAbsolutePath(),
                            context.getDir("odex", Context.MODE_PRIVATE).getAbsolutePath(),
                            context.getFilesDir().getParent() + File.separator + "lib",
                            context.getClassLoader())
                            .loadClass(className);
                    if (clazz != null) {
                        LogUtil.debug("PluginUtil", "Load default " + clazz);
                        return clazz;
                    }
                } catch(Throwable e) {
                    // A load failure returns null but leaves the copied file in place for the next
                    // call.
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return clazz;
    }
    
    /**
     * Multi-class form of loadDefaultClass. Class names come from DefaultPlugin properties looked
     * up by each key, and blank ones are skipped. A class-name field is not required here, only
     * the file, dir and resource.
     */
    public static Map<String, Class<?>> loadDefaultClasses(Context context,
            String pluginName, List<String> keys) {
        Map<String, Class<?>> map = null;
        if (context == null || StringUtil.isBlank(pluginName)
                || CollectionUtils.isEmpty(keys)) {
            return map;
        }
        

        try {
            // read config info
            PluginListItem pi = pluginCache.get(pluginName);
            if (pi == null) {
                return map;
            }
            
            DefaultPlugin dpi = pi.getDefaultPlugin();
            if (dpi == null) {
                return map;
            }
            
            String fileName = dpi.getName();
            String dirName = dpi.getDir();
            String fileRes = dpi.getFile();
            int fileResId = 0;
            if (!StringUtil.isBlank(fileRes)) {
                fileResId = context.getResources().getIdentifier(fileRes,
                    "raw", context.getPackageName());
            }
            if (StringUtil.isBlank(fileName) 
                    || StringUtil.isBlank(fileRes)
                    || StringUtil.isBlank(dirName)
                    || fileResId == 0) {
                return map;
            }
            
            // default plugin file
            File fileFile = new File(context.getDir(dirName, Context.MODE_PRIVATE), fileName);
            
            // copy if necessary, need to check the existing one
            if (fileFile.exists()) {
                InputStream is = null; 
                try {
                    String fileMd5 = Md5Util.md5File(fileFile);
                    is = context.getResources().openRawResource(fileResId);
                    String fileMd5Res = Md5Util.md5Stream(is);
                    
                    if (!StringUtil.isBlank(fileMd5) 
                            && !fileMd5.equalsIgnoreCase(fileMd5Res)) {
                        fileFile.delete();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // copy file
            if (!fileFile.exists()) {
                InputStream is = null; 
                try {
                    is = context.getResources().openRawResource(fileResId);
                    FileOutputStream fos = new FileOutputStream(fileFile);
                    if (!FileUtil.copyStream(is, fos)) {
                        fileFile.delete();
                    }
                } catch(Throwable e) {
                    e.printStackTrace();
                    fileFile.delete();
                }
            }
            
            if (fileFile.exists()) {
                try {
                    // The map is created inside this try so that a failed loadClass for any key
                    // resets the result to null at the catch, rather than returning a partial map.
                    map = new HashMap<String, Class<?>>();
                    DexClassLoader loader = new DexClassLoader(
                        fileFile.getAbsolutePath(),
                        context.getDir("odex", Context.MODE_PRIVATE).getAbsolutePath(),
                        context.getFilesDir().getParent() + File.separator + "lib",
                        context.getClassLoader());
                    for (String key : keys) {
                        String cname = dpi.getProperty(key);
                        if (!StringUtil.isBlank(cname)) {
                            Class<?> clazz = loader.loadClass(cname);
                            if (clazz != null) {
                                LogUtil.debug("PluginUtil", "Load default " + clazz);
                                map.put(key, clazz);
                            }
                        }
                    }
                    return map;
                } catch(Throwable e) {
                    e.printStackTrace();
                    map = null;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return map;
    }
    
    /**
     * The name is derived by replacing every "jar" substring with "dex". Example: "foo.jar"
     * becomes "foo.dex", and "jarlib.jar" becomes "dexlib.dex". Names not ending in "jar" are used
     * unchanged.
     */
    private static void deleteOdex(Context context, String name) {
        if (context == null || StringUtil.isBlank(name)) {
            return;
        }
        
        try {
            if (name.endsWith("jar")) {
                name = name.replace("jar", "dex");
            }
            File odexFile = new File(context.getDir("odex", Context.MODE_PRIVATE), name);
            if (odexFile.exists()) {
                odexFile.delete();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    //////////////////// config /////////////////////////
    public static File getPluginSo(Context context,
            String pluginName){
        // Returns the path of the native library named by the record's getSoFile entry, after the
        // same record, version and validity checks as the class loaders. The file is not loaded
        // here, and the record is removed on each failure path.
        File soFile = null;
        
        if (context == null || StringUtil.isBlank(pluginName)) {
            return soFile;
        }

        try {
            // read version info
            int version = 0;
            PluginListItem pi = pluginCache.get(pluginName);
            if (pi != null) {
                version = pi.getMinVersion(); 
            }
            
            // read config info
            ConfigItem configItem = getPluginInfo(context, pluginName);
            if (configItem == null || !isPluginValid(context, configItem)) {
                // 下面的配置文件版本不一致，表示下载有问题
                // 需要清除信息
                context.getSharedPreferences("plugin_info",
                        Context.MODE_MULTI_PROCESS).edit().remove(pluginName).commit();
                return soFile;
            }
            
            // check config info
            PluginFile so = configItem.getSoFile();
            if (so == null
                    || so.getVersion() < version
                    || StringUtil.isBlank(so.getName()) ||
                    StringUtil.isBlank(so.getDestPath())) {
                // 下面的配置文件版本不一致，表示下载有问题
                // 需要清除信息
                context.getSharedPreferences("plugin_info",
                        Context.MODE_MULTI_PROCESS).edit().remove(pluginName).commit();
                return soFile;
            }
            
            // plugin so file
            File soFileTmp = new File(so.getDestPath());
            // Only existence is tested here; the MD5 of every listed file was already checked or
            // restored by isPluginValid above.
            if (soFileTmp.exists()) {
                LogUtil.debug("PluginUtil", "load so " + soFileTmp);
                return soFileTmp;
            }
            
            // so file is missing, clear the info
            context.getSharedPreferences("plugin_info",
                    Context.MODE_MULTI_PROCESS).edit().remove(pluginName).commit();
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                context.getSharedPreferences("plugin_info",
                        Context.MODE_MULTI_PROCESS).edit().remove(pluginName).commit();
            } catch(Throwable t) {
                t.printStackTrace();
            }
        }
        
        return soFile;
    }
    
    /**
     * Parses the stored JSON record for pluginName. A missing or blank entry returns null and is
     * left alone. A parse failure removes the entry so the bad JSON is not parsed again.
     */
    public static ConfigItem getPluginInfo(Context context,
            String pluginName) {
        if (context == null || StringUtil.isBlank(pluginName)) {
            return null;
        }
        
        ConfigItem ci = null;
        SharedPreferences sp = null;
        try {
            sp = context.getSharedPreferences("plugin_info",
                Context.MODE_MULTI_PROCESS);
            // The "" default makes an absent key take the same blank path as an empty value.
            String info = sp.getString(pluginName, "");
            
            if (StringUtil.isBlank(info)) {
                return ci;
            }
        
            ci = new Gson().fromJson(info, ConfigItem.class);
        } catch (Throwable e) {
            e.printStackTrace();
            if (sp != null) {
                sp.edit().remove(pluginName).commit();
            }
            LogUtil.error("PluginUtil",
                    "Error occured while parsing gson in method isValid()");
            ci = null;
        }
        return ci;
    }
    
    /**
     * Sweeps all records and removes each one whose file list is empty or names a file that is
     * absent on disk. Only existence is tested, with no MD5 check and no restore. Blank values and
     * values that fail to parse are kept.
     */
    public static void cleanInvalidPlugins(Context context) {
        try {
            // A null context throws here and is swallowed, so the sweep does nothing.
            SharedPreferences sp = context.getSharedPreferences(
                "plugin_info", Context.MODE_MULTI_PROCESS);
            if (sp != null) {
                // clean invalid plugins info
                Map<String, ?> map = sp.getAll();
                Set<String> keys = map.keySet();
                for (String key : keys) {
                    // Every stored value is cast to String. A non-string entry throws and the
                    // outer catch ends the whole sweep, leaving later keys unchecked.
                    String value = (String) map.get(key);
                    
                    // blank entries are kept
                    boolean isInvalid = false;
                    if (!StringUtil.isBlank(value)) {
                        ConfigItem ci = null;
                        try {
                            ci = new Gson().fromJson(value, ConfigItem.class);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            // Unparsable JSON is skipped and kept here; getPluginInfo is what
                            // removes such entries.
                            continue;
                        }
                        if (ci != null) {
                            List<PluginFile> fileList = ci.getFileList();
                            if (fileList == null || fileList.isEmpty()) {
                                isInvalid = true;
                            } else {
                                for (PluginFile f : fileList) {
                                    if (f == null || 
                                            f.getDestPath() == null ||
                                            f.getDestPath().isEmpty()) {
                                        isInvalid = true;
                                        break;
                                    }
                                    File file = new File(f.getDestPath());
                                    if (!file.exists()) {
                                            isInvalid = true;
                                            break;
                                    }
                                }
                            }
                        } else {
                            isInvalid = true;
                        }
                    }

                    if (isInvalid) {
                        // Each removal is committed on its own, so records removed before a later
                        // exception stay removed.
                        sp.edit().remove(key).commit();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * True only when the record is non-null, lists at least one file, and every file passes
     * isFileValid. Checking stops at the first bad file, so files after it are not restored in
     * that call.
     */
    public static boolean isPluginValid(Context context, ConfigItem configItem) {
        boolean valid = true;
        if (configItem == null) {
            valid = false;
        } else {
            List<PluginFile> list = configItem.getFileList();
            if (CollectionUtils.isEmpty(list)) {
                valid = false;
            } else {
                for (PluginFile f : list) {
                    if (!isFileValid(context, f)) {
                        valid = false;
                        break;
                    }
                }
            }
        }
        return valid;
    }
    
    /**
     * A file is valid if its destination already matches the recorded MD5. Otherwise a mismatched
     * destination is deleted and restore sources are tried in order: ".back" copy, external
     * storage, private data dirs, app lib dir (.so only), raw resource (.jar only). The first that
     * succeeds wins. The empty branches exist because each find method does its own copying and
     * logging.
     */
    public static boolean isFileValid(Context context, PluginFile file) {
        boolean valid = true;
        try {
            if (file == null || StringUtil.isBlank(file.getDestPath())) {
                valid = false;
            } else {
                File f = new File(file.getDestPath());
                if (f.exists()) {
                    String md5 = null;
                    md5 = Md5Util.md5File(f);
                    
                    // A match returns at once; no fallback source is touched.
                    if (md5.equalsIgnoreCase(file.getMd5())){
                        return valid;
                    } else {
                        f.delete();
                    }
                }
                
                // check back file
                File backf = new File(file.getDestPath() + ".back");
                // The backup counts only if its own MD5 matches. It is then moved into place under
                // the destination name.
                if (backf.exists() 
                        && checkMd5(backf.getAbsolutePath(), file.getMd5())) {
                    backf.renameTo(f);
                    LogUtil.debug("PluginUtil", 
                            file.getName() + " back file exists");
                } else if (findInSdcard(context, file)){
                } else if (findInDataDir(context, file)){
                } else if (findInLib(context, file)){
                } else if (findInRes(context, file)){
                }else {
                    valid = false;
                }
            }
        } catch (Throwable e) {
            valid = false;
            e.printStackTrace();
        }

        return valid;
    }
    
    // looks for the file in the app's private http and bts dirs
    private static boolean findInDataDir(Context context, PluginFile file) {
        // Searches the app's private "http" dir at <md5>/<name>, then the same path with ".gz",
        // then any regular file in "bts"/<md5>. A hit is copied to the destination. success starts
        // true, so "!success" is the false result.
        boolean success = true;
        
        try {
            if (context == null || file == null) {
                return !success;
            }
            
            // first check if there exists target file
            String httpfile = context.getDir("http", Context.MODE_PRIVATE).getAbsolutePath()
                    + File.separator + file.getMd5() + File.separator 
                    + file.getName();
            // Both the hash check and the copy must succeed; a matching file that cannot be copied
            // moves on to the next source.
            if (checkMd5(httpfile, file.getMd5()) 
                    && copyFile(httpfile, file.getDestPath())) {
                LogUtil.debug("PluginUtil", 
                        file.getName() + " found in data dir");
            } else 
            // check again for gz file
            if (checkMd5(httpfile + ".gz", file.getMd5()) 
                    && copyFile(httpfile + ".gz", file.getDestPath())) {
                LogUtil.debug("PluginUtil", 
                        file.getName() + " found in data dir");
                
            } else {
                // check the bts folder
                String btDir = context.getDir("bts", Context.MODE_PRIVATE).getAbsolutePath()
                        + File.separator + file.getMd5();
                File dir = new File(btDir);
                File[] files = dir.listFiles();
                // listFiles returns null when the directory is missing, and that case gives false.
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        if (f != null && f.exists() && !f.isDirectory() 
                                && checkMd5(f.getAbsolutePath(), file.getMd5())
                                && copyFile(f.getAbsolutePath(), file.getDestPath())) {
                            LogUtil.debug("PluginUtil", 
                                    file.getName() + " exists in sdcard, copy that.");
                            // The first matching file in the bts folder is used, in whatever order
                            // listFiles gives.
                            return success;
                        }
                    }
                }
                
                return !success;
            }
        } catch (Throwable t) {
            // Any exception, such as a null name or md5 reaching the path building, reports not
            // found.
            t.printStackTrace();
            success = false;
        }
        
        return success;
    }
    
    /**
     * Same search as findInDataDir, but rooted at <external storage>/<package name>/http and /bts.
     * There is no null check, so a null context or file throws and is caught as not found.
     */
    @SuppressWarnings("deprecation")
    private static boolean findInSdcard(Context context, PluginFile file) {
        boolean success = true;
        
        try {
            // first check if there exists target file
            String httpfile = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + context.getPackageName() + File.separator + "http"
                    + File.separator + file.getMd5() + File.separator 
                    + file.getName();
            if (checkMd5(httpfile, file.getMd5()) 
                    && copyFile(httpfile, file.getDestPath())) {
                LogUtil.debug("PluginUtil", 
                        file.getName() + " found in sdcard");
            } else 
            // check again for gz file
            if (checkMd5(httpfile + ".gz", file.getMd5()) 
                    && copyFile(httpfile + ".gz", file.getDestPath())) {
                LogUtil.debug("PluginUtil", 
                        file.getName() + " found in sdcard");
                
            } else {
                // check the bts folder
                String btDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + context.getPackageName() + File.separator + "bts"
                        + File.separator + file.getMd5();
                File dir = new File(btDir);
                File[] files = dir.listFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        if (f != null && f.exists() && !f.isDirectory() 
                                && checkMd5(f.getAbsolutePath(), file.getMd5())
                                && copyFile(f.getAbsolutePath(), file.getDestPath())) {
                            LogUtil.debug("PluginUtil", 
                                    file.getName() + " exists in sdcard, copy that.");
                            return success;
                        }
                    }
                }
                
                return !success;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            success = false;
        }
        
        return success;
    }
    
    /**
     * Only names ending in "so" are looked for. The candidate is the app's lib dir next to its
     * files dir, matched by name and MD5.
     */
    private static boolean findInLib(Context context, PluginFile file) {
        boolean success = false;
        
        if (context == null || file == null || file.getName() == null 
                || !file.getName().endsWith("so")) {
            return success;
        }
        try {
            // first check if there exists target file
            String httpfile = context.getFilesDir().getParent()
                    + File.separator + "lib" + File.separator + file.getName();
            if (checkMd5(httpfile, file.getMd5()) 
                    && copyFile(httpfile, file.getDestPath())) {
                LogUtil.debug("PluginUtil", 
                        file.getName() + " found in lib");
                success = true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        return success;
    }
    
    /**
     * Only names ending in "jar" are looked for. The raw resource name comes from the bundled list
     * entry for the record's plugin name. The resource is opened twice because hashing consumes
     * the first stream; the second stream feeds the copy.
     */
    private static boolean findInRes(Context context, PluginFile file) {
        boolean success = false;
        
        if (context == null || file == null || file.getName() == null 
                || !file.getName().endsWith("jar")) {
            return success;
        }
        try {
            // look up the raw resource of the plugin
            String fileRes = getRawResName(file.getConfigItem().getName());
            int fileResId = 0;
            if (!StringUtil.isBlank(fileRes)) {
                fileResId = context.getResources().getIdentifier(fileRes,
                    "raw", context.getPackageName());
            }
            if (fileResId != 0) {
                InputStream is = context.getResources().openRawResource(fileResId);
                String fileMd5Res = Md5Util.md5Stream(is);
                if (!StringUtil.isBlank(fileMd5Res) && fileMd5Res.equalsIgnoreCase(file.getMd5())) {
                    // should copy
                    File dest = new File(file.getDestPath());
                    LogUtil.debug("PluginUtil", 
                            file.getName() + " found in res");
                    // success follows the copy result, so a matching resource that fails to copy
                    // still lets isFileValid try nothing further and mark the file invalid.
                    success =  FileUtil.copyStream(context.getResources().openRawResource(fileResId), new FileOutputStream(dest));
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        return success;
    }
    
    /**
     * Copies src to dest and returns true only when copyStream reports success. A source whose
     * name ends in "gz" is decompressed on the way, so dest holds the plain bytes that checkMd5
     * hashed.
     */
    private static boolean copyFile(String src, String dest) {
        boolean copied = false;
        if (StringUtil.isBlank(src) || StringUtil.isBlank(dest)) {
            return copied;
        }
        
        try {
            File srcFile = new File(src);
            if (srcFile.exists()) {
                // The output stream opens before the input, so dest is created or truncated even
                // if opening the source then fails.
                FileOutputStream fos = new FileOutputStream(dest);
                InputStream is = null;
                if (src != null && src.endsWith("gz")) {
                    is = new GZIPInputStream(new FileInputStream(src));
                } else {
                    is = new FileInputStream(src);
                }
                
                copied = FileUtil.copyStream(is, fos);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        return copied;
    }
    
    /**
     * True only when the file exists and its hash equals md5, ignoring case. Blank arguments give
     * false. Example: for "p.jar.gz" the hash is taken over the gunzipped stream and compared with
     * the MD5 of the uncompressed plugin.
     */
    private static boolean checkMd5(String file, String md5) {
        
        boolean checked = false;
        if (StringUtil.isBlank(file) || StringUtil.isBlank(md5)) {
            return checked;
        }

        try {
            File f = new File(file);
            if (f.exists()) {
                String md5Gen = null;
                if (!(f.getAbsolutePath().endsWith("gz"))) {
                    md5Gen = Md5Util.md5File(f);
                } else {
                    md5Gen = Md5Util.md5Stream(new GZIPInputStream(new FileInputStream(f)));
                }
                
                if (!StringUtil.isBlank(md5Gen) && md5Gen.equalsIgnoreCase(md5)) {
                    // !checked is true here, since checked never changes from false.
                    return !checked;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        return checked;
    }
    
    /**
     * Takes a plugin name as the cache key, not a file path, and returns that plugin's
     * DefaultPlugin file field. It returns null when the plugin is not listed, has no default
     * plugin, or the field is blank.
     */
    public static String getRawResName(String file) {
        try {
            PluginListItem pin = PluginUtil.pluginCache.get(file);
            if (pin != null) {
                DefaultPlugin dpin = pin.getDefaultPlugin();
                if (dpin != null) {
                    String name = dpin.getFile();
                    if (!StringUtil.isBlank(name)) {
                        return name;
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }
}
