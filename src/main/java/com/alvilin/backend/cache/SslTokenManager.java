/*
 * Keeps an SSL access token fresh on a dedicated handler thread. Each MSG_GET_SSL_TOKEN run either
 * adopts a still-valid token saved in settings, or posts a client-credentials form to a server
 * domain. That post goes through a TLS client whose trust store is chosen by domain and which
 * sends Basic credentials up front. A valid parsed token is kept in memory and saved. Every
 * handled message schedules the next one, with a delay from getRetryDelay that follows token
 * expiry or backs off after failures, while refreshToken and resetToken queue an immediate
 * attempt, guarded by the fetching and serverValid flags.
 */
package com.alvilin.backend.cache;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.doule.video.R;
import com.alvilin.account.SslToken;
import com.alvilin.backend.BackendService;
import com.alvilin.backend.BaseManager;
import com.alvilin.common.Launcher;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.api.http.HttpClientUtils;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.util.CipherUtils;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.launcher.util.LauncherSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public final class SslTokenManager extends BaseManager {

    /* token 过期前30s 重做 ssl处理 */
    private static final int GENERAL_RETRY_TIME = 6 * 1000;
    private static final int MSG_GET_SSL_TOKEN = 0x6666;
    private BackendService service;
    private Handler handler;
    private Context appContext;
    /**
     * Current token in memory; written on the handler thread by handleMessage and fetchToken,
     * cleared by resetToken, and read by getRetryDelay and refreshToken.
     */
    private SslToken token;
    /**
     * Consecutive failed fetches; set back to 0 by a success, and by getRetryDelay once it reaches
     * 3.
     */
    private int failCount = 0;
    /**
     * 是否正在获取 token
     */
    private boolean fetching = false;
    /**
     * True at start and after a successful fetch, false after a failed one; resetToken does
     * nothing while it is false.
     */
    private boolean serverValid = true;

    private static final String LOG_TAG = "SSLTokenManager";

    @Override
    protected String getTag() {
        return LOG_TAG;
    }

    @Override
    protected String getMessageName(int what) {
        switch (what) {
            case MSG_GET_SSL_TOKEN:
                return "MSG_GET_SSL_TOKEN";
            default:
                return "MSG_UNKNOWN";
        }
    }

    @Override
    protected void createHandlers() {
    }

    @Override
    protected void releaseHandlers() {
        // Dropping all queued messages ends the self-rescheduling loop; the looper is quit only
        // when it is not the main looper.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            Looper looper = handler.getLooper();
            if (looper != Looper.getMainLooper()) {
                looper.quit();
            }
        }
    }

    @Override
    protected Handler getHandler() {
        // Created once, on first call, on its own HandlerThread, so network fetches run off the
        // caller's thread.
        if (handler == null) {
            HandlerThread sslToken = new HandlerThread("SSL_token_Thread");
            sslToken.start();
            handler = new Handler(sslToken.getLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_GET_SSL_TOKEN:
                            // Marks an attempt in progress so refreshToken and resetToken skip
                            // scheduling meanwhile; the finally block clears it again.
                            fetching = true;
                            try {
                                // Returning here still runs the finally block, so the loop keeps
                                // polling at the retry delay while the app's process is absent.
                                if (!isAppRunning()) {
                                    return;
                                }
                                // With no token in memory, a valid token saved earlier is adopted
                                // without a network call; that path leaves failCount and
                                // serverValid unchanged.
                                if (token == null) {
                                    final SslToken cached = SslToken
                                            .loadFromSettings();
                                    if (cached != null && cached.isValid()) {
                                        token = cached;
                                    } else {
                                        boolean fetchToken = fetchToken();
                                        if (fetchToken) {
                                            serverValid = true;
                                            failCount = 0;
                                        } else {
                                            serverValid = false;
                                            failCount++;
                                        }
                                    }
                                } else {
                                    // A token already in memory means this run is a scheduled
                                    // refresh, so a new one is always requested; on failure the
                                    // old token stays in memory.
                                    boolean fetchToken = fetchToken();
                                    if (fetchToken) {
                                        serverValid = true;
                                        failCount = 0;
                                    } else {
                                        serverValid = false;
                                        failCount++;
                                    }
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            } finally {
                                fetching = false;
                                // Runs after success, failure, exception or early return alike, so
                                // each handled message queues one follow-up; after a third failure
                                // that follow-up is 15 minutes away.
                                SslTokenManager.this.scheduleMessage(MSG_GET_SSL_TOKEN,
                                        getRetryDelay());
                            }
                            break;
                    }
                }
            };
        }
        return handler;
    }

    public SslTokenManager(BackendService service) {
        this.service = service;
        appContext = service.getApplicationContext();
        // Starts the loop immediately; the first run loads the saved token or fetches one.
        scheduleMessage(MSG_GET_SSL_TOKEN, 0);
    }

    public void refreshToken() {
        // Skips when a fetch is running or the in-memory token is still valid; otherwise queues an
        // immediate attempt.
        if (!fetching && (token == null || !token.isValid())) {
            scheduleMessage(MSG_GET_SSL_TOKEN, 0);
        }
    }

    public void resetToken() {
        // Clearing both the in-memory and the saved token stops the next run from adopting the
        // cached one, so it must fetch; after a failed fetch the reset is skipped until a later
        // fetch succeeds.
        if (!fetching && serverValid) {
            token = null;
            LauncherSettings.setSslToken(service, "");
            scheduleMessage(MSG_GET_SSL_TOKEN, 0);
        } else {
            LogUtil.info(LOG_TAG,
                    "it is getting token, do nothing. server valid : " + serverValid);
        }
    }

    /**
     * 应用进程是否在运行
     */
    private boolean isAppRunning() {
        // Scans the running processes for one of two fixed process names; a null or empty list, no
        // match, or any exception gives false.
        try {
            ActivityManager am = (ActivityManager) appContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if (list != null && !list.isEmpty()) {
                Iterator<RunningAppProcessInfo> iterInfo = list.iterator();
                RunningAppProcessInfo info;
                while (iterInfo.hasNext()) {
                    info = iterInfo.next();
                    LogUtil.info(LOG_TAG, "process name : " + info.processName
                            + "   processor id :" + info.pid);
                    if (info != null
                            && (StringUtil.isEqual(info.processName, "doule.tv") || StringUtil
                            .isEqual(info.processName,"com.doule.video"))) {
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    private int getRetryDelay() {
        final SslToken current = token;
        if (current != null && current.isValid()) {
            // Aims the next run 30 s before expiry: 120000 ms remaining gives 90000 ms; with 20000
            // ms remaining the difference is negative and the 6000 ms base delay is used.
            int remain = (int) (current.getRemainingTime()-30*1000);
            return remain > 0 ? remain : GENERAL_RETRY_TIME;
        } else if (failCount > 0 && failCount < 3) {
            return failCount * GENERAL_RETRY_TIME;
        } else if(failCount >=3){
            failCount = 0;
            return 15*60*1000;
        }
        // Reached with no valid token and failCount 0, for example when the app was not running
        // before any failure.
        return GENERAL_RETRY_TIME;
    }

    /**
     * ssl token 从服务器获取
     */
    private boolean fetchToken() {
        DefaultHttpClient httpClient = null;
        try {
            // The configured domain is stored encrypted; if it decrypts to blank, a built-in
            // encrypted value is used, and a still blank result ends the attempt as a failure.
            String domain = CipherUtils.decrypt(HttpSettings.attestationDomain);
            if (StringUtil.isBlank(domain)) {
                domain = CipherUtils
                        .decrypt("9D37E63BBBFD6FEEE26A23C18A71C982B0BD9267AB66BB1834872956A8E7D53BE5412ED67663939D6B640BE961957DE3");
            }
            LogUtil.launchVerbose("SSLTokenManager", "ssl domain : " + domain);
            if (StringUtil.isBlank(domain)) {
                return false;
            }
            // createPost returns null only for a blank domain, ruled out above; its encoding
            // errors arrive as an exception caught below.
            HttpPost request = createPost(domain);
            if (request != null) {
                // A new client is built per attempt for this domain's trust store and credentials,
                // and its connection manager is shut down in finally on every path.
                httpClient = createHttpClient(domain);
                HttpResponse response = httpClient.execute(
                        request);
                // Only an HTTP 200 whose body parses to a currently valid token counts as success;
                // any other status, missing body or invalid token falls through to false.
                if (response != null
                        && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        InputStream stream = HttpClientUtils
                                .getContentStream(entity);
                        if (stream != null) {
                            String sslContent = StringUtil
                                    .readLines(stream);
                            LogUtil.launchVerbose("SSLTokenManager",
                                    "ssl token content length : "
                                            + (sslContent == null ? 0 : sslContent.length()));
                            SslToken sslToken = SslToken
                                    .parseToken(sslContent);
                            if (sslToken != null && sslToken.isValid()) {
                                // Kept in memory for getRetryDelay and saved in encoded form so a
                                // later start can adopt it without fetching.
                                token = sslToken;
                                // 保存到本地
                                LauncherSettings.setSslToken(
                                        service,
                                        token.toEncodedString());
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Network, TLS and parsing errors all end up as false, which the handler counts toward
            // backoff.
            t.printStackTrace();
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return false;
    }

    // 构造获取ssl token 的 post
    private static HttpPost createPost(final String domain) {
        // A blank domain yields null; otherwise the body is a UTF-8 form of the common device
        // fields plus grant_type=client_credentials.
        if (!StringUtil.isBlank(domain)) {
            HttpPost request = null;
            NameValuePair grantType = new BasicNameValuePair("grant_type",
                    "client_credentials");

            try {
                request = new HttpPost(domain);
                final List<NameValuePair> params = buildCommonParams(grantType);
                request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            } catch (Throwable t) {
                // Any failure while building the request becomes IllegalArgumentException, which
                // fetchToken's catch turns into a failed attempt.
                throw new IllegalArgumentException(
                        "Unable to encode http parameters.");
            }

            return request;
        }
        return null;
    }

    private static List<NameValuePair> buildCommonParams(
            final NameValuePair... extraParams) {

        // Fields go in a fixed order: package, versionCode, versionName, deviceId, model, then the
        // extras.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("package", Launcher.packageId));
        params.add(new BasicNameValuePair("versionCode",
                Launcher.versionCodeText));
        params.add(new BasicNameValuePair("versionName", Launcher.versionName));
        params.add(new BasicNameValuePair("deviceId", AccountApi
                .getDeviceId(Launcher.appContext)));
        params.add(new BasicNameValuePair("model", Build.MODEL));
        if (extraParams != null) {
            for (int i = 0; i < extraParams.length; ++i) {
                final NameValuePair p = extraParams[i];
                // Null pairs and pairs with a null value are left out instead of being sent empty.
                if (p != null && p.getValue() != null) {
                    params.add(p);
                }
            }
        }

        return params;
    }

    /**
     * 生成证书
     */
    private static KeyStore loadKeyStore(String storeType, InputStream stream,
                                         String password) throws CertificateException {
        // Missing input fails with CertificateException before any store is created.
        if ((stream == null) || (storeType == null) || (password == null)) {
            throw new CertificateException();
        }
        KeyStore store = null;
        // Errors are only printed: if getInstance fails the result is null, if load fails the
        // unloaded instance is returned; the stream is closed either way.
        try {
            store = KeyStore.getInstance(storeType);
            store.load(stream, password.toCharArray());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(stream);
        }
        return store;
    }

    private KeyStore loadCertificateStore(final String domain) throws CertificateException {
        InputStream stream = null;
        KeyStore store = null;
        try {
            // A blank domain or missing asset manager yields no store, so PinnedSocketFactory
            // falls back to system trust.
            if (StringUtil.isBlank(domain)) {
                return null;
            }

            AssetManager assetManager = service.getAssets();
            if (assetManager == null) {
                return null;
            }
            // The trust source is picked by a substring of the domain: one reads a
            // password-protected key store asset, another builds an in-memory store holding one
            // X.509 certificate asset under alias ca, and any other domain gets null.
            if(domain.contains("alvilin.com")) {
                stream = assetManager.open(new String(CipherUtils.base64Decode("p68Kp65Q")),
                        AssetManager.ACCESS_STREAMING);
                String keyStoreType = KeyStore.getDefaultType();
                String keyPassword = new String(CipherUtils.base64Decode("t6POvtvMyovMuCb="));
                return loadKeyStore(keyStoreType, stream, keyPassword);
            } else {
                if(domain.contains("tvos.com")){
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    stream = assetManager.open(
                            CipherUtils
                                    .decrypt("704065621D783559049DF492AF5DB811"),
                            AssetManager.ACCESS_STREAMING);
                    if (cf != null && stream != null) {
                        Certificate ca = cf.generateCertificate(stream);

                        store = KeyStore.getInstance(KeyStore.getDefaultType());
                        if (store != null) {
                            // load(null, null) initializes an empty store, which KeyStore requires
                            // before entries can be set.
                            store.load(null, null);
                            store.setCertificateEntry("ca", ca);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any error while choosing or reading trust material becomes a CertificateException,
            // which createHttpClient swallows.
            t.printStackTrace();
            throw new CertificateException();
        } finally {
            FileUtil.closeQuietly(stream);
        }

        return store;
    }

    /**
     * Apache SSLSocketFactory whose socket creation is redirected to a TLS context built from the
     * given trust store, so server certificates are checked against that store.
     */
    private final class PinnedSocketFactory extends SSLSocketFactory {
        /**
         * Instance initializers run after super returns and before the rest of the constructor, so
         * this context exists when init is called; an unavailable TLS algorithm propagates through
         * the constructor's throws clause.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public PinnedSocketFactory(KeyStore truststore) throws Exception {
            super(truststore);

            // 使用加载的证书库校验服务器证书，证书库为空时使用系统默认信任库
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(truststore);

            // No key managers are passed, so no client certificate is offered; only the trust
            // managers differ from the defaults.
            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host,
                    port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    private DefaultHttpClient createHttpClient(final String domain) {
        final DefaultHttpClient httpClient = HttpClientUtils
                .createHttpClient();
        try {
            KeyStore keyStore = loadCertificateStore(domain);
            PinnedSocketFactory socketFactory = new PinnedSocketFactory(keyStore);
            // Registering https on port 443 replaces the client's default https scheme, so its
            // https requests use the pinned factory.
            Scheme scheme = new Scheme("https", socketFactory, 443);
            SchemeRegistry registry = httpClient.getConnectionManager()
                    .getSchemeRegistry();
            registry.register(scheme);
            // The Basic user and password each come from a pair of string resources, decoded and
            // then base64-decoded.
            String keyName = CipherUtils.decodeResourceString(appContext,
                    R.string.key_, R.string.kite);
            keyName = new String(CipherUtils.base64Decode(keyName));
            String linName = CipherUtils.decodeResourceString(appContext,
                    R.string.line_, R.string.line);
            linName = new String(CipherUtils.base64Decode(linName));
            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
                    keyName, linName);
            // AuthScope.ANY applies these credentials to any host and realm.
            httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY,
                    creds);
            // Added at index 0 so it runs first; when no auth scheme has been chosen yet it sets
            // Basic with the stored credentials, so they go with the first request instead of
            // waiting for a 401 challenge.
            httpClient.addRequestInterceptor(new HttpRequestInterceptor() {

                @Override
                public void process(HttpRequest request, HttpContext context)
                        throws HttpException, IOException {
                    AuthState authState = (AuthState) context
                            .getAttribute(ClientContext.TARGET_AUTH_STATE);
                    if (authState != null
                            && authState.getAuthScheme() == null) {
                        AuthScheme authScheme = new BasicScheme();
                        CredentialsProvider credsProvider = (CredentialsProvider) context
                                .getAttribute(ClientContext.CREDS_PROVIDER);
                        Credentials creds = credsProvider.getCredentials(AuthScope.ANY);
                        // Missing credentials abort the request with HttpException.
                        if (creds == null) {
                            throw new HttpException();
                        }

                        authState.setAuthScope(AuthScope.ANY);
                        authState.setAuthScheme(authScheme);
                        authState.setCredentials(creds);
                    }
                }
            }, 0);
        } catch (Throwable t) {
            // A setup failure is only printed and the client is returned as far as it was
            // configured, possibly without the pinned scheme or credentials.
            t.printStackTrace();
        }
        return httpClient;
    }

}
