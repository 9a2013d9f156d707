/*
 * Describes one downloadable plugin file as read from JSON and acts as its own DownloadTask.
 * isCompatible filters files by client version and CPU features. getHttpDownloadPath and
 * getBtDownloadPath choose a download location under external storage or the app's private
 * folders, keyed by md5, and record it in downloadPath. copyToDestPath later checks the download
 * against md5 and copies or decompresses it to destPath, and deleteDownloadPath removes it.
 * Because the path getters are what set downloadPath, one of them must run before the other two
 * can find anything.
 */
package com.alvilin.plugincenter.service.updater.config;

import android.content.Context;
import android.os.Environment;

import com.google.gson.annotations.SerializedName;
import com.alvilin.plugincenter.service.downloader.AbstractDownloader;
import com.alvilin.plugincenter.service.updater.AbstractUpdater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public final class PluginFile
        implements AbstractDownloader.DownloadTask {
    @SerializedName("name")
    private String name;
    @SerializedName("version")
    private int version;
    @SerializedName("min_client_version")
    private int minClientVersion;
    @SerializedName("cpu")
    private String cpu;
    @SerializedName("md5")
    private String md5;
    @SerializedName("url")
    private String url;
    @SerializedName("magnet")
    private String magnet;
    /**
     * Serialized, so a destination set by ConfigItem.resolveFilePaths survives save and reload.
     */
    @SerializedName("destPath")
    private String destPath;
    /**
     * Written by the download path getters and read by copyToDestPath and deleteDownloadPath. It
     * names a file for HTTP and a folder for BT.
     */
    @SerializedName("downloadPath")
    private String downloadPath;
    /**
     * Transient, so Gson neither reads nor writes these fields; a loaded file starts disabled with
     * no owning item.
     */
    private transient boolean enabled;
    private transient ConfigItem configItem;

    public final String getName() {
        return this.name;
    }

    public final int getVersion() {
        return this.version;
    }

    public final String getMd5() {
        return this.md5;
    }

    public final int getMinClientVersion() {
        return this.minClientVersion;
    }

    public final String getUrl() {
        return this.url;
    }

    public final String getMagnet() {
        return this.magnet;
    }

    public final String getDestPath() {
        return this.destPath;
    }

    public final void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isCompatible() {
        // Both checks must pass: with minClientVersion 120 and client 119 the file fails whatever
        // the CPU.
        return AbstractUpdater.getClientVersionCode() >= this.minClientVersion
                && isCpuSupported();
    }

    // "noneon" also contains "neon", so it is checked inside the "neon" branch
    private boolean isCpuSupported() {
        boolean supported = false;
        // A null or blank cpu value accepts every device.
        if ((this.cpu != null) && (!this.cpu.trim().isEmpty())) {
            // Architecture gate first: all, or arm on an ARM device, or x86 on an x86 device. x86
            // on an ARM device fails here and the method returns false.
            if ((containsIgnoreCase(this.cpu, "all"))
                    || ((containsIgnoreCase(this.cpu, "arm")) && (AbstractUpdater.isArmPlatform()))
                    || ((containsIgnoreCase(this.cpu, "x86")) && (AbstractUpdater.isX86Platform()))) {
                try {
                    if (containsIgnoreCase(this.cpu, "neon")) {
                        if (containsIgnoreCase(this.cpu, "noneon")) {
                            // noneon accepts only devices without NEON.
                            if (!AbstractUpdater.hasNEON()) {
                                supported = true;
                            }
                        } else {
                            // A plain neon value requires NEON; arm_neon on ARM is accepted only
                            // when NEON is present.
                            supported = AbstractUpdater.hasNEON();
                        }
                    } else {
                        supported = true;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    // If the NEON probe throws, the file is treated as supported.
                    supported = true;
                }
            }
        } else {
            supported = true;
        }
        return supported;
    }

    private static boolean containsIgnoreCase(String text, String find) {
        // Substring match, so a value such as armv7 also matches arm.
        return text.toLowerCase().contains(find.toLowerCase());
    }

    private static File resolveInside(File base, String child) throws IOException {
        File target = new File(base.getAbsolutePath() + File.separator + child);
        String basePath = base.getCanonicalPath() + File.separator;
        // The canonical path must start with the base plus a separator, so a child such as ../x,
        // or an empty child that resolves to the base itself, is rejected with IOException.
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid path: " + child);
        }
        return target;
    }

    public final String getHttpDownloadPath(Context ctx) {
        String result = null;
        try {
            // When FileUtil reports enough external space for 1048576, the layout is
            // external/package/http/md5/name; otherwise it is the private http folder/md5/name.
            if (AbstractUpdater.isSDCardAvailable(1048576)) {
                File appFolder = new File(
                        Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ctx.getPackageName());
                if (!appFolder.exists()) {
                    appFolder.mkdir();
                }
                File httpFolder = new File(appFolder, "http");
                if (!httpFolder.exists()) {
                    httpFolder.mkdir();
                }
                File md5Folder = resolveInside(httpFolder, this.md5);
                if (!md5Folder.exists()) {
                    md5Folder.mkdir();
                }
                // resolveInside keeps md5 and name from leaving their folder. For example, md5 f1
                // and name p.jar with a URL ending in gz give .../http/f1/p.jar.gz.
                this.downloadPath = resolveInside(md5Folder, this.name).getAbsolutePath();
                if ((this.url != null) && (this.url.endsWith("gz"))) {
                    // copyToDestPath later uses this .gz suffix to decide whether to decompress.
                    this.downloadPath += ".gz";
                }
                result = this.downloadPath;
            } else {
                File httpFolder = resolveInside(ctx.getDir("http", Context.MODE_PRIVATE),
                        this.md5);
                if (!httpFolder.exists()) {
                    httpFolder.mkdir();
                }
                this.downloadPath = resolveInside(httpFolder, this.name).getAbsolutePath();
                if ((this.url != null) && (this.url.endsWith("gz"))) {
                    this.downloadPath += ".gz";
                }
                result = this.downloadPath;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Returns null on any failure, for example an md5 or name that resolveInside rejects.
        return result;
    }

    public final String getBtDownloadPath(Context ctx) {
        String result = null;
        try {
            if (AbstractUpdater.isSDCardAvailable(1048576)) {
                File appFolder = new File(
                        Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ctx.getPackageName());
                if (!appFolder.exists()) {
                    appFolder.mkdir();
                }
                File btFolder = new File(appFolder, "bts");
                if (!btFolder.exists()) {
                    btFolder.mkdir();
                }
                File md5Folder = resolveInside(btFolder, this.md5);
                if (!md5Folder.exists()) {
                    md5Folder.mkdir();
                }
                // For BT the stored path is the md5 folder itself, and copyToDestPath then scans
                // that folder for a matching file.
                this.downloadPath = md5Folder.getAbsolutePath();
                result = this.downloadPath;
            } else {
                File btFolder = resolveInside(ctx.getDir("bts", Context.MODE_PRIVATE),
                        this.md5);
                if (!btFolder.exists()) {
                    btFolder.mkdir();
                }
                this.downloadPath = btFolder.getAbsolutePath();
                result = this.downloadPath;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    //下载的文件以gz结尾的需先解压，再写入destPath；其余的直接复制到destPath
    public final void copyToDestPath() {
        try {
            // With no destination there is nothing to copy; destPath comes from JSON or from
            // ConfigItem.resolveFilePaths.
            if ((this.destPath == null) || (this.destPath.isEmpty()))
                return;
            File destPathFile = new File(this.destPath);
            if (destPathFile.exists()) {
                if (AbstractUpdater.getMD5StringOfFile(destPathFile).equalsIgnoreCase(this.md5))//目标文件的md5与配置中的md5一致，说明已是最新文件，直接返回
                    return;
                destPathFile = new File(this.destPath + ".back");//目标文件已存在且不同，新内容写入.back文件
            }

            if ((this.downloadPath != null) && (!this.downloadPath.isEmpty())) {
                File downloadPathFile = new File(this.downloadPath);
                // Folder case, as produced by getBtDownloadPath: each regular file inside is
                // checked.
                if (downloadPathFile.isDirectory()) {
                    File[] fileParts = downloadPathFile.listFiles();
                    if ((fileParts != null) && (fileParts.length > 0))
                        for (File file : fileParts) {
                            if ((file == null) || (!file.exists()) || (file.isDirectory()))
                                continue;
                            // A gz file counts only if its decompressed bytes match md5. The file
                            // is opened twice because computing the hash consumes the first
                            // stream.
                            if ((file.getName().endsWith("gz")) && (this.md5.equalsIgnoreCase(AbstractUpdater.getMD5StringOfInputStream(new GZIPInputStream(new FileInputStream(file)))))) {
                                AbstractUpdater.copy(new GZIPInputStream(new FileInputStream(file)), new FileOutputStream(destPathFile));
                                return;
                            }
                            // A plain file must match md5 directly. A match is copied but the loop
                            // continues, so a later matching file writes to the same target again.
                            if ((file.getName().endsWith("gz")) || (!this.md5.equalsIgnoreCase(AbstractUpdater.getMD5StringOfInputStream(new FileInputStream(file)))))
                                continue;
                            AbstractUpdater.copy(new FileInputStream(file), new FileOutputStream(destPathFile));
                        }
                } else if (downloadPathFile.exists()) {
                    try {
                        // Single-file case: the .gz suffix added by getHttpDownloadPath selects
                        // decompression. On an md5 mismatch nothing is written.
                        if (this.downloadPath.endsWith("gz")) {
                            GZIPInputStream gzis = new GZIPInputStream(new FileInputStream(downloadPathFile));

                            if (this.md5.equalsIgnoreCase(AbstractUpdater.getMD5StringOfInputStream(gzis))) {
                                AbstractUpdater.copy(new GZIPInputStream(new FileInputStream(downloadPathFile)), new FileOutputStream(destPathFile));
                            }
                        } else {
                            FileInputStream fis = new FileInputStream(downloadPathFile);

                            if (this.md5.equalsIgnoreCase(AbstractUpdater.getMD5StringOfInputStream(fis)))
                                AbstractUpdater.copy(new FileInputStream(downloadPathFile), new FileOutputStream(destPathFile));
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void deleteDownloadPath() {
        // A blank path means no download location was set, so nothing is removed.
        if ((this.downloadPath == null) || (this.downloadPath.trim().isEmpty())) {
            return;
        }
        // Removes either the HTTP file or the whole BT md5 folder.
        deleteRecursively(new File(this.downloadPath));
    }

    public final boolean isMagnet() {
        // True only for values that begin with magnet:, and the comparison is case-sensitive.
        return this.magnet == null ? false : this.magnet.startsWith("magnet:");
    }

    public final void setConfigItem(ConfigItem item) {
        this.configItem = item;
    }

    public final ConfigItem getConfigItem() {
        return this.configItem;
    }

    private void deleteRecursively(File target) {
        // Each call catches its own errors, so one failing child does not stop its siblings or the
        // parent's delete attempt.
        try {
            if ((target == null) || (!target.exists())) {
                return;
            }
            if (target.isFile()) {
                target.delete();
            } else {
                if (target.isDirectory()) {
                    File[] files = target.listFiles();
                    if ((files == null) || (files.length == 0)) {
                        target.delete();
                    } else {
                        // Children go first because File.delete does not remove a folder that
                        // still has entries.
                        for (File file : files) {
                            deleteRecursively(file);
                        }
                        target.delete();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
