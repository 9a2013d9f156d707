/*
 * Keeps one cached machine access token per process and decides when it must be replaced. A token
 * carries the access string, its lifetime in seconds and its creation time in server milliseconds.
 * getToken serves the cached token while it is valid; otherwise it reloads the encrypted JSON copy
 * kept in system settings, and if that is also unusable it asks the backend service to reset the
 * token and returns an empty string. handleErrorResponse makes the same reload-or-reset choice
 * when a server reply carries a negative code. parseToken and toEncodedString convert between the
 * server's plain JSON and the encrypted settings form.
 */
package com.alvilin.account;

import android.provider.Settings;
import android.util.Log;

import com.alvilin.backend.IBackendService;
import com.alvilin.common.Launcher;
import com.alvilin.common.api.http.HttpClientUtils;
import com.alvilin.common.util.CipherUtils;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * Ssl机器token
 *
 */
public final class SslToken {

    /**
     * Set through setBackendService; while it is null, reset requests from getToken and
     * handleErrorResponse are skipped.
     */
    private static IBackendService backendService;
    /**
     * Process-wide cached token shared by getToken and handleErrorResponse; it may hold an expired
     * token until a later reload replaces it.
     */
    private static SslToken instance;

    private String accessToken;
    /**
     * Lifetime in seconds; isValid and getRemainingTime multiply it by 1000.
     */
    private int expiresIn;
    /**
     * Server time in milliseconds when the token was obtained, so every comparison uses
     * SystemUtil.getServerTimeMillis rather than the device clock.
     */
    private long createTime;

    private SslToken() {
    }

    /** 判断Ssl机器token是否有效*/
    public final boolean isValid() {
        // Elapsed time since creation; it is negative when the server clock reads earlier than
        // createTime, which counts as invalid. Example: with expiresIn 3600 the token is valid
        // while elapsed is 0 to 3598000 ms, the last 2000 ms being held back as margin.
        long t = (SystemUtil.getServerTimeMillis() - createTime) ;

        //预留2000毫秒余量
        return !StringUtil.isBlank(accessToken)
               && t >= 0
               && (t + 2000L) <= 1000L * expiresIn;
    }

    /** 判断token内容是否都相等*/
    @Override
    public final boolean equals(Object o) {
        if (o != null && o instanceof SslToken) {
            if (o == this) {
                return true;
            }

            SslToken other = (SslToken) o;
            // All three fields must match, so handleErrorResponse can tell whether settings still
            // hold the very token already cached.
            return StringUtil.isEqual(accessToken, other.accessToken)
                   && expiresIn == other.expiresIn
                   && createTime == other.createTime;
        }

        return false;
    }

    /** 返回token的加密字符串*/
    public final String toEncodedString() {
        // Stays empty when JSON building or encryption throws, so callers get "" rather than an
        // exception.
        String value = "";

        try {
            JSONObject tokenJSON = new JSONObject();
            tokenJSON.put("access_token", accessToken);
            tokenJSON.put("expires_in", expiresIn);
            tokenJSON.put("create_time", createTime);

            // Uses the same three keys that loadFromSettings reads back after decrypting.
            value = CipherUtils.encrypt(tokenJSON.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * 获取token的失效剩余时间
     *
     * @return 失效剩余时间(耗用时间)，小于等于0的情况一般是token因过期而失效, 或者是否失效不可确定
     */
    public final long getRemainingTime() {
        long remaining = 0L;
        long now = SystemUtil.getServerTimeMillis();

        // Unlike isValid there is no 2000 ms margin. Example: expiresIn 600 with 100000 ms elapsed
        // gives 500000; after expiry the result goes negative, and a zero or negative elapsed time
        // gives 0.
        long t = now - createTime;
        if (t > 0L) // 时间差不为正时返回0
        {
            remaining = (expiresIn * 1000L) - t;
        }
        return remaining;
    }

    public static void setBackendService(IBackendService backendService) {
        SslToken.backendService = backendService;
        Log.i("SSLToken", "set backend service : " + backendService);
    }

    /**如果得到错误返回，则自动更新token*/
    public static void handleErrorResponse(HttpEntity entity) {
        try {
            if (entity != null) {
                String resultStr = StringUtil.readLines(HttpClientUtils.getContentStream(entity));

                if (!StringUtil.isBlank(resultStr)) {
                    JSONObject result = new JSONObject(resultStr);
                    // Only a reply with a numeric code below zero triggers a token check; any read
                    // or parse failure is caught and ignored.
                    if (result.has("code") && result.getInt("code") < 0) {
                        SslToken token = loadFromSettings();
                        // A reset is requested when settings hold no token, an expired one, or the
                        // same token as the cache; a different valid token from settings replaces
                        // the cache without contacting the backend.
                        if (token == null || !token.isValid() || token.equals(instance)) {
                            if (backendService != null) {
                                backendService.resetSslToken();
                            }
                        } else {
                            instance = token;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return;
    }

    /** 字符串解析成SslToken*/
    public static SslToken parseToken(String value) {
        LogUtil.launchVerbose("SSLToken", "createSSLTokenFromString content length =  " + (value == null ? 0 : value.length()));
        SslToken token = null;

        try {
            if (!StringUtil.isBlank(value)) {
	            JSONObject result = new JSONObject(value);
	
	            token = new SslToken();
	            // The plain server JSON has no creation time, so the current server time is
	            // stamped; expires_in is read as seconds. Blank or malformed input yields null.
	            token.createTime = SystemUtil.getServerTimeMillis();
	            token.accessToken = result.getString("access_token");
	            token.expiresIn = result.getInt("expires_in");
	
	            LogUtil.launchVerbose("SSLToken", "token expire - " + token.expiresIn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return token;
    }

    /** 从SettingsProvider中加载token*/
    public static SslToken loadFromSettings() {
        SslToken token = null;

        try {
            // The stored value is encrypted; it is decrypted and parsed with the key names
            // toEncodedString writes, and null is returned when the entry is blank or decryption
            // or parsing fails.
            String value = Settings.System.getString(Launcher.appContext.getContentResolver(), "DOULE_SSL_TOKEN");
            if (!StringUtil.isBlank(value)) {
                value = CipherUtils.decrypt(value);
                JSONObject result = new JSONObject(value);

                token = new SslToken();
                token.accessToken = result.getString("access_token");
                token.createTime = result.getLong("create_time");
                token.expiresIn = result.getInt("expires_in");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return token;
    }

    /** 取出token*/
    public static String getToken() {
        try {
            // The first call caches whatever settings hold, even an invalid token, so a later call
            // takes the reload branch below.
            if (instance == null) {
                instance = loadFromSettings();

                if (instance != null && instance.isValid()) {
                    return instance.accessToken;
                }
            } else {
                if (instance.isValid()) {
                    return instance.accessToken;
                } else {
                    SslToken token = loadFromSettings();

                    if (token != null && token.isValid()) {
                        instance = token;
                        return instance.accessToken;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached whenever no valid token was found; whatever the reset does, this call still
        // returns an empty string.
        try {
            LogUtil.launchVerbose("SSLToken", "local token is not valid notify get a new one");

            if (backendService != null) {
                backendService.resetSslToken();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
