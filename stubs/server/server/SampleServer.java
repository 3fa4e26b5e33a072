/*
 * A small working replacement for the app's HTTP servers over sample data (stubs/server/data.json).
 * It listens on 127.0.0.1:80 (every host the app names resolves there) and routes by path; every
 * answer is computed from the request and the data. Run: java server.SampleServer [data.json]; or
 * call SampleServer.start() / stop() in-process.
 *
 * Paths (what the app calls, and its reply):
 *   GET  /core/1/item_search       house list (SearchThread: a place search or one community's houses)
 *   GET  /core/1/route_search      commute list (SearchThread)
 *   GET  /core/1/comm_search       communities of a box or by name (SearchThread)
 *   POST /core/1/push_dispatch_handler  houses for the follows of param_list (SearchThread, NotifyService, Subscription)
 *   GET  /service/1/suggestion/    search suggestions (AutoCompleteQueryThread)
 *   GET  /core/1/new_item_detail   house detail (DetailThread)
 *   GET  /core/2/comm_detail       community detail (CommunityDetailThread)
 *   GET  /service/1/app_components/ recommended apps (RecommendThread)
 *   POST /feedback/1/list/ and /feedback/1/post/   the questions of one uuid with their answers, and submit
 *   GET  /service/check_version    offered version (UpdateHelper); /download/<name>.apk the package
 *   GET  /pic/, /community_pic/, /thumbnail/, /chart/, /icon/, /staticimage   pictures
 *   GET  /__utm.gif                tracker
 *   GET  /, /item/<id>, /rent, /roommate   web pages
 *
 * Search parameters (GET): city; offset, count (page, default 20); search_type 0 nearby
 * (latitude, longitude, distance in metres), 2 district (district, zone; "全…" = whole city,
 * " " = any zone), 3 subway (line, station, distance), 4 keyword (q); group_id; the filter:
 * price_lower, price_upper (yuan, 0 = open), room_number (4 = four or more), rent_type (0 any,
 * 1 whole, 2 shared), agency_type (0 any, 1 agency, 2 personal), time_lower, time_upper (epoch
 * seconds), pic_type (1 = with pictures), sort (not used: nearest first for nearby and subway,
 * else newest; a centre sent with another search is not used). Coordinates are integers of 1e-5 degree (degrees are accepted too). route_search
 * takes latitude, longitude, walk_time (minutes; 0 or the slider's 91..100 = any), speed (0..2 =
 * 3/5/7 km/h on foot), trans_type (1 on foot; 0 any and 2 subway = 25 km/h); it lists only
 * houses with a location, each with its route_time. Replies:
 * {"message":"success","total_number":n,"offset":next,"data":[...]}, or another message for a
 * request that cannot be answered (unknown city, bad value).
 * In push_dispatch_handler param objects rent_type follows the app's push encoding (1 = shared,
 * 0 = no restriction) and distance below 100 is in km.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.ToDoubleFunction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public final class SampleServer {

    public static final int PORT = 80;
    private static final String DOWNLOAD_BASE = "http://www.app-vendor.example/download/";

    private static SampleServer running;
    private static final Map<String, Integer> offeredVersions = new ConcurrentHashMap<>();

    private final Listings data;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();

    private SampleServer(Listings data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "sample-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts the server once (later calls return the running one) with the data file. */
    public static synchronized SampleServer start() throws IOException {
        return start(null);
    }

    public static synchronized SampleServer start(String dataFile) throws IOException {
        if (running == null) {
            SampleServer s = new SampleServer(new Listings(loadData(dataFile)));
            s.http.start();
            running = s;
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.pool.shutdownNow();
            running = null;
        }
    }

    /** The version check offers this version code for the app (0 or less: the data file's again). */
    public static void setOfferedVersion(String app, int code) {
        if (code > 0) {
            offeredVersions.put(app, code);
        } else {
            offeredVersions.remove(app);
        }
    }

    /** While held, a package download waits (up to 10 s) before its reply, as on a slow network. */
    public static void holdDownloads(boolean hold) {
        CountDownLatch held = heldDownloads;
        heldDownloads = hold ? new CountDownLatch(1) : null;
        if (held != null) {
            held.countDown();
        }
    }

    private static volatile CountDownLatch heldDownloads;

    /** The staff's reply: each question with this text gets the answer, dated now. */
    public static void answerFeedback(String question, String answer) {
        List<Map<String, Object>> feedback = running.data.feedback;
        synchronized (feedback) {
            for (Map<String, Object> f : feedback) {
                if (question.equals(f.get("q"))) {
                    f.put("a", answer);
                    f.put("at", time(0));
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        try {
            start(args.length > 0 ? args[0] : null);
        } catch (BindException e) {
            System.err.println("127.0.0.1:" + PORT + " is taken: " + e.getMessage());
            System.exit(1);
        }
        System.out.println("sample server on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    /** The data file: the given path, else data.json on the classpath, else stubs/server/data.json. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> loadData(String path) throws IOException {
        byte[] bytes;
        InputStream in = path == null ? SampleServer.class.getResourceAsStream("/data.json") : null;
        if (in != null) {
            try (InputStream i = in) {
                bytes = i.readAllBytes();
            }
        } else {
            bytes = Files.readAllBytes(new File(path != null ? path : "stubs/server/data.json").toPath());
        }
        return (Map<String, Object>) Json.parse(new String(bytes, StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- requests

    private static final class Request {
        final HttpExchange ex;
        final String path;
        final Map<String, String> params = new HashMap<>();

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            path = ex.getRequestURI().getRawPath();
            form(ex.getRequestURI().getRawQuery(), params);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (body.length > 0) {
                form(new String(body, StandardCharsets.ISO_8859_1), params);
            }
        }

        String get(String k) {
            return params.get(k);
        }

        long num(String k, long def) {
            String v = params.get(k);
            if (v == null || v.trim().isEmpty()) {
                return def;
            }
            return (long) Double.parseDouble(v.trim());
        }

        /** A coordinate: integers of 1e-5 degree, or degrees. */
        double coord(String k) {
            return degrees(Double.parseDouble(params.getOrDefault(k, "0").trim()));
        }
    }

    static double degrees(double v) {
        return Math.abs(v) > 1000 ? v / 1e5 : v;
    }

    /** Form / query decoding as UTF-8 (the app encodes with httpclient's UrlEncodedFormEntity). */
    private static void form(String raw, Map<String, String> out) {
        if (raw == null) {
            return;
        }
        for (NameValuePair p : URLEncodedUtils.parse(raw, StandardCharsets.UTF_8, '&')) {
            out.put(p.getName(), p.getValue() == null ? "" : p.getValue());
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Request r = new Request(ex);
            String p = r.path;
            if (p.equals("/core/1/item_search")) {
                json(ex, itemSearch(r));
            } else if (p.equals("/core/1/route_search")) {
                json(ex, routeSearch(r));
            } else if (p.equals("/core/1/comm_search")) {
                json(ex, communitySearch(r));
            } else if (p.equals("/core/1/push_dispatch_handler")) {
                json(ex, push(r));
            } else if (p.startsWith("/service/1/suggestion")) {
                json(ex, suggestion(r));
            } else if (p.equals("/core/1/new_item_detail")) {
                json(ex, houseDetail(r));
            } else if (p.equals("/core/2/comm_detail")) {
                json(ex, communityDetail(r));
            } else if (p.startsWith("/service/1/app_components")) {
                json(ex, apps(r));
            } else if (p.startsWith("/feedback/1/list")) {
                json(ex, feedbackList(r));
            } else if (p.startsWith("/feedback/1/post")) {
                json(ex, feedbackPost(r));
            } else if (p.equals("/service/check_version")) {
                checkVersion(r);
            } else if (p.startsWith("/download/") && p.endsWith(".apk")) {
                download(r);
            } else if (p.equals("/__utm.gif")) {
                send(ex, 200, "image/gif", gif());
            } else if (p.equals("/staticimage")) {
                staticMap(r);
            } else if (p.startsWith("/pic/") || p.startsWith("/community_pic/") || p.startsWith("/thumbnail/")
                    || p.startsWith("/chart/") || p.startsWith("/icon/")) {
                picture(r);
            } else if (p.equals("/") || p.startsWith("/item/") || p.equals("/rent") || p.equals("/roommate")) {
                webPage(r);
            } else {
                send(ex, 404, "text/plain", ("no such path: " + p).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            json(ex, message("bad request: " + e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void json(HttpExchange ex, Object reply) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> message(String m) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("message", m);
        return r;
    }

    // ---------------------------------------------------------------- searches

    /** The search of a request in a known city (null for another) with the request's filter. */
    private Listings.Query query(Request r) {
        Listings.Query q = new Listings.Query();
        q.city = Listings.city(r.get("city"));
        if (!data.knownCity(q.city)) {
            return null;
        }
        filter(k -> r.num(k, 0), q);
        q.agency = (int) r.num("agency_type", 0);
        int rentType = (int) r.num("rent_type", 0);
        q.rentType = rentType == 1 ? 0 : rentType == 2 ? 1 : -1;
        return q;
    }

    /** Price, rooms, pictures and publish time (agency and rent type: each caller's own keys and encoding). */
    private static void filter(ToDoubleFunction<String> num, Listings.Query q) {
        q.priceLow = (int) num.applyAsDouble("price_lower");
        q.priceHigh = (int) num.applyAsDouble("price_upper");
        q.room = (int) num.applyAsDouble("room_number");
        q.pic = (int) num.applyAsDouble("pic_type");
        q.timeLower = (long) num.applyAsDouble("time_lower");
        q.timeUpper = (long) num.applyAsDouble("time_upper");
    }

    /** The page of the list: {"message","total_number","offset","data"}. */
    private static Map<String, Object> page(List<?> rows, long offset, long count) {
        if (offset < 0 || count <= 0) {
            return message("bad offset or count");
        }
        Map<String, Object> reply = message("success");
        int from = (int) Math.min(offset, rows.size()), to = (int) Math.min(offset + Math.min(count, 100), rows.size());
        reply.put("total_number", rows.size());
        reply.put("offset", to);
        reply.put("data", new ArrayList<>(rows.subList(from, to)));
        return reply;
    }

    private Map<String, Object> housePage(Request r, Listings.Query q) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Listings.House h : data.search(q)) {
            rows.add(Listings.houseRow(h, q.routeMinutes(h)));
        }
        return page(rows, r.num("offset", 0), r.num("count", 20));
    }

    private Map<String, Object> itemSearch(Request r) {
        Listings.Query q = query(r);
        if (q == null) {
            return message("unknown city");
        }
        q.groupId = r.num("group_id", 0);
        long type = r.num("search_type", -1);
        if (type == 0) {
            q.lat = r.coord("latitude");
            q.lon = r.coord("longitude");
            q.radius = r.num("distance", 0);
        } else if (type == 2) {
            q.district = r.get("district");
            q.zone = r.get("zone");
        } else if (type == 3) {
            Listings.Station s = data.station(q.city, r.get("line"), r.get("station"));
            if (s != null) {
                q.lat = s.lat;
                q.lon = s.lon;
            }
            if (!q.hasCentre()) {
                return message("unknown station");
            }
            q.radius = r.num("distance", 1000);
        } else if (type == 4) {
            q.q = r.get("q");
        } else if (type != -1) {
            return message("unknown search_type");
        }
        return housePage(r, q);
    }

    private Map<String, Object> routeSearch(Request r) {
        Listings.Query q = query(r);
        if (q == null) {
            return message("unknown city");
        }
        q.lat = r.coord("latitude");
        q.lon = r.coord("longitude");
        if (!q.hasCentre()) {
            return message("no work place");
        }
        route(q, r.num("walk_time", 0), r.num("speed", 1), r.num("trans_type", 1));
        return housePage(r, q);
    }

    private static void route(Listings.Query q, long minutes, long speed, long transType) {
        q.minutes = minutes <= 0 || minutes > 90 && minutes <= 100 ? 0 : (int) minutes;
        q.kmh = transType == 1 ? Listings.WALK_KMH[(int) Math.max(0, Math.min(2, speed))] : Listings.SUBWAY_KMH;
    }

    private Map<String, Object> communitySearch(Request r) {
        Listings.Query q = query(r);
        if (q == null) {
            return message("unknown city");
        }
        q.latLo = r.coord("latitude_lower");
        q.latHi = r.coord("latitude_upper");
        q.lonLo = r.coord("longitude_lower");
        q.lonHi = r.coord("longitude_upper");
        String name = r.get("name");
        Map<Listings.Community, List<Listings.House>> groups = new LinkedHashMap<>();
        if (!Listings.empty(name)) {
            for (Listings.Community c : data.communities) {
                if (c.name.contains(name) && (q.city == null || c.city.equals(q.city))) {
                    groups.put(c, new ArrayList<>());
                }
            }
        }
        for (Listings.House h : data.search(q)) {
            if (Listings.empty(name) || groups.containsKey(h.comm)) {
                groups.computeIfAbsent(h.comm, c -> new ArrayList<>()).add(h);
            }
        }
        List<Listings.Community> order = new ArrayList<>(groups.keySet());
        double cLat = (q.latLo + q.latHi) / 2, cLon = (q.lonLo + q.lonHi) / 2;
        order.sort((a, b) -> !Listings.empty(name) && a.name.equals(name) != b.name.equals(name)
                ? (a.name.equals(name) ? -1 : 1)
                : q.latHi > q.latLo
                ? Double.compare(Listings.distance(cLat, cLon, a.lat, a.lon), Listings.distance(cLat, cLon, b.lat, b.lon))
                : groups.get(b).size() - groups.get(a).size());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Listings.Community c : order) {
            rows.add(Listings.communityRow(c, groups.get(c)));
        }
        return page(rows, r.num("offset", 0), r.num("count", 20));
    }

    /** Follows: every object of param_list selects houses; the reply lists their union, newest first. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> push(Request r) {
        Object list = Json.parse(r.params.getOrDefault("param_list", "null"));
        if (!(list instanceof List)) {
            return message("no param_list");
        }
        Map<String, Object> filters = r.get("filters") == null ? new HashMap<>()
                : (Map<String, Object>) Json.parse(r.get("filters"));
        Map<Long, Map<String, Object>> found = new LinkedHashMap<>();
        for (Object o : (List<Object>) list) {
            Map<String, Object> p = new HashMap<>(filters);
            p.putAll((Map<String, Object>) o);
            Listings.Query q = follow(p);
            if (q == null) {
                continue;
            }
            for (Listings.House h : data.search(q)) {
                if (!found.containsKey(h.id)) {
                    found.put(h.id, Listings.houseRow(h, q.routeMinutes(h)));
                }
            }
        }
        List<Long> ids = new ArrayList<>(found.keySet());
        ids.sort((a, b) -> Double.compare(data.houseById.get(a).ageHours, data.houseById.get(b).ageHours));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Long id : ids) {
            rows.add(found.get(id));
        }
        return page(rows, (long) Listings.num(filters.get("offset")),
                filters.containsKey("count") ? (long) Listings.num(filters.get("count")) : 20);
    }

    /** The search of one follow object (the keys NotifyService, Subscription and SearchThread send). */
    @SuppressWarnings("unchecked")
    private Listings.Query follow(Map<String, Object> p) {
        Listings.Query q = new Listings.Query();
        q.city = Listings.city(p.get("city") == null ? null : String.valueOf(p.get("city")));
        filter(k -> Listings.num(p.get(k)), q);
        q.rentType = Listings.num(p.get("rent_type")) == 1 ? 1 : -1;
        q.agency = (int) Listings.num(p.containsKey("agency_status") ? p.get("agency_status") : p.get("agency_type"));
        q.lat = degrees(first(p.get("latitude")));
        q.lon = degrees(first(p.get("longitude")));
        double d = Listings.num(p.get("distance"));
        String type = String.valueOf(p.get("type"));
        switch (type) {
            case "is":
                if (p.get("community") != null) {
                    q.communities = new HashSet<>();
                    Object c = p.get("community");
                    for (Object n : c instanceof List ? (List<Object>) c : List.of(c)) {
                        for (String name : String.valueOf(n).trim().split("\\s+")) {
                            q.communities.add(name);
                        }
                    }
                } else {
                    q.latLo = degrees(first(p.get("latitude_lower")));
                    q.latHi = degrees(first(p.get("latitude_upper")));
                    q.lonLo = degrees(first(p.get("longitude_lower")));
                    q.lonHi = degrees(first(p.get("longitude_upper")));
                    if (!(q.latHi > q.latLo && q.lonHi > q.lonLo)) {
                        return null;
                    }
                }
                return q;
            case "ns":
            case "ss":
                if ("ss".equals(type)) {
                    Listings.Station s = data.station(q.city, (String) p.get("line"), (String) p.get("station"));
                    if (s != null) {
                        q.lat = s.lat;
                        q.lon = s.lon;
                    }
                }
                q.radius = d <= 0 ? 1000 : d < 100 ? d * 1000 : d;
                return q.hasCentre() ? q : null;
            case "ws":
                route(q, (long) Listings.num(p.get("walk_time")), (long) Listings.num(p.get("speed")),
                        (long) Listings.num(p.get("trans_type")));
                return q.hasCentre() ? q : null;
            case "as":
                q.district = p.get("district") == null ? null : String.valueOf(p.get("district"));
                q.zone = p.get("zone") == null ? null : String.valueOf(p.get("zone"));
                return q;
            default:
                return null;
        }
    }

    /** A number, or the first element of a one-element array of numbers. */
    private static double first(Object o) {
        if (o instanceof List) {
            o = ((List<?>) o).isEmpty() ? null : ((List<?>) o).get(0);
        }
        return Listings.num(o);
    }

    private Map<String, Object> suggestion(Request r) {
        String city = Listings.city(r.get("city"));
        String prefix = r.get("prefix");
        if (!data.knownCity(city)) {
            return message("unknown city");
        }
        if (Listings.empty(prefix) || prefix.trim().isEmpty()) {
            return message("no prefix");
        }
        List<Object> rows = new ArrayList<>();
        for (String s : data.suggestions(city, prefix.trim(), "Fang".equals(r.get("kind")), 10)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("suggestion", s);
            rows.add(m);
        }
        Map<String, Object> reply = message("success");
        reply.put("data", rows);
        return reply;
    }

    // ---------------------------------------------------------------- details, apps, feedback, versions

    private Map<String, Object> houseDetail(Request r) {
        Listings.House h = data.houseById.get(r.num("item_id", -1));
        if (h == null) {
            return message("no such item");
        }
        Map<String, Object> reply = message("success");
        reply.put("data", data.detail(h));
        return reply;
    }

    private Map<String, Object> communityDetail(Request r) {
        Listings.Community c = data.community(Listings.city(r.get("city")), r.get("name"));
        if (c == null) {
            return message("no such community");
        }
        Map<String, Object> reply = message("success");
        reply.put("data", data.communityDetail(c));
        return reply;
    }

    private Map<String, Object> apps(Request r) {
        if (!"android".equals(r.get("platform"))) {
            return message("unknown platform");
        }
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> a : data.apps) {
            if (a.get("name").equals(r.get("app_name"))) {
                continue; // an app is not recommended to itself
            }
            Map<String, Object> m = new LinkedHashMap<>(a);
            m.put("image_url", Listings.IMAGE_BASE + "/icon/" + a.get("name") + ".png");
            m.put("download_url", DOWNLOAD_BASE + a.get("name") + ".apk");
            rows.add(m);
        }
        Map<String, Object> reply = message("success");
        reply.put("data", rows);
        return reply;
    }

    private static String time(double ageHours) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - (long) (ageHours * 3600 * 1000)));
    }

    private Map<String, Object> feedbackList(Request r) {
        String uuid = r.get("uuid") == null ? "" : r.get("uuid");
        List<Object> rows = new ArrayList<>();
        synchronized (data.feedback) {
            for (Map<String, Object> f : data.feedback) {
                if (!uuid.equals(f.get("u"))) {
                    continue; // a user sees only the questions asked from that install
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", f.get("id"));
                m.put("question", f.get("q"));
                boolean answered = !Listings.empty((String) f.get("a"));
                m.put("answer", answered ? f.get("a") : "");
                // the ages in the data are fixed to dates on first listing, so an answer keeps its date
                f.putIfAbsent("qt", time(Listings.num(f.get("qa"))));
                if (answered) {
                    f.putIfAbsent("at", time(Listings.num(f.get("aa"))));
                }
                m.put("question_time", f.get("qt"));
                m.put("answer_time", answered ? f.get("at") : "");
                rows.add(m);
            }
        }
        Map<String, Object> reply = message("success");
        reply.put("data", rows);
        return reply;
    }

    private Map<String, Object> feedbackPost(Request r) {
        String content = r.get("content");
        if (Listings.empty(content) || content.trim().isEmpty()) {
            return message("empty content");
        }
        synchronized (data.feedback) {
            long id = 0;
            for (Map<String, Object> f : data.feedback) {
                id = Math.max(id, (long) Listings.num(f.get("id")));
            }
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("id", id + 1);
            f.put("u", r.get("uuid") == null ? "" : r.get("uuid"));
            f.put("app", r.get("app_name"));
            f.put("q", content.trim());
            f.put("contact", r.get("contact"));
            f.put("a", "");
            f.put("qt", time(0));
            data.feedback.add(f);
        }
        return message("success");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> version(String app) {
        Map<String, Object> v = (Map<String, Object>) data.versions.get(app);
        if (v == null) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        int code = (int) Listings.num(v.get("code"));
        Integer offered = offeredVersions.get(app);
        m.put("version_code", offered != null ? offered : code);
        m.put("last_version", offered != null && offered != code ? offered + ".0" : v.get("name"));
        m.put("url", DOWNLOAD_BASE + app + "-" + m.get("version_code") + ".apk");
        // the app turns each literal backslash-n into a line break
        m.put("whats_new", String.join("\\n", (List<String>) (List<?>) v.get("new")));
        return m;
    }

    private void checkVersion(Request r) throws IOException {
        Map<String, Object> v = "0".equals(r.get("platform")) ? version(r.get("name")) : null;
        if (v == null) {
            send(r.ex, 404, "application/json; charset=utf-8",
                    Json.write(message("unknown app")).getBytes(StandardCharsets.UTF_8));
        } else {
            json(r.ex, v);
        }
    }

    /** A package: a small zip naming the app, with Content-Length, ETag and byte ranges. */
    private void download(Request r) throws IOException {
        String name = r.path.substring("/download/".length(), r.path.length() - 4);
        boolean known = false;
        for (Map<String, Object> a : data.apps) {
            known |= a.get("name").equals(name);
        }
        int dash = name.lastIndexOf('-');
        if (dash > 0) {
            Map<String, Object> v = version(name.substring(0, dash));
            known |= v != null && name.substring(dash + 1).equals(String.valueOf(v.get("version_code")));
        }
        if (!known) {
            send(r.ex, 404, "text/plain", ("no such package: " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            ZipEntry e = new ZipEntry("assets/about.txt");
            e.setTime(0); // the same bytes, and so the same ETag, on every request
            z.putNextEntry(e);
            z.write(("sample package " + name + "\n").repeat(200).getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        CountDownLatch held = heldDownloads;
        if (held != null) {
            try {
                held.await(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        byte[] body = zip.toByteArray();
        String etag;
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(body);
            StringBuilder b = new StringBuilder("\"");
            for (int i = 0; i < 8; i++) {
                b.append(String.format("%02x", d[i]));
            }
            etag = b.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        r.ex.getResponseHeaders().set("ETag", etag);
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = r.ex.getRequestHeaders().getFirst("Range");
        String ifRange = r.ex.getRequestHeaders().getFirst("If-Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-") && (ifRange == null || ifRange.equals(etag))) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from < body.length) {
                r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                byte[] part = new byte[body.length - from];
                System.arraycopy(body, from, part, 0, part.length);
                send(r.ex, 206, "application/vnd.android.package-archive", part);
                return;
            }
        }
        send(r.ex, 200, "application/vnd.android.package-archive", body);
    }

    // ---------------------------------------------------------------- pictures and pages

    /** The placeholder picture: one solid colour, PNG, cached per size. */
    private byte[] png(int w, int h) throws IOException {
        String key = w + "x" + h;
        byte[] b = pictures.get(key);
        if (b == null) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0x7f, 0xa7, 0xd0));
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            b = out.toByteArray();
            pictures.put(key, b);
        }
        return b;
    }

    private byte[] gif() throws IOException {
        byte[] b = pictures.get("gif");
        if (b == null) {
            BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "gif", out);
            b = out.toByteArray();
            pictures.put("gif", b);
        }
        return b;
    }

    private void staticMap(Request r) throws IOException {
        String[] c = r.get("center") == null ? new String[0] : r.get("center").split(",");
        if (c.length != 2) {
            send(r.ex, 400, "text/plain", "center=<lon>,<lat> needed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Double.parseDouble(c[0]);
        Double.parseDouble(c[1]);
        int w = (int) Math.max(1, Math.min(1024, r.num("width", 400)));
        int h = (int) Math.max(1, Math.min(1024, r.num("height", 300)));
        send(r.ex, 200, "image/png", png(w, h));
    }

    /** Pictures named by the data: house pictures, community pictures and their thumbnails, charts, icons. */
    private void picture(Request r) throws IOException {
        String[] p = r.path.substring(1).split("/");
        String file = p[p.length - 1];
        int[] size = null;
        if (file.endsWith(".png")) {
            file = file.substring(0, file.length() - 4);
            if (p[0].equals("pic") && p.length == 2 && file.contains("_")) {
                Listings.House h = data.houseById.get(Long.parseLong(file.substring(0, file.indexOf('_'))));
                String which = file.substring(file.indexOf('_') + 1);
                if (h != null && h.pics > 0 && (which.equals("thumb")
                        || which.matches("\\d+") && Integer.parseInt(which) >= 1 && Integer.parseInt(which) <= h.pics)) {
                    size = which.equals("thumb") ? new int[] {120, 90} : new int[] {480, 360};
                }
            } else if ((p[0].equals("community_pic") || p[0].equals("thumbnail")) && p.length == 3) {
                Listings.Community c = data.communityById.get(Long.parseLong(p[1]));
                boolean named = false;
                for (int k = -1; c != null && k < 6; k++) {
                    named |= c.pictures(k).contains(file);
                }
                if (named) {
                    size = p[0].equals("thumbnail") ? new int[] {96, 72} : new int[] {480, 360};
                }
            } else if (p[0].equals("chart") && p.length == 2 && data.communityById.containsKey(Long.parseLong(file))) {
                size = new int[] {300, 150};
            } else if (p[0].equals("icon") && p.length == 2) {
                for (Map<String, Object> a : data.apps) {
                    if (a.get("name").equals(file)) {
                        size = new int[] {48, 48};
                    }
                }
            }
        }
        if (size == null) {
            send(r.ex, 404, "text/plain", ("no such picture: " + r.path).getBytes(StandardCharsets.UTF_8));
        } else {
            send(r.ex, 200, "image/png", png(size[0], size[1]));
        }
    }

    private static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The mobile site: the newest houses, one house, and the two app pages. */
    private void webPage(Request r) throws IOException {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>");
        String p = r.path;
        if (p.equals("/")) {
            b.append("最新房源</title></head><body><h1>最新房源</h1><ul>");
            Listings.Query q = new Listings.Query();
            List<Listings.House> l = data.search(q);
            for (Listings.House h : l.subList(0, Math.min(10, l.size()))) {
                b.append("<li><a href=\"/item/").append(h.id).append("\">").append(esc(h.title)).append("</a> ")
                        .append(h.price).append("元/月 · ").append(esc(h.comm.city)).append("</li>");
            }
            b.append("</ul>");
        } else if (p.startsWith("/item/")) {
            Listings.House h = null;
            try {
                h = data.houseById.get(Long.parseLong(p.substring(6)));
            } catch (NumberFormatException e) {
                // not an item
            }
            if (h == null) {
                send(r.ex, 404, "text/plain", ("no such item: " + p).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, Object> d = data.detail(h);
            b.append(esc(h.title)).append("</title></head><body><h1>").append(esc(h.title)).append("</h1><p>")
                    .append(esc(d.get("abstract"))).append("</p><p>").append(esc(h.comm.address))
                    .append("</p><p><a href=\"/\">最新房源</a></p>");
        } else {
            String app = p.substring(1);
            Map<String, Object> v = version(app);
            b.append(app).append("</title></head><body><h1>").append(app).append("</h1>");
            if (v != null) {
                b.append("<p>").append(esc(v.get("last_version"))).append("</p><p><a href=\"")
                        .append(v.get("url")).append("\">下载</a></p>");
            }
        }
        b.append("</body></html>");
        send(r.ex, 200, "text/html; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }
}
