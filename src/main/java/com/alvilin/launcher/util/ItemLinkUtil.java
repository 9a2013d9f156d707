/*
 * Turns a launcher item's link string into an activity launch plus analytics events, and also
 * offers small helpers for opening URIs, parsing page types, scaling sizes, freeing drawables and
 * loading the launcher background. handleLink splits the link on ':' and dispatches on the first
 * segment and the segment count. It builds an Intent from the static action maps or a fixed
 * action, hands it to SystemUtil.startActivitySafely, then reports through DataStatistics and
 * often FunnelStatistics. The background helpers share ImageFetcher.defaultBackgroundUrl and the
 * background stored by LauncherSettings: loadImage and preloadImage write both, and
 * loadDefaultImage reads the stored value back.
 */
package com.alvilin.launcher.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;

import com.doule.video.R;
import com.alvilin.common.Launcher;
import com.alvilin.common.api.impl.types.Category;
import com.alvilin.common.cache.CategoryCache;
import com.alvilin.common.entity.livetv.Program;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.datacenter.statistic.umeng.DataStatistics;
import com.alvilin.datacenter.statistic.umeng.FunnelBaseEvent;
import com.alvilin.datacenter.statistic.umeng.FunnelStatistics;
import com.alvilin.launcher.model.ItemData;
import com.alvilin.launcher.model.Page;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

public final class ItemLinkUtil{
  private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

  /**
   * Maps the parameter of a MyBox:<id> link to the intent action that openBox starts; keys are
   * matched case-sensitively, unlike the action segment, which handleLink compares ignoring case.
   */
  private static final HashMap<String, String> boxActions = new HashMap<String, String>();
  /**
   * Maps the second segment of a Settings:<key> link to its intent action; the lookup is
   * case-sensitive.
   */
  private static final HashMap<String, String> settingsActions;
  /**
   * Maps the second segment of a Project:<key>:<id> link to the action that receives the project
   * id.
   */
  private static final HashMap<String, String> worldCupActions;

  private static final HashMap<String, String> boxEvents;

  static {
    boxActions.put("History", "doule.intent.action.LIVE_VIDEO_PROGRAM_MY_FAVOR");
    boxActions.put("Search", "doule.intent.action.MY_BOX.SEARCH");
    boxActions.put("ContactUs", "doule.intent.action.MY_BOX.CONTACT_US");
    boxActions.put("BindAccount", "doule.intent.action.MY_BOX.BIND_ACCOUNT");
    boxActions.put("Copyright", "doule.intent.action.MY_BOX.COPYRIGHT");

    settingsActions = new HashMap<String, String>();
    settingsActions.put("LiveTvSettings", "doule.intent.action.SETTINGS.LIVE_TV");
    settingsActions.put("LiveVideoSettings", "doule.intent.action.SETTINGS.LIVE_VIDEO");
    settingsActions.put("ClearData", "doule.intent.action.SETTINGS.DATA_CLEAR");
    settingsActions.put("SendLogActivity", "doule.intent.action.SETTINGS.SEND_LOG");
    
    worldCupActions =  new HashMap<String, String>();
    worldCupActions.put("WorldCup", "doule.intent.action.WORLDCUP");

    boxEvents = new HashMap<String, String>();
    boxEvents.put("History", "event_history");
    boxEvents.put("Search", "event_search");
    boxEvents.put("ContactUs", "event_contact_us");
    boxEvents.put("BindAccount", "event_bind_account");
  }

  /**
   * Starts live TV with the item's channel index and URL. With a program it attaches the program
   * as the EPG extra and reports a launcher_click_event with a fixed label; without one it sends a
   * plain event_live_tv event with no parameters.
   */
  private static void openLiveTv(Context context, ItemData data, Program program) {
    LogUtil.info("CommonUtil", "************* link to: " + data);
    Intent i = new Intent("doule.intent.action.LIVE_TV");
    i.putExtra("intent.extra.channel_num", data.index);
    i.putExtra("intent.extra.channel_url", data.url);
    i.putExtra("intent.extra.is_entrance_actvitiy", false);
    i.putExtra("intent.extra.is_update_online_params", true);
    if(program != null) {
      i.putExtra("intent.extra.channel_epg", program);
      SystemUtil.startActivitySafely(context, i);
      HashMap <String, String> map = new HashMap <String, String>(1);
      map.put("launcher_click_event",  "直播推荐");
      DataStatistics.onEvent(context,"launcher_click_event",map);
    } else {
      SystemUtil.startActivitySafely(context, i);
      DataStatistics.onEvent(context, "event_live_tv", null);
    }
  }

