/*
 * Parses one provider entry into a SourceGroup: its sources array goes through ListParser with
 * SourcesParser, and the list is handed to the shared sorter with site priorities from the cached
 * SitesConfig before being stored. A group whose episode is not numeric comes back as null, which
 * ListParser drops.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.Launcher;
import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.SitesConfig;
import com.alvilin.common.api.impl.types.SourceGroup;
import com.alvilin.common.api.impl.types.SourcePriority;
import com.alvilin.common.cache.ConfigurationsCache;
import com.alvilin.plugincenter.misc.sourcesorter.AbstractVideoSourcesSorter;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class EpisodeParser extends BaseParser<SourceGroup> {

    @Override
    public SourceGroup parse(Object o) throws EmptyResponseException, ParseException {
        return parseEpisode(o);
    }

    private static SourceGroup parseEpisode(Object o) throws EmptyResponseException, ParseException {
        SourceGroup sourceGroup = new SourceGroup();
        try {
            JSONObject json = (JSONObject) o;
            sourceGroup.name = json.optString("title");
            // episode must hold a decimal integer. An absent key gives an empty string, which
            // Integer.valueOf rejects, and then this group alone is dropped (null).
            sourceGroup.episode = Integer.valueOf(json.optString("episode"));
            if (json.has("sources")) {
                ListParser parser = new ListParser(new SourcesParser());
                ItemList episodes = parser.parseList(json.getJSONArray("sources"));

                AbstractVideoSourcesSorter sorter = AbstractVideoSourcesSorter
                        .getInstance(Launcher.appContext);
                SitesConfig config = ConfigurationsCache.getInstance().getConfiguration(
                        Launcher.appContext);

                if (sorter != null) {
                    // list stays null when no priorities are configured, and the sorter is still
                    // called with null.
                    List<String> list = null;
                    if (config.sources != null && !config.sources.isEmpty()) {
                        // Sites ordered by their configured priority (1-based)
                        String[] siteArray = new String[config.sources.size()];
                        for (int i = 0; i < config.sources.size(); i++) {
                            SourcePriority priority = config.sources.get(i);
                            // source_priority is 1-based: entries {b, 1} and {a, 2} give [b, a]. A
                            // priority of 0 (absent) or above the entry count is skipped and
                            // leaves a null slot; two entries with the same priority keep the
                            // later one.
                            int index = priority.sourcePriority - 1;
                            if (index >= 0 && index < siteArray.length) {
                                siteArray[index] = priority.site;
                            }
                        }
                        list = Arrays.asList(siteArray);
                    }
                    // The sorter is skipped when getInstance returns null, leaving sources in
                    // server order.
                    sorter.sort(episodes, list, config.sitesPriorityRandomGroup);
                }
                sourceGroup.sources = episodes;
            }
        } catch (JSONException e) {
            // A sources value that is not an array lands here, and the group is returned without
            // sources.
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return sourceGroup;
    }
}
