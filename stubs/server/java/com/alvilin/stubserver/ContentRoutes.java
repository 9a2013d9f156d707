package com.alvilin.stubserver;

import com.alvilin.stubserver.StubServer.Request;
import com.alvilin.stubserver.StubServer.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in server part for content: the video API under /api (categories, labels, filters,
 * programs with paging, filters and sorting, counts, details with paged episodes, suggestions,
 * top recommendations, subjects, small subjects, hot lists, trailers, live recommendations), the
 * search API under /search (pinyin search and count), live TV (channel categories, channels, EPG),
 * music labels and pages, the metro layouts and splash under /metro, placeholder images
 * (/img/RRGGBB-WxH.png) and media files (/media/NAME.wav, a short tone).
 */
final class ContentRoutes {

    /** Program fields a query may filter on; several values of one field match any of them. */
    private static final String[] FILTER_FIELDS = {"type", "area", "year", "actors", "director", "presenter"};
    private static final Pattern IMAGE = Pattern.compile(".*/img/([0-9a-fA-F]{6})-(\\d+)x(\\d+)\\.png");

    private final StubServer server;
    private final JsonArray programs;
    private final JsonObject categories;
    private final JsonObject subjects;
    private final JsonObject live;
    private final JsonObject music;

    ContentRoutes(StubServer server) {
        this.server = server;
        this.programs = server.dataArray("programs.json");
        this.categories = server.dataJson("categories.json");
        this.subjects = server.dataJson("subjects.json");
        this.live = server.dataJson("livetv.json");
        this.music = server.dataJson("music.json");
    }

    Response route(Request req) throws IOException {
        String p = req.path;
        String[] seg = p.substring(1).split("/");
        if (p.startsWith("/search/")) {
            return search(req, p.endsWith("/countSearch"));
        }
        if (p.startsWith("/img/") || p.startsWith("/metro/img/")) {
            return image(p);
        }
        if (p.startsWith("/media/")) {
            return Response.bytes(tone(p), "audio/x-wav");
        }
        if (p.startsWith("/metro/")) {
            return metro(p.substring("/metro/".length()));
        }
        if (p.startsWith("/epg/")) {
            return epg(p.substring("/epg/".length()));
        }
        if (p.equals("/web/help.html")) {
            return Response.text("<html><body><h1>帮助</h1><p>stand-in page</p></body></html>", "text/html; charset=utf-8");
        }
        if (!"api".equals(seg[0]) || seg.length < 2) {
            return null;
        }
        String call = seg[1];
        String arg = seg.length > 2 ? seg[2] : null;
        switch (call) {
            case "categorys": return Response.json(categoryList());
            case "label": return Response.json(labels(arg));
            case "category": return Response.json(filters(toInt(arg)));
            case "programs": return Response.json(page(select(toInt(arg), req, null), req));
            case "count": return Response.json(select(toInt(arg), req, null).size());
            case "programs_batch": return Response.json(batch(req.query.get("ids")));
            case "suggestions": return Response.json(suggestions(seg.length > 3 ? seg[3] : null, req.intParam("num_per_page", 8)));
            case "top_recommend": return Response.json(topRecommend(toInt(arg)));
            case "subject_sort": return Response.json(subjectSorts());
            case "subjects_list": return Response.json(subjectList(req));
            case "subject": return subject(req.param("id"));
            case "small_subjects": return Response.json(smallSubjects(null));
            case "small_subject_detail": return Response.json(smallSubjects(req.param("id")));
            case "hot": return Response.json(hotLists());
            case "live_recommend": return Response.json(liveRecommend());
            case "channel_type.json": return dated(live.get("categories"), "livetv.json");
            case "channels": return Response.json(live.get("channels"));
            case "pre_caches": return Response.json(preCaches());
            case "v2": return v2(seg, req);
            default: return null;
        }
    }

