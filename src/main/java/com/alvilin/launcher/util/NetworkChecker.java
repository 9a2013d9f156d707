/*
 * Runs a staged network diagnosis on a background HandlerThread: a router check, then a ping-based
 * internet check, then fetching a source list from the video API, then speed tests on up to three
 * sources. Each stage is a message on checkHandler that schedules the next stage only on success,
 * and every outcome goes to the CheckListener passed to startCheck. Speed tests run through
 * SourceTestBridge, which calls back into onResult; the static taskId, bumped by each startCheck,
 * lets results from an earlier run be ignored. pingHandler destroys a ping process that runs past
 * DURATION, and release stops the worker thread.
 */
package com.alvilin.launcher.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.alvilin.common.api.VideoHttpApi;
import com.alvilin.common.api.impl.error.ApiException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.error.ResponseException;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.onlineparams.OnlineParamsManager;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkChecker implements SourceTestBridge.TestCallback {

  /**
   * Default hosts to ping when the network_check_hosts online parameter is not set.
   */
  private static final ArrayList<String> testHosts = new ArrayList<String>();
  static {
    testHosts.add("www.youku.com");
    testHosts.add("www.letv.com");
    testHosts.add("v.qq.com");
  }
  
  private static final int CHECK_ROUTER = 0x1;
  private static final int CHECK_INTERNET = 0x2;
  private static final int GET_SOURCE_LIST   = 0x3;
  /**
   * Milliseconds a ping process may run before pingHandler destroys it.
   */
  private static final int DURATION = 15000;
  
  private static final int PING_END = 0x4; 

  private CheckListener listener;

  /**
   * Index of the source under test and the running sum of measured bitrates; startCheck resets
   * both.
   */
  private int sourceIndex = 0;
  private double totalSpeed = 0;
  /**
   * Filled by the GET_SOURCE_LIST stage and read by testNextSource for the following tests.
   */
  private ArrayList<String> sourceUrls;
  private HandlerThread checkThread;
  private Handler checkHandler;
  private Handler pingHandler;
  
  /**
   *自己点播请求事件的id,用于区分是否是自己的请求返回事件
   */
  private static int taskId = 0;
  private SourceTestBridge sourceTestBridge;
  private Context context;
  
  public interface CheckListener {

    /** check route work normally or not */
    void onRouterCheckFinish(int result);

    /** check internet connect successfully or not */
    void onInternetCheckFinish(int result);

    /** get source list from server finished */
    void onAlvilinServicesCheckFinish(int result);

    /** test current network speed finished */
    void onTestNetworkSpeedFinish(double speed);

    /** network found disconnected while checking */
    void onNetworkDisconnect();
  }

  public NetworkChecker(Context context) {
    this.context    = context;
    sourceTestBridge   = new SourceTestBridge(this.context);
    // The thread starts at construction and keeps running until release quits it.
    checkThread = new HandlerThread("network_check_thread");
    checkThread.start();

    checkHandler = new Handler(checkThread.getLooper()) {

      @Override
      public final void handleMessage(Message msg) {
        switch (msg.what) {
        case CHECK_ROUTER:{
          LogUtil.info("NetworkCheck", "begin check router @@@@@@@@@@");
          int result = -1;
          if (SystemUtil.isNetworkConnected(context)) {
            String ip = SystemUtil.getLocalIpAddress();
            LogUtil.info("NetworkCheck", "ip --- " + ip);
            // The router check passes only with a connection and a local IP string longer than 8
            // characters; only then is the internet check scheduled, 2 seconds later.
            if (ip != null && ip.length() > 8) {
              result = 1;
              scheduleCheck(CHECK_INTERNET,2000);
            }
          }
          // The listener hears the result, 1 or -1, either way.
          if (listener != null) {
            listener.onRouterCheckFinish(result);
          }
          break;
        }

        case CHECK_INTERNET: {
          LogUtil.info("NetworkCheck", "begin check internet @@@@@@@@@@");
          int result = -1;
          // Hosts are tried in order and the first one that answers ends the loop, so result is 1
          // if any host replies.
          for (String host : checkHosts()) {
            if (pingHost(host) == 1) {
              LogUtil.info("NetworkCheck", "@@@@@ internet connect success --- " + host);
              result = 1;
              break;
            } else {
              LogUtil.info("NetworkCheck", "@@@@ internet connect failed ---- " + host);
            }
          }
          if (result == 1) {
            scheduleCheck(GET_SOURCE_LIST,0);
          } else if (!isNetworkConnected()) {
            LogUtil.info("NetworkCheck", "end check internet @@@@@@@@@@");
            return;
          }
          if (listener != null) {
            listener.onInternetCheckFinish(result);
          }
          break;
        }

        case GET_SOURCE_LIST: {
          if (isNetworkConnected()) {
            // if get source list failed, retry 3 times.
            for (int i = 0; i < 3; i++) {
              LogUtil.info("NetworkCheck", "try get source list " + "times :" + (i + 1));
              // Each attempt replaces sourceUrls; after three empty or null results the listener
              // gets -1 and the run ends.
              sourceUrls = fetchSourceUrls();
              if (sourceUrls != null && !sourceUrls.isEmpty()) { break; }
            }
            if (sourceUrls == null || sourceUrls.isEmpty()) {
              LogUtil.info("NetworkCheck", "@@@@@@@@@@ get source list failed");
              if (listener != null) {
                listener.onAlvilinServicesCheckFinish(-1);
              }
              return;
            }
          } else {
            // A lost connection ends the stage with no services callback; the disconnect was
            // already reported by isNetworkConnected.
            break;
          }
          if (listener != null) {
            listener.onAlvilinServicesCheckFinish(1);
          }
          // sourceIndex is 0 here after startCheck; the first test's result arrives in onResult,
          // which drives the remaining tests.
          String url = sourceUrls.get(sourceIndex);
          sourceTestBridge.startTest(NetworkChecker.this, url, taskId);
          break;
        }
        }
      }
    };

    // Created with no looper argument, so it runs on the thread that constructs the checker.
    // Destroying the process makes the blocked waitFor in pingHost return, which bounds each ping
    // to DURATION.
    pingHandler = new Handler() {
      @Override
      public final void handleMessage(Message msg) {
          switch(msg.what){
            case PING_END:{
              if(msg.obj instanceof Process){
                LogUtil.info("NetworkCheck", "notify thread &&&&&&");
                ((Process)msg.obj).destroy();
              }
              break;
            }
          }
      }
    };
  }
  
  private void scheduleCheck(int msg, long delay) {
    if (checkHandler != null) {
      // Removing pending copies first leaves at most one pending message of each kind; once
      // release has cleared the handler, this does nothing.
      checkHandler.removeMessages(msg);
      checkHandler.sendEmptyMessageDelayed(msg, delay);
    }
  }

  /** The hosts pinged: those of the online parameter network_check_hosts (comma separated) if set. */
  private List<String> checkHosts() {
    String hosts = OnlineParamsManager.getStringParam(context, "network_check_hosts", null);
    // A set value is split on commas without trimming, so spaces around names stay in the host
    // strings.
    return hosts == null ? testHosts : Arrays.asList(hosts.split(","));
  }

  /*检查单个host的连接性*/
  private int pingHost(String host) {
    int result = -1;
    Process proc = null;
      try {
          // One ping packet with ping's own deadline option. The PING_END message is a second
          // limit that destroys the process if it has not exited after DURATION milliseconds.
          proc = Runtime.getRuntime().exec("ping -c 1 -w 100 " + host);
          if(pingHandler != null){
            // Only one kill message is pending at a time, and it is withdrawn once waitFor
            // returns.
            pingHandler.removeMessages(PING_END);
            Message msg = pingHandler.obtainMessage(PING_END, proc);
            pingHandler.sendMessageDelayed(msg, DURATION);
          }
          int pingResult = proc.waitFor();
          pingHandler.removeMessages(PING_END);
          
          // Exit code 0 means a reply arrived; any other code leaves the result at -1.
          if (pingResult == 0) {
            result = 1;
          } else {
              LogUtil.info("NetworkCheck", "Fail: IP addr not reachable");
          }
      } catch (IOException e) {
        LogUtil.info("NetworkCheck", "Fail: IOException");
      }catch (InterruptedException e) {
        LogUtil.info("NetworkCheck", "Fail: InterruptedException");
      }catch(Exception e){
        e.printStackTrace();
      } finally {
        // The process streams are closed and the process destroyed on every path, including after
        // an exception.
        if (proc != null) {
          closeQuietly(proc.getOutputStream());
          closeQuietly(proc.getInputStream());
          closeQuietly(proc.getErrorStream());
          proc.destroy();
        }
      }
      return result;
  }

  private static void closeQuietly(Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (IOException e) {
        // ignored
      }
    }
  }

  /**
   * Stops the bridge, drops all pending messages and quits the thread. The handler fields are set
   * to null, so scheduleCheck and cancel do nothing afterwards.
   */
  public final void release() {
    sourceTestBridge.release();
    if (checkHandler != null) {
      checkHandler.removeCallbacksAndMessages(null);
      checkHandler = null;
    }
    if (checkThread != null) {
      checkThread.quit();
      checkThread = null;
    }
    if (pingHandler != null) {
      pingHandler.removeCallbacksAndMessages(null);
      pingHandler = null;
    }
  }

  /**
   * Returns null when the API call fails with any of the listed exceptions, which the retry loop
   * treats the same as an empty list.
   */
  private static ArrayList<String> fetchSourceUrls() {
    VideoHttpApi api = VideoHttpApi.getInstance();
    try {
      JSONArray json = api.getSourceList();
      return parseSourceUrls(json);
    } catch (ResponseException e) {
      e.printStackTrace();
    } catch (ParseException e) {
      e.printStackTrace();
    } catch (ApiException e) {
      e.printStackTrace();
    } catch (IOException e) {
    	e.printStackTrace();
    }
    return null;
  }

  /**
   * Collects each element's url string. An element that is not an object is logged and skipped,
   * and a missing url adds an empty string, because optString returns "" by default.
   */
  private static ArrayList<String> parseSourceUrls(JSONArray json) {
    ArrayList<String> sUrls = null;
    if (json != null) {
      sUrls = new ArrayList<String>();
      for (int i = 0, len = json.length(); i < len; ++i) {
        try {
          JSONObject content = json.getJSONObject(i);
          if (content != null) {
            sUrls.add(content.optString("url"));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
    return sUrls;
  }

  /**
   * Besides answering, tells the listener about a lost connection, so every caller that gets false
   * has already triggered onNetworkDisconnect.
   */
  private boolean isNetworkConnected() {
    if (SystemUtil.isNetworkConnected(context))
      return true;
    else {
      if (listener != null) {
        listener.onNetworkDisconnect();
      }
      LogUtil.info("NetworkCheck", "network disconnect @@@@@@@@@@");
      return false;
    }
  }

  @Override
  public final void onResult(int result, int tId) {
    LogUtil.info("NetworkCheck", "$$$$ source test response ----- " + result + " taskId:"
        + tId + " sTaskId:" + taskId);
    // Results whose id differs from the current taskId belong to an earlier startCheck and are
    // dropped. A failed test still moves on to the next source while the network is up; if the
    // network is down, the run stops after the disconnect callback.
    if (tId == taskId) {
      if (result > 0) {
        testNextSource();
      }else if(isNetworkConnected()){
        testNextSource();
      }
    }
  }

  /**
   * Adds the bridge's current bitrate, stops that test and advances. After three sources or the
   * end of the list it reports the total divided by the number tested; for example, bitrates of
   * 200, 400 and 600 give 1200 / 3 = 400. A failed source still counts in the divisor.
   */
  private void testNextSource() {
    totalSpeed += sourceTestBridge.getBitrate();
    LogUtil.info("NetworkCheck", "@@@@ total speed --- " + totalSpeed);
    sourceTestBridge.stopTest();
    sourceIndex++;
    if (sourceIndex >= 3 || sourceIndex >= sourceUrls.size()) {
      if (listener != null) {
        totalSpeed = totalSpeed / sourceIndex;
        LogUtil.info("NetworkCheck", "@@@@ average speed ---- " + totalSpeed);
        listener.onTestNetworkSpeedFinish(totalSpeed);
      }
    } else {
      sourceTestBridge.startTest(NetworkChecker.this, sourceUrls.get(sourceIndex), taskId);
    }
  }

  /**
   * Incrementing taskId makes results from any earlier run stale. The counters are reset and the
   * router check starts after 3 seconds.
   */
  public final void startCheck(CheckListener listener) {
    taskId++;
    sourceIndex = 0;
    totalSpeed = 0;
    this.listener = listener;
    scheduleCheck(CHECK_ROUTER, 3000);
  }

  /**
   * Drops pending stages and stops the running test but keeps the thread and handlers, so
   * startCheck can start a new run.
   */
  public final void cancel() {
    if (checkHandler != null) {
      checkHandler.removeCallbacksAndMessages(null);
    }
    if (pingHandler != null) {
      pingHandler.removeCallbacksAndMessages(null);
    }
    if (sourceTestBridge != null) {
      sourceTestBridge.stopTest();
    }
  }
}
