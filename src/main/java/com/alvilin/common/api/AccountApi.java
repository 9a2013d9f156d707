/*
 * Talks to two remote services for this device: an account server reached through
 * HttpSettings.onlineCustomChannels and a Weixin server reached through
 * HttpSettings.weixinTvDomain. The device id is read from the system setting "doule.deviceid.uuid"
 * and cached in a static field. When it is missing, an id is requested from the register endpoint
 * using MAC addresses and Build fields, then written back. Most calls build a GET URL, fetch it
 * through HttpBaseApi, parse the JSON and then write or clear keys in Settings.System. Most parse
 * and network failures are printed and returned as an empty string, false, null or -1.
 */
package com.alvilin.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.alvilin.account.SslToken;
import com.alvilin.common.Launcher;
import com.alvilin.common.api.http.BasicAuthHttpApi;
import com.alvilin.common.api.http.HttpClientUtils;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.entity.livetv.Channel;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.weixindb.WeixinDataStore;
import com.alvilin.weixin.data.WeixinChatDatas;
import com.alvilin.weixin.data.WeixinUser;
import com.alvilin.weixin.weixinphoto.data.WeixinMediaData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static. The only state the class holds itself is the cached device id; the
 * account and Weixin binding state lives in Settings.System keys.
 */
public final class AccountApi {
    /**
     * Filled lazily by getDeviceId from Settings and overwritten by getUuidFromServer whenever
     * registration returns a non-blank id.
     */
    private static String deviceId;

