/*
 * Reads sites_map into a SitesMap of SiteInfo entries, keeping only entries with a non-blank site,
 * logo_2 and title. Any exception is caught, so a non-object input or a failure gives a map with
 * whatever sites were added so far.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.SiteInfo;
import com.alvilin.common.api.impl.types.SitesMap;
import com.alvilin.common.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SiteListParser extends BaseParser<SitesMap> {

    @Override
    public SitesMap parse(Object o) throws EmptyResponseException, ParseException {
        return parseSiteList(o);
    }

    public static SitesMap parseSiteList(Object o) throws EmptyResponseException, ParseException {
        SitesMap siteList = new SitesMap();
        try {
            JSONObject json = (JSONObject) o;

            JSONArray siteArray = json.optJSONArray("sites_map");
            if (siteArray != null && siteArray.length() > 0) {
                // sites is assigned only for a non-empty array, so an absent or empty sites_map
                // leaves the field at its initial value rather than an empty list.
                siteList.sites = new ItemList<SiteInfo>();
                for (int i = 0, length = siteArray.length(); i < length; i++) {
                    // json is reused for each entry; the outer object is not needed after
                    // sites_map is read.
                    json = siteArray.optJSONObject(i);
                    if (json != null) {
                        SiteInfo site = new SiteInfo();
                        site.site = json.optString("site");
                        site.logo = json.optString("logo_2");
                        site.title = json.optString("title");
                        if (!StringUtil.isBlank(site.site) && !StringUtil.isBlank(site.logo)
                                && !StringUtil.isBlank(site.title)) {
                            siteList.sites.add(site);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return siteList;
    }
}
