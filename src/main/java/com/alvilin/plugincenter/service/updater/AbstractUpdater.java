/*
 * Base for plugin updaters. It holds the Context and the HTTP and BT downloaders handed in by
 * UpdaterFactory, loads file-ignore lists from the local plugin config, and sends config requests
 * through PluginUpdateApi with itself as the response listener. Subclasses implement the start,
 * pause, resume and destory lifecycle and use the static helpers to check platform, storage space
 * and checksums. When a plugin changes, onPluginUpdate forwards its name to the PluginController,
 * which the factory attaches only after construction.
 */
package com.alvilin.plugincenter.service.updater;

import android.content.Context;

import com.alvilin.api.PluginUpdateApi;
import com.alvilin.common.Launcher;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.Md5Util;
import com.alvilin.common.util.StringUtil;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.plugincenter.PluginUtil;
import com.alvilin.plugincenter.service.downloader.AbstractDownloader;
import com.alvilin.pluginservice.PluginController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class AbstractUpdater
		implements PluginUpdateApi.ResponseListener
{
	/**
	 * SharedPreferences file name under which ConfigItem.save stores each item's JSON.
	 */
	public static final String PLUGIN_SP_NAME = "plugin_info";
	protected Context mContext;
	protected AbstractDownloader mBtDownloader;
	protected AbstractDownloader mHttpDownloader;
	/**
	 * Both lists stay null when Launcher holds no local plugin config.
	 */
	protected List<String> mConfigFileIgnoreList;
	protected List<String> mSingleFileIgnoreList;
	private PluginController mPluginController;
	/**
	 * Static, so setDuration changes this value for every updater in the process.
	 */
	protected static int sDurationCheckUpdateLoop = 1800000;

	public AbstractUpdater(Context ctx, AbstractDownloader httpDownloader, AbstractDownloader btDownloader)
	{
		this.mContext = ctx;
		this.mHttpDownloader = httpDownloader;
		this.mBtDownloader = btDownloader;

		// Runs inside the constructor, so an override of readLocalConfig in a subclass runs before
		// that subclass's own field initializers.
		readLocalConfig();
	}

	protected void readLocalConfig() {
		if (Launcher.localPluginConfig != null) {
			this.mConfigFileIgnoreList = Launcher.localPluginConfig.getConfigFileIgnoreList();
			this.mSingleFileIgnoreList = Launcher.localPluginConfig.getSingleFileIgnoreList();
		}
	}

	protected boolean requestConfig(int cmd, String params, boolean forceUpdate) {
		// Replies come back through onResponse, which does nothing here, so a subclass must
		// override it to use them.
		return PluginUpdateApi.getInstance().fetchWithId(cmd, params, forceUpdate, this);
	}

	protected void checkLocalFile() {
		PluginUtil.cleanInvalidPlugins(this.mContext);
	}

	protected boolean isEmptyString(String text) {
		return StringUtil.isBlank(text);
	}

	protected String getRequestUrl(String serverUrl) {
		return PluginUpdateApi.buildUrl(serverUrl);
	}

	public void setPluginController(PluginController pluginController) {
		this.mPluginController = pluginController;
	}

	public abstract void pause()
			throws Throwable;

	public abstract void resume()
			throws Throwable;

	public abstract void start()
			throws Throwable;

	public abstract void start(String pathName)
			throws Throwable;

	public abstract void destory()
			throws Throwable;

	protected void onPluginUpdate(String pluginName) {
		// Does nothing while the controller is unset, which includes the whole constructor.
		if (this.mPluginController != null)
			this.mPluginController.notifyListeners(pluginName);
	}

	public static boolean isArmPlatform() {
		return AbsMediaPlayer.isArmPlatform();
	}

	public static boolean isX86Platform() {
		return AbsMediaPlayer.isX86Platform();
	}

	public static boolean hasNEON() {
		return AbsMediaPlayer.hasNEON();
	}

	public static boolean isSDCardAvailable(int itemCount) {
		return FileUtil.hasEnoughExternalSpace(itemCount);
	}

	public static boolean copy(InputStream is, OutputStream os) {
		return FileUtil.copyStream(is, os);
	}

	public static int getClientVersionCode()
	{
		return Launcher.versionCode;
	}

	public static String getMD5StringOfFile(File f) {
		return Md5Util.md5File(f);
	}

	public static String getMD5StringOfInputStream(InputStream stream) {
		return Md5Util.md5Stream(stream);
	}

	public void onResponse(int errorCode, String response)
	{
	}

	protected String getDefaultPluginResName(String pluginName)
	{
		return PluginUtil.getRawResName(pluginName);
	}

	public String postStringToServer(String url, String data) {
		return AccountApi.postJson(url, data);
	}

	public static void setDuration(int duration) {
		sDurationCheckUpdateLoop = duration;
	}
}
