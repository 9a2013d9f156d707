/*
 * Reads online configuration parameters through MobclickAgent, falling back to caller-supplied
 * defaults, and lists which online parameter names correspond to which current settings values.
 * The string reader treats null or empty as missing, while the integer reader falls back on
 * anything that does not parse. The map pairs each parameter name with the value held by a static
 * HttpSettings or AppSettings field at the moment it is built.
 */
package com.alvilin.common.util;

import android.content.Context;

import com.alvilin.common.config.AppSettings;
import com.alvilin.common.config.HttpSettings;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public final class UmengConfig {
	
	/**
	 * 读取在线参数，为空时返回默认值
	 */
	public static String getConfigString(Context c,String key,String defaultValue){
		String value = null;
		try{
			// If the lookup throws, the exception is printed and value stays null, which leads to
			// the default below.
			value = MobclickAgent.getConfigParams(c, key);
		}catch (Exception e) {
			e.printStackTrace();
		}
		// "".endsWith(value) is true only when value is itself empty, so an empty string falls
		// back to defaultValue; any non-empty text, even whitespace, is returned as is.
		if(value != null && !"".endsWith(value))
			return value;
		return defaultValue;
	}
	
	public static int getConfigInt(Context c,String key,int defaultValue){
		try{
			final String v = MobclickAgent.getConfigParams(c, key);
			// parseInt throws for null or non-numeric text such as "abc" or "12.5", so those cases
			// return defaultValue; "42" returns 42.
			return Integer.parseInt(v);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return defaultValue;
	}
	
	/** 在线参数名与当前取值的对照表 */
	public static Map<String, Object> getDefaultConfigMap() {
		// A new HashMap is built on every call, so it has no defined key order, and values are
		// whatever the settings fields hold right now; reassigning a field later does not change a
		// map already returned.
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("client_port", HttpSettings.clientPort);
		map.put("online_custom_channels", HttpSettings.onlineCustomChannels);
		map.put("cloud_server", HttpSettings.cloudServer);
		map.put("live_tv_category", HttpSettings.liveTvCategory);
		map.put("query_region_url", HttpSettings.queryRegionUrl);
		map.put("urlparse_domain", HttpSettings.urlParseDomain);
		map.put("v2_plugin_config", HttpSettings.pluginConfig);
		map.put("webox_device_name", AppSettings.weboxDeviceName);
		map.put("default_use_hardware_decode_devices", AppSettings.hardwareDecodeDevices);
		map.put("support_current_positon_devices", AppSettings.currentPositionDevices);
		map.put("support_video_caching_devices", AppSettings.videoCachingDevices);
		map.put("support_tv_caching_devices", AppSettings.tvCachingDevices);
		map.put("volume_shield_device", AppSettings.volumeShieldDevices);
		map.put("delay_video_output_device", AppSettings.delayVideoOutputDevices);
		map.put("p2p_shield_devices", AppSettings.p2pShieldDevices);
		map.put("max_api_cache_item_size", AppSettings.maxApiCacheItemSize);
		map.put("max_api_cache_byte_size", AppSettings.maxApiCacheByteSize);
		map.put("sync_server_time_interval", AppSettings.syncServerTimeInterval);
		map.put("auto_start_delay_interval", AppSettings.autoStartDelayInterval);
		map.put("decode_config", AppSettings.decodeConfig);
		map.put("weixin_config", AppSettings.weixinConfig);
		map.put("cloudstore", AppSettings.cloudStore);
		map.put("new_logcat_config", AppSettings.newLogcatConfig);
		map.put("cloud_upload_duration", AppSettings.cloudUploadDuration);
		map.put("like_filter_progress", AppSettings.likeFilterProgress);
		map.put("like_filter_cumulative_player_time", AppSettings.likeFilterCumulativePlayerTime);
		map.put("launcher_task_sync_interval", AppSettings.launcherTaskSyncInterval);
		map.put("configurations_update_interval", AppSettings.configurationsUpdateInterval);
		// The key name differs from the field it maps to, so lookups must use the key string
		// rather than the field name.
		map.put("alvilin_params_url", HttpSettings.onlineParametersUrl);
		map.put("online_params_type", AppSettings.onlineParamsType);
		map.put("attestation_domain", HttpSettings.attestationDomain);
		map.put("serverlist", HttpSettings.serverList);
		map.put("data_statistics", AppSettings.dataStatistics);
		map.put("file_suffix", AppSettings.fileSuffix);
		map.put("webox_cache_config", AppSettings.weboxCacheConfig);
		map.put("domain_ip_mapping", HttpSettings.domainIpMapping);
		map.put("upgrad_dialog_cancel_button_config", AppSettings.upgradDialogCancelButtonConfig);
		map.put("video_play_log_number", AppSettings.videoPlayLogNumber);
		map.put("weixin_photo_slide_duration_config", AppSettings.weixinPhotoSlideDuration);
		map.put("weixin_tv_domain", HttpSettings.weixinTvDomain);
		return map;
	}
}
