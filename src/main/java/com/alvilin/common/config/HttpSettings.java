/*
 * Holds server hosts, URLs and network configs as mutable public static fields with compiled-in
 * defaults. loadServerSettings refreshes them from UmengConfig, loadLocalSettings from verified
 * ParamsStore entries, and update from a fetched string map. When a serverlist value is present, a
 * lazily created ServerList supplies the current list_server and list_tv_epg domains.
 * updateServerDomain then rebuilds gvodDomain with clientPort, points VideoHttpApi at it and
 * regenerates channelsUrl. domainIpMapping is pushed to BasicAuthHttpApi whenever it is loaded,
 * and parsePluginConfig turns pluginConfig into pluginDomain and the two plugin loop durations.
 */
package com.alvilin.common.config;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alvilin.backend.ServerList;
import com.alvilin.common.api.http.BasicAuthHttpApi;
import com.alvilin.common.api.VideoHttpApi;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.UmengConfig;
import com.alvilin.onlineparams.ParamsStore;
import com.alvilin.verify.json.DefaultVerifier;
import com.alvilin.verify.json.IntValidator;
import com.alvilin.verify.json.JsonVerifier;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Contain http settings like value of api URLs (remotes), which might be updated over Internet and saved locally.
 */
public final class HttpSettings {

    /** The host url for query region. */
    public static String queryRegionUrl = "http://ip.video.example/v2/iplookup";

    /**
     * The forum photo url
     */
    public static String forumPhotoUrl = "http://bbs.community.example/uc_server/avatar.php?uid=%s&size=middle";

    /** The attestation host url. */
    public static String attestationDomain = "9D37E63BBBFD6FEEE26A23C18A71C982B0BD9267AB66BB1834872956A8E7D53BE5412ED67663939D6B640BE961957DE3";

    /** 
     * The gvod host url.
     * After update this will combine with clientPort to retrieve gvodUrl.
     */
    public static String gvodDomain = "gvod.video.example";

    /** cloud server url */
    public static String cloudServer = "http://cloud.video.example:10086";

    /** 
     * Get online custom channel list.
     */
    public static String onlineCustomChannels = "http://my.video.example";

    /** 
     * A default port of client, it is combined with serverDomain to retrieve api url.
     */
    public static String clientPort = ":80";

    /** The search host url. */
    public static String alvilinSearchDomain = "http://search.qvod.video.example/api";

    /**
     * The v2 plugin server domain.
     */
    public static String pluginDomain = "http://v2.plugin.video.example";

    /**
     * The v2 plugin clean operation loop duration.
     */
    public static int pluginCleanLoopDuration = 30 * 60 * 1000;

    /**
     * The v2 plugin update operation loop duration.
     */
    public static int pluginUpdateLoopDuration = 30 * 60 * 1000;

    /** The channel list. */
    public static String channelsUrl = "http://gvod.video.example/api/channels";

    /**
     * A full URL for the live TV categories, refreshed by all three sources under key
     * live_tv_category.
     */
    public static String liveTvCategory = "http://gvod.video.example/api/channel_type.json";

    /** epg url */
    public static String epgUrl = "http://tv.video.example:8080/ShowTimeService/";

    /** logcat remote server */
    public static String logcatUrl = "http://logcat1.video.example";

    /** version upgrade server **/
    public static String upgradeDomain = "http://up.video.example";

    /** url parse domain */
    public static String urlParseDomain = "http://u.video.example";

    /** server time domain */
    public static String serverTimeUrl = "http://time.video.example";

    /**
     * A JSON object read by parsePluginConfig. Both loaders pass null as the default here, so a
     * previously held value is not offered as the fallback.
     */
    public static String pluginConfig = "";

    /** The connections type & count config. **/
    public static String httpConnectionConfig = "";

    /**
     * The raw serverlist value. Only whether it is blank is checked in this class, and when it is
     * not, the ServerList manager reloads and supplies the domains.
     */
    public static String serverList = "";

    /**
     * JSON mapping that is handed to BasicAuthHttpApi.setDomainIpMapping after every load, and
     * after update when non-blank.
     */
    public static String domainIpMapping = "";
    
    /**
     *Online params 
     */
    public static String onlineParametersUrl = "http://config.video.video.example/api/parameters/custom";

    /**
     * weixintv host
     */
    public static String weixinTvDomain = "http://http.wxhw.video.example";


    /**
     * The default string param verifier.
     */
    public static DefaultVerifier stringCache = new DefaultVerifier();

    /**
     * The default json param verifier.
     */
    public static JsonVerifier jsonVerifier = new JsonVerifier();