    /**
     * Returns -1 when no device id can be stored or obtained. Returns 1 only when the prebind
     * reply has code 1 but carries no user info that saveUserInfo could store. Every other path,
     * including parse failures, returns 0.
     */
    public static final int checkDeviceId(Context context) {
        String newDeviceId = Settings.System.getString(context.getContentResolver(), "doule.deviceid.uuid");

        boolean isValidUUid = !StringUtil.isBlank(newDeviceId) && !Pattern.compile("<.+>").matcher(newDeviceId).find();

        String deviceIdParams = "";
        if (isValidUUid) {
            deviceIdParams = "deviceId=" + newDeviceId;
        } else {
            // This local variable hides the static field. On success, getUuidFromServer has
            // already written the new id to Settings and to the field.
            String deviceId = getUuidFromServer(context);
            if (!StringUtil.isBlank(deviceId)) {
                deviceIdParams = "deviceId=" + deviceId;
            }
        }
        if (StringUtil.isBlank(deviceIdParams)) {
            return -1;
        }
        // The id is sent as a raw query parameter; buildUrl does no URL encoding.
        String url = buildUrl("/api/checkDeviceId?", deviceIdParams);
        String json = HttpBaseApi.fetchString(url);
        if (!StringUtil.isBlank(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // A reply missing "code" or "description" throws here. The exception is caught
                // below and the method returns 0.
                int code = jsonObject.getInt("code");
                String description = jsonObject.getString("description");
                // On code -1 the stored account keys are wiped and a fresh id is registered and
                // stored. The result is still 0, and this call makes no further check with the new
                // id.
                if (code == -1) {
                    Log.w("AccountApi", "checkUuid result: " + description);
                    clearLocalAccount(context);
                    getUuidFromServer(context);
                } else {
                    Log.v("AccountApi", "checkUuid result: " + description);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A blank checkDeviceId reply leads to the prebind request only when
            // AppSettings.reservedString is set and no user name is stored yet.
            if (!StringUtil.isBlank(AppSettings.reservedString) && !isBoundWithServer(context)) {
                url = buildUrl("/api/prebind?", deviceIdParams + "&usrID=" + AppSettings.reservedString);
                String result = HttpBaseApi.fetchString(url);
                // If saveUserInfo stored a user, the method falls through to 0. Otherwise the raw
                // reply is parsed once more just to read its code.
                if (!saveUserInfo(context, result)) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        if (jsonObj.getInt("code") == 1) {
                            return 1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return 0;
    }

    /**
     * 向服务器获取uuid同时保存到uuid并返回
     *
     * @return uuid
     */
    public static String getUuidFromServer(Context context) {
        // Starts as "", so a blank reply, a failed parse or a reply without "deviceId" all return
        // "".
        String deviceId = "";
        try {
            // The register query is the output of getDeviceInfo after "api=2&", for example
            // "api=2&eth-mac=<mac>&device=<DEVICE>&product=<PRODUCT>".
            String url = buildUrl("/api/register?api=2&", getDeviceInfo());
            String response = HttpBaseApi.fetchString(url);
            LogUtil.launchVerbose("AccountApi", "getUuidFromServer response:" + response);
            if (StringUtil.isBlank(response)) {
                return deviceId;
            }
            JSONObject resultObj = new JSONObject(response);
            // optString yields "" when the key is absent, so the blank check below also covers a
            // missing field.
            deviceId = resultObj.optString("deviceId");
            // Only a non-blank id is persisted. Both the setting and the static field are updated,
            // so getDeviceId returns it without reading Settings again.
            if (!StringUtil.isBlank(deviceId)) {
                Settings.System.putString(context.getContentResolver(), "doule.deviceid.uuid", deviceId);
                AccountApi.deviceId = deviceId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceId;
    }


    /**
     * 获取pin码，需要服务器返回pin码和超时时间，返回的结果是字串 “pin,timeout”
     *
     * @return 如果服务器返回错误，返回空串，否则返回字串 “pin,timeout"
     */
    public static String getPinCode(Context context) {
        // getDeviceParams may register a new id first. If it still yields "", no request is made
        // and "" is returned.
        String deviceIdParam = getDeviceParams(context);
        String pinAndTime = "";

        if (!StringUtil.isBlank(deviceIdParam)) {
            String url = buildUrl("/api/getCode?", deviceIdParam);
            String result = HttpBaseApi.fetchString(url);
            if (!StringUtil.isBlank(result)) {
                try {
                    JSONObject resultObj = new JSONObject(result);
                    // Both fields must parse before pinAndTime is assigned. For example, code
                    // "4821" and time 300 give "4821,300"; a missing field leaves "".
                    String pin = resultObj.getString("code");
                    int timeout = resultObj.getInt("time");
                    Log.v("AccountApi", "get pincode from server is: " + pin + ", timeout is: " + timeout);
                    pinAndTime = pin + "," + timeout;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return pinAndTime;
    }

    /**
     * Returns true only when the checkBind reply holds a non-blank user name and id that
     * saveUserInfo stored. A blank reply or the literal "false" yields false.
     */
    public static boolean checkBind(Context context) {
        boolean result = false;
        String deviceIdParam = getDeviceParams(context);
        if (!StringUtil.isBlank(deviceIdParam)) {
            String url = buildUrl("/api/checkBind?", deviceIdParam);
            String response = HttpBaseApi.fetchString(url);
            Log.v("AccountApi", "get bind status from server is: " + response);
            result = saveUserInfo(context, response);
        }
        return result;
    }

    /**
     * 返回 true 表示本地未绑定，或服务器端已解绑（此时清除本地账号）
     */
    public static boolean checkBindStatus(Context context) {
        // The server is asked only when a user name is stored locally. A device that is not bound
        // returns true straight away.
        if (isBoundWithServer(context)) {
            String deviceIdParam = getDeviceParams(context);
            // Without a device id the server state cannot be confirmed, so false is returned and
            // the local account is kept.
            if (StringUtil.isBlank(deviceIdParam)) return false;

            String url = buildUrl("/api/checkBind?", deviceIdParam);
            String response = HttpBaseApi.fetchString(url);
            Log.v("AccountApi", "check bind status from server is: " + response);
            // Only the exact body "false" counts as unbound on the server. A blank reply or any
            // other body, such as user JSON, keeps the local account and returns false.
            if (StringUtil.isBlank(response) || !response.equals("false")) {
                return false;
            }
            Log.v("AccountApi", "already unbind account on server side");
            clearLocalAccount(context);
        }
        return true;
    }

    public static boolean unbindAccount(Context context) {
        boolean isUnbindOk = false;
        String deviceIdParam = getDeviceParams(context);
        if (!StringUtil.isBlank(deviceIdParam)) {
            String url = buildUrl("/api/unbind?", deviceIdParam);
            String response = HttpBaseApi.fetchString(url);
            Log.v("AccountApi", "get unbind status from server is: " + response);
            // Only the exact body "true" counts as success. Only then are the local account keys
            // cleared.
            if (response != null && response.equals("true")) {
                isUnbindOk = true;
                clearLocalAccount(context);
            }
        }
        return isUnbindOk;
    }

    /**
     * 向服务器上报数据.
     */
    public static String reportData(Context context, String jsonString) {
        String result = "";
        String deviceIdParam = getDeviceParams(context);
        if (!StringUtil.isBlank(deviceIdParam)) {
            // The JSON body is sent to /api/report with the device id in the query. Without an id
            // nothing is posted and "" is returned.
            String url = buildUrl("/api/report?", deviceIdParam);
            result = postJson(url, jsonString);
        }
        return result;
    }

    /**
     * 上报通用json到服务器
     */
    public static String postJson(String url, String jsonString) {
        // A new client is created on each call, and the response stream is closed in finally.
        DefaultHttpClient client = HttpClientUtils.newHttpClient();
        InputStream is = null;
        try {
            HttpPost httpPost = HttpClientUtils.buildPost(url);
            StringEntity stringEntity = new StringEntity(jsonString, "UTF-8");
            stringEntity.setContentType("application/json");
            httpPost.setEntity(stringEntity);
            // Sending goes through BasicAuthHttpApi.executeWithFallback rather than client.execute
            // directly.
            HttpResponse response = BasicAuthHttpApi.executeWithFallback(httpPost, client);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only HTTP 200 yields a body, read into a string by StringUtil.readLines.
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                is = HttpClientUtils.getContentStream(entity);
                Log.v("AccountApi", "post string to server success");
                return StringUtil.readLines(is);
            } else if (statusCode == HttpStatus.SC_FORBIDDEN) {
                // A 403 entity is handed to SslToken.handleErrorResponse. Other status codes
                // consume the entity so the connection is released, then fall through to "".
                SslToken.handleErrorResponse(response.getEntity());
            } else {
                response.getEntity().consumeContent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(is);
        }
        // Reached after any non-200 status or exception. An empty 200 body and a failure both end
        // up as a blank result for callers.
        Log.v("AccountApi", "post string to server failed");
        return "";
    }

    /**
     * Blanks the user name and id, which makes isBoundWithServer false. Also clears the custom
     * channel and category sequences and broadcasts the delete action, which only receivers
     * holding Launcher.BROADCAST_PERMISSION receive.
     */
    private static void clearLocalAccount(Context context) {
        Settings.System.putString(context.getContentResolver(), "doule_usrName", "");
        Settings.System.putString(context.getContentResolver(), "doule_usrID", "");
        SystemUtil.putSystemSetting(context, "doule_custom_channel_sequence", "");
        SystemUtil.putSystemSetting(context, "doule_custom_category_sequence", "");
        // Note that saveUserInfo calls this before it writes new user values, so re-saving the
        // same user also sends this broadcast.
        context.sendBroadcast(new Intent("intent.action.tv.DELETE_CUSTOM_CHANNEL"),
                Launcher.BROADCAST_PERMISSION);
    }

    /**
     * Binding is judged only from the stored user name; the stored user id is not checked.
     */
    public static boolean isBoundWithServer(Context context) {
        if (!StringUtil.isBlank(getUserName(context))) {
            Log.v("AccountApi", "already bind with server");
            return true;
        } else {
            Log.v("AccountApi", "not bind with server yet");
            return false;
        }
    }

    /**
     * Returns "deviceId=<id>" or "". Every account call uses "" as the signal to skip its request.
     */
    public static String getDeviceParams(Context context) {
        String deviceIdParam = "";
        String uuid = getDeviceId(context);
        if (StringUtil.isBlank(uuid)) {
            // With no cached or stored id, a device for which AbsMediaPlayer.isWeboxDevice() is
            // true never registers. It gets "", so the dependent requests are skipped.
            if (!AbsMediaPlayer.isWeboxDevice()) {
                uuid = getUuidFromServer(context);
                if (!StringUtil.isBlank(uuid)) {
                    deviceIdParam = "deviceId=" + uuid;
                }
            }
        } else {
            deviceIdParam = "deviceId=" + uuid;
        }
        return deviceIdParam;
    }

    public static String getDeviceId(Context context) {
        // Settings is read only while the cache is blank, so a device without an id reads the
        // setting again on every call. With a null context the cached value, possibly null, is
        // returned.
        if (StringUtil.isBlank(deviceId)) {
            if (context != null)
                deviceId = Settings.System.getString(context.getContentResolver(), "doule.deviceid.uuid");
        }
        return deviceId;
    }

    public static String getUserName(Context context) {
        return Settings.System.getString(context.getContentResolver(), "doule_usrName");
    }

    /**
     * Built from HttpSettings.onlineCustomChannels directly instead of buildUrl. The result is ""
     * when there is no device id, and callers must check for that before fetching.
     */
    public static String getCategoryUrl(Context context) {
        String url = "";
        String deviceIdParam = getDeviceParams(context);
        if (!StringUtil.isBlank(deviceIdParam)) {
            url = HttpSettings.onlineCustomChannels + "/api/category" + "?" + deviceIdParam;
        }
        return url;
    }

    /**
     * Same pattern as getCategoryUrl, with api=3 placed before the device id parameter.
     */
    public static String getChannelsUrl(Context context) {
        String url = "";
        String deviceIdParam = getDeviceParams(context);
        if (!StringUtil.isBlank(deviceIdParam)) {
            url = HttpSettings.onlineCustomChannels + "/api/channels?api=3&" + deviceIdParam;
        }
        return url;
    }

    /**
     * Produces "eth-mac=<mac>&wifi-mac=<mac>&device=<DEVICE>&product=<PRODUCT>". MAC entries
     * follow HashMap order, so they are not in a fixed order. Each eth* or wlan* interface adds
     * its own pair.
     */
    public static String getDeviceInfo() {
        StringBuilder deviceinfo = new StringBuilder();
        HashMap<String, String> macs = getMacAddresses();
        Set<String> keys = macs.keySet();
        for (String key : keys) {
            if (key.startsWith("eth")) {
                deviceinfo.append("eth-mac=" + macs.get(key) + "&");
            } else if (key.startsWith("wlan")) {
                deviceinfo.append("wifi-mac=" + macs.get(key) + "&");
            }
        }
        deviceinfo.append("device=" + Build.DEVICE + "&");
        deviceinfo.append("product=" + Build.PRODUCT);
        // Values go into the query unencoded, so spaces are replaced: a product "tv box" becomes
        // "tv_box". This applies to the MAC parts too.
        String infoStr = deviceinfo.toString().replace(" ", "_");
        Log.v("AccountApi", "get device info is: " + infoStr);
        return infoStr;
    }

    public static int uploadLogFile(String fileName, String deviceId, int totalFileNumber, long uploadTime) {
        String url = HttpSettings.logcatUrl;
        int responseCode = -1;
        // Joins the base URL and path with exactly one slash: a base ending in "/" gets
        // "log/upload", any other base gets "/log/upload".
        if (url.endsWith("/")) {
            url += "log/upload";
        } else {
            url += "/log/upload";
        }
        HttpClient httpClient = new DefaultHttpClient();
        // 设置连接超时、Socket 超时和协议版本
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
        httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpPost httpPost = new HttpPost(url);
        File file = new File(fileName);
        // File.length() is 0 for a missing file. A missing file then fails when the multipart body
        // is sent, and that exception is caught below as -1.
        LogUtil.verbose("AccountApi", "file size = " + file.length());
        FileBody fileBody = new FileBody(file);
        HttpEntity responseEntity = null;
        try {
            // 添加请求参数
            MultipartEntity entity = new MultipartEntity();
            entity.addPart("deviceId", new StringBody(deviceId));
            entity.addPart("model", new StringBody(Build.MODEL));
            entity.addPart("versionCode", new StringBody(Launcher.versionCodeText));
            entity.addPart("totalFileNumber", new StringBody(String.valueOf(totalFileNumber)));
            entity.addPart("uploadTime", new StringBody(String.valueOf(uploadTime)));
            entity.addPart("file", fileBody);
            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost);
            responseEntity = response.getEntity();
            if (responseEntity != null) {
                String responseStr = EntityUtils.toString(responseEntity, "utf-8");
                LogUtil.launchVerbose("AccountApi", "postLogFile response == " + responseStr);
                JSONObject resultObj = new JSONObject(responseStr);
                // The result is the server's "code" field. A reply without it, or non-JSON text,
                // throws and becomes -1.
                responseCode = resultObj.getInt("code");
            } else {
                responseCode = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseCode = -1;
        }
        // Cleanup runs after both success and failure. The entity is consumed and the per-call
        // client's connection manager is shut down.
        try {
            if (responseEntity != null) {
                responseEntity.consumeContent();
            }
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseCode;
    }

    /**
     * Plain concatenation with no encoding. The prefix carries the path and "?", and the query
     * carries "name=value" pairs.
     */
    private static String buildUrl(String apiPrefix, String query) {
        return HttpSettings.onlineCustomChannels + apiPrefix + query;
    }

    /**
     * Same as buildUrl but on the Weixin domain. unbindWeixin passes the "?" in the query argument
     * instead of the prefix.
     */
    private static String buildWeixinUrl(String apiPrefix, String query) {
        return HttpSettings.weixinTvDomain + apiPrefix + query;
    }

    private static boolean saveUserInfo(Context context, String response) {
        // A blank reply or the literal "false" means no user info, so nothing is written.
        if (StringUtil.isBlank(response) || response.equals("false")) return false;

        try {
            JSONObject resultObj = new JSONObject(response);
            // getString throws when either key is missing. The exception is caught below and the
            // method returns false.
            String userName = resultObj.getString("doule_usrName");
            String userId = resultObj.getString("doule_usrID");
            if (!StringUtil.isBlank(userName) && !StringUtil.isBlank(userId)) {
                // Old account data and custom sequences are cleared first. Only after that are the
                // new name and id stored.
                clearLocalAccount(context);
                Settings.System.putString(context.getContentResolver(), "doule_usrName", userName);
                Settings.System.putString(context.getContentResolver(), "doule_usrID", userId);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Keys are interface display names such as "wlan0" or "eth0". The MAC text is read from
     * /sys/class/net/<name>/address rather than from the NetworkInterface object.
     */
    public static HashMap<String, String> getMacAddresses() {
        HashMap<String, String> tempMap = new HashMap<String, String>();
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                String name = ni.getDisplayName();
                // Interfaces with other names are skipped, so callers only ever see eth* and wlan*
                // keys.
                if (name.startsWith("wlan") || name.startsWith("eth")) {
                    String macPath = "/sys/class/net/" + name + "/address";
                    File macFile = new File(macPath);
                    String macInfo = StringUtil.readTextFile(macFile);
                    // An empty address file is left out of the map.
                    if (!macInfo.equals("")) {
                        LogUtil.launchVerbose("AccountApi", "get mac address: " + macInfo);
                        tempMap.put(name, macInfo);
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempMap;
    }

    /**
     * Weixin
     */
    public static String getWeixinQrcode(Context context) {
        // Cache first: the QR value stored under "doule_weixinQrcode" is returned if present.
        // Nothing in this class clears that cache.
        String qrcode = getWeixinQrcodeCache(context);
        if (StringUtil.isBlank(qrcode)) {
            qrcode = fetchWeixinQrcode(context);
            // Only a non-blank fetched value is cached, so a failed fetch is retried on the next
            // call.
            if (!StringUtil.isBlank(qrcode)) {
                Settings.System.putString(context.getContentResolver(), "doule_weixinQrcode", qrcode);
            }
        }
        return qrcode;
    }

    private static String fetchWeixinQrcode(Context context) {
        String deviceId = getDeviceId(context);
        String url;
        StringBuilder params = new StringBuilder();
        HashMap<String, String> macMap = getMacAddresses();
        Set<String> keys = macMap.keySet();
        for (String key : keys) {
            // Colons are stripped from each MAC, for example "0a:1b" becomes "0a1b". Every pair
            // starts with "&" because the id comes first in the query.
            if (key.startsWith("eth")) {
                String mac = macMap.get(key);
                if (!StringUtil.isBlank(mac)) {
                    params.append("&eth_mac=").append(mac.replace(":", ""));
                }
            } else if (key.startsWith("wlan")) {
                String mac = macMap.get(key);
                if (!StringUtil.isBlank(mac)) {
                    params.append("&wifi_mac=").append(mac.replace(":", ""));
                }
            }
        }
        url = buildWeixinUrl("/api_cli/get_qr?", "id=" + deviceId + params.toString());
        LogUtil.launchVerbose("AccountApi", "getOnlineWeixinQR url = " + url);
        String data = null;

        String result = HttpBaseApi.fetchString(url);
        LogUtil.launchVerbose("AccountApi", "getOnlineWeixinQR result = " + result);
        if (!StringUtil.isBlank(result)) {
            try {
                JSONObject jsonResult = new JSONObject(result);
                // optInt gives 0 when "err" is missing, so a reply without that field counts as
                // success.
                int err = jsonResult.optInt("err");
                if (err == 0) {
                    data = jsonResult.optString("data");
                    // null stands for every failure here, including a blank "data" value.
                    if (StringUtil.isBlank(data)) {
                        data = null;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    public static boolean checkWeixinBindState(Context context, boolean warning, boolean cache) {
        String deviceId = getDeviceId(context);
        String url = buildWeixinUrl("/api_cli/get_stat?", "id=" + deviceId + "&force=false");
        LogUtil.launchVerbose("AccountApi", "checkWeixinBindState url = " + url);
        boolean checked = false;
        String result;
        // The cache flag chooses HttpBaseApi.fetchCached over a fresh fetch. Both results are
        // parsed the same way.
        if (cache) {
            result = HttpBaseApi.fetchCached(url);
            LogUtil.launchVerbose("AccountApi", "checkWeixinBindState result hasCache= " + result);
        } else {
            result = HttpBaseApi.fetchString(url);
            LogUtil.launchVerbose("AccountApi", "checkWeixinBindState result noCache= " + result);
        }
        if (!StringUtil.isBlank(result)) {
            try {
                JSONObject jsonResult = new JSONObject(result);
                String msg = jsonResult.optString("msg");
                // optBoolean is false when "data" is absent or not a boolean.
                checked = jsonResult.optBoolean("data");
                // Only a "no-error" msg gives a real answer. On that path the device id is stored
                // as the bind id when warning is false and data is true, and the bind id is never
                // cleared, even when data is false.
                if (msg != null && msg.equals("no-error")) {
                    if (!warning && checked) {
                        setWeixinBindId(context, deviceId);
                    }
                    return checked;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // When warning is true, a blank reply, an unparseable reply or any other msg clears
            // the stored bind id, so isBoundWeixin then reports false. The result on these paths
            // is false.
            if (warning) {
                setWeixinBindId(context, "");
            }
        } else if (warning) {
            setWeixinBindId(context, "");
        }
        return false;
    }

    private static boolean setWeixinBindId(Context context, String id) {
        // Returns whether Settings accepted the write. checkWeixinBindState ignores it.
        return Settings.System.putString(context.getContentResolver(), "doule_weixinBindId", id);
    }

    public static String getWeixinQrcodeCache(Context context) {
        return Settings.System.getString(context.getContentResolver(), "doule_weixinQrcode");
    }

    public static boolean unbindWeixin(Context context, String openId) {
        String deviceId = getDeviceId(context);
        // The "?" sits in the query argument here. The openid is appended without URL encoding.
        String url = buildWeixinUrl("/api_cli/compel_unbind", "?id=" + deviceId + "&openid=" + openId);

        String result = HttpBaseApi.fetchString(url);
        LogUtil.launchVerbose("AccountApi", "unbindWeixin~~~  result = " + result);
        if (!StringUtil.isBlank(result)) {
            try {
                JSONObject jsonResult = new JSONObject(result);
                // Success is read from "data" alone; "err" is not checked for this call.
                return jsonResult.optBoolean("data");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * An act of 0 sends only id, status and category_id. Any other act with a bookmark also sends
     * the programme fields.
     */
    public static boolean uploadBookmark(Context context, int act, Bookmark bookmark) {
        StringBuilder params = new StringBuilder();
        params.append("id=").append(getDeviceId(context)).append("&status=").append(act);
        // category_id falls back to 1 when bookmark is null or categoryId is 0.
        if (bookmark != null && bookmark.categoryId != 0) {
            params.append("&category_id=").append(bookmark.categoryId);
        } else {
            params.append("&category_id=1");
        }
        if (bookmark != null && act != 0) {
            params.append("&pid=").append(bookmark.programId).
                    append("&length=");
            // duration equal to 0 sends -2 for both length and offset. Otherwise duration and
            // lastPosition are integer-divided by 1000, e.g. 125500 and 30999 give length=125 and
            // offset=30.
            if (bookmark.duration == 0) {
                params.append("-2&offset=-2");
            } else {
                params.append(bookmark.duration / 1000).append("&offset=").
                        append(bookmark.lastPosition / 1000);
            }
            // The single-argument URLEncoder.encode uses the platform default charset. A null
            // description, imageUrl or title throws out of this method.
            params.append("&index=").append(bookmark.episodeIndex).
                    append("&decription=").append(URLEncoder.encode(bookmark.description)).
                    append("&img_url=").append(URLEncoder.encode(bookmark.imageUrl)).
                    append("&title=").append(URLEncoder.encode(bookmark.title));
        }
        String url = buildWeixinUrl("/api_cli/set_act?", params.toString());
        LogUtil.launchVerbose("AccountApi", "uploadDataToWeixin url = " + url);

        // At most two requests. The second is sent only when the first reply is blank. Any
        // non-blank reply ends the loop after one parse, even with non-zero err or bad JSON, and
        // that gives false.
        for (int i = 0; i < 2; i++) {
            String result = HttpBaseApi.fetchString(url);
            LogUtil.launchVerbose("WeixinManager", "uploadDataToWeixin  result = " + result);

            if (StringUtil.isBlank(result)) continue;

            try {
                JSONObject jsonResult = new JSONObject(result);
                int err = jsonResult.optInt("err");
                boolean resultCode = jsonResult.optBoolean("data");
                if (err == 0) {
                    return resultCode;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            break;
        }
        return false;
    }

    public static boolean uploadChannel(Context context, int act, Channel channel) {
        StringBuilder params = new StringBuilder();
        // Channels always use category_id 0. With a channel and a non-zero act, length and offset
        // are fixed at -1 and the title is URL-encoded.
        params.append("id=").append(getDeviceId(context)).append("&status=").append(act).
                append("&category_id=").append("0");
        if (channel != null && act != 0) {
            params.append("&pid=").append(channel.channelId).
                    append("&title=").append(URLEncoder.encode(channel.name)).
                    append("&length=").append("-1").append("&offset=").append("-1");
        }
        String url = buildWeixinUrl("/api_cli/set_act?", params.toString());
        LogUtil.launchVerbose("AccountApi", "uploadDataToWeixin  url = " + url);

        // Unlike uploadBookmark, a blank reply is not retried.
        String result = HttpBaseApi.fetchString(url);
        LogUtil.launchVerbose("AccountApi", "uploadDataToWeixin  result = " + result);
        boolean resultCode = false;
        if (!StringUtil.isBlank(result)) {
            try {
                JSONObject jsonResult = new JSONObject(result);
                int err = jsonResult.optInt("err");
                resultCode = jsonResult.optBoolean("data");
                if (err == 0) {
                    return resultCode;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static void updateWeixinUsers(Context context) {
        String url = buildWeixinUrl("/api_cli/get_users?", "id=" + getDeviceId(context));
        LogUtil.launchVerbose("AccountApi", "updataWeixinUsers  url = " + url);
        String result = HttpBaseApi.fetchString(url);
        LogUtil.launchVerbose("AccountApi", "updataWeixinUsers  result = " + result);
        if (!StringUtil.isBlank(result)) {
            try {
                JSONObject jsonResult = new JSONObject(result);
                int err = jsonResult.optInt("err");
                // When err is 0 the user list is rebuilt from "data". Every entry gets bindStatus
                // 1, and a missing array syncs an empty list.
                if (err == 0) {
                    JSONArray result_array = jsonResult.optJSONArray("data");
                    ArrayList<WeixinUser> weixinUsersList = new ArrayList<WeixinUser>();
                    if (result_array != null) {
                        for (int i = 0; i < result_array.length(); i++) {
                            // A null entry in the array causes a NullPointerException here. It is
                            // caught, and the whole sync is skipped.
                            JSONObject user_obj = result_array.optJSONObject(i);
                            WeixinUser user = new WeixinUser();
                            user.openId = user_obj.optString("openid");
                            user.nickName = user_obj.optString("nickname");
                            user.iconUrl = user_obj.optString("headimgurl");
                            user.bindStatus = 1;
                            weixinUsersList.add(user);
                        }
                    }
                    WeixinDataStore weixinDataStore = WeixinDataStore.getInstance(context);
                    weixinDataStore.syncUsers(weixinUsersList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the same reply as updateWeixinUsers and also returns the list. It returns null for a
     * blank reply, a non-zero err or any exception.
     */
    public static ArrayList<WeixinUser> getWeixinUsers(Context context) {
        ArrayList<WeixinUser> weixinUsersList = null;
        String url = buildWeixinUrl("/api_cli/get_users?", "id=" + getDeviceId(context));
        String result = HttpBaseApi.fetchString(url);
        LogUtil.launchVerbose("AccountApi", "getWeixinUsers  result =  " + result);
        if (!StringUtil.isBlank(result)) {
            try {
                JSONObject jsonResult = new JSONObject(result);
                int err = jsonResult.optInt("err");
                if (err == 0) {
                    JSONArray result_array = jsonResult.optJSONArray("data");
                    ArrayList<WeixinUser> users = new ArrayList<WeixinUser>();
                    if (result_array != null) {
                        for (int i = 0; i < result_array.length(); i++) {
                            JSONObject user_obj = result_array.optJSONObject(i);
                            WeixinUser user = new WeixinUser();
                            user.openId = user_obj.optString("openid");
                            user.nickName = user_obj.optString("nickname");
                            user.iconUrl = user_obj.optString("headimgurl");
                            user.bindStatus = 1;
                            users.add(user);
                        }
                    }
                    WeixinDataStore weixinDataStore = WeixinDataStore.getInstance(context);
                    weixinDataStore.syncUsers(users);
                    // Assigned only after syncUsers returns, so a sync failure also yields null.
                    weixinUsersList = users;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return weixinUsersList;
    }

    public static ArrayList<WeixinMediaData> getWeixinMedia(Context context) {
        ArrayList<WeixinMediaData> weixinMedias = null;
        String url = buildWeixinUrl("/api_cli/media?", "mod=query&id=" + getDeviceId(context) + "&type=image");
        String result = HttpBaseApi.fetchString(url);
        if (!StringUtil.isBlank(result)) {
            try {
                JSONObject json = new JSONObject(result);
                int err = json.optInt("err");
                if (err == 0) {
                    JSONArray array = json.optJSONArray("data");
                    // An empty or missing "data" array returns null, not an empty list.
                    if (array != null && array.length() > 0) {
                        ArrayList<WeixinMediaData> medias = new ArrayList<WeixinMediaData>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.optJSONObject(i);
                            WeixinMediaData mediaData = new WeixinMediaData();
                            // Field names are case-sensitive, for example "CreateTime", "PicUrl"
                            // and "MsgId". Missing fields become "" or 0.
                            mediaData.type = object.optString("image");
                            mediaData.id = object.optString("id");
                            mediaData.openid = object.optString("openid");
                            mediaData.mediaId = object.optString("mediaid");
                            mediaData.createTime = object.optLong("CreateTime");
                            mediaData.url = object.optString("PicUrl");
                            mediaData.msgId = object.optString("MsgId");
                            mediaData.expire = object.optLong("expire");
                            medias.add(mediaData);
                        }
                        weixinMedias = medias;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return weixinMedias;
    }

    public static boolean deleteWeixinMedia(Context context) {
        boolean result = false;
        try {
            String url = buildWeixinUrl("/api_cli/media?", "mod=del&id=" + getDeviceId(context) + "&type=image");
            String json = HttpBaseApi.fetchString(url);
            if (!StringUtil.isBlank(json)) {
                JSONObject root = new JSONObject(json);
                // A missing "err" counts as 0, so a reply without it is reported as deleted.
                if (0 == root.optInt("err"))
                    result = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static WeixinChatDatas getWeixinChats(String pid, int offset, Context context) {
        // This default is kept only when Gson throws JsonSyntaxException. For a null or empty
        // reply Gson returns null, so callers can get null.
        WeixinChatDatas chats_datas = new WeixinChatDatas();
        StringBuilder param = new StringBuilder();
        param.append("mod=query&id=").append(getDeviceId(context)).append("&pid=").append(pid).append("&index=").append(offset);
        String url = buildWeixinUrl("/api_cli/chat?", param.toString());
        String result = HttpBaseApi.fetchString(url);
        LogUtil.launchVerbose("AccountApi", "getWeixinChats = url = " + url + "/n reuslt = " + result);
        Gson gson = new Gson();
        try {
            chats_datas = gson.fromJson(result, WeixinChatDatas.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return chats_datas;
    }

    public static boolean isBoundWeixin(Context context) {
        // The bind id is written by checkWeixinBindState. Any non-blank value counts as bound.
        String bindId = Settings.System.getString(context.getContentResolver(), "doule_weixinBindId");
        if (!StringUtil.isBlank(bindId)) {
            LogUtil.launchVerbose("WeixinApi", "already bind with Weixin");
            return true;
        } else {
            LogUtil.launchVerbose("WeixinApi", "not bind with Weixin yet");
            return false;
        }
    }

    /**
     * Sends one report with deviceId, reportTime in epoch milliseconds, succeedCount and api
     * "weixinClientInfo". "errorCode" is added only when failedCode is non-null, and an empty set
     * sends an empty array.
     */
    public static boolean postWeixinConfig(Context context, int successedCount, HashSet<String> failedCode) {

            String deviceId = getDeviceId(context);
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            try {
                jsonObject.put("deviceId", deviceId);
                jsonObject.put("reportTime", System.currentTimeMillis());
                jsonObject.put("succeedCount", successedCount);
                jsonObject.put("api", "weixinClientInfo");
                if (failedCode != null) {
                    for (String item : failedCode) {
                        jsonArray.put(item);
                    }
                    jsonObject.put("errorCode", jsonArray);
                }
                String json = jsonObject.toString().trim();
                // The empty query leaves the URL as the Weixin domain plus "/api_cli/report_log".
                String url = buildWeixinUrl("/api_cli/report_log", "");
                Log.d("AccountApi", "postWeixinConfig postJson = " + json);
                String response = postJson(url, json);

                // True means postJson got HTTP 200 with a non-blank body. Every other outcome
                // gives false.
                if (!StringUtil.isBlank(response)) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        return false;
    }
}
