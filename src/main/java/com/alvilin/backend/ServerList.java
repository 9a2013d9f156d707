/*
 * Keeps, for each server type, a weighted list of domains and which one is in use, and moves a
 * type to another domain after enough errors. The constructor loads the list from the JSON in
 * HttpSettings.serverList and falls back to a bundled raw resource. parseServerList builds fresh
 * ServerGroup objects, sums their weights and carries over the previous current domain before
 * swapping them into the shared map. Callers report errors through switchServerListForUrl or
 * switchDomain and clear counts with resetErrorCount. Every public method that touches the map
 * holds the instance lock.
 */
package com.alvilin.backend;

import android.content.Context;
import android.util.Log;

import com.doule.video.R;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.util.JsonUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.onlineparams.ParamsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerList {
    /**
     * Server type to its group; parseServerList only adds or replaces entries, so a type missing
     * from a later list keeps its old group.
     */
    private HashMap<String, ServerGroup> groups = new HashMap<>();
    /**
     * Source setting; only the value 1 lets onUmengData reload the list, and a value received
     * there replaces this one for later calls.
     */
    private int readFrom = 2;
    private Context context;

    /* Domains of one server type, mapped to their weights. */
    final class ServerGroup extends LinkedHashMap<String, Integer> {

        /**
         * Sum of all weights, set only by initFromPrevious; pickRandomDomain draws from 0 up to
         * this value, so a group gets no weighted pick until it has been initialised.
         */
        private int totalWeight;

        /**
         * Domains that switchDomain must skip: ones that already failed, plus zero-weight ones
         * when the group has more than one domain.
         */
        private ArrayList<String> ignoredDomains = new ArrayList<>();

        /**
         * Errors counted since the last reset or switch; the owning ServerList compares it with
         * max_error_count.
         */
        private int errorCount;

        /**
         * Domain in use; null only if the group has no domains.
         */
        private String currentDomain;

        ServerGroup() {
        }

        public final String getCurrentDomain() {
            return this.currentDomain;
        }

        /**
         * Draws over all weights without consulting ignoredDomains, and leaves that list untouched
         * for the next switchDomain.
         */
        public final void resetDomain() {
            this.errorCount = 0;
            this.currentDomain = pickRandomDomain();
        }

        // Domains with zero weight are never picked while more than one domain exists
        private void refreshIgnoredDomains() {
            this.ignoredDomains.clear();
            // With a single domain nothing is ignored, so that domain stays selectable even at
            // weight zero.
            if (size() > 1) {
                for (String domain : keySet()) {
                    if (get(domain) == 0) {
                        this.ignoredDomains.add(domain);
                    }
                }
            }
        }

        /**
         * Plain substring test against the URL. It is false when the current domain is no longer a
         * key. url must be non-null.
         */
        public final boolean matchesUrl(String url) {
            return containsKey(this.currentDomain) && url.contains(this.currentDomain);
        }

        /**
         * Marks the failing domain ignored and picks another. Example: a, b and c at weight 10
         * each, with a current: a is ignored and a weighted pick runs over b and c; if b then
         * fails, only c remains; when c fails, all three are ignored, so the list is rebuilt and a
         * fresh draw runs over every domain.
         */
        public final void switchDomain() {
            this.errorCount = 0;
            if (size() <= 1) {
                return;
            }
            // The current domain is added only if it is still a key, so a domain that left the
            // list does not take up an ignore slot.
            if (containsKey(this.currentDomain)) {
                this.ignoredDomains.add(this.currentDomain);
            }
            LogUtil.launchVerbose("ServerList", "ignored:" + this.ignoredDomains.size() + " VS total:" + size());
            // Every domain has been tried, so the list is rebuilt from the zero-weight rule alone
            // and the draw starts again over all domains.
            if (this.ignoredDomains.size() >= size()) {
                refreshIgnoredDomains();
                this.currentDomain = pickRandomDomain();
                Log.d("ServerList", "reset ignore list and get random key:" + this.currentDomain);
            } else if (this.ignoredDomains.isEmpty()) {
                this.currentDomain = pickRandomDomain();
            } else {
                this.currentDomain = pickDomainByWeight();
                LogUtil.launchVerbose("ServerList", "switched by weight to :" + this.currentDomain);
            }
        }

        // Weighted random pick among the domains that are not ignored
        private String pickDomainByWeight() {
            String domain;
            int activeWeight = 0;
            for (String key : keySet()) {
                if (!this.ignoredDomains.contains(key)) {
                    activeWeight += get(key);
                }
            }
            Log.d("ServerList", "get active total weight:" + activeWeight);
            // Example: a is ignored, b=10 and c=30, so activeWeight is 40. A draw of 15 drops to 5
            // after b and to -25 after c, which picks c; draws 0 to 9 pick b.
            int random = (int) (Math.random() * activeWeight);
            Iterator it = keySet().iterator();
            while (true) {
                if (!it.hasNext()) {
                    domain = null;
                    break;
                }
                domain = (String) it.next();
                if (!this.ignoredDomains.contains(domain)) {
                    random -= get(domain);
                    if (random < 0) {
                        break;
                    }
                }
            }
            if (domain != null) {
                Log.d("ServerList", "get random domain by weight. url:" + domain);
                return domain;
            }
            // Reached when no non-ignored domain drives the draw below zero, as when every
            // remaining weight is zero and activeWeight is 0.
            return pickMaxWeightDomain();
        }

        public final void resetErrorCount() {
            LogUtil.launchVerbose("ServerList", "resetErrorCount >>>>>>>>>>>>>>>>> ");
            this.errorCount = 0;
        }

        /**
         * Returns the count after adding one, so callers can test the threshold without a second
         * read.
         */
        public final int incrementErrorCount() {
            this.errorCount++;
            return this.errorCount;
        }

        /**
         * Must be called after all domains are put in the group: it sums their weights and
         * rebuilds the ignore list from them.
         */
        final void initFromPrevious(ServerGroup previous) {
            this.totalWeight = 0;
            for (Integer num : values()) {
                this.totalWeight = num.intValue() + this.totalWeight;
            }
            refreshIgnoredDomains();
            LogUtil.launchVerbose("ServerList", "init server total weight >>>>> " + this.totalWeight);
            // If the new list still contains the domain the old group was using, that domain is
            // kept, so a reload does not move traffic; the error count is not carried over and
            // starts at zero.
            if (previous != null) {
                String previousDomain = previous.currentDomain;
                if (previousDomain != null && containsKey(previousDomain)) {
                    this.currentDomain = previousDomain;
                    LogUtil.launchVerbose("ServerList", "init server total use last domain >>>>> " + previousDomain);
                    return;
                }
            }
            this.currentDomain = pickRandomDomain();
        }

        // Weighted random pick among all domains
        private String pickRandomDomain() {
            String domain;
            // Example: a=10, b=30, total 40. A draw of 15 gives 5 after a and -25 after b, so b is
            // chosen; draws 0 to 9 choose a, which gives a 10-in-40 chance.
            int random = (int) (Math.random() * this.totalWeight);
            Iterator it = keySet().iterator();
            while (true) {
                if (!it.hasNext()) {
                    domain = null;
                    break;
                }
                domain = (String) it.next();
                random -= get(domain);
                if (random < 0) {
                    break;
                }
            }
            if (domain != null) {
                LogUtil.launchVerbose("ServerList", "get random domain >>>>> " + domain);
                return domain;
            }
            // With a total weight of zero, no subtraction makes the draw negative, so the loop
            // ends with null and the heaviest domain is used.
            return pickMaxWeightDomain();
        }

        private String pickMaxWeightDomain() {
            String maxDomain = null;
            for (String domain : keySet()) {
                // The <= comparison lets a later key win a tie, so among equal maximum weights the
                // last one in insertion order is returned; an empty group gives null.
                if (maxDomain == null || get(maxDomain) <= get(domain)) {
                    maxDomain = domain;
                }
            }
            LogUtil.launchVerbose("ServerList", "get max weight domain >>>>> " + maxDomain);
            return maxDomain;
        }
    }

    /**
     * Reads the source setting (default 2), but the remote list is tried whatever that value is;
     * the raw resource is used only if that parse fails.
     */
    public ServerList(Context context) {
        this.context = context;
        this.readFrom = ParamsStore.getValidatedInt("serverlist_read_from", 2, HttpSettings.intValidator);
        LogUtil.launchVerbose("ServerList", "read serverlist from " + this.readFrom);
        if (!loadFromRemote()) {
            loadFromLocalFile(context);
        }
    }

    /**
     * Counts one error for listName. At the threshold the group switches only if the URL contains
     * the current domain. Errors from URLs on an older domain return false and leave the count at
     * or above the threshold, so the next matching URL switches at once.
     */
    public final boolean switchServerListForUrl(String listName, String url) {
        synchronized (this) {
            if (!this.groups.containsKey(listName)) {
                return false;
            }
            ServerGroup group = this.groups.get(listName);
            if (group != null) {
                int errorCount = group.incrementErrorCount();
                // With no max_error_count configured the threshold is 1, so the first error
                // reaches it.
                if (errorCount >= getMaxErrorCount()) {
                    // The blank test comes first, so the substring test in matchesUrl only ever
                    // sees a non-blank URL.
                    if (StringUtil.isBlank(url) || !group.matchesUrl(url)) {
                        Log.w("ServerList", "current domain is not the contains in the url. do not change serverlist:");
                        Log.w("ServerList", "current domain :" + group.getCurrentDomain());
                        Log.w("ServerList", "url is: " + (url == null ? "null url ! abnormal !" : url));
                        return false;
                    }
                    Log.d("ServerList", "switch serverlist. current domain OK: " + url);
                    group.switchDomain();
                    return true;
                }
            }
            return false;
        }
    }

    public final boolean switchDomain(String listName) {
        // Unlike switchServerListForUrl, this switches once the count reaches the threshold, with
        // no URL check; the threshold is read before taking the lock.
        int maxErrorCount = getMaxErrorCount();
        synchronized (this) {
            if (!this.groups.containsKey(listName) || this.groups.get(listName).incrementErrorCount() < maxErrorCount) {
                return false;
            }
            this.groups.get(listName).switchDomain();
            return true;
        }
    }

    public final void resetErrorCount(String listName) {
        synchronized (this) {
            if (this.groups.containsKey(listName)) {
                this.groups.get(listName).resetErrorCount();
            }
        }
    }

    /**
     * Returns null for an unknown type or a group with no domains.
     */
    public final String getCurrentDomain(String listName) {
        String domain = null;
        synchronized (this) {
            if (this.groups.containsKey(listName)) {
                domain = this.groups.get(listName).getCurrentDomain();
            }
        }
        return domain;
    }

    /**
     * Zeroes each group's error count and draws a new weighted domain for it.
     */
    public final void resetAllGroups() {
        synchronized (this) {
            for (ServerGroup group : this.groups.values()) {
                if (group != null) {
                    group.resetDomain();
                }
            }
        }
    }

    /**
     * Parses whatever JSON HttpSettings.serverList holds; returns false, leaving the groups
     * unchanged, when it is blank or unusable.
     */
    public final boolean loadFromRemote() {
        String json = HttpSettings.serverList;
        LogUtil.launchVerbose("ServerList", "try to read serverlist ----> " + json);
        return parseServerList(json);
    }

    private boolean loadFromLocalFile(Context context) {
        try {
            // Any failure to open, read or parse the bundled resource is printed and reported as
            // false.
            String json = StringUtil.readLines(context.getResources().openRawResource(R.raw.connect));
            LogUtil.launchVerbose("ServerList", "try to read serverlist from local file ----> " + json);
            return parseServerList(json);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The data object only changes the source setting; the list itself is always read again from
     * HttpSettings.serverList.
     */
    public final boolean onUmengData(JSONObject data) {
        LogUtil.launchVerbose("ServerList", "receive umeng data " + data);
        if (data == null) {
            return false;
        }
        try {
            if (data.has("serverlist_read_from")) {
                this.readFrom = data.getInt("serverlist_read_from");
                LogUtil.launchVerbose("ServerList", "read serverlist from " + this.readFrom);
            }
            // Any value other than 1, including one kept from an earlier call, skips the reload
            // and returns false.
            if (this.readFrom != 1) {
                return false;
            }
            return loadFromRemote();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static int getMaxErrorCount() {
        // Read afresh on every call, so a config change takes effect on the next error; a missing
        // key means 1.
        Integer count = JsonUtil.getJsonInt(HttpSettings.httpConnectionConfig, "max_error_count");
        if (count == null) {
            count = 1;
        }
        return count.intValue();
    }

    // Parses a JSON array of {type, url, weight} entries into groups keyed by type
    private boolean parseServerList(String json) {
        // The new list is built in a local map outside the lock; the shared map changes only once
        // at least one valid entry was found.
        if (StringUtil.isBlank(json)) {
            return false;
        }
        try {
            JSONArray array = new JSONArray(json);
            int length = array.length();
            if (length <= 0) {
                return false;
            }
            HashMap newGroups = new HashMap();
            for (int i = 0; i < length; i++) {
                JSONObject entry = array.optJSONObject(i);
                if (entry != null) {
                    String type = entry.optString("type");
                    if (!StringUtil.isBlank(type)) {
                        String url = entry.optString("url");
                        // A missing or unreadable weight counts as 10; entries with a blank type
                        // or URL are skipped.
                        int weight = entry.optInt("weight", 10);
                        if (!StringUtil.isBlank(url)) {
                            // A URL repeated under the same type overwrites the earlier weight, so
                            // the last entry wins.
                            if (newGroups.containsKey(type)) {
                                ((ServerGroup) newGroups.get(type)).put(url, Integer.valueOf(weight));
                            } else {
                                ServerGroup group = new ServerGroup();
                                group.put(url, Integer.valueOf(weight));
                                newGroups.put(type, group);
                            }
                        }
                    }
                }
            }
            // An array with no usable entries returns false and keeps the current groups.
            if (newGroups.isEmpty()) {
                return false;
            }
            synchronized (this) {
            for (String type : (Set<String>) newGroups.keySet()) {
                try {
                    ServerGroup newGroup = (ServerGroup) newGroups.get(type);
                    ServerGroup oldGroup = this.groups.get(type);
                    // The old group is consulted before it is replaced, so its current domain can
                    // be carried over.
                    newGroup.initFromPrevious(oldGroup);
                    this.groups.put(type, newGroup);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