    /**
     * The default integer param validator.
     */
    public static IntValidator intValidator = new IntValidator();

    /**
     * Created by the first call to either loader and reused afterwards. update relies on it being
     * set before a serverlist value arrives.
     */
    private static ServerList serverListManager;

    /**
     * Loads the server settings from the umeng online config.
     */
    public static void loadServerSettings(Context context) throws Exception {

        // Creates the manager once, so both loaders can run in either order without making a
        // second instance.
        if (serverListManager == null) {
            serverListManager = new ServerList(context);
        }

        // clientPort is read first because updateServerDomain, reached at the end of this method,
        // appends it to the server domain.
        clientPort = UmengConfig.getConfigString(context,
                "client_port", clientPort);
        gvodDomain = gvodDomain.replaceFirst(":\\d+", "").trim();
        updateChannelsUrl();
        onlineCustomChannels = UmengConfig.getConfigString(context,
                "online_custom_channels", onlineCustomChannels);
        alvilinSearchDomain = UmengConfig.getConfigString(context,
                "alvilin_search_domain", alvilinSearchDomain);

        forumPhotoUrl = UmengConfig.getConfigString(context,
                "forum_photo_url", forumPhotoUrl);
        serverTimeUrl = UmengConfig.getConfigString(context,
                "server_time_url", serverTimeUrl);
        cloudServer = UmengConfig.getConfigString(context,
                "cloud_server", cloudServer);
        liveTvCategory = UmengConfig.getConfigString(context,
                "live_tv_category", liveTvCategory);

        queryRegionUrl = UmengConfig.getConfigString(context,
                "query_region_url", queryRegionUrl);
        onlineParametersUrl = UmengConfig.getConfigString(context,
                "online_parameters_url", onlineParametersUrl);
        urlParseDomain = UmengConfig.getConfigString(context,
                "urlparse_domain", urlParseDomain);
        upgradeDomain = UmengConfig.getConfigString(context,
                "alvilin_upgrade_domain", upgradeDomain);
        weixinTvDomain = UmengConfig.getConfigString(context,
                "weixin_tv_domain", weixinTvDomain);
        // These three configs use null as their default instead of the current field, unlike the
        // URL keys around them.
        pluginConfig = UmengConfig.getConfigString(context,
                "v2_plugin_config", null);
        httpConnectionConfig = UmengConfig.getConfigString(context,
                "http_connection_config", null);
        serverList = UmengConfig.getConfigString(context,
                "serverlist", null);
        attestationDomain = UmengConfig.getConfigString(context,
                "attestation_domain", attestationDomain);
        domainIpMapping = UmengConfig.getConfigString(context,
                "domain_ip_mapping", domainIpMapping);
        // Pushed immediately so the HTTP layer resolves hosts with the mapping just read, even
        // when it equals the default.
        BasicAuthHttpApi.setDomainIpMapping(domainIpMapping);
        // A non-blank serverlist reloads the manager and swaps in its current list_server and
        // list_tv_epg domains. This path does not reset the groups first, unlike loadLocalSettings
        // and update.
        if (!StringUtil.isBlank(serverList)) {
            if (serverListManager != null) {
                serverListManager.loadFromRemote();
                String domain = serverListManager.getCurrentDomain("list_server");
                String epg = serverListManager.getCurrentDomain("list_tv_epg");
                updateServerDomain(domain, epg);
            }
        }
    }

