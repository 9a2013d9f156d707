/*
 * Builds the launcher's page layouts from two XML documents: one lists Data entries, and the other
 * arranges Layout, Pages, Page and Item elements that refer to those entries by id. loadLayout and
 * loadDefaultLayout choose the source. On a local read they try the Layout stored by
 * LauncherSettings, then an internal file, then an asset. On a remote read they fetch through
 * HttpBaseApi and then block while every image the layout needs goes into the DiskCache. parseData
 * fills a map from id to attribute map, which parseLayoutXml and createItem turn into typed
 * ItemData objects, and the downloads run as DownloadTask instances sharing one PendingCounter
 * whose monitor the loading thread waits on.
 */
package com.alvilin.launcher.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.alvilin.common.api.HttpBaseApi;
import com.alvilin.common.image.CacheEntry;
import com.alvilin.common.image.TaskExecutor;
import com.alvilin.common.cache2.DiskCache;
import com.alvilin.common.cache.validate.BitmapUtils;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.launcher.model.AppsData;
import com.alvilin.launcher.model.CategoryData;
import com.alvilin.launcher.model.CombData;
import com.alvilin.launcher.model.FavData;
import com.alvilin.launcher.model.ImageData;
import com.alvilin.launcher.model.ItemData;
import com.alvilin.launcher.model.Layout;
import com.alvilin.launcher.model.Page;
import com.alvilin.launcher.model.Pages;
import com.alvilin.launcher.model.PlayHistoryData;
import com.alvilin.launcher.model.SubjectListData;
import com.alvilin.launcher.model.TvData;
import com.alvilin.launcher.model.TvRecommendData;
import com.alvilin.launcher.model.UpgradeData;
import com.alvilin.launcher.model.WeixinData;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class LayoutParser {

    static {
        // Runs once, when the class is first loaded, so the executor is set up before any
        // DownloadTask is created.
        TaskExecutor.init();
    }

    /**
     * Receives the outcome of a load. After a successful remote read, onDataReady is called with
     * the cache directory before onLayoutResult. Every failure path calls onLayoutResult with null
     * pages and then returns.
     */
    public interface LayoutCallback {
        /**
         * readLocal and sectionId echo the request. imageUrls holds the item URLs listed during a
         * remote read, so it stays empty on a local read.
         */
        void onLayoutResult(boolean readLocal, Pages pages, List<String> imageUrls, String sectionId);

        void onDataReady(String data);
    }

    // 获取本地布局和网络布局
    public static final void loadLayout(Context context,
            LayoutCallback callback, DiskCache diskCache, boolean readLocal,
            String sectionId) {
        LogUtil.verbose(
                "LayoutParser",
                "********************** read layout and data: " + readLocal
                        + "; sectionId : " + sectionId);

        // Filled only by collectDownloads during a remote read, and handed to the callback in
        // every case.
        List<String> imageUrls = new ArrayList<String>();
        Layout layout = null;

        if (readLocal) {
            String curFileName = layoutFileName(sectionId);
            String lastFileName = LauncherSettings.getMetroLayoutFileName(
                    context, sectionId);
            // The cache is used only when the expected layout file name matches the stored one.
            // For section "news" the expected name is "news_layout_3.xml".
            if (StringUtil.isEqual(curFileName, lastFileName)) {
                LogUtil.debug("LayoutParser", "read cache metro");
                layout = LauncherSettings.loadLayout(context, sectionId); // 首先读取缓存
            } else {
                LogUtil.warn("LayoutParser",
                        "metro layout file name has changed, so clear cache metro");
                // 文件名变化了，清空缓存
                LauncherSettings.saveLayout(context, null, sectionId);
                // The new name is stored right away, so the next call with this section id reads the
                // cache again.
                LauncherSettings.setMetroLayoutFileName(context,
                        layoutFileName(sectionId), sectionId);
            }
            // Reached both when the cache was read and when it was just cleared; in the second
            // case layout is still null, so the internal files are parsed at once.
            if (null == layout || !layout.hasValidPages()) {
                // 无缓存或缓存在解析时出现问题，读取文件
                LogUtil.debug("LayoutParser",
                        "read cache metro failed, read from xml file  ");
                // 首先从本地文件读取布局文件
                layout = parseLayout(
                        readFile(context, dataFileName(sectionId)),
                        readFile(context, layoutFileName(sectionId)));
                // parseLayout gives an empty Layout rather than null when either string is blank,
                // so it is hasValidPages that sends a missing internal file on to the asset
                // copies.
                if (null == layout || !layout.hasValidPages()) {
                    // 本地文件不存在或存在问题，读取assets目录下的备用文件
                    LogUtil.debug("LayoutParser",
                            "read xml file metro failed, read from asset  ");
                    layout = parseLayout(
                            readAsset(context, dataFileName(sectionId)),
                            readAsset(context, layoutFileName(sectionId)));
                }
            }
        } else {
            // Images can't be stored without a disk cache, so the remote read stops here and
            // reports no pages.
            if (null == diskCache) {
                LogUtil.warn("LayoutParser",
                        "&&&&&&&&&&& sdcard cache is null");
                callback.onLayoutResult(readLocal, null, imageUrls, sectionId);
                return;
            }
            HttpBaseApi client = HttpBaseApi.getInstance();
            // The two documents are fetched separately and parsed together; a parse that throws
            // gives null, which downloadImages turns into a failure.
            layout = parseLayout(
                    client.fetchWithLastModified(context,
                            dataFileName(sectionId)),
                    client.fetchWithLastModified(context,
                            layoutFileName(sectionId)));

            // Blocks until every download started for this layout has finished and is true only if
            // none failed. Only then is a layout with valid pages written to the cache, so a later
            // local read finds a layout whose images were all fetched.
            if (downloadImages(diskCache, layout, imageUrls)) {
                if (layout.hasValidPages()) {
                    LauncherSettings.saveLayout(context, layout, sectionId);
                }
                // Called before onLayoutResult, so the receiver learns the cache directory before
                // the pages arrive.
                callback.onDataReady(diskCache.getCacheDir());
            } else {
                callback.onLayoutResult(readLocal, null, imageUrls, sectionId);
                return;
            }
        }
        // Reached by every local read and by remote reads whose downloads all succeeded.
        callback.onLayoutResult(readLocal, layout.getPages(), imageUrls,
                sectionId);
    }

    /**
     * Same flow as loadLayout for the blank section, except that each source holds data and layout
     * in one document split by a divider. The stored file name also decides whether the internal
     * file is read at all.
     */
    public static final void loadDefaultLayout(Context context,
            LayoutCallback callback, DiskCache diskCache, boolean readLocal) {
        LogUtil.verbose("LayoutParser",
                "********************** read layout and data: " + readLocal
                        + "; sectionId : ");

        List<String> imageUrls = new ArrayList<String>();
        Layout layout = null;

        if (readLocal) {
            String curFileName = "doule_layout_data_22.xml";
            String lastFileName = LauncherSettings.getMetroLayoutFileName(
                    context, "");
            // The cache is trusted when the stored name is either the combined file name or the
            // name layoutFileName gives for a blank section.
            if (StringUtil.isEqual(curFileName, lastFileName)
                    || StringUtil
                            .isEqual(layoutFileName(""), lastFileName)) {
                LogUtil.debug("LayoutParser", "read cache metro");
                layout = LauncherSettings.loadLayout(context, ""); // 首先读取缓存
            } else {
                LogUtil.warn("LayoutParser",
                        "metro layout file name has changed, so clear cache metro");
                // 文件名变化了，清空缓存
                LauncherSettings.saveLayout(context, null, "");
                LauncherSettings.setMetroLayoutFileName(context, "", "");
                layout = null;
                // Blanking lastFileName makes the next block skip the internal file, which leaves
                // only the asset.
                lastFileName = "";
            }
            if ((null == layout || !layout.hasValidPages())
                    && !StringUtil.isBlank(lastFileName)) {
                // 无缓存或缓存在解析时出现问题，读取文件
                LogUtil.debug("LayoutParser",
                        "read cache metro failed, read from xml file  ");
                // 首先从本地文件读取布局文件
                layout = parseSplitLayout(readFile(context, lastFileName));
                // An internal file that gives no valid pages is deleted, so it is not parsed again
                // on the next load.
                if (null == layout || !layout.hasValidPages()) {
                    File file = context.getFileStreamPath(lastFileName);
                    if (null != file && file.exists()) {
                        file.delete();
                    }
                }
            }
            // Last fallback: any file still under the stored name is deleted and the name is
            // cleared before the asset is parsed. The next local read therefore goes straight to
            // the asset unless a successful remote read records the name again.
            if (null == layout || !layout.hasValidPages()) {
                File file = context.getFileStreamPath(lastFileName);
                if (null != file && file.exists()) {
                    file.delete();
                }
                LauncherSettings.setMetroLayoutFileName(context, "", "");
                // 本地文件不存在或存在问题，读取assets目录下的备用文件
                LogUtil.debug("LayoutParser",
                        "read xml file metro failed, read from asset  ");
                layout = parseSplitLayout(readAsset(context,
                        "doule_layout_data_22.xml"));
            }
        } else {
            if (null == diskCache) {
                LogUtil.warn("LayoutParser",
                        "&&&&&&&&&&& sdcard cache is null");
                callback.onLayoutResult(readLocal, null, imageUrls, "");
                return;
            }
            // Data and layout arrive in one document, which parseSplitLayout divides.
            layout = parseSplitLayout(HttpBaseApi.getInstance()
                    .fetchWithLastModified(context, "doule_layout_data_22.xml"));
            // The name is recorded only with a valid layout, so the local read can trust the cache
            // on the next load.
            if (null != layout && downloadImages(diskCache, layout, imageUrls)) {
                if (layout.hasValidPages()) {
                    LauncherSettings.saveLayout(context, layout, "");
                    LauncherSettings.setMetroLayoutFileName(context,
                            "doule_layout_data_22.xml", "");
                }
                callback.onDataReady(diskCache.getCacheDir());
            } else {
                // Clearing the name makes the next local read skip the cache and the internal file
                // and go to the asset.
                LauncherSettings.setMetroLayoutFileName(context, "", "");
                callback.onLayoutResult(readLocal, null, imageUrls, "");
                return;
            }
        }
        callback.onLayoutResult(readLocal, layout.getPages(), imageUrls, "");
    }

    private static final String resolveUrl(String value) {
        if (null == value || "".equals(value)) {
            return "";
        } else if (value.startsWith("www") || value.startsWith("192")
                || value.startsWith("http") || value.startsWith("#")
                || value.startsWith("file:")) {
            return value;
        } else {
            return HttpBaseApi.buildUrl(value);
        }
    }

    /**
     * Splits one document at the first <!--divider--> marker: the text before it is the data XML
     * and the text after it is the layout XML. The marker is 14 characters long, so with the
     * marker at index 40 the layout part starts at 54. With no marker, indexOf gives -1 and
     * substring throws, so null is returned; blank input also gives null.
     */
    private static final Layout parseSplitLayout(String xml) {
        try {
            if (!StringUtil.isBlank(xml)) {
                final String dividerEnd = "<!--divider-->";
                int index = xml.indexOf(dividerEnd);
                return parseLayout(xml.substring(0, index),
                        xml.substring(index + dividerEnd.length()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives an empty Layout when either string is blank, null when parsing throws, and otherwise a
     * filled Layout. The data map must be complete before the layout is parsed, because Items look
     * up their Data entries by id.
     */
    private static final Layout parseLayout(String dataXml, String layoutXml) {
        Layout layout = new Layout();
        if (!StringUtil.isBlank(dataXml) && !StringUtil.isBlank(layoutXml)) {
            HashMap<String, HashMap<String, String>> dataSet = new HashMap<String, HashMap<String, String>>();
            try {
                parseData(dataXml, dataSet);
                parseLayoutXml(layoutXml, layout, dataSet);
            } catch (Throwable e) {
                e.printStackTrace();
                layout = null;
            }
        }
        return layout;
    }

    /**
     * Walks the whole data document and records every Data element, at any depth, in dataSet;
     * other tags are ignored. Errors are logged and rethrown, so parseLayout can turn them into a
     * null layout.
     */
    private static final void parseData(String dataXml,
            HashMap<String, HashMap<String, String>> dataSet) throws Throwable {
        LogUtil.launchVerbose("LayoutParser", "*********** parse data: "
                + dataXml);
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance()
                    .newPullParser();
            StringReader input = new StringReader(dataXml);
            parser.setInput(input);
            // skipToStartTag leaves the parser on the first start tag, so the loop sees the root
            // element before calling next.
            skipToStartTag(parser);
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    if ("Datas".equals(parser.getName())) {
                        // root element, nothing to read
                    } else if ("Data".equals(parser.getName())) {
                        readDataElement(parser, dataSet);
                    }
                }
                type = parser.next();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        } finally {
            FileUtil.closeQuietly((Closeable) null);
        }
    }

    /**
     * Copies every attribute, trimmed, into a new map stored under its id attribute. Image and
     * link attributes go through resolveUrl, so url="a.png" is stored as the built URL. A later
     * Data with the same id replaces the earlier one. A Data without an id is stored under the
     * null key, which no lookup by a string id can reach.
     */
    private static final void readDataElement(XmlPullParser parser,
            HashMap<String, HashMap<String, String>> dataSet) {
        int count = parser.getAttributeCount();
        HashMap<String, String> attrs = new HashMap<String, String>(count);
        for (int i = 0; i < count; i++) {
            String key = parser.getAttributeName(i).trim();
            String value = parser.getAttributeValue(i).trim();
            if ("url".equals(key) || "background".equals(key)
                    || "icon".equals(key) || "icon1".equals(key)
                    || "icon2".equals(key)) {
                value = resolveUrl(value);
            }
            attrs.put(key, value);
        }
        try {
            dataSet.put(attrs.get("id"), attrs);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds pages in document order. A Page start tag creates the current page, Items are added
     * to it, and the Page end tag applies the Pages defaults and keeps the page only if it is
     * valid. Items must therefore follow a Page start tag, and the Pages attributes are read
     * before any Page closes.
     */
    private static final void parseLayoutXml(String layoutXml, Layout layout,
            HashMap<String, HashMap<String, String>> dataSet) throws Throwable {
        LogUtil.launchVerbose("LayoutParser", "*********** parse layout: "
                + layoutXml);
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance()
                    .newPullParser();
            StringReader input = new StringReader(layoutXml);
            parser.setInput(input);
            skipToStartTag(parser);
            int type = parser.getEventType();
            // This is the Layout's own Pages object, so pages added here end up in the returned
            // layout.
            Pages pages = layout.getPages();
            Page page = null;
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("Layout".equals(tag)) { // layout properties
                        readLayoutAttrs(parser, layout);
                    } else if ("Pages".equals(tag)) {
                        readPagesAttrs(parser, pages);
                    } else if ("Page".equals(tag)) { // a start
                        page = new Page();
                        readPageAttrs(parser, page);
                    } else if ("Item".equals(tag)) {
                        readItem(parser, page, dataSet);
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    if ("Page".equals(parser.getName())) {
                        // Defaults are applied before isValid, so the check sees the merged
                        // values.
                        page.applyPagesDefaults(pages);
                        if (page.isValid()) {
                            pages.addPage(page);
                        }
                    }
                }
                type = parser.next(); // next tag
            }
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        } finally {
            FileUtil.closeQuietly((Closeable) null);
        }
    }

    /**
     * Only the version attribute is read; it becomes the layout id through StringUtil.toLong.
     */
    private static final void readLayoutAttrs(XmlPullParser parser, Layout layout) {
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String key = parser.getAttributeName(i).trim();
            String value = parser.getAttributeValue(i).trim();
            if ("version".equals(key)) {
                layout.setLayoutId(StringUtil.toLong(value));
            }
        }
    }

    /**
     * Maps attribute names onto Pages fields whose names differ from them, for example tabHeight
     * fills columns and pagerHalfHeight fills itemHeight. This mapping alone decides which XML
     * attribute sets which value. Unknown attributes are ignored.
     */
    private static final void readPagesAttrs(XmlPullParser parser, Pages pages) {
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String key = parser.getAttributeName(i).trim();
            String value = parser.getAttributeValue(i).trim();
            if ("background".equals(key)) {
                // Only the background is passed through resolveUrl; every other value is parsed as
                // an int.
                pages.background = resolveUrl(value);
            } else if ("tabHeight".equals(key)) {
                pages.columns = StringUtil.toInt(value);
            } else if ("tabPaddingX".equals(key)) {
                pages.rows = StringUtil.toInt(value);
            } else if ("tabPaddingY".equals(key)) {
                pages.spacing = StringUtil.toInt(value);
            } else if ("pagerPaddingX".equals(key)) {
                pages.marginBottom = StringUtil.toInt(value);
            } else if ("pagerPaddingY".equals(key)) {
                pages.itemWidth = StringUtil.toInt(value);
            } else if ("pagerHalfHeight".equals(key)) {
                pages.itemHeight = StringUtil.toInt(value);
            } else if ("statusHeight".equals(key)) {
                pages.marginLeft = StringUtil.toInt(value);
            } else if ("statusPaddingX".equals(key)) {
                pages.marginTop = StringUtil.toInt(value);
            } else if ("statusPaddingY".equals(key)) {
                pages.marginRight = StringUtil.toInt(value);
            }
        }
    }

    /**
     * The same kind of mapping for a single Page: icon goes to background, halfHeight to columns,
     * halfWidth to rows, and click_event to subjectForeground, which is later handed to every item
     * created on this page. Page image values are stored without resolveUrl.
     */
    private static final void readPageAttrs(XmlPullParser parser, Page page) {
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String key = parser.getAttributeName(i).trim();
            String value = parser.getAttributeValue(i).trim();
            if ("label".equals(key)) {
                page.label = value;
            } else if ("icon".equals(key)) {
                page.background = value;
            } else if ("def_icon".equals(key)) {
                page.subjectBackground = value;
            } else if ("category".equals(key)) {
                // The category text becomes the page type through ItemLinkUtil.parsePage.
                page.type = ItemLinkUtil.parsePage(value);
            } else if ("halfHeight".equals(key)) { // 一半高
                page.columns = StringUtil.toInt(value);
            } else if ("halfWidth".equals(key)) { // 一半宽
                page.rows = StringUtil.toInt(value);
            } else if ("paddingX".equals(key)) {
                page.marginLeft = StringUtil.toInt(value);
            } else if ("paddingY".equals(key)) {
                page.marginTop = StringUtil.toInt(value);
            } else if ("statusHeight".equals(key)) {
                page.marginRight = StringUtil.toInt(value);
            } else if ("statusPaddingX".equals(key)) {
                page.marginBottom = StringUtil.toInt(value);
            } else if ("statusPaddingY".equals(key)) {
                page.itemWidth = StringUtil.toInt(value);
            } else if ("status_display".equals(key)) {
                page.itemHeight = StringUtil.toInt(value);
            } else if ("click_event".equals(key)) {
                page.subjectForeground = value;
            }
        }
    }

    /**
     * Looks up the Data entry named by the data attribute; an Item with no data attribute, or with
     * an unknown id, adds nothing. A created item is kept only if isValid returns true. If its
     * backupId names another known entry, that entry is also built as backupData, without a
     * validity check.
     */
    private static final void readItem(XmlPullParser parser, Page page,
            HashMap<String, HashMap<String, String>> dataSet) {
        HashMap<String, String> attrs = null;
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String key = parser.getAttributeName(i).trim();
            String value = parser.getAttributeValue(i).trim();
            if ("data".equals(key)) {
                attrs = dataSet.get(value);
            }
        }
        if (null != attrs) {
            ItemData item = createItem(attrs, page.subjectForeground);
            if (null != item && item.isValid()) {
                if (!StringUtil.isBlank(item.backupId)
                        && null != dataSet.get(item.backupId)) {
                    item.backupData = createItem(dataSet.get(item.backupId),
                            page.subjectForeground);
                }
                page.addItem(item);
            }
        }
    }

    /**
     * Chooses the ItemData subclass from the type attribute and, for combina and image, from the
     * subtype; any other type gives null, which readItem skips. combina subtypes are compared
     * case-sensitively, while image subtypes other than SmallSubject ignore case. So type=image
     * with subtype=history gives FavData, but type=combina with subtype=history falls through to
     * CombData.
     */
    private static ItemData createItem(HashMap<String, String> attrs,
            String subjectForeground) {
        ItemData item = null;
        String type = attrs.get("type");
        if ("tv".equals(type)) {// 直播版应用
            item = new TvData(attrs);
        } else if ("apps".equals(type)) {// 应用推荐
            item = new AppsData(attrs, subjectForeground);
        } else if ("combina".equals(type)) {// 复合推荐
            String subtype = attrs.get("subtype");
            if (subtype == null) {
                item = new CombData(attrs, subjectForeground);
            } else if (subtype.equals("History")) {// 历史记录
                item = new PlayHistoryData(attrs, subjectForeground);
            } else if (subtype.equals("Category")) {// 分类推荐
                item = new CategoryData(attrs, subjectForeground);
            } else if (subtype.equals("Subject")) {// 专题列表
                item = new SubjectListData(attrs, subjectForeground);
            } else {// 默认推荐
                item = new CombData(attrs, subjectForeground);
            }
        } else if ("image".equals(type)) {// 图片推荐
            String subtype = attrs.get("subtype");
            Log.d("test", "subtype = " + subtype);
            if (subtype == null) {// 默认图片推荐
                item = new ImageData(attrs, subjectForeground);
            } else if (subtype.equalsIgnoreCase("History")) {
                // 收藏夹
                item = new FavData(attrs, subjectForeground);
            } else if (subtype.equalsIgnoreCase("WeixinShare")) {
                // 微信分享
                item = new WeixinData(attrs, subjectForeground);
            } else if (subtype.equalsIgnoreCase("ContactUs")) {
                // 更新
                item = new UpgradeData(attrs, subjectForeground);
            } else if (subtype.equalsIgnoreCase("TvRecommend")) {
                // TV版推荐视频
                item = new TvRecommendData(attrs, subjectForeground);
            } else if (subtype.equals("SmallSubject")) {// 专题小推荐
                item = new ImageData(attrs, subjectForeground);
            } else {// 默认图片推荐
                item = new ImageData(attrs, subjectForeground);
            }
        }
        // width and height are set after the constructor has run, so they replace any values it
        // set; a missing attribute goes through StringUtil.toInt like any other.
        if (null != item) {
            item.width = StringUtil.toInt(attrs.get("width"));
            item.height = StringUtil.toInt(attrs.get("height"));
        }
        return item;
    }

    /**
     * Returns the asset text, or null on IOException; callers pass that null straight on to the
     * parsers.
     */
    private static final String readAsset(Context context, String file) {
        String xml = null;
        InputStream is = null;
        try {
            is = context.getAssets().open(file, AssetManager.ACCESS_BUFFER);
            xml = StringUtil.readLines(is);
        } catch (IOException e) {
            LogUtil.info("LayoutParser", "can't read asset file: " + file);
            e.printStackTrace();
        }
        return xml;
    }

    /**
     * Reads a file from the app's internal storage through StringUtil; any exception gives null.
     */
    private static final String readFile(Context context, String file) {
        String xml = null;
        try {
            xml = StringUtil.readInternalFile(context, file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xml;
    }

    /**
     * Moves forward at least one event and stops at the first start tag or at the end of the
     * document. If the end comes first, the callers' loops end at once and leave dataSet or the
     * layout untouched.
     */
    private static final void skipToStartTag(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        int type;
        do {
            type = parser.next();
        } while (type != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT);
        if (type != XmlPullParser.START_TAG) {
            LogUtil.warn("LayoutParser",
                    "the first valid type is not a start tag.");
        }
    }

    /**
     * A blank section id gives "doule_data_22.xml"; section "news" gives "news_data_3.xml".
     */
    private final static String dataFileName(String sectionId) {
        return StringUtil.isBlank(sectionId) ? "doule_data_22.xml"
                : (sectionId + "_data_3.xml");
    }

    /**
     * Pairs with dataFileName: the blank section uses the fixed default name, and any other
     * section id gets _layout_3.xml appended.
     */
    private final static String layoutFileName(String sectionId) {
        return StringUtil.isBlank(sectionId) ? "doule_layout_22.xml"
                : (sectionId + "_layout_3.xml");
    }

    /**
     * Shared by one downloadImages call and all of its DownloadTasks. pending counts tasks started
     * but not yet finished, and failed counts finished tasks that returned false. Both change only
     * while the counter's monitor is held, and the loading thread waits on that same monitor.
     */
    final static class PendingCounter {
        volatile int pending;
        volatile int failed;
    }

    /**
     * Starts a task for each needed image and blocks the caller until all of them have finished.
     * Returns true only when both cache and layout are present and no task failed. A layout
     * without valid pages starts nothing and returns true at once.
     */
    private static final boolean downloadImages(DiskCache diskCache,
            Layout layout, List<String> imageUrls) {
        final boolean result;
        if (null != diskCache && null != layout) {
            LogUtil.verbose("LayoutParser",
                    "&&&&&&&&&&&&&&&&&&&&&&&&&&&& begin download metro: "
                            + SystemUtil.getServerTimeMillis());

            PendingCounter counter = new PendingCounter();
            // The monitor is held while tasks are started, so a task finishing on another thread
            // cannot lower pending until wait releases the monitor. The count is therefore
            // complete before the loop first tests it.
            synchronized (counter) {
                collectDownloads(diskCache, counter, layout.getPages(),
                        imageUrls);
                LogUtil.verbose("LayoutParser",
                        "&&&&&&&&&&&&&& task count: " + counter.pending);
                // pending is tested again after every wake-up, so an interrupt or early notify
                // only leads to another wait.
                while (counter.pending > 0) {
                    synchronized (counter) {
                        try {
                            counter.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            LogUtil.verbose("LayoutParser",
                    "&&&&&&&&&&&&&&&&&&&&&&&&&&&& end download metro: "
                            + SystemUtil.getServerTimeMillis());
            LogUtil.verbose("LayoutParser", "&&&&&&&&&&&&&& error count: "
                    + counter.failed);
            // For example, 12 downloads with 1 failure give false.
            result = 0 == counter.failed;
        } else {
            result = false;
        }
        return result;

    }

    /**
     * Queues the Pages background, then every URL that an item reports through needDownloadUrl,
     * skipping blank URLs and any URL containing the text subject. Only item URLs are added to
     * imageUrls, including ones needsDownload rejects. A URL that appears twice is downloaded and
     * listed twice.
     */
    private final static void collectDownloads(DiskCache diskCache,
            PendingCounter counter, final Pages pages, List<String> imageUrls) {
        if (null == pages || !pages.hasValidPage()) {
            LogUtil.warn("LayoutParser",
                    "invalid pages data, no need download bitmap.");
            return;
        }
        startDownload(diskCache, counter, pages.background);
        List<Page> pageList = pages.getPages();
        for (Page page : pageList) {
            for (ItemData item : page.getItems()) {
                String[] urls = item.needDownloadUrl();
                if (null != urls && urls.length > 0) {
                    for (String url : urls) {
                        if (!StringUtil.isBlank(url)
                                && !url.contains("subject")) {
                            startDownload(diskCache, counter, url);
                            imageUrls.add(url);
                        }
                    }
                }
            }
        }
    }

    /**
     * True for a non-blank value that ItemLinkUtil does not class as a color value, a file URL or
     * an asset URL.
     */
    public static final boolean needsDownload(String url) {
        return !StringUtil.isBlank(url) && !ItemLinkUtil.isColorValue(url)
                && !ItemLinkUtil.isFileUrl(url) && !ItemLinkUtil.isAssetUrl(url);
    }

    private final static void startDownload(DiskCache diskCache,
            PendingCounter counter, String url) {
        if (needsDownload(url)) {
            // execute counts the task before handing it on, so its completion is always matched by
            // an increment.
            new DownloadTask(diskCache, counter).execute(url, 0);
        }
    }

    /**
     * Brings one image into the disk cache and reports the result to the shared counter.
     */
    final static class DownloadTask extends TaskExecutor {
        private final DiskCache diskCache;
        private final PendingCounter counter;

        DownloadTask(DiskCache diskCache, PendingCounter pendingCounter) {
            this.diskCache = diskCache;
            this.counter = pendingCounter;
        }

        /**
         * pending is raised before super.execute, so the task is counted before it can finish and
         * lower the count.
         */
        public final void execute(String url, int degree) {
            synchronized (counter) {
                counter.pending++;
            }
            super.execute(url, degree);
        }

        @Override
        protected final Object doInBackground(Object url) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4; // 调整为原来的四分之一
            String key = diskCache.getFileNameGenerator().toFileName((String) url);
            CacheEntry<String> entry = diskCache.get(key);

            boolean success;
            if (null != entry) {
                String fileName = entry.getValue();
                if (!StringUtil.isBlank(fileName)) {
                    success = verifyFile(fileName);
                } else {
                    success = false;
                }

                if (success) {
                    touchFile(fileName);
                    return true;
                } else {
                    diskCache.refresh(key);
                }
            }

            LogUtil.launchVerbose("LayoutParser", "download bitmap from: "
                    + url);
            entry = diskCache.refresh((String) url);
            if (null == entry) {
                success = false;
            } else {
                String fileName = entry.getValue();
                if (StringUtil.isBlank(fileName)) {
                    diskCache.refresh((String) url);
                    success = false;
                } else if (success = verifyFile(fileName)) {
                    LogUtil.launchVerbose("LayoutParser",
                            "download bitmap from: " + url + " success");
                    touchFile(fileName);
                    diskCache.get((String) url);
                    // Storing the entry under the generated key lets the next run find it in the
                    // cache check above.
                    diskCache.put(key, entry);
                } else {
                    diskCache.refresh(key);
                }
            }
            return success;
        }

        /**
         * Checks the file with BitmapUtils.isImageValid up to three times and sleeps 300 ms after
         * each failed check, so a file that never validates costs about 900 ms. An interrupted
         * sleep just moves on to the next check.
         */
        private static final boolean verifyFile(String file) {
            boolean valid = false;
            for (int i = 0; i < 3; i++) {
                if (valid = BitmapUtils.isImageValid(file)) {
                    break;
                }
                try {
                    // 图片不完整，等待图片加载完成
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return valid;
        }

        /**
         * Sets the file's modification time to the server clock; a file that is not there is left
         * alone.
         */
        private static final void touchFile(String file) {
            File f = new File(file);
            if (f.exists()) {
                f.setLastModified(SystemUtil.getServerTimeMillis()); // 当前服务器时间
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            synchronized (counter) {
                counter.pending--;
                if (!(Boolean) result) {
                    counter.failed++;
                }
                if (counter.pending <= 0) {
                    counter.notifyAll();
                }
            }

        }
    }
}