    private Response v2(String[] seg, Request req) {
        String call = seg.length > 2 ? seg[2] : "";
        if ("program".equals(call) && seg.length > 4) {
            JsonObject program = find(seg[4]);
            if (program == null) {
                return Response.status(404);
            }
            Integer perPage = req.param("num_per_page") == null ? null : req.intParam("num_per_page", 30);
            return Response.json(expand(program, perPage, req.intParam("page_num", 0)));
        }
        if ("programs".equals(call)) {
            return Response.json(prevue());
        }
        if ("label".equals(call) && seg.length > 3) {
            return Response.json(musicLabels(seg[3]));
        }
        if ("music".equals(call) && seg.length > 3) {
            return Response.json(songs(seg[3], req.intParam("pageNo", 1), req.intParam("pageSize", 500)));
        }
        return null;
    }

    // ---- programs ------------------------------------------------------------------------------

    /** Programs of a category (0: all) that match the query's filters and, when given, the pinyin. */
    List<JsonObject> select(int category, Request req, String pinyin) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : programs) {
            JsonObject p = e.getAsJsonObject();
            if (category != 0 && StubServer.num(p, "category_id", 0) != category) {
                continue;
            }
            if (req != null && !matchesFilters(p, req.query)) {
                continue;
            }
            if (pinyin != null && !matchesPinyin(p, pinyin)) {
                continue;
            }
            list.add(p);
        }
        sort(list, req == null ? 0 : req.intParam("orderBy", 0));
        return list;
    }

    private static boolean matchesFilters(JsonObject p, Map<String, List<String>> query) {
        for (String field : FILTER_FIELDS) {
            List<String> wanted = query.get(field);
            if (wanted == null || wanted.isEmpty()) {
                continue;
            }
            List<String> values = StubServer.strings(p, field);
            boolean any = false;
            for (String w : wanted) {
                any |= values.contains(w);
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    /** The pinyin keyboard types initials ("xkzx") or a whole spelling ("xingkong"): a prefix of either. */
    private static boolean matchesPinyin(JsonObject p, String typed) {
        String q = typed.trim().toLowerCase(Locale.US);
        return !q.isEmpty() && (StubServer.str(p, "pinyin").startsWith(q) || StubServer.str(p, "full_pinyin").startsWith(q));
    }

    /** orderBy: 0 editor's order, 1 latest update, 2 most played, 3 best rated, 4 newest year, 7 newest added. */
    private static void sort(List<JsonObject> list, int orderBy) {
        Comparator<JsonObject> by;
        switch (orderBy) {
            case 1: by = Comparator.comparingLong(p -> -p.get("updated_at").getAsLong()); break;
            case 2: by = Comparator.comparingLong(p -> -p.get("hot").getAsLong()); break;
            case 3: by = Comparator.comparingDouble(p -> -Double.parseDouble(StubServer.str(p, "rating"))); break;
            case 4: by = Comparator.comparingInt(p -> -Integer.parseInt(StubServer.str(p, "year"))); break;
            case 7: by = Comparator.comparingLong(p -> -p.get("created_at").getAsLong()); break;
            default: return;
        }
        list.sort(by);
    }

    /** pageNo counts from 1. */
    private JsonArray page(List<JsonObject> list, Request req) {
        int size = Math.max(1, req.intParam("pageSize", 20));
        int no = Math.max(1, req.intParam("pageNo", 1));
        JsonArray out = new JsonArray();
        for (int i = (no - 1) * size; i < list.size() && i < no * size; i++) {
            out.add(expand(list.get(i), null, 0));
        }
        return out;
    }

    private Response search(Request req, boolean count) {
        List<JsonObject> found = select(req.intParam("category", 0), null, req.param("pinyin") == null ? "" : req.param("pinyin"));
        return count ? Response.json(found.size()) : Response.json(page(found, req));
    }

    JsonObject find(String id) {
        for (JsonElement e : programs) {
            if (StubServer.str(e.getAsJsonObject(), "_id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The program JSON that ProgramParser reads; with perPage, the episodes are paged (page_num from 0). */
    JsonObject expand(JsonObject p, Integer perPage, int pageNum) {
        JsonObject o = p.deepCopy();
        String id = StubServer.str(p, "_id");
        o.addProperty("status", 1);
        o.add("all_episode_parse_methods", array(0));
        o.addProperty("poster", server.base + "/img/" + color(id) + "-240x320.png");
        o.addProperty("big_poster", server.base + "/img/" + color(id) + "-640x360.png");
        o.add("pinyin", array(StubServer.str(p, "pinyin")));
        o.add("full_pinyin", array(StubServer.str(p, "full_pinyin")));
        o.add("mergedIds", array(id));
        o.addProperty("definition", 2);
        o.addProperty("preferred_definition", 2);
        // "providers" (SourceGroup: title, episode number): for a series, one per episode, holding a
        // source per video site that has it; for a movie, one per site, holding its one source.
        int episodes = 0;
        for (JsonElement e : p.getAsJsonArray("providers")) {
            episodes = Math.max(episodes, StubServer.num(e.getAsJsonObject(), "episodes", 1));
        }
        int from = perPage == null ? 1 : pageNum * perPage + 1;
        int to = perPage == null ? episodes : Math.min(episodes, (pageNum + 1) * perPage);
        JsonArray providers = new JsonArray();
        for (int i = from; i <= to; i++) {
            JsonArray sources = new JsonArray();
            for (JsonElement e : p.getAsJsonArray("providers")) {
                JsonObject site = e.getAsJsonObject();
                if (StubServer.num(site, "episodes", 1) < i) {
                    continue;
                }
                // a site's definitions (default: 2, 高清), each a source of its own address
                JsonArray definitions = site.has("definitions") ? site.getAsJsonArray("definitions") : null;
                JsonArray siteSources = new JsonArray();
                for (int d = 0; d < (definitions == null ? 1 : definitions.size()); d++) {
                    int definition = definitions == null ? 2 : definitions.get(d).getAsInt();
                    JsonObject s = new JsonObject();
                    s.addProperty("episode", i);
                    s.addProperty("poster", o.get("poster").getAsString());
                    s.addProperty("site", StubServer.str(site, "site"));
                    s.addProperty("source", server.base + "/media/" + id + "-" + StubServer.str(site, "site") + "-" + i
                            + (definitions == null ? "" : "-" + definition) + ".wav");
                    s.addProperty("intro", StubServer.str(site, "title"));
                    s.addProperty("alvilin_definition", definition);
                    s.addProperty("alvilin_definition_str", DEFINITION_NAMES[Math.min(definition, 5)]);
                    s.addProperty("episode_parse_method", 0);
                    siteSources.add(s);
                }
                if (episodes == 1) {
                    providers.add(group(StubServer.str(site, "title"), 1, siteSources));
                } else {
                    sources.addAll(siteSources);
                }
            }
            if (episodes > 1) {
                providers.add(group("第" + i + "集", i, sources));
            }
        }
        o.add("providers", providers);
        o.addProperty("preferred_provider", StubServer.str(p.getAsJsonArray("providers").get(0).getAsJsonObject(), "site"));
        o.addProperty("cur_episode", String.valueOf(episodes));
        o.addProperty("sources_length", episodes);
        o.addProperty("infotext", episodes > 1 ? "更新至" + episodes + "集" : StubServer.str(p, "rating") + "分");
        return o;
    }

    /** alvilin_definition_str of each alvilin_definition (5 and up: 4K). */
    private static final String[] DEFINITION_NAMES = {"标清", "标清", "高清", "超清", "蓝光", "4K"};

    private static JsonObject group(String title, int episode, JsonArray sources) {
        JsonObject group = new JsonObject();
        group.addProperty("title", title);
        group.addProperty("episode", String.valueOf(episode));
        group.add("sources", sources);
        return group;
    }

    private JsonArray batch(List<String> ids) {
        JsonArray out = new JsonArray();
        if (ids != null) {
            for (String id : ids) {
                JsonObject p = find(id);
                if (p != null) {
                    out.add(expand(p, null, 0));
                }
            }
        }
        return out;
    }

    /** Programs of the same category sharing a type, most played first. */
    private JsonArray suggestions(String id, int limit) {
        JsonObject self = find(id);
        JsonArray out = new JsonArray();
        if (self == null) {
            return out;
        }
        List<String> types = StubServer.strings(self, "type");
        List<JsonObject> same = select(StubServer.num(self, "category_id", 0), null, null);
        sort(same, 2);
        for (JsonObject p : same) {
            if (out.size() >= limit) {
                break;
            }
            boolean shares = false;
            for (String t : StubServer.strings(p, "type")) {
                shares |= types.contains(t);
            }
            if (shares && !StubServer.str(p, "_id").equals(id)) {
                out.add(expand(p, null, 0));
            }
        }
        return out;
    }

    // ---- categories, labels, filters -----------------------------------------------------------

    private JsonArray categoryList() {
        JsonArray out = new JsonArray();
        for (JsonElement e : categories.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("sum", select(StubServer.num(c, "category_id", 0), null, null).size());
            out.add(c);
        }
        return out;
    }

    /** The label tabs, each with the number of programs its list holds. */
    private JsonArray labels(String category) {
        JsonArray out = new JsonArray();
        JsonElement list = categories.getAsJsonObject("labels").get(category);
        if (list == null) {
            return out;
        }
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject label = e.getAsJsonObject().deepCopy();
            String url = StubServer.str(label, "url");
            int count = 0;
            if (url.startsWith("/api/programs/")) {
                Request q = new Request();
                int at = url.indexOf('?');
                StubServer.parseQuery(at < 0 ? null : url.substring(at + 1), q.query);
                String cat = url.substring("/api/programs/".length(), at < 0 ? url.length() : at);
                count = select(toInt(cat), q, null).size();
                label.addProperty("url", url.substring(0, at < 0 ? url.length() : at) + encode(q.query));
            }
            label.addProperty("count", count);
            out.add(label);
        }
        return out;
    }

    /** The filter popup: sort choices, then the types, areas and years the category's programs have. */
    private JsonObject filters(int category) {
        JsonObject out = new JsonObject();
        for (JsonElement e : categories.getAsJsonArray("categories")) {
            if (StubServer.num(e.getAsJsonObject(), "category_id", 0) == category) {
                out.addProperty("title", StubServer.str(e.getAsJsonObject(), "title"));
            }
        }
        JsonArray params = new JsonArray();
        JsonArray sorts = new JsonArray();
        for (JsonElement e : categories.getAsJsonArray("sorts")) {
            sorts.add(choice(StubServer.str(e.getAsJsonObject(), "title"), StubServer.str(e.getAsJsonObject(), "value")));
        }
        params.add(filterGroup("排序", "orderBy", sorts));
        String[][] fields = {{"类型", "type"}, {"地区", "area"}, {"年份", "year"}};
        for (String[] f : fields) {
            Set<String> values = new LinkedHashSet<>();
            for (JsonObject p : select(category, null, null)) {
                values.addAll(StubServer.strings(p, f[1]));
            }
            JsonArray list = new JsonArray();
            list.add(choice("全部", null));
            for (String v : values) {
                list.add(choice(v, v));
            }
            params.add(filterGroup(f[0], f[1], list));
        }
        out.add("params", params);
        return out;
    }

    private static JsonObject filterGroup(String title, String field, JsonArray list) {
        JsonObject g = new JsonObject();
        g.addProperty("title", title);
        g.addProperty("field", field);
        g.add("list", list);
        return g;
    }

    private static JsonObject choice(String title, String value) {
        JsonObject c = new JsonObject();
        c.addProperty("title", title);
        c.add("value", value == null ? new JsonArray() : array(value));
        return c;
    }

    /** The top strip of a category's list: its recommended programs, most recently updated first, eight at most. */
    private JsonArray topRecommend(int category) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : select(category, null, null)) {
            if (StubServer.num(p, "is_recommend", 0) == 1) {
                list.add(p);
            }
        }
        sort(list, 1);
        JsonArray out = new JsonArray();
        for (int i = 0; i < list.size() && i < 8; i++) {
            JsonObject p = list.get(i);
            String id = StubServer.str(p, "_id");
            JsonObject r = new JsonObject();
            r.addProperty("_id", id);
            r.addProperty("category_id", StubServer.num(p, "category_id", 0));
            r.addProperty("cover_image", server.base + "/img/" + color(id) + "-640x360.png");
            r.addProperty("infotext", StubServer.str(p, "intro"));
            r.addProperty("title", StubServer.str(p, "title"));
            r.addProperty("recommend_mark", StubServer.num(p, "is_new", 0) == 1 ? "新" : "");
            r.addProperty("corner_tag_type", StubServer.num(p, "is_hot", 0) == 1 ? "hot" : "");
            r.addProperty("corner_tag_text", StubServer.num(p, "is_hot", 0) == 1 ? "热" : "");
            r.addProperty("poster", server.base + "/img/" + color(id) + "-240x320.png");
            r.addProperty("link_item_id", id);
            out.add(r);
        }
        return out;
    }

    // ---- subjects, small subjects, hot lists ---------------------------------------------------

    private JsonArray subjectSorts() {
        JsonArray out = new JsonArray();
        for (JsonElement e : subjects.getAsJsonArray("subject_sorts")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            s.addProperty("count", subjects.getAsJsonArray("subjects").size());
            out.add(s);
        }
        return out;
    }

    /** orderBy 1: newest first; 2: by index. pageNo counts from 1. */
    private JsonArray subjectList(Request req) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : subjects.getAsJsonArray("subjects")) {
            list.add(e.getAsJsonObject());
        }
        if (req.intParam("orderBy", 1) == 2) {
            list.sort(Comparator.comparingInt(s -> Integer.parseInt(StubServer.str(s, "index"))));
        } else {
            list.sort(Comparator.comparingLong(s -> -Long.parseLong(StubServer.str(s, "time"))));
        }
        int size = Math.max(1, req.intParam("pageSize", 10));
        int no = Math.max(1, req.intParam("pageNo", 1));
        JsonArray out = new JsonArray();
        for (int i = (no - 1) * size; i < list.size() && i < no * size; i++) {
            JsonObject s = subjectHead(list.get(i));
            s.addProperty("subject_poster", server.base + "/img/" + color(StubServer.str(s, "_id")) + "-300x200.png");
            s.addProperty("index", StubServer.str(list.get(i), "index"));
            s.addProperty("time", StubServer.str(list.get(i), "time"));
            out.add(s);
        }
        return out;
    }

    private Response subject(String id) {
        for (JsonElement e : subjects.getAsJsonArray("subjects")) {
            JsonObject s = e.getAsJsonObject();
            if (StubServer.str(s, "_id").equals(id)) {
                JsonObject out = subjectHead(s);
                out.add("programs", batch(StubServer.strings(s, "programs")));
                return Response.json(out);
            }
        }
        return Response.status(404);
    }

    private JsonObject subjectHead(JsonObject s) {
        String id = StubServer.str(s, "_id");
        JsonObject out = new JsonObject();
        out.addProperty("_id", id);
        out.addProperty("title", StubServer.str(s, "title"));
        out.addProperty("subject_background", server.base + "/img/" + color(id) + "-1280x720.png");
        out.addProperty("subject_foreground", server.base + "/img/ffffff-600x200.png");
        return out;
    }

    /** All small subjects with their first four programs, or one (by id) with all of them. */
    private JsonElement smallSubjects(String id) {
        JsonArray out = new JsonArray();
        for (JsonElement e : subjects.getAsJsonArray("small_subjects")) {
            JsonObject s = e.getAsJsonObject();
            List<String> items = StubServer.strings(s, "items");
            JsonObject o = new JsonObject();
            o.addProperty("_id", StubServer.str(s, "_id"));
            o.addProperty("created_at", s.get("created_at").getAsLong());
            o.addProperty("title", StubServer.str(s, "title"));
            o.addProperty("intro", StubServer.str(s, "intro"));
            o.addProperty("items_count", items.size());
            if (id == null) {
                o.add("items", batch(items.subList(0, Math.min(4, items.size()))));
                out.add(o);
            } else if (id.equals(StubServer.str(s, "_id"))) {
                o.add("items", batch(items));
                return o;
            }
        }
        return id == null ? out : new JsonObject();
    }

    /** Each list: the most played programs of its category. */
    private JsonArray hotLists() {
        JsonArray out = new JsonArray();
        for (JsonElement e : subjects.getAsJsonArray("hot_lists")) {
            JsonObject def = e.getAsJsonObject();
            List<JsonObject> list = select(StubServer.num(def, "category_id", 0), null, null);
            sort(list, 2);
            JsonArray items = new JsonArray();
            for (JsonObject p : list.subList(0, Math.min(StubServer.num(def, "size", 5), list.size()))) {
                JsonObject x = expand(p, null, 0);
                JsonObject item = new JsonObject();
                for (String key : new String[] {"_id", "title", "all_episode_parse_methods", "big_poster", "category_id",
                        "created_at", "definition", "hot", "infotext", "poster", "rating", "updated_at", "is_hot", "is_new"}) {
                    item.add(key, x.get(key));
                }
                item.addProperty("one_day_play_count_joined", p.get("hot").getAsLong() / 30);
                items.add(item);
            }
            JsonObject section = new JsonObject();
            section.addProperty("title", StubServer.str(def, "title"));
            section.add("items", items);
            out.add(section);
        }
        return out;
    }

    private JsonArray preCaches() {
        JsonArray out = new JsonArray();
        for (JsonObject p : select(1, null, null)) {
            if (StubServer.num(p, "is_hot", 0) == 1) {
                JsonObject o = new JsonObject();
                o.addProperty("category_id", 1);
                o.addProperty("pre_cache_episode", "1");
                o.addProperty("program_id", StubServer.str(p, "_id"));
                out.add(o);
            }
        }
        return out;
    }

    // ---- trailers ------------------------------------------------------------------------------

    private JsonObject prevue() {
        JsonObject data = server.dataJson("prevue.json");
        JsonArray items = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            String id = StubServer.str(item, "_id");
            item.addProperty("poster", server.base + "/img/" + color(id) + "-240x320.png");
            item.addProperty("primary_source", StubServer.GSON.toJson(trailerSource(id, item.remove("primary").getAsString())));
            item.addProperty("backup_source", StubServer.GSON.toJson(trailerSource(id, item.remove("backup").getAsString())));
            items.add(item);
        }
        JsonObject out = new JsonObject();
        out.addProperty("title", StubServer.str(data, "title"));
        out.addProperty("subtitle", StubServer.str(data, "subtitle"));
        out.addProperty("count", items.size());
        out.add("items", items);
        return out;
    }

    private JsonObject trailerSource(String id, String media) {
        JsonObject s = new JsonObject();
        s.addProperty("episode", 1);
        s.addProperty("poster", server.base + "/img/" + color(id) + "-240x320.png");
        s.addProperty("site", "site_a");
        s.addProperty("source", server.base + "/media/" + media + ".wav");
        s.addProperty("intro", "");
        s.addProperty("alvilin_definition", 2);
        s.addProperty("alvilin_definition_str", "高清");
        s.addProperty("episode_parse_method", 0);
        return s;
    }

    // ---- live TV -------------------------------------------------------------------------------

    private Response epg(String channelId) {
        JsonElement lines = live.getAsJsonObject("epg").get(channelId);
        if (lines == null) {
            return Response.status(404);
        }
        StringBuilder text = new StringBuilder();
        for (JsonElement line : lines.getAsJsonArray()) {
            text.append(line.getAsString()).append('\n');
        }
        return Response.text(text.toString(), "text/plain; charset=utf-8");
    }

    /** From today's EPG: what each channel shows now (show_type 100) and next (200). */
    private JsonObject liveRecommend() {
        long now = System.currentTimeMillis();
        JsonArray onNow = new JsonArray();
        JsonArray next = new JsonArray();
        for (JsonElement e : live.getAsJsonArray("channels")) {
            JsonObject ch = e.getAsJsonObject();
            String id = StubServer.str(ch, "_id");
            JsonElement lines = live.getAsJsonObject("epg").get(id);
            if (lines == null) {
                continue;
            }
            JsonArray list = lines.getAsJsonArray();
            for (int i = 0; i < list.size(); i++) {
                long start = todayAt(list.get(i).getAsString());
                long end = i + 1 < list.size() ? todayAt(list.get(i + 1).getAsString()) : todayAt("24:00|");
                String title = list.get(i).getAsString().split("\\|", 2)[1];
                if (start <= now && now < end) {
                    onNow.add(recommendItem(ch, title, start, end, 100));
                } else if (start > now && next.size() < onNow.size() + 6) {
                    next.add(recommendItem(ch, title, start, end, 200));
                    break;
                }
            }
        }
        JsonArray datas = new JsonArray();
        datas.add(recommendSection("正在热播", 100, onNow));
        datas.add(recommendSection("即将播出", 200, next));
        JsonObject out = new JsonObject();
        out.addProperty("time", now);
        out.addProperty("list_display_str", "直播推荐");
        out.add("datas", datas);
        return out;
    }

    private JsonObject recommendItem(JsonObject ch, String title, long start, long end, int type) {
        String id = StubServer.str(ch, "_id");
        JsonObject o = new JsonObject();
        o.addProperty("channel_id", id);
        o.addProperty("classify_display_str", StubServer.str(ch, "title"));
        o.addProperty("highlight_display_str", server.base + "/img/" + color(id) + "-320x180.png");
        int heat = 1000 + Math.abs(title.hashCode() % 9000);
        o.addProperty("heat_show_str", heat + "人在看");
        o.addProperty("epg_display_str", title);
        o.addProperty("heat_img_url", server.base + "/img/ff3300-24x24.png");
        o.addProperty("heat_num", heat);
        o.addProperty("title_before_heat_img", type == 100 ? "正在播" : "即将播");
        o.addProperty("start_time", start);
        o.addProperty("end_time", end);
        return o;
    }

    private static JsonObject recommendSection(String tag, int type, JsonArray data) {
        JsonObject s = new JsonObject();
        s.addProperty("tag", tag);
        s.addProperty("show_type", type);
        s.add("data", data);
        return s;
    }

    private static long todayAt(String line) {
        String[] hm = line.split("\\|", 2)[0].split(":");
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() + (Integer.parseInt(hm[0].trim()) * 60L + Integer.parseInt(hm[1].trim())) * 60000L;
    }

    // ---- music ---------------------------------------------------------------------------------

    private JsonObject musicLabels(String category) {
        JsonObject out = new JsonObject();
        JsonElement name = music.getAsJsonObject("categories").get(category);
        out.addProperty("category_name", name == null ? "" : name.getAsString());
        JsonArray items = new JsonArray();
        for (JsonElement e : music.getAsJsonArray("labels")) {
            JsonObject label = e.getAsJsonObject().deepCopy();
            if (name == null || !String.valueOf(StubServer.num(label, "category", 0)).equals(category)) {
                continue;
            }
            String id = StubServer.str(label, "_id");
            label.addProperty("num", labelSongs(id).size());
            label.addProperty("url", "/api/v2/music/" + id);
            items.add(label);
        }
        out.add("items", items);
        return out;
    }

    private List<JsonObject> labelSongs(String label) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : music.getAsJsonArray("songs")) {
            if (StubServer.strings(e.getAsJsonObject(), "labels").contains(label)) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    private JsonObject songs(String label, int pageNo, int pageSize) {
        List<JsonObject> list = labelSongs(label);
        JsonArray items = new JsonArray();
        int size = Math.max(1, pageSize);
        for (int i = (Math.max(1, pageNo) - 1) * size; i < list.size() && i < Math.max(1, pageNo) * size; i++) {
            JsonObject song = list.get(i).deepCopy();
            song.remove("labels");
            String id = StubServer.str(song, "_id");
            song.addProperty("poster", server.base + "/img/" + color(id) + "-300x300.png");
            song.addProperty("source", server.base + "/media/song-" + id + ".wav");
            items.add(song);
        }
        JsonObject out = new JsonObject();
        out.addProperty("total", list.size());
        out.addProperty("page_size", size);
        out.add("items", items);
        return out;
    }

    // ---- metro, images, media ------------------------------------------------------------------

    private Response metro(String file) {
        if ("doule_splash.json".equals(file)) {
            return dated(server.dataJson("settings.json").get("splash"), "settings.json");
        }
        if (file.contains("/") || !new java.io.File(server.dataDir, "metro/" + file).isFile()) {
            return Response.status(404);
        }
        Response r = Response.text(server.dataText("metro/" + file), "text/xml; charset=utf-8");
        r.lastModified = server.dataTime("metro/" + file);
        return r;
    }

    private Response dated(JsonElement json, String file) {
        Response r = Response.json(json);
        r.lastModified = server.dataTime(file);
        return r;
    }

    /** A solid placeholder PNG of the colour and size the path names. */
    private static Response image(String path) throws IOException {
        Matcher m = IMAGE.matcher(path);
        if (!m.matches()) {
            return Response.status(404);
        }
        int w = Math.max(1, Math.min(1920, Integer.parseInt(m.group(2))));
        int h = Math.max(1, Math.min(1080, Integer.parseInt(m.group(3))));
        int rgb = Integer.parseInt(m.group(1), 16);
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < h; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        Response r = Response.bytes(png.toByteArray(), "image/png");
        r.ranged = false;
        return r;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Half a second of a tone (8 kHz, 8 bit, mono WAV), its pitch taken from the name. */
    private static byte[] tone(String name) {
        int rate = 8000;
        int samples = rate / 2;
        double freq = 300 + Math.abs(name.hashCode() % 600);
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
                .putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * freq * i / rate)));
        }
        return b.array();
    }

    // ---- small helpers -------------------------------------------------------------------------

    private static final String[] PALETTE = {"aa3333", "3355aa", "33aa55", "aa8833", "7733aa", "338899", "aa3377", "557733"};

    static String color(String id) {
        return PALETTE[Math.abs(id.hashCode()) % PALETTE.length];
    }

    private static JsonArray array(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            if (v instanceof Number) {
                a.add((Number) v);
            } else {
                a.add(String.valueOf(v));
            }
        }
        return a;
    }

    /** "?k=v&..." with the values percent-encoded, or "" without any. */
    private static String encode(Map<String, List<String>> query) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> e : query.entrySet()) {
            for (String v : e.getValue()) {
                sb.append(sb.length() == 0 ? '?' : '&').append(e.getKey()).append('=');
                sb.append(java.net.URLEncoder.encode(v, java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