    /**
     * Loads the server settings from the locally stored params.
     */
    public static void loadLocalSettings(Context context) throws Exception {

        if (serverListManager == null) {
            serverListManager = new ServerList(context);
        }
        // The same port strip and channelsUrl rebuild as the online loader, so a stored gvodDomain
        // port never reaches channelsUrl before updateServerDomain runs.
        clientPort = ParamsStore.getValidatedString(context,
                "client_port",
                clientPort, stringCache);
        gvodDomain = gvodDomain.replaceFirst(":\\d+", "").trim();
        updateChannelsUrl();
        alvilinSearchDomain = ParamsStore.getValidatedString(context,
                "alvilin_search_domain",
                alvilinSearchDomain, stringCache);
        onlineCustomChannels = ParamsStore.getValidatedString(context,
                "online_custom_channels",
                onlineCustomChannels, stringCache);
        forumPhotoUrl = ParamsStore.getValidatedString(context,
                "forum_photo_url",
                forumPhotoUrl, stringCache);
        serverTimeUrl = ParamsStore.getValidatedString(context,
                "server_time_url",
                serverTimeUrl, stringCache);
        cloudServer = ParamsStore.getValidatedString(context,
                "cloud_server",
                cloudServer, stringCache);
        liveTvCategory = ParamsStore.getValidatedString(context,
                "live_tv_category",
                liveTvCategory, stringCache);
        queryRegionUrl = ParamsStore.getValidatedString(context,
                "query_region_url",
                queryRegionUrl, stringCache);

        urlParseDomain = ParamsStore.getValidatedString(context,
                "urlparse_domain",
                urlParseDomain, stringCache);
        upgradeDomain = ParamsStore.getValidatedString(context,
                "alvilin_upgrade_domain",
                upgradeDomain, stringCache);
        weixinTvDomain = ParamsStore.getValidatedString(context,
                "weixin_tv_domain",
                weixinTvDomain, stringCache);
        onlineParametersUrl = ParamsStore.getValidatedString(context,
                "online_parameters_url", onlineParametersUrl, stringCache);
        pluginConfig = ParamsStore.getValidatedString(context,
                "v2_plugin_config", null, jsonVerifier);
        httpConnectionConfig = ParamsStore.getValidatedString(context,
                "http_connection_config", null, jsonVerifier);
        attestationDomain = ParamsStore.getValidatedString(context,
                "attestation_domain",
                attestationDomain, stringCache);

        domainIpMapping = ParamsStore.getValidatedString(context,
                "domain_ip_mapping", domainIpMapping, jsonVerifier);
        BasicAuthHttpApi.setDomainIpMapping(domainIpMapping);

        // serverList is read last, after clientPort and the other hosts, so updateServerDomain
        // sees the final clientPort.
        serverList = ParamsStore.getValidatedString(context, "serverlist", null, jsonVerifier);
        if (!StringUtil.isBlank(serverList)) {
            if (serverListManager != null) {
                serverListManager.loadFromRemote();
                // Groups are reset after the reload and before the current domains are queried, so
                // the domains reported come from the freshly reset groups.
                serverListManager.resetAllGroups();
                String domain = serverListManager.getCurrentDomain("list_server");
                String epg = serverListManager.getCurrentDomain("list_tv_epg");
                LogUtil.log("HttpSetting", "domain = " + domain + "epg = " + epg);
                updateServerDomain(domain, epg);
            }
        }

    }

    /**
     * Applies a fetched string map, where non-blank values replace fields and blank ones keep the
     * current value. Locals shadow the static fields, hence the HttpSettings. qualifier.
     * clientPort must come before the serverlist step, because updateServerDomain appends it.
     */
    public static void update(Map<String, String> params) {
        String clientPort = params.get("client_port");
        if (!StringUtil.isBlank(clientPort)) {
            HttpSettings.clientPort = clientPort;
        }
        updateChannelsUrl();
        String onlineCustomChannels = params.get("online_custom_channels");
        if (!StringUtil.isBlank(onlineCustomChannels)) {
            HttpSettings.onlineCustomChannels = onlineCustomChannels;
        }
        String cloudServer = params.get("cloud_server");
        if (!StringUtil.isBlank(cloudServer)) {
            HttpSettings.cloudServer = cloudServer;
        }
        String liveTvCategory = params.get("live_tv_category");
        if (!StringUtil.isBlank(liveTvCategory)) {
            HttpSettings.liveTvCategory = liveTvCategory;
        }
        String queryRegionUrl = params.get("query_region_url");
        if (!StringUtil.isBlank(queryRegionUrl)) {
            HttpSettings.queryRegionUrl = queryRegionUrl;
        }
        String urlParseDomain = params.get("urlparse_domain");
        if (!StringUtil.isBlank(urlParseDomain)) {
            HttpSettings.urlParseDomain = urlParseDomain;
        }
        String upgradeDomain = params.get("alvilin_upgrade_domain");
        if (!StringUtil.isBlank(upgradeDomain)) {
            HttpSettings.upgradeDomain = upgradeDomain;
        }
        String weixinTvDomain = params.get("weixin_tv_domain");
        if (!StringUtil.isBlank(weixinTvDomain)) {
            HttpSettings.weixinTvDomain = weixinTvDomain;
        }
        String pluginConfig = params.get("v2_plugin_config");
        if (!StringUtil.isBlank(pluginConfig)) {
            HttpSettings.pluginConfig = pluginConfig;
        }
        String httpConnectionConfig = params.get("http_connection_config");
        if (!StringUtil.isBlank(httpConnectionConfig)) {
            HttpSettings.httpConnectionConfig = httpConnectionConfig;
        }
        // A new serverlist reloads the ServerList, resets its groups and routes the list_server
        // and list_tv_epg domains through updateServerDomain. serverListManager must already exist
        // from one of the loaders.
        String serverList = params.get("serverlist");
        if (!StringUtil.isBlank(serverList)) {
            HttpSettings.serverList = serverList;
            serverListManager.loadFromRemote();
            serverListManager.resetAllGroups();
            String domain = serverListManager.getCurrentDomain("list_server");
            String epg = serverListManager.getCurrentDomain("list_tv_epg");
            LogUtil.log("HttpSetting", "domain = " + domain + "epg = " + epg);
            updateServerDomain(domain, epg);
        }
        String attestationDomain = params.get("attestation_domain");
        if (!StringUtil.isBlank(attestationDomain)) {
            HttpSettings.attestationDomain = attestationDomain;
        }
        String domainIpMapping = params.get("domain_ip_mapping");
        // The mapping is stored and forwarded together, so BasicAuthHttpApi and domainIpMapping
        // stay in step.
        if (!StringUtil.isBlank(domainIpMapping)) {
            HttpSettings.domainIpMapping = domainIpMapping;
            BasicAuthHttpApi.setDomainIpMapping(domainIpMapping);
        }
    }