  /**
   * Dispatches a link of the form action[:param[:id]]. For example "LiveVideo:12" has two segments
   * and opens the list for category 12, while "LiveVideo:12:abc" has three and opens the detail
   * page of video abc. Blank links do nothing.
   */
  public static void handleLink(Context context, ItemData data) {
    LogUtil.info("CommonUtil", "************* link to: " + data.link);
    if (StringUtil.isBlank(data.link)) { return; }
    // String.split drops trailing empty strings, so "Music:" yields one segment, matches nothing
    // in the one-segment switch and then stops at the length check.
    String[] arr = data.link.split(":");
    HashMap <String, String> map = null;
    String action;
    String param;
    Intent intent;
    String clickEvent;
    String label;
    // Only the single-segment form is handled here. Every matched branch returns except
    // TvRecommend, which falls out of the switch and then stops at the length check, so a
    // one-segment link never reaches the two-segment dispatch.
    switch (arr.length) {
      case 1:
        // The one-segment Subject and Ranking branches open list screens. Each picks its funnel
        // with chooseFunnel before logging the click-UI funnel event, the same order used by every
        // funnel-reporting branch in this file.
        if("Subject".equalsIgnoreCase(arr[0])){
          label = data.label;
          intent = new Intent("doule.intent.action.LIVE_VIDEO_SUBJECT_LIST");
          SystemUtil.startActivitySafely(context, intent);
          map = new HashMap<String,String>(1);
          map.put("launcher_click_event", label);
          DataStatistics.onEvent(context,"launcher_click_event",map);
          FunnelStatistics.chooseFunnel(FunnelStatistics.FUNNEL_SUBJECT);
          FunnelStatistics.onEvent(context,FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_CLICK_UI));
          return;
        }else if("Ranking".equalsIgnoreCase(arr[0])){
          label = data.label;
          intent = new Intent("doule.intent.action.RANKING_HOTLIST");
          SystemUtil.startActivitySafely(context, intent);
          map = new HashMap<String,String>(1);
          map.put("launcher_click_event", label);
          DataStatistics.onEvent(context,"launcher_click_event",map);
          FunnelStatistics.chooseFunnel(FunnelStatistics.FUNNEL_RANK);
          FunnelStatistics.onEvent(context,FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_CLICK_UI));
          return;
        }else if ("TvRecommend".equalsIgnoreCase(arr[0])) {
          label = data.label;
          intent = new Intent("doule.intent.action.RECOMMEND");
          SystemUtil.startActivitySafely(context, intent);
          map = new HashMap<String,String>(1);
          map.put("launcher_click_event", label);
          DataStatistics.onEvent(context,"launcher_click_event",map);
        } else if ("LiveTv".equalsIgnoreCase(arr[0])) {
          openLiveTv(context, data, null);
          return;
        }else if ("SmallSubject".equalsIgnoreCase(arr[0])) {
          label = data.label;
          intent = new Intent("doule.intent.action.SMALL_SUBJECT");
          SystemUtil.startActivitySafely(context, intent);
          map = new HashMap<String,String>(1);
          // SmallSubject reports under event_subject, not launcher_click_event, and uses the
          // subject funnel.
          map.put("event_subject", label);
          DataStatistics.onEvent(context,"event_subject",map);
          FunnelStatistics.chooseFunnel(FunnelStatistics.FUNNEL_SUBJECT);
          FunnelStatistics.onEvent(context,FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_CLICK_UI));
          return;
        }else if ("WeixinShare".equalsIgnoreCase(arr[0])) {
          label = data.label;
          intent = new Intent("doule.intent.action.WEIXIN_SHARE");
          SystemUtil.startActivitySafely(context, intent);
          map = new HashMap<String,String>(1);
          map.put("launcher_click_event", label);
          DataStatistics.onEvent(context,"launcher_click_event",map);
          return;
        }else if ("WebView".equalsIgnoreCase(arr[0])) {
          // The WebView target comes from data.url, not from the link itself, so a bare "WebView"
          // link is enough.
          openWebView(context, data.url, data.label);
          return;
        }
    }
    // Anything past this point has at least two segments. param is the second segment; a third
    // segment is read only by the actions that need one.
    if (arr.length < 2) { return; }
    action = arr[0];
    param = arr[1];
    if ("Settings".equalsIgnoreCase(action)) {
      label = data.label;
      // The label becomes the screen title and param selects the action in settingsActions.
      intent = new Intent(settingsActions.get(param));
      intent.putExtra(Intent.EXTRA_TITLE, label);
      SystemUtil.startActivitySafely(context, intent);
    } else if ("Project".equalsIgnoreCase(action)) {
      // A Project link needs a third segment carrying the project id; with only two segments it is
      // logged and ignored.
      if (arr.length < 3) {
        LogUtil.info("CommonUtil", "link length less than 3 do nothing ##########");
        return;
      }
      final String projectid = arr[2];
      label = data.label;
      intent = new Intent(worldCupActions.get(param));
      intent.putExtra("intent.project.id", projectid);
      SystemUtil.startActivitySafely(context, intent);
      map = new HashMap<String, String>(1);
      map.put("event_subject", label);
      DataStatistics.onEvent(context, "event_subject", map);
    } else if ("LiveVideo".equalsIgnoreCase(action)) {
      // With exactly two segments, LiveVideo opens a category screen for the uid parsed from
      // param.
      if (arr.length == 2) {
        String icon = data.icon;
        String defIcon = data.defIcon;
        label = data.label;
        String apiUrl = data.apiUrl;
        clickEvent = data.clickEvent;
        final int uid = StringUtil.toInt(param);
        // A parsed uid of 0 counts as an unknown category: only a warning is logged, with no
        // launch and no statistics.
        if (uid == 0) {
          LogUtil.warn("CommonUtil", "unknown category: " + param);
        } else {
          CategoryCache cache = CategoryCache.getInstance();
          // Uids in the cached regular-id set default to the sports list, all others to the
          // program list, and the sidebar check below can replace either.
          String defAction = cache.getRegularIds(context).contains(uid) ? 
              "doule.intent.action.LIVE_VIDEO.SPORTS_LIST" :
                "doule.intent.action.LIVE_VIDEO.PROGRAM_LIST";
          // a sidebar value of -1 opens the category as a programs section
          Category category = cache.get(context, uid);
          intent = new Intent((category != null && category.programListSidebar == -1) ? 
              "doule.intent.action.LIVE_VIDEO_PROGRAMS_SECTION" :
                defAction);
          // The icon, default icon, label and API URL are passed through from the item unchanged.
          intent.putExtra(Intent.EXTRA_UID, uid);
          intent.putExtra("intent.extra.ICON", icon);
          intent.putExtra("intent.extra.DEF_ICON", defIcon);
          intent.putExtra("intent.extra.LALEB", label);
          intent.putExtra("intent.extra.api_url", apiUrl);
          SystemUtil.startActivitySafely(context, intent);
          // Falls back to launcher_click_event when the item has no click event of its own, so the
          // label is always reported under some event name.
          clickEvent = StringUtil.isBlank(clickEvent) ? "launcher_click_event" : clickEvent;
          map = new HashMap<String, String>(1);
          map.put(clickEvent, label);
          DataStatistics.onEvent(context, clickEvent, map);
          //funnel statistics
          FunnelStatistics.chooseFunnel(null);
          String funEvent = FunnelBaseEvent.getEvent(context,uid);
          FunnelStatistics.onEvent(context,funEvent);
        }
      } else if (arr.length >= 3) {
        final String vid = arr[2];
        String programTitle = data.label;
        clickEvent = data.clickEvent;
        int uid = StringUtil.toInt(param);
        if (uid == 0) {
          LogUtil.warn("CommonUtil", "unknown category: " + param);
        } else {
          SystemUtil.startDetailActivity(context, uid, vid, "", programTitle);
          // The click is reported only when both the event name and the title are non-blank,
          // unlike the two-segment case, which falls back to a default event.
          if (!StringUtil.isBlank(clickEvent) && !StringUtil.isBlank(programTitle)) {
            map = new HashMap<String, String>(1);
            map.put(clickEvent, programTitle);
            DataStatistics.onEvent(context, clickEvent, map);
          }
        }
        // The hot funnel event sits outside the uid check, so it is sent even when the category
        // was unknown and nothing opened.
        FunnelStatistics.chooseFunnel(FunnelStatistics.FUNNEL_HOT);
        FunnelStatistics.onEvent(context,FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_CLICK_UI));
      }
    } else if ("MyBox".equalsIgnoreCase(action)) {
      // The item's mContent travels to the box screen as the "content" extra.
      openBox(context, param, data.mContent);
    } else if ("Section".equalsIgnoreCase(action)) {
      label = data.label;
      // The label becomes the title and param is passed as EXTRA_TEXT to the section screen.
      intent = new Intent("doule.intent.action.SECTION.MAIN");
      intent.putExtra(Intent.EXTRA_TITLE, label);
      intent.putExtra(Intent.EXTRA_TEXT, param);
      SystemUtil.startActivitySafely(context, intent);
      map = new HashMap<String, String>(1);
      map.put("launcher_click_event", label);
      DataStatistics.onEvent(context, "launcher_click_event", map);
    } else if ("Subject".equalsIgnoreCase(action)) {
      String background = data.subjectBackground;
      String foreground = data.subjectForeground;
      label = data.label;
      // Delegates to openSubject with param as the subject id and the item's subject background
      // and foreground URLs.
      openSubject(context, param, background, foreground, label);
    } else if ("WebView".equalsIgnoreCase(action)) {
      openWebView(context, data.url, data.label);
    } else if ("Music".equalsIgnoreCase(action)) {
      label = data.label;
      intent = new Intent("doule.intent.action.MUSIC");
      // A blank param, for example "Music: ", leaves out the category extra and opens music with
      // no category.
      if (!StringUtil.isBlank(param)) {
        intent.putExtra("intent.extra.MUSIC_CATEGORY", param);
      }
      SystemUtil.startActivitySafely(context, intent);
      map = new HashMap<String, String>(1);
      map.put("launcher_click_event", label);
      DataStatistics.onEvent(context, "launcher_click_event", map);
    } else if("Prevue".equalsIgnoreCase(action)) {
      label = data.label;
      // Prevue sends no statistics event, unlike the other launches.
      intent = new Intent("doule.intent.action.PREVUE");
      if (!StringUtil.isBlank(param)) {
        intent.putExtra("intent.extra.EXTRA_PREVUE", param);
      }
      SystemUtil.startActivitySafely(context, intent);
    }else if("LiveTv".equalsIgnoreCase(action)) {
      final String start = data.startTime;
      final String end = data.endTime;
      // Builds a program from the channel id in param and the item's start and end times.
      Program program = new Program(param, start, end);
      if(!StringUtil.isBlank(program.channelId)){
        // The channel is stored as the last one watched before the time check, so it is recorded
        // even when nothing opens.
        LauncherSettings.setLastChannelId(context, param);
        // Only a program with both times non-zero is opened with its EPG; a channel id with a zero
        // start or end time launches nothing.
        if(program.startTime != 0 && program.endTime != 0){
          openLiveTv(context, data, program);
        }
      } else {
        // A blank channel id opens plain live TV from the item's own index and URL.
        openLiveTv(context, data, null);
      }
    }
  }

  /**
   * Opens the web view screen on url and reports title as the launcher_click_event value.
   */
  private static void openWebView(Context context, String url, String title) {
    Intent intent = new Intent("doule.intent.action.WEB_VIEW");
    intent.putExtra("intent.extra.source_url", url);
    SystemUtil.startActivitySafely(context, intent);
    HashMap <String, String> map = new HashMap<String, String>(1);
    map.put("launcher_click_event", title);
    DataStatistics.onEvent(context, "launcher_click_event", map);
  }

  public static void openSubject(Context context, String param, String background,
      String foreground, String label) {
    // param is sent as the subject id; the label is used only for the event_subject statistic.
    Intent intent = new Intent("doule.intent.action.LIVE_VIDEO_PROGRAM_SUBJECT");
    intent.putExtra("intent.extra.SUBJECT_ID", param);
    intent.putExtra("intent.extra.SUBJECT_BG_URL", background);
    intent.putExtra("intent.extra.SUBJECT_FG_URL", foreground);
    SystemUtil.startActivitySafely(context, intent);
    HashMap <String, String> map = new HashMap <String, String>(1);
    map.put("event_subject", label);
    DataStatistics.onEvent(context, "event_subject", map);

    FunnelStatistics.chooseFunnel(FunnelStatistics.FUNNEL_SUBJECT);
    FunnelStatistics.onEvent(context,FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_CLICK_UI));
  }

  /**
   * Opens the box page mapped to {@code id}.
   * @param id The one whose action should be obtained from {@link #boxActions}
   */
  public static final void openBox(Context context, final String id, final String content) {
    Intent intent = null;
    // Every step, the statistics calls included, sits inside the try, so an exception from any
    // step is printed and skips all the steps after it.
    try {
      intent = new Intent(boxActions.get(id));
      intent.putExtra("from_launcher", false);
      // A null content leaves the extra out instead of storing a null value.
      if (content != null) {
        intent.putExtra("content", content);
      }
      SystemUtil.startActivitySafely(context, intent);
      DataStatistics.onEvent(context, boxEvents.get(id), null);   
      // The funnel is looked up in BOX_FUNNEL_MAP with the same id used for boxActions and
      // boxEvents.
      FunnelStatistics.chooseFunnel(FunnelStatistics.BOX_FUNNEL_MAP.get(id));
      FunnelStatistics.onEvent(context,FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_CLICK_UI));
    } catch(Exception e){
      e.printStackTrace();
    }
  }
  
  /**
   * Returns false when no activity handles the URI or starting throws. An Activity context starts
   * it with startActivityForResult and request code 0; any other context uses startActivity.
   */
  public static final boolean openUri(Context context, String uri) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(uri));
    boolean ret = true;
    try {
      if (context instanceof Activity) {
        ((Activity) context).startActivityForResult(intent, 0);
      } else {
        context.startActivity(intent);
      }
    } catch (ActivityNotFoundException e) {
      ret = false;
      e.printStackTrace();
    } catch (Exception e) {
      ret = false;
      e.printStackTrace();
    }
    return ret;
  }

  /**
   * Returns the constant whose name matches param exactly, or normal when valueOf throws for an
   * unknown name or null.
   */
  public static final Page.PageType parsePage(final String param) {
    Page.PageType pt = Page.PageType.normal;
    try {
      pt = Page.PageType.valueOf(param);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return pt;
  }

  /**
   * Multiplies by Launcher.shortSide / 720 and rounds to the nearest int; for example, src 100
   * gives 150 with shortSide 1080 and round(66.67) = 67 with shortSide 480.
   */
  public static final int scaleForScreen(final int src) {
    return Math.round(src * Launcher.shortSide / 720.0f);
  }

  /**
   * Checks only the prefix, not that the rest parses as a color.
   */
  public static final boolean isColorValue(String color) {
    return color != null && (color.startsWith("#") || color.startsWith("color:"));
  }

  public static final boolean isFileUrl(String path) {
    return path != null && path.startsWith("file:");
  }

  public static final boolean isAssetUrl(String path) {
    return path != null && path.startsWith("asset:");
  }

  /**
   * Recycles the bitmap behind a BitmapDrawable, or recurses into every frame of an
   * AnimationDrawable; other drawable types are left alone. A recycled bitmap can no longer be
   * drawn, so the drawable must not be shown afterwards.
   */
  public static final void recycleDrawable(final Drawable drawable) {
    if (drawable == null) { return; }
    if (drawable instanceof BitmapDrawable) {
      Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
      if (bmp != null && !bmp.isRecycled()) { bmp.recycle(); }
    } else if (drawable instanceof AnimationDrawable) {
      AnimationDrawable acd = (AnimationDrawable) drawable;
      for (int i = 0, total = acd.getNumberOfFrames(); i < total; ++i) {
        recycleDrawable(acd.getFrame(i));
      }
    }
  }

  public static final Drawable createColorDrawable(Context context, final String color) {
    final GradientDrawable drawable = new GradientDrawable();
    // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and that
    // exception reaches the caller.
    drawable.setColor(Color.parseColor(color));
    // The corner radius comes from the CornerRadius dimension resource, so it follows the device's
    // resource qualifiers.
    drawable.setCornerRadius(context.getResources().getDimension(R.dimen.CornerRadius));
    return drawable;
  }

  /**
   * Loads the background at {@code url} into the view and stores it as the default background.
   */
  public static final void loadImage(Context context, final View view, String url) {
    // A null view or blank URL returns before anything is changed, so the stored default keeps its
    // old value.
    if (view == null || StringUtil.isBlank(url)) { return; }
    // The static default is set and persisted before loading, so loadDefaultImage later reloads
    // this same URL.
    ImageFetcher.defaultBackgroundUrl = url;
    LauncherSettings.setBackground(context, url);
    ImageFetcher.getMetro(context).loadBackground(url, view);
  }


  public static final void preloadImage(Context context, final String url) {
    if(StringUtil.isBlank(url)){
      return;
    }
    ImageFetcher.defaultBackgroundUrl = url;
    LauncherSettings.setBackground(context, url);
    // The same steps as loadImage but with no target view, so the image is only fetched.
    ImageFetcher.getMetro(context).loadBackground(url, (View)null);  
  }

  public static final void cancelImage(Context context, final View view) {
    if(view != null){
      // Shows the fetcher's default background in the view; a null view is ignored.
      ImageFetcher.getMetro(context).showDefaultBackground(view);
    }
  }

  public static final void loadDefaultImage(Context context, final View view){
    if(view != null){
      // Reads the background last stored by loadImage or preloadImage and makes it the current
      // default again before loading it into the view.
      String mUrl =LauncherSettings.getBackground(context);
      ImageFetcher.defaultBackgroundUrl =mUrl;
      ImageFetcher.getMetro(context).loadBackground(mUrl, view);
    }
  }
}
