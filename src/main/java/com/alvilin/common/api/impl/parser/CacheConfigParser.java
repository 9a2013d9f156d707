/*
 * Reads the site configuration object into SitesConfig: the sites_priority array goes through
 * ListParser with the inner SitePriorityParser, then scalar settings are read with defaults.
 * EpisodeParser reads a SitesConfig's sources and sitesPriorityRandomGroup to order video sources
 * by site.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.SitesConfig;
import com.alvilin.common.api.impl.types.SourcePriority;

import org.json.JSONException;
import org.json.JSONObject;

public final class CacheConfigParser extends BaseParser<SitesConfig> {

    @Override
    public SitesConfig parse(Object o) throws EmptyResponseException, ParseException {
        return parseConfig(o);
    }

    /**
     * Inner, not static, so it can only be created through a CacheConfigParser instance, as
     * parseConfig does.
     */
    final class SitePriorityParser extends BaseParser<SourcePriority> {

        @Override
        public SourcePriority parse(Object o) throws EmptyResponseException, ParseException {
            return parseSitePriority(o);
        }

        private SourcePriority parseSitePriority(Object o) throws EmptyResponseException,
                                                                         ParseException {
            // The SourcePriority exists before any key is read, so a missing site yields a
            // non-null entry with site unset, which stays in the list; an absent source_priority
            // gives 0.
            SourcePriority priority = null;
            try {
                JSONObject json = (JSONObject) o;
                priority = new SourcePriority();
                priority.site = json.getString("site");
                priority.sourcePriority = json.optInt("source_priority");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return priority;
        }
    }

    public final SitesConfig parseConfig(Object o) throws EmptyResponseException, ParseException {
        JSONObject json = null;
        SitesConfig config = new SitesConfig();
        try {
            json = (JSONObject) o;
            if (json.has("sites_priority")) {
                ListParser parser = new ListParser(new SitePriorityParser());
                config.sources = (ItemList<SourcePriority>) parser.parseList(json
                        .getJSONArray("sites_priority"));
            }
            // A JSONException from sites_priority (present but not an array) skips these too;
            // otherwise the defaults are 3 for definition, 100 per page, then 0 and an empty
            // string.
            config.preferredDefinition = json.optInt("preferred_definition", 3);
            config.episodesPerPage = json.optInt("episodes_per_page", 100);
            config.upgradeFrom = json.optInt("com_alvilin_livevideo__upgrade_from");
            config.sitesPriorityRandomGroup = json.optString("sites_priority_random_group");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config;
    }
}