    /** Replaces the port of the server domain with the client port and updates the epg url. */
    public static void updateServerDomain(String serverDomain, String epgDomain) {
        String clientPort = HttpSettings.clientPort;
        if (!StringUtil.isBlank(serverDomain) && !StringUtil.isBlank(clientPort)) {
            HttpSettings.gvodDomain = serverDomain.replaceFirst(":\\d+", "").trim() + clientPort;
            VideoHttpApi.getInstance().setBaseUrl(gvodDomain);
            updateChannelsUrl();
        }
        if (!StringUtil.isBlank(epgDomain)) {
            HttpSettings.epgUrl = epgDomain;
        }
    }

    private final static void updateChannelsUrl() {
        String domain = gvodDomain;
        StringBuilder url = AppSettings.withHttpPrefix(domain);
        if (!domain.endsWith("/")) {
            url.append("/");
        }
        url.append("api/channels");
        HttpSettings.channelsUrl = url.toString();

    }

    /**
     * Parses pluginConfig as a flat string map with Gson, and a non-blank domain replaces
     * pluginDomain. Input that is not a flat JSON object makes Gson throw, and the outer catch
     * leaves all three plugin fields unchanged. Each loop duration has its own try, so a bad clean
     * value cannot block the update value.
     */
    public static void parsePluginConfig() {
        String jsonString = HttpSettings.pluginConfig;
        LogUtil.log("HttpSetting", "V2_PLUGIN_CONFIG_JSON = " + pluginConfig);
        try {
            if (!StringUtil.isBlank(jsonString)) {
                Gson gson = new Gson();
                Type type = new TypeToken<Map<String, String>>() {
                }.getType();
                Map<String, String> plugin = gson.fromJson(jsonString, type);
                String domain = plugin.get("domain");
                if (!StringUtil.isBlank(domain)) {
                    HttpSettings.pluginDomain = domain;
                    LogUtil.log("HttpSetting", "plugin domain :" + domain);
                }
                try {
                    int pluginCleanLoopDuration = HttpSettings.pluginCleanLoopDuration;
                    String plugin_clean_loop_duration = plugin.get("plugin_clean_loop_duration");
                    if (!StringUtil.isBlank(plugin_clean_loop_duration)) {
                        pluginCleanLoopDuration = Integer.parseInt(plugin_clean_loop_duration);
                        LogUtil.log("HttpSetting", "plugin_clean_loop_duration :" + pluginCleanLoopDuration);
                        // A duration is accepted only if it parses and is above zero. For example,
                        // "0" or "-5" leaves the 30 * 60 * 1000 = 1,800,000 ms default in place,
                        // while "600000" sets ten minutes.
                        if (pluginCleanLoopDuration > 0) {
                            HttpSettings.pluginCleanLoopDuration = pluginCleanLoopDuration;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                try {
                    int pluginUpdateLoopDuration = HttpSettings.pluginUpdateLoopDuration;
                    String plugin_update_loop_duration = plugin.get("plugin_update_loop_duration");
                    if (!StringUtil.isBlank(plugin_update_loop_duration)) {
                        // Same rule as the clean duration: non-numeric text throws
                        // NumberFormatException into the catch below, leaving
                        // pluginUpdateLoopDuration as it was.
                        pluginUpdateLoopDuration = Integer.parseInt(plugin_update_loop_duration);
                        LogUtil.log("HttpSetting", "plugin_update_loop_duration :" + pluginUpdateLoopDuration);
                        if (pluginUpdateLoopDuration > 0) {
                            HttpSettings.pluginUpdateLoopDuration = pluginUpdateLoopDuration;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
