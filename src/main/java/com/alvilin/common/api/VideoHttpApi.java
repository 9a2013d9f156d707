/*
 * Wraps one shared BasicAuthHttpApi to fetch and parse video-service data over HTTP GET: program
 * lists, program details, categories, subjects, search counts, configuration and server time. Each
 * method builds a request with HttpClientUtils, against apiBase, host or the search domain from
 * HttpSettings, and hands it to httpExecutor.request together with a parser that turns the
 * response into a typed result. Most methods try up to four times, swallowing exceptions and, in
 * many cases, evicting the DiskCache entry for the full request URI after an empty or failed
 * attempt. apiBase and host are shared state set together by normalizeUrl, so setBaseUrl changes
 * where every later request is sent.
 */
package com.alvilin.common.api;

import android.util.Log;

import com.alvilin.common.api.http.BasicAuthHttpApi;
import com.alvilin.common.api.http.HttpClientUtils;
import com.alvilin.common.api.impl.error.ApiException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.error.ResponseException;
import com.alvilin.common.api.impl.parser.ActionParser;
import com.alvilin.common.api.impl.parser.AlbumParser;
import com.alvilin.common.api.impl.parser.BaseParser;
import com.alvilin.common.api.impl.parser.CacheConfigParser;
import com.alvilin.common.api.impl.parser.IntValueParser;
import com.alvilin.common.api.impl.parser.JsonArrayParser;
import com.alvilin.common.api.impl.parser.ListParser;
import com.alvilin.common.api.impl.parser.PreCacheParser;
import com.alvilin.common.api.impl.parser.ProgramParser;
import com.alvilin.common.api.impl.parser.RankingParser;
import com.alvilin.common.api.impl.parser.RecommendParser;
import com.alvilin.common.api.impl.parser.SeriesParser;
import com.alvilin.common.api.impl.parser.SiteListParser;
import com.alvilin.common.api.impl.parser.SubjectParser;
import com.alvilin.common.api.impl.parser.TimeParser;
import com.alvilin.common.api.impl.parser.TopicItemParser;
import com.alvilin.common.api.impl.parser.TopicParser;
import com.alvilin.common.api.impl.parser.VideoInfoParser;
import com.alvilin.common.api.impl.types.ActionItem;
import com.alvilin.common.api.impl.types.BannerData;
import com.alvilin.common.api.impl.types.ChannelData;
import com.alvilin.common.api.impl.types.Category;
import com.alvilin.common.api.impl.types.CountData;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.RecommendSection;
import com.alvilin.common.api.impl.types.Section;
import com.alvilin.common.api.impl.types.SidebarData;
import com.alvilin.common.api.impl.types.SitesConfig;
import com.alvilin.common.api.impl.types.SitesMap;
import com.alvilin.common.api.impl.types.SubjectInfo;
import com.alvilin.common.api.impl.types.Tag;
import com.alvilin.common.api.impl.types.TimestampData;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.cache.DiskCache;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class VideoHttpApi {
	
	/**
	 * Created lazily under the class lock in getInstance, so every caller of getInstance shares
	 * one base URL and one executor.
	 */
	private static VideoHttpApi instance;
	/**
	 * Scheme-prefixed server root without the "/api" suffix, assigned as a side effect of
	 * normalizeUrl; getProgramsByPath builds its URLs from this instead of apiBase.
	 */
	private String host;
	/**
	 * This initializer runs normalizeUrl during construction, which also fills host, so both
	 * fields are usable as soon as getInstance returns.
	 */
	private String apiBase = normalizeUrl(HttpSettings.gvodDomain);

	public static final VideoHttpApi getInstance() {
		synchronized (VideoHttpApi.class) {
			if (instance == null) {
				instance = new VideoHttpApi();
			}
			return instance;
		}
	}
	
	/**
	 * Every request in this class goes through this executor, via request with a parser or, in
	 * getServerTime, via raw execute.
	 */
	protected BasicAuthHttpApi httpExecutor = new BasicAuthHttpApi();

	public final void setBaseUrl(String url) {
		// Replaces both apiBase and host, because normalizeUrl rewrites host too; requests built
		// afterwards use the new server.
		apiBase = normalizeUrl(url);
	}
	
	private String buildUrl(String path) {
		return apiBase + path;
	}

	// 补全协议头并记录主机地址，返回api根路径
	private String normalizeUrl(String url) {
		StringBuilder sb = AppSettings.withHttpPrefix(url);
		
		host = sb.toString();

		// The trailing-slash test is made on the caller's url, not on the builder; for an input
		// ending in "/", host keeps that slash and the result is host + "api".
		if (!url.endsWith("/")) {
			sb.append("/");
		}
		
		sb.append("api");
		
		return sb.toString();
	}
	
    /**
     * 获取某个分类下的节目
     */
    @SuppressWarnings("unchecked")
    public final ItemList<VideoInfo> getPrograms(Integer category, int pageSize,
            int pageNum, int orderBy, Map<String, Object> params, boolean switchSource, boolean needCache) 
            throws ResponseException, ParseException, ApiException, IOException {
    	
        // The caller's map is reused when given, so the paging keys written below stay in it after
        // the call.
        if (params == null) {
            params = new HashMap<String, Object>();
        }

        params.put("pageSize", String.valueOf(pageSize));
        params.put("pageNo", String.valueOf(pageNum));
        params.put("orderBy", String.valueOf(orderBy));

        ItemList<VideoInfo> result = null;

        ListParser listParser;
        // switchSource only selects which item parser ListParser wraps; the request itself is the
        // same.
        if (switchSource) {
        	listParser = new ListParser(new VideoInfoParser());
        } else {
        	listParser = new ListParser(new ProgramParser());
        }
        
        // retry 4 times
        for (int i = 0; i < 4; i++) {
            String url = buildUrl("/programs") + "/" + category;
            HttpGet httpGet;
            // needCache chooses buildGetWithDeviceParams, which receives the same url and params
            // as buildGet.
            if (needCache) {
            	httpGet = HttpClientUtils.buildGetWithDeviceParams(url, params);
            } else {
            	httpGet = HttpClientUtils.buildGet(url, params);
            }
            // A null request stops the retry loop at once and returns whatever result holds, null
            // on the first pass.
            if (httpGet == null)
                break;
            try {
                result = (ItemList<VideoInfo>) httpExecutor.request(httpGet, listParser);
            } catch (Exception e) {
            }

            // Reassigned to the full URI including the query string, which is the key removed from
            // DiskCache below.
            url = httpGet.getURI().toString();
            if (result != null && result.size() > 0) {
                break;
            } else {
                Log.v("VideoHttpApi", "get programs failed " + i
                        + " times");
                // Evicts the entry stored under this exact request URI before the next attempt.
                DiskCache.remove(url);
            }
        }

        return result;
    }
    
	/**
	 * 按路径获取节目列表
	 */
	@SuppressWarnings("unchecked")
	public final ItemList<VideoInfo> getProgramsByPath(String searchStatement, int pageSize,
			 int pageNum, int orderBy, Map<String, Object> params, boolean switchSource) 
			throws ResponseException, ParseException, ApiException, IOException {
		if (params == null) {
            params = new HashMap<String, Object>();
        }

        params.put("pageSize", String.valueOf(pageSize));
        params.put("pageNo", String.valueOf(pageNum));
        params.put("orderBy", String.valueOf(orderBy));
		
        ItemList<VideoInfo> result = null;
        
        ListParser listParser;
        if (switchSource) {
        	listParser = new ListParser(new VideoInfoParser());
        } else {
        	listParser = new ListParser(new ProgramParser());
        }
        
        for (int i = 0; i < 4; i++) {
        	// The leading slash is added to the caller's string once; later passes see it already
        	// present.
        	if (!searchStatement.startsWith("/")) {
        		searchStatement = "/" + searchStatement;
        	}
        	// Goes to host rather than apiBase, so searchStatement must carry any "/api" part
        	// itself.
        	HttpGet httpGet = HttpClientUtils.buildGet(host + searchStatement, params);
            try {
                result = (ItemList<VideoInfo>) httpExecutor.request(httpGet, listParser);
            } catch (Exception e) {
            }

            String url = httpGet.getURI().toString();
            if (result != null && result.size() > 0) {
                break;
            } else {
                Log.v("VideoHttpApi", "get programs failed " + i
                        + " times");
                DiskCache.remove(url);
            }
        }

		return result;
	}
	
    /**
     * 关键字搜索 内部搜索
     * 
     * @param category 搜索分类
     * @param pinyin 拼音
     */
    public final CountData getCountSearch(Integer category, String pinyin)
            throws ResponseException, ParseException, ApiException, IOException {
    	Map<String, Object> params = new HashMap<String, Object>();

        // A category of 0 means no category filter; the key is left out of the query.
        if (category != 0) {
            params.put("category", String.valueOf(category));
        }
        params.put("pinyin", pinyin);

        HttpGet httpGet = HttpClientUtils.buildGet(HttpSettings.alvilinSearchDomain
                + "/countSearch", params);

        // Single attempt with no retry; failures from the executor propagate to the caller.
        return (CountData) httpExecutor.request(httpGet, new IntValueParser());
    }

	/**
	 * 搜索节目
	 */
	@SuppressWarnings("unchecked")
	public final ItemList<VideoInfo> searchPrograms(Integer category, int pageSize, int pageNum,
			int orderBy, Map<String, Object> params) throws ResponseException, ParseException, ApiException, IOException {

		if (params == null) {
            params = new HashMap<String, Object>();
        }
		
        // As in getCountSearch, a category of 0 omits the filter, and pageSize, pageNo and orderBy
        // go into the caller's map.
        if (category != 0) {
            params.put("category", String.valueOf(category));
        }

        params.put("pageSize", String.valueOf(pageSize));
        params.put("pageNo", String.valueOf(pageNum));
        params.put("orderBy", String.valueOf(orderBy));
        
        ItemList<VideoInfo> result = null;
        ListParser listParser = new ListParser(new ProgramParser());
        
        // retry 4 times
        for (int i = 0; i < 4; i++) {
        	// The search domain is taken as is from HttpSettings, not passed through normalizeUrl.
        	HttpGet httpGet = HttpClientUtils.buildGet(
        			HttpSettings.alvilinSearchDomain + "/search", params);
            try {
                result = (ItemList<VideoInfo>) httpExecutor.request(httpGet, listParser);
            } catch (Exception e) {
            }

            String url = httpGet.getURI().toString();
            if (result != null && result.size() > 0) {
                break;
            } else {
                Log.v("VideoHttpApi", "search programs failed " + i
                        + " times");
                DiskCache.remove(url);
            }
        }

		return result;
	}
	
    /**
     * 通过ids获取节目列表 （每次请求100条）
     */
    @SuppressWarnings("unchecked")
    public final ItemList<VideoInfo> getProgramsByIds(Integer category, List<String> ids)
            throws ResponseException, ParseException, ApiException, IOException {
        // Null or empty input returns a fresh empty list without any request.
        if (ids == null || ids.isEmpty())
            return new ItemList<VideoInfo>();

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        ItemList<VideoInfo> result = new ItemList<VideoInfo>();
        ListParser listParser = new ListParser(new ProgramParser());

        int size = ids.size();
        // Batches of 100 ids. For 250 ids, pageCount is 2, so passes 0, 1 and 2 send ids 0–99,
        // 100–199 and 200–249.
        int pageCount = size / 100;

        for (int i = 0; i <= pageCount; i++) {
            // The same parameter list is reused for each batch, so it is cleared before each batch
            // is filled.
            params.clear();
            for (int j = i * 100; j < size && j < (i + 1) * 100; j++) {
                // Each id becomes its own repeated "ids" parameter rather than one joined value.
                params.add(new BasicNameValuePair("ids", ids.get(j)));
            }

            ItemList<VideoInfo> pageResult = null;
            String url = buildUrl("/programs_batch") + "/" + category;
            HttpGet httpGet = HttpClientUtils.buildGet(url, params
                    .toArray(new NameValuePair[0]));
            try {
                // There is no retry per batch: a failed or empty batch is skipped, so the returned
                // list can hold only some of the requested programs.
                pageResult = (ItemList<VideoInfo>) httpExecutor.request(httpGet, listParser);
                if (pageResult != null && pageResult.size() > 0) {
                    result.addAll(pageResult);
                } else {
                    Log.v("VideoHttpApi", "get programs by id failed "
                            + i + " times");
                    url = httpGet.getURI().toString();
                    DiskCache.remove(url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }
    
    /**
     * 获取节目信息
     */
    public final VideoInfo getProgramInfo(String source, String programId)
            throws ResponseException, ParseException, ApiException, IOException {
        // This outer catch turns any remaining exception into a null result.
        try {
            ProgramParser programInfoParser = new ProgramParser();
            VideoInfo result = null;

            // retry 4 times
            for (int i = 0; i < 4; i++) {
                // buildUrl's result is used as the format string, so a "%" in apiBase would break
                // String.format.
                HttpGet httpGet = HttpClientUtils.buildGet(String.format(
                        buildUrl("/v2/program") + "/%s/%s", source, programId),
                        new NameValuePair[0]);

                try {
                    result = (VideoInfo) httpExecutor.request(httpGet, programInfoParser);
                } catch (Exception e) {
                }

                String url = httpGet.getURI().toString();
                // Success needs a parsed object with a non-blank id; an object without one counts
                // as a failed attempt.
                if (result != null && !StringUtil.isBlank(result.id)) {
                    return result;
                } else {
                    Log.v("VideoHttpApi", "get program info failed "
                            + i + " times");
                    DiskCache.remove(url);
                }
            }

            // Reached only after four failed attempts; callers must handle null.
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 分页获取节目信息
     */
    public final VideoInfo getProgramInfoPaged(String source, String programId,
            String pageNumber, String size) throws ResponseException,
            ParseException, ApiException, IOException {
        try {
            ProgramParser programInfoParser = new ProgramParser();
            VideoInfo result = null;

            Map<String, Object> params = new HashMap<String, Object>();

            // Both values are already Strings, so String.valueOf leaves them unchanged, apart from
            // turning null into "null".
            params.put("num_per_page", String.valueOf(size));
            params.put("page_num", String.valueOf(pageNumber));
            // retry 4 times
            for (int i = 0; i < 4; i++) {
                // Same endpoint as getProgramInfo, with the paging values added as query
                // parameters.
                HttpGet httpGet = HttpClientUtils.buildGet(String.format(
                        buildUrl("/v2/program") + "/%s/%s", source, programId),
                        params);
                try {
                    result = (VideoInfo) httpExecutor.request(httpGet, programInfoParser);
                } catch (Exception e) {
                }

                String url = httpGet.getURI().toString();
                if (result != null && !StringUtil.isBlank(result.id)) {
                    return result;
                } else {
                    Log.v("VideoHttpApi", "get program info failed "
                            + i + " times");
                    DiskCache.remove(url);
                }
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 取得所有的分类信息
     */
    @SuppressWarnings("unchecked")
    public final ItemList<Category> getCategories() throws ResponseException,
            ParseException, ApiException, IOException {
        ItemList<Category> result = null;
        ListParser listParser = new ListParser(new AlbumParser());

        // retry 4 times
        for (int i = 0; i < 4; i++) {
            HttpGet httpGet = HttpClientUtils.buildGet(
                    buildUrl("/categorys"), new NameValuePair[0]);

            try {
                result = (ItemList<Category>) httpExecutor.request(httpGet, listParser);
            } catch (Exception e) {
            }

            String url = httpGet.getURI().toString();
            if (result != null && result.size() > 0) {
                break;
            } else {
                Log.v("VideoHttpApi", "get categorys failed "
                        + i + " times");
                DiskCache.remove(url);
            }
        }

        return result;
    }
    
    /**
     *获取数据源列表
     */
    public final JSONArray getSourceList() throws ResponseException, ParseException,
            ApiException, IOException {

        JSONArray result = null;
        JsonArrayParser jsonArrayParser = new JsonArrayParser();

        // retry 4 times
        for (int i = 0; i < 4; i++) {
            // apiBase + "/source_list" equals buildUrl("/source_list").
            HttpGet httpGet = HttpClientUtils.buildGet(apiBase
                    + "/source_list", new NameValuePair[0]);

            try {
                result = (JSONArray) httpExecutor.request(httpGet, jsonArrayParser);
            } catch (Exception e) {
            }

            String url = httpGet.getURI().toString();
            // Success means a parsed array with at least one element.
            if (result != null && result.length() > 0) {
                break;
            } else {
                Log.v("VideoHttpApi", "get source list failed " + i
                        + " times");
                DiskCache.remove(url);
            }
        }

        return result;
    }
    
	/**
	 * 根据专题获取节目信息
	 */
    public final SidebarData getSubjectPrograms(String subId) throws ResponseException,
            ParseException, ApiException, IOException {
    	
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("id", subId);
    	SidebarData sidebarData = null;
    	TopicParser topicParser = new TopicParser();

        // retry 4 times
        for (int i = 0; i < 4; i++) {
        	HttpGet httpGet = HttpClientUtils.buildGet(buildUrl("/subject"), params);
            try {
            	sidebarData = (SidebarData) httpExecutor.request(httpGet, topicParser);
            } catch (Exception e) {
            }

            String url = httpGet.getURI().toString();
            // Success is judged by a non-blank id, not by the object alone.
            if (sidebarData != null && !StringUtil.isBlank(sidebarData.id)) {
                break;
            } else {
                Log.v("VideoHttpApi", "get subject programs failed " + i
                        + " times");
                DiskCache.remove(url);
            }
        }

		return sidebarData;
	}
	
    /**
     * 获取专题排序列表
     */
    @SuppressWarnings("unchecked")
    public final ItemList<BannerData> getSubjectSort() throws ResponseException,
            ParseException, ApiException, IOException {
    	ItemList<BannerData> result = null;
        ListParser listParser = new ListParser(new RankingParser());

        for (int i = 0; i < 4; i++) {
            // Same retry and eviction pattern as getCategories, against apiBase + "/subject_sort".
            HttpGet httpGet = HttpClientUtils.buildGet(apiBase + "/subject_sort", new NameValuePair[0]);

            try {
                result = (ItemList<BannerData>) httpExecutor.request(httpGet, listParser);
            } catch (Exception e) {
            }

            String url = httpGet.getURI().toString();
            if (result != null && result.size() > 0) {
                break;
            } else {
                Log.v("VideoHttpApi", "get subject failed " + i + " times");
                DiskCache.remove(url);
            }
        }

        return result;
    }
    
	/**
	 * 专题列表
	 */
	@SuppressWarnings("unchecked")
	public final ItemList<SubjectInfo> getSubjectList(String pageSize, String pageNo, String orderBy)
			throws ResponseException, ParseException, ApiException, IOException {
		
		Map<String, Object> params = new HashMap<String, Object>();
    	// These values go into the query as given, with no conversion.
    	params.put("pageSize", pageSize);
    	params.put("pageNo", pageNo);
    	params.put("orderBy", orderBy);
    	ItemList<SubjectInfo> result = null;
        ListParser listParser = new ListParser(new TopicItemParser());
        for (int i = 0; i < 4; i++) {
        	HttpGet httpGet = HttpClientUtils.buildGet(buildUrl("/subjects_list"), params);
            try {
                result = (ItemList<SubjectInfo>) httpExecutor.request(httpGet, listParser);
            } catch (Exception e) {
            }
            
            String url = httpGet.getURI().toString();
            if (result != null && result.size() > 0) {
                break;
            } else {
                Log.v("VideoHttpApi", "get subject list failed " + i + " times");
                DiskCache.remove(url);
            }
        }
		return result;
	}

	/**
	 * 获取actions列表
	 */
    @SuppressWarnings("unchecked")
    public final ItemList<ActionItem> getActions() throws ResponseException,
            ParseException, ApiException, IOException {
        // The api=3 query sits inside the base string, with no other parameters; it is a single
        // attempt and errors propagate.
        HttpGet httpGet = HttpClientUtils.buildGet(apiBase
                + "/actions?api=3", new NameValuePair[0]);

        return (ItemList<ActionItem>) httpExecutor.request(httpGet, new ListParser(new ActionParser()));
    }
    
    /**
     * 获取推荐的直播频道
     */
    public final RecommendSection getLiveRecommend() {
    	RecommendSection recommendSection = null;
    	// retry 4 times
        for (int i = 0; i < 4; i++) {
        	HttpGet httpGet = HttpClientUtils.buildGet(buildUrl("/live_recommend"), new NameValuePair[0]);
        	try {
        		// A null result makes hasTitle throw; that exception is caught and counts as a
        		// failed attempt.
        		recommendSection = (RecommendSection) httpExecutor.request(httpGet, new RecommendParser());
        		if (recommendSection.hasTitle()) {
        			break;
        		}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
    	// After four attempts this may be null or a section without a title; only a titled section
    	// stops the loop early.
    	return recommendSection;
    }

    /**
     * 获取常量参数
     */
    public final SitesMap getConstants() throws ResponseException,
            ParseException, ApiException, IOException {
        HttpGet httpGet = HttpClientUtils.buildGet(apiBase
                + "/parameters/constants", new NameValuePair[0]);

        // One attempt; any parse or network error reaches the caller.
        return (SitesMap) httpExecutor.request(httpGet, new SiteListParser());
    }
    
    /**
     * 获取配置参数
     */
    public final SitesConfig getConfigurations() throws ResponseException, ParseException,
    		ApiException, IOException {
    	HttpGet httpGet = HttpClientUtils.buildGet(apiBase + "/parameters/configurations",
    			new NameValuePair[0]);
    	
    	return (SitesConfig) httpExecutor.request(httpGet, new CacheConfigParser());
    }

	// 获取服务器时间，全部失败时返回1
	public final long getServerTime() {
		// Each pass declares a new result, so nothing from an earlier attempt can be returned.
		for (int i = 0; i < 4; i++) {
			TimestampData result = null;
			try {
				String url = HttpSettings.serverTimeUrl;
				if (url.endsWith("/")) {
					url += "time";
				} else {
					url += "/time";
				}
				HttpGet httpGet = new HttpGet(url);
				// Uses raw execute rather than request, so the status check and JSON parsing are
				// done here by hand.
				HttpResponse response = httpExecutor.execute(httpGet);
				
				// Any status other than 200 leaves result null and moves on to the next attempt.
				switch (response.getStatusLine().getStatusCode()) {
				case HttpStatus.SC_OK:
					InputStream inputStream = HttpClientUtils.getContentStream(response.getEntity());
				    try {
				    	result = new TimeParser().parseTime(BaseParser.parseJson(StringUtil.readLines(inputStream)));
				    } finally {
				    	// The stream is closed in finally even if parsing throws; that exception
				    	// is then caught below.
				    	inputStream.close();
				    }
				    
					break;
				default:
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
			
			// A timestamp of 0 or less counts as a failure, as does a missing result.
			if (result != null && result.timestamp > 0) {
				return result.timestamp;
			}
	    }
		return 1;
	}

	/**
	 * 获取预缓存列表
	 */
	@SuppressWarnings("unchecked")
	public final ItemList<Tag> getPreCaches() throws ResponseException, ParseException, ApiException, IOException {
		ItemList<Tag> result = null;
		ListParser listParser = new ListParser(new PreCacheParser());
        // Retries without cache eviction; the loop stops at the first non-empty list.
        for (int i = 0; i < 4; i++) {
            HttpGet httpGet = HttpClientUtils.buildGet(buildUrl("/pre_caches"), new NameValuePair[0]);

            try {
                result = (ItemList<Tag>) httpExecutor.request(httpGet, listParser);
            } catch (Exception e) {
            }

            if (result != null && result.size() > 0) {
                break;
            }
        }
        return result;
	}
	
	/**
	 * 获取热门列表
	 */
	@SuppressWarnings("unchecked")
	public final ItemList<Section> getHotPrograms() throws ResponseException, ParseException, 
	ApiException, IOException {
		ItemList<Section> result = null;
		ListParser listParser = new ListParser(new SeriesParser());
        // Same pattern as getPreCaches: up to four identical requests, with no eviction.
        for (int i = 0; i < 4; i++) {
        	 HttpGet httpGet = HttpClientUtils.buildGet(buildUrl("/hot"), new NameValuePair[0]);

            try {
                result = (ItemList<Section>) httpExecutor.request(httpGet, listParser);
            } catch (Exception e) {
            }
            
            if (result != null && result.size() > 0) {
                break;
            }
        }
		return result;
	}
	
	/**
	 * 获取小专题列表
	 */
	@SuppressWarnings("unchecked")
	public final ItemList<ChannelData> getSmallSubjects() throws ResponseException, ParseException, ApiException, IOException{
		ItemList<ChannelData> result = null;
		ListParser listParser = new ListParser(new SubjectParser());
        // SubjectParser wrapped in ListParser parses a list of ChannelData; getSmallSubjectDetail
        // uses it alone for one item.
        for (int i = 0; i < 4; i++) {
        	 HttpGet httpGet = HttpClientUtils.buildGet(buildUrl("/small_subjects"), new NameValuePair[0]);

            try {
                result = (ItemList<ChannelData>) httpExecutor.request(httpGet, listParser);
            } catch (Exception e) {
            }
            
            if (result != null && result.size() > 0) {
                break;
            }
        }
		return result;
	}
	
	/**
	 * 获取小专题详情
	 */
	public final ChannelData getSmallSubjectDetail(String subId) throws ResponseException, ParseException, ApiException, IOException {
		ChannelData result = null;
		SubjectParser subjectParser = new SubjectParser();
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("id", subId);
		
        for (int i = 0; i < 4; i++) {
        	 HttpGet httpGet = HttpClientUtils.buildGet(buildUrl("/small_subject_detail"), params);

            try {
                result = (ChannelData) httpExecutor.request(httpGet, subjectParser);
            } catch (Exception e) {
            }
            
            // Any non-null object counts as success, with no id or content check, unlike
            // getSubjectPrograms.
            if (result != null) {
                break;
            }
        }
		return result;
	}
}
