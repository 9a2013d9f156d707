/*
 * Process-wide helpers cover server clock sync on a background thread, rules for ending the
 * process, building and launching program detail screens, and network, IP, telephony and
 * system-setting queries. The sync handler on "TimeThread" fetches server time when message 0
 * arrives. It shares serverTime and timeOffset with getServerTimeMillis, and both write under the
 * SystemUtil class lock. getServerTimeMillis also queues the first fetch when no server time is
 * known. syncServerTime and cancelSync reset the retry counter and then queue or clear those
 * messages. startDetailActivity builds an intent with buildDetailIntent and launches it only
 * through startActivitySafely.
 */
package com.alvilin.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alvilin.common.Launcher;
import com.alvilin.common.api.VideoHttpApi;
import com.alvilin.common.config.AppSettings;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.livevideo.CartoonInfoActivity;
import com.alvilin.livevideo.MovieInfoActivity;
import com.alvilin.livevideo.SoapDramaInfoActivity;
import com.alvilin.livevideo.VarietyInfoActivity;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.plugincenter.parsers.ParserManager;
import com.umeng.analytics.MobclickAgent;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public final class SystemUtil
{
    /**
     * Server time minus the local clock, measured at the last fetch. It is added to local time
     * only in getServerTimeMillis's adjustment case.
     */
    private static volatile long timeOffset = 0L;
    /**
     * Local time of the previous getServerTimeMillis call; a gap of a day or more since then
     * zeroes timeOffset.
     */
    private static volatile long lastCheckTime = 0L;
    /**
     * Last fetched server time; 0 or less means none is known yet, which makes getServerTimeMillis
     * queue a fetch.
     */
    private static volatile long serverTime = 0L;
    
    /**
     * Counts fast retries; it is reset by syncServerTime and cancelSync and advanced by
     * getRetryDelay on the time thread.
     */
    private static int retryCount = 0;
    
    /**
     * When true, killProcess exits through its first branch, whatever the device.
     */
    public static boolean soFileUpdating = false;
    
    private static HandlerThread timeThread = new HandlerThread("TimeThread");
    private static Handler timeHandler;
    
    static
    {
        // The thread starts when the class loads, so its looper exists before the handler is
        // created on it.
        timeThread.start();
        
        timeHandler = new Handler(timeThread.getLooper())
        {
            @Override
            public final void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 0:
                        // sync time if time offset max 1 day
                        if (Math.abs(serverTime - System.currentTimeMillis()) >= 24 * 60 * 60 * 1000L) // 一天（mS）
                        {
                            // A blocking call made on TimeThread, not on the caller's thread.
                            long fetchedTime = VideoHttpApi.getInstance().getServerTime();
                            synchronized (SystemUtil.class)
                            {
                                serverTime = fetchedTime;
                                // The offset is taken right after the fetch and under the class
                                // lock, so getServerTimeMillis sees serverTime and timeOffset from
                                // the same fetch.
                                timeOffset = serverTime - System.currentTimeMillis();
                            }
                            
                            LogUtil.verbose("SystemUtil", "handle ACTION_GET_SERVER_TIME, server time: " + serverTime + ", time offset: " + timeOffset);
                            
                            // A server clock still a day or more from local time schedules another
                            // fetch after getRetryDelay. removeMessages first keeps at most one
                            // retry pending.
                            if (Math.abs(timeOffset) >= 24 * 60 * 60 * 1000)
                            {
                                LogUtil.verbose("SystemUtil", "send ACTION_GET_SERVER_TIME delay " + AppSettings.syncServerTimeInterval);
                                timeHandler.removeMessages(0);
                                timeHandler.sendEmptyMessageDelayed(0, getRetryDelay());
                            }
                        }
                        break;
                    
                    default:
                        break;
                }
            }
        };
    }
    
    private static long getRetryDelay()
    {
        // The counter is tested before it is incremented, so the first three calls give 10 s ×
        // 3^1, 3^2 and 3^3: 30 000, 90 000 and 270 000 ms. Every later call gives
        // syncServerTimeInterval.
        if (retryCount++ < 3)
        {
            LogUtil.verbose("SystemUtil", "retry get server time " + retryCount + " times");
            return 10000L * (long)Math.pow(3, retryCount);
        }
        else
        {
            return AppSettings.syncServerTimeInterval;
        }
    }
    
    public static final void syncServerTime()
    {
        // Restarts the backoff and replaces any pending retry with an immediate fetch.
        retryCount = 0;
        timeHandler.removeMessages(0);
        timeHandler.sendEmptyMessage(0);
    }
    
    public static final void cancelSync()
    {
        retryCount = 0;
        // A null token removes every queued message and callback on the time handler; a fetch
        // already running still finishes.
        timeHandler.removeCallbacksAndMessages(null);
    }
    
    public static final synchronized long getServerTimeMillis()
    {
        long now = System.currentTimeMillis();
        // Uses serverTime as stored at the last fetch, which does not advance with elapsed time.
        long currentOffset = Math.abs(serverTime - now);
        
        // Trigger sync if server time has not been fetched yet
        if (serverTime <= 0)
        {
            LogUtil.verbose("SystemUtil", "start get server time, sync interval: " + AppSettings.syncServerTimeInterval);
            timeHandler.removeMessages(0);
            timeHandler.sendEmptyMessageDelayed(0, 0);
        }
        
        // Reset offset if now and lastCheckTime is more than one day
        if (now - lastCheckTime >= 24 * 60 * 60 * 1000L)
        {
            timeOffset = 0;
        }
        
        lastCheckTime = now;
        
        // Adjust time if now < server time and offset > 1 day
        if (now < serverTime && currentOffset > 24 * 60 * 60 * 1000L)
        {
            now += timeOffset;
        }
        
        return now;
    }
    
    public static final void killProcess(Context context)
    {
        // Each branch that exits reports MobclickAgent.onKillProcess and releases the video parser
        // before System.exit(0). This branch also resets the "doule_plugin_so_file_update" system
        // setting to 0.
        if (LauncherSettings.isPluginSoFileUpdate(context) || soFileUpdating)
        {
            LogUtil.info("SystemUtil", "Has So FileUpdate kill process : " + Launcher.processName);
            Settings.System.putInt(context.getContentResolver(), "doule_plugin_so_file_update", 0);
            MobclickAgent.onKillProcess(context);
            ParserManager.releaseVideoParser();
            System.exit(0);
        }
        else if (!AbsMediaPlayer.isWeboxDevice()) // 直接杀掉非Webox平台的应用进程
        {
            LogUtil.info("SystemUtil", "always kill process: " + Launcher.processName);
            MobclickAgent.onKillProcess(context);
            ParserManager.releaseVideoParser();
            System.exit(0);
        }
        else // WeBox平台
        {
            // gc runs first so the heap check below reflects memory after collection.
            System.gc();
            // totalMemory is the heap currently reserved, not the bytes in use. With a 256 MB
            // maxMemory the threshold is 204.8 MB; below it the process keeps running.
            if (Runtime.getRuntime().totalMemory() >= Runtime.getRuntime().maxMemory() * 0.8f) // 如果占用堆内存超过80%，则杀掉应用进程
            {
                LogUtil.info("SystemUtil", "kill process: " + Launcher.processName);
                MobclickAgent.onKillProcess(context);
                ParserManager.releaseVideoParser();
                System.exit(0);
            }
        }
    }
    
    public static void startDetailActivity(Context context, int modelid, String programId, String posterUrl, String name)
    {
        // Launches with no extra bundle.
        startDetailActivity(context, modelid, programId, posterUrl, name, null);
    }
    
    public static void startDetailActivity(Context context, int modelId, String programId, String posterUrl, String title, Bundle bundle)
    {
    	Intent intent = buildDetailIntent(context, modelId, programId, posterUrl, title, bundle);
        startActivitySafely(context, intent);
    }
    
    public static Intent buildDetailIntent(Context context, int modelId, String programId, String posterUrl, String title, Bundle bundle)
    {
        Intent intent;
        // type is modelId's last two decimal digits, so 101 and 1 both open SoapDramaInfoActivity
        // and 102 opens MovieInfoActivity. The cartoon branch checks modelId == 7 itself, so 107
        // falls through to VarietyInfoActivity. A negative modelId gives a negative remainder and
        // also reaches the final branch.
        int type = modelId % 100;
        if (type == 1 || type == 6)
        {
            // 肥皂剧
            intent = new Intent(context, SoapDramaInfoActivity.class);
        }
        else if (type == 2)
        {
            // 电影
            intent = new Intent(context, MovieInfoActivity.class);
        }
        else if (type == 3)
        {
            intent = new Intent(context, VarietyInfoActivity.class);
        }
        else if (type == 4 || modelId == 7)
        {
            // 动漫
            intent = new Intent(context, CartoonInfoActivity.class);
        }
        else
        {
            // 综艺
            intent = new Intent(context, VarietyInfoActivity.class);
        }
        
        // These extras are set before the bundle is merged, so bundle entries with the same keys
        // replace them.
        intent.putExtra("intent.extra.CATEGORY_ID", modelId);
        intent.putExtra("intent.extra.PROGRAM_ID", programId);
        intent.putExtra("intent.extra.PROGRAM_POSTER", posterUrl);
        intent.putExtra("intent.extra.PROGRAM_TITLE", title);
        
        if (bundle != null)
        {
            intent.putExtras(bundle);
        }
        
        return intent;    	
    }
    
    /**
     * 安全的startActivity。
     * 启动前用PackageManager检查是否有可以处理该intent的activity。
     * 
     * @param context
     * @param intent
     */
    public static final void startActivitySafely(Context context, Intent intent)
    {
        try
        {
            boolean canStart = false;
            // Launches only when at least one activity resolves. Any exception, including one from
            // startActivity, is printed and swallowed.
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
            // 找不到activity
            if (list == null || list.size() == 0)
            {
                LogUtil.info("SystemUtil", "can't find activities for intent: " + intent);
            }
            // 只有一个activity, 可以启动
            else if (list.size() == 1)
            {
                canStart = true;
            }
            // 有多个 activity
            else
            {
                canStart = true;
                String name = context.getPackageName();
                // Scans from last to first for an activity in this app's package. A match rewrites
                // the caller's intent in place: the action is cleared and it targets that class
                // explicitly. With no match the intent is launched unchanged and the system
                // resolves among the candidates.
                for (int i = list.size() - 1; i >= 0; i--)
                {
                    ResolveInfo ri = list.get(i);
                    // 本应用有替代当前intent的activity, 使用该activity启动
                    if (name.equals(ri.activityInfo.packageName))
                    {
                        intent.setAction(null);
                        intent.setClassName(list.get(i).activityInfo.packageName, list.get(i).activityInfo.name);
                        break;
                    }
                }
            }
            
            if (canStart)
            {
                context.startActivity(intent);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public static Message obtainMessage(int statusCode, Object obj, int arg1)
    {
        // Creates a new Message rather than taking one from the pool; arg2 is always 0.
        Message message = new Message();
        message.what = statusCode;
        message.obj = obj;
        message.arg1 = arg1;
        message.arg2 = 0;
        return message;
    }
    
    public static String getSystemSetting(Context context, String key)
    {
        return Settings.System.getString(context.getContentResolver(), key);
    }
    
    public static void putSystemSetting(Context context, String key, String value)
    {
        Settings.System.putString(context.getContentResolver(), key, value);
    }
    
    public static void setStatusBarHidden(Context context, boolean hidden)
    {
        // The first sticky broadcast always carries methodToShowBar 1 and run true. Only the
        // second carries the hidden flag, as show_hide. Sticky broadcasts stay available to
        // receivers registered later.
        Intent intent = new Intent("HideBarReceiver");
        Bundle bundle = new Bundle();
        bundle.putInt("methodToShowBar", 1);
        bundle.putBoolean("run", true);
        intent.putExtras(bundle);
        context.sendStickyBroadcast(intent);
        
        Intent hideIntent = new Intent("HideStatusBar");
        Bundle hideExtras = new Bundle();
        hideExtras.putBoolean("show_hide", hidden);
        hideIntent.putExtras(hideExtras);
        context.sendStickyBroadcast(hideIntent);
    }
    
    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null)
        {
            // Counts a connecting network as connected, unlike getNetworkType, which requires
            // isConnected.
            return mNetworkInfo.isConnectedOrConnecting();
        }
        return false;
    }
    
    public static String getLocalIpAddress()
    {
        try
        {
            Enumeration<NetworkInterface> allInterfaces = NetworkInterface.getNetworkInterfaces();
            while (allInterfaces.hasMoreElements())
            {
                NetworkInterface eachInterface = allInterfaces.nextElement();
                Enumeration<InetAddress> allAddress = eachInterface.getInetAddresses();
                while (allAddress.hasMoreElements())
                {
                    InetAddress eachAddress = allAddress.nextElement();
                    // Returns the first non-loopback address whose text has no "::", which skips
                    // addresses such as fe80::1. Returns null when none is found or on
                    // SocketException.
                    if (!eachAddress.isLoopbackAddress() && !eachAddress.getHostAddress().contains("::"))
                    {
                        return eachAddress.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException ex)
        {
            LogUtil.error("WifiPreference IpAddress", ex.toString());
        }
        return null;
    }
    
    /**
     * 判断当前是否使用流量网络
     * @param context
     * @return
     */
    public static boolean isMobileNetwork(Context context)
    {
        // True only while a mobile network is connected, not while it is still connecting.
        return SystemUtil.getNetworkType(context) == ConnectivityManager.TYPE_MOBILE;
    }
    
    public static boolean isWifiOrEthernet(Context context)
    {
        int type = getNetworkType(context);
        return type == ConnectivityManager.TYPE_ETHERNET || type == ConnectivityManager.TYPE_WIFI;
    }
    
    /**
     * Returns the type of the currently active and connected network.
     * 
     * @return {@link ConnectivityManager#TYPE_WIFI}, 
     * {@link ConnectivityManager#TYPE_MOBILE}, 
     * or {@link ConnectivityManager#TYPE_ETHERNET}, {@code -1} if no network is
     *         available
     */
    private static int getNetworkType(Context context)
    {
        // Stays -1 for a null context, no ConnectivityManager, no active network, a network not
        // yet connected, or any other type, such as Bluetooth.
        int netType = -1;
        
        if (context == null)
        {
            return netType;
        }
        
        ConnectivityManager connMgr = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connMgr)
        {
            return netType;
        }
        
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        
        if (networkInfo == null)
        {
            return netType;
        }
        
        if (networkInfo.isConnected())
        {
            int nType = networkInfo.getType();
            
            if (nType == ConnectivityManager.TYPE_WIFI)
            {
                netType = ConnectivityManager.TYPE_WIFI;
            }
            else if (nType == ConnectivityManager.TYPE_MOBILE)
            {
                netType = ConnectivityManager.TYPE_MOBILE;
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && nType == ConnectivityManager.TYPE_ETHERNET)
            {
                netType = ConnectivityManager.TYPE_ETHERNET;
            }
        }
        
        return netType;
    }
    
    public static boolean isPhoneAvailable(Context context)
    {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        
        // True for any phone type other than NONE, such as GSM, CDMA or SIP; it does not check for
        // a SIM card or signal.
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
