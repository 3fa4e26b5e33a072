/*
 * A small working replacement for the app's HTTP servers over sample data (stubs/server/data.json):
 * the listings (houses, communities, subway stations) and the search over them.
 */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Listings {

    /** Pictures, share links and pages are served by the same replacement under these hosts. */
    static final String IMAGE_BASE = "http://api.rent.example";
    static final String PAGE_BASE = "http://m.rentsite.example";

    /** Walking speeds in km/h for the route search's speed values 0..2 (slow, normal, fast). */
    static final double[] WALK_KMH = {3.0, 5.0, 7.0};
    /** Door-to-door speed by subway, used for transport type 2 and for "any" (0). */
    static final double SUBWAY_KMH = 25.0;

    static final class Station {
        String city, line, name;
        double lat, lon;
    }

    static final class Community {
        long id;
        String name, city, district, zone, address;
        double lat, lon;
        int[] huxing = new int[6];
        int shijing;
        Map<String, Object> raw;
        final List<House> houses = new ArrayList<>();

        /** Picture name lists: "hx<k>_<i>" for the floor plans of k rooms (0 = other), "sj_<i>" for the views. */
        List<String> pictures(int huxingKind) {
            List<String> l = new ArrayList<>();
            int n = huxingKind < 0 ? shijing : huxing[huxingKind];
            for (int i = 1; i <= n; i++) {
                l.add(huxingKind < 0 ? "sj_" + i : "hx" + huxingKind + "_" + i);
            }
            return l;
        }

        String pictureUrl(String name) {
            return IMAGE_BASE + "/community_pic/" + id + "/" + name + ".png";
        }

        String thumbnail() {
            List<String> l = pictures(-1);
            for (int k = 0; l.isEmpty() && k < 6; k++) {
                l = pictures(k);
            }
            return l.isEmpty() ? null : IMAGE_BASE + "/thumbnail/" + id + "/" + l.get(0) + ".png";
        }

        int averagePrice(List<House> of) {
            long sum = 0;
            for (House h : of) {
                sum += h.price;
            }
            return of.isEmpty() ? 0 : (int) Math.round((double) sum / of.size());
        }
    }

    static final class House {
        long id;
        Community comm;
        String title, floor, toward, fitment, person, phone, master, ext;
        int price, rooms, halls, area, rentType, pics, site;
        boolean agency;
        double ageHours;
        double lat, lon;

        boolean located() {
            return lat != 0 && lon != 0;
        }

        /** Epoch seconds: the data keeps an age, so "new within a day" stays true over time. */
        long publishTime() {
            return System.currentTimeMillis() / 1000 - (long) (ageHours * 3600);
        }

        String room() {
            return halls > 0 ? rooms + "室" + halls + "厅" : rooms + "室";
        }

        String thumbnail() {
            return pics > 0 ? IMAGE_BASE + "/pic/" + id + "_thumb.png" : null;
        }

        List<String> images() {
            List<String> l = new ArrayList<>();
            for (int i = 1; i <= pics; i++) {
                l.add(IMAGE_BASE + "/pic/" + id + "_" + i + ".png");
            }
            return l;
        }
    }

    /** One search: each field left at its default does not restrict. */
    static final class Query {
        String city;
        // place
        double lat, lon;            // centre in degrees, 0 = none
        double radius;              // metres, 0 = no distance limit
        String district, zone, q;
        Set<String> communities;
        long groupId;
        double latLo, latHi, lonLo, lonHi;
        // commute: houses within `minutes` at `kmh` from the centre
        double kmh;
        int minutes;
        // filter
        int priceLow, priceHigh, room, rentType = -1, agency, pic;
        long timeLower, timeUpper;

        boolean hasCentre() {
            return lat != 0 && lon != 0;
        }

        boolean matches(House h) {
            Community c = h.comm;
            if (!empty(city) && !city.equals(c.city)) {
                return false;
            }
            if (!empty(district) && !district.startsWith("全") && !district.equals(c.district)) {
                return false;
            }
            if (!empty(zone) && !zone.trim().isEmpty() && !zone.equals(c.zone)) {
                return false;
            }
            if (communities != null && !communities.contains(c.name)) {
                return false;
            }
            if (groupId > 0 && groupId != c.id) {
                return false;
            }
            if (!empty(q) && !h.title.contains(q) && !c.name.contains(q) && !c.address.contains(q)) {
                return false;
            }
            if (latHi > latLo && lonHi > lonLo
                    && !(h.located() && h.lat >= latLo && h.lat <= latHi && h.lon >= lonLo && h.lon <= lonHi)) {
                return false;
            }
            // a commute reaches only a located house, even without a time limit: its row carries the route time
            if (kmh > 0 && !h.located()) {
                return false;
            }
            double limit = radius;
            if (kmh > 0 && minutes > 0) {
                limit = kmh * 1000 * minutes / 60.0;
            }
            if (limit > 0 && hasCentre() && !(h.located() && distance(lat, lon, h.lat, h.lon) <= limit)) {
                return false;
            }
            if (priceLow > 0 && h.price < priceLow || priceHigh > 0 && h.price > priceHigh) {
                return false;
            }
            if (room > 0 && (room >= 4 ? h.rooms < 4 : h.rooms != room)) {
                return false;
            }
            if (rentType >= 0 && h.rentType != rentType) {
                return false;
            }
            if (agency == 1 && !h.agency || agency == 2 && h.agency) {
                return false;
            }
            if (pic > 0 && h.pics == 0) {
                return false;
            }
            long t = h.publishTime();
            return !(timeLower > 0 && t <= timeLower || timeUpper > 0 && t > timeUpper);
        }

        /** Route minutes from the centre at the commute speed, or -1 without one. */
        int routeMinutes(House h) {
            if (kmh <= 0 || !hasCentre() || !h.located()) {
                return -1;
            }
            return (int) Math.ceil(distance(lat, lon, h.lat, h.lon) / 1000 / kmh * 60);
        }

        /** Nearest first where there is a centre (houses without a location last), else newest first. */
        void sort(List<House> l) {
            Comparator<House> newest = Comparator.comparingDouble((House h) -> h.ageHours)
                    .thenComparingLong(h -> h.id);
            if (hasCentre()) {
                l.sort(Comparator.comparingDouble((House h) -> h.located()
                        ? distance(lat, lon, h.lat, h.lon) : Double.MAX_VALUE).thenComparing(newest));
            } else {
                l.sort(newest);
            }
        }
    }

    final Set<String> cities = new HashSet<>();
    final List<Station> stations = new ArrayList<>();
    final List<Community> communities = new ArrayList<>();
    final Map<Long, Community> communityById = new LinkedHashMap<>();
    final List<House> houses = new ArrayList<>();
    final Map<Long, House> houseById = new LinkedHashMap<>();
    final List<Map<String, Object>> apps = new ArrayList<>();
    final Map<String, Object> versions;
    final List<Map<String, Object>> feedback = new ArrayList<>();
    final List<String> sites = new ArrayList<>();

    @SuppressWarnings("unchecked")
    Listings(Map<String, Object> data) {
        for (Object o : (List<Object>) data.get("cities")) {
            cities.add((String) o);
        }
        for (Object o : (List<Object>) data.get("stations")) {
            List<Object> a = (List<Object>) o;
            Station s = new Station();
            s.city = (String) a.get(0);
            s.line = (String) a.get(1);
            s.name = (String) a.get(2);
            s.lat = num(a.get(3));
            s.lon = num(a.get(4));
            stations.add(s);
        }
        for (Object o : (List<Object>) data.get("communities")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Community c = new Community();
            c.raw = m;
            c.id = (long) num(m.get("id"));
            c.name = (String) m.get("n");
            c.city = (String) m.get("c");
            c.district = (String) m.get("d");
            c.zone = (String) m.get("z");
            c.address = (String) m.get("ad");
            c.lat = num(m.get("la")) / 1e5;
            c.lon = num(m.get("lo")) / 1e5;
            List<Object> hx = (List<Object>) m.get("hx");
            for (int k = 0; hx != null && k < 6; k++) {
                c.huxing[k] = (int) num(hx.get(k));
            }
            c.shijing = (int) num(m.get("sj"));
            communities.add(c);
            communityById.put(c.id, c);
        }
        for (Object o : (List<Object>) data.get("houses")) {
            Map<String, Object> m = (Map<String, Object>) o;
            House h = new House();
            h.id = (long) num(m.get("id"));
            h.comm = communityById.get((long) num(m.get("c")));
            h.title = (String) m.get("t");
            h.price = (int) num(m.get("p"));
            h.rooms = (int) num(m.get("r"));
            h.halls = (int) num(m.get("h"));
            h.area = (int) num(m.get("a"));
            h.rentType = (int) num(m.get("rt"));
            h.agency = num(m.get("ag")) == 1;
            h.ageHours = num(m.get("age"));
            h.pics = (int) num(m.get("pic"));
            h.floor = (String) m.get("f");
            h.toward = (String) m.get("tw");
            h.fitment = (String) m.get("fit");
            h.person = (String) m.get("cp");
            h.phone = (String) m.get("ph");
            h.master = (String) m.get("mn");
            h.ext = (String) m.get("en");
            h.site = (int) num(m.get("s"));
            h.lat = num(m.get("la")) / 1e5;
            h.lon = num(m.get("lo")) / 1e5;
            h.comm.houses.add(h);
            houses.add(h);
            houseById.put(h.id, h);
        }
        for (Object o : (List<Object>) data.get("apps")) {
            apps.add((Map<String, Object>) o);
        }
        versions = (Map<String, Object>) data.get("versions");
        for (Object o : (List<Object>) data.get("feedback")) {
            feedback.add(new LinkedHashMap<>((Map<String, Object>) o));
        }
        for (Object o : (List<Object>) data.get("sites")) {
            sites.add((String) o);
        }
    }

    static double num(Object o) {
        return o == null ? 0 : ((Number) o).doubleValue();
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    /** The city the request names, without a "市" suffix; null when it names none. */
    static String city(String s) {
        if (empty(s) || s.trim().isEmpty() || "null".equals(s)) {
            return null;
        }
        s = s.trim();
        return s.endsWith("市") ? s.substring(0, s.length() - 1) : s;
    }

    boolean knownCity(String city) {
        return city == null || cities.contains(city);
    }

    Station station(String city, String line, String name) {
        if (empty(line) || empty(name)) {
            return null;
        }
        String n = name.endsWith("站") ? name.substring(0, name.length() - 1) : name;
        for (Station s : stations) {
            if ((city == null || s.city.equals(city)) && (s.name.equals(name) || s.name.equals(n))
                    && (s.line.equals(line) || ("地铁" + s.line).equals(line))) {
                return s;
            }
        }
        return null;
    }

    Community community(String city, String name) {
        for (Community c : communities) {
            if (c.name.equals(name) && (city == null || c.city.equals(city))) {
                return c;
            }
        }
        return null;
    }

    List<House> search(Query q) {
        List<House> l = new ArrayList<>();
        for (House h : houses) {
            if (q.matches(h)) {
                l.add(h);
            }
        }
        q.sort(l);
        return l;
    }

    /** One row of a house list (search pages and push replies). */
    static Map<String, Object> houseRow(House h, int routeMinutes) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", h.id);
        m.put("title", h.title);
        m.put("community", h.comm.name);
        m.put("city", h.comm.city);
        m.put("rent_type", h.rentType);
        m.put("price", h.price);
        m.put("room", h.room());
        m.put("area", h.area);
        m.put("toward", h.toward);
        m.put("floor", h.floor);
        m.put("publish_time", String.valueOf(h.publishTime()));
        m.put("thumbnail", h.thumbnail());
        m.put("agency_status", h.agency ? "中介" : "个人");
        m.put("address", h.comm.address);
        m.put("contact_person", h.person);
        m.put("phone", h.phone);
        m.put("url", PAGE_BASE + "/item/" + h.id);
        if (h.located()) {
            m.put("baidu_latitude", String.valueOf(Math.round(h.lat * 1e5)));
            m.put("baidu_longitude", String.valueOf(Math.round(h.lon * 1e5)));
        }
        if (routeMinutes >= 0) {
            m.put("route_time", routeMinutes);
        }
        return m;
    }

    /** One row of a community list: the community with the count and average price of the houses counted. */
    static Map<String, Object> communityRow(Community c, List<House> counted) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("group_id", c.id);
        m.put("name", c.name);
        m.put("city", c.city);
        m.put("address", c.address);
        m.put("baidu_latitude", String.valueOf(Math.round(c.lat * 1e5)));
        m.put("baidu_longitude", String.valueOf(Math.round(c.lon * 1e5)));
        m.put("source_count", counted.size());
        m.put("price", c.averagePrice(counted.isEmpty() ? c.houses : counted));
        m.put("thumbnail", c.thumbnail());
        return m;
    }

    /** The house's detail (DetailThread's keys). */
    Map<String, Object> detail(House h) {
        Map<String, Object> m = houseRow(h, -1);
        m.remove("id");
        m.remove("city");
        m.remove("toward");
        m.put("fitment", h.fitment);
        m.put("from_site", sites.get(h.site % sites.size()));
        m.put("master_number", h.master);
        m.put("ext_number", h.ext);
        m.put("images", h.images());
        m.put("abstract", h.comm.name + "，" + h.room() + "，" + h.area + "平米，" + h.floor + "层，朝"
                + h.toward + "，" + h.fitment + "，" + (h.rentType == 1 ? "合租单间" : "整套出租")
                + "，月租" + h.price + "元，" + (h.agency ? "经纪人" : "房东") + h.person + "。");
        return m;
    }

    /** The community's detail (CommunityDetailThread's keys). */
    Map<String, Object> communityDetail(Community c) {
        Map<String, Object> r = c.raw;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("name", c.name);
        m.put("address", c.address);
        m.put("latitude", c.lat);
        m.put("longitude", c.lon);
        m.put("thumbnail", c.thumbnail());
        m.put("price_chart_url", IMAGE_BASE + "/chart/" + c.id + ".png");
        m.put("rent_price", c.averagePrice(c.houses));
        m.put("house_price", r.get("hp"));
        m.put("rent_trend", r.get("rtr"));
        m.put("house_trend", r.get("htr"));
        m.put("intro", r.get("in"));
        m.put("bus", r.get("bus"));
        StringBuilder subway = new StringBuilder();
        for (Station s : stations) {
            double d = distance(c.lat, c.lon, s.lat, s.lon);
            if (s.city.equals(c.city) && d <= 1500) {
                subway.append(subway.length() > 0 ? "；" : "").append("地铁").append(s.line).append(s.name)
                        .append("站约").append(Math.round(d / 10) * 10).append("米");
            }
        }
        m.put("subway", subway.length() > 0 ? subway.toString() : null);
        m.put("primary_school", r.get("sch"));
        m.put("kindergarten", r.get("kg"));
        m.put("bank", r.get("bank"));
        m.put("hospital", r.get("hos"));
        m.put("business_district", c.zone + "商圈");
        m.put("restaurant", r.get("rest"));
        m.put("shopping", r.get("shop"));
        m.put("developer", r.get("dev"));
        m.put("property_company", r.get("pm"));
        m.put("property_fee", r.get("fee"));
        long year = (long) num(r.get("y"));
        m.put("start_time", (year - 2) + "年");
        m.put("finish_time", year + "年");
        m.put("arch_type", r.get("arch"));
        m.put("floors", r.get("fl"));
        m.put("property_type", r.get("pt"));
        m.put("building_area", r.get("ba"));
        m.put("cover_area", r.get("ca"));
        m.put("floor_area_ratio", r.get("far"));
        Map<String, Object> huxing = new LinkedHashMap<>();
        for (int k = 0; k < 6; k++) {
            List<Object> urls = new ArrayList<>();
            for (String n : c.pictures(k)) {
                urls.add(c.pictureUrl(n));
            }
            huxing.put(String.valueOf(k), urls);
        }
        List<Object> views = new ArrayList<>();
        for (String n : c.pictures(-1)) {
            views.add(c.pictureUrl(n));
        }
        Map<String, Object> images = new LinkedHashMap<>();
        images.put("pic_huxing", huxing);
        images.put("pic_shijing", views);
        m.put("images", images);
        return m;
    }

    /** Up to `max` place names of the city starting with (first) or containing the prefix. */
    List<String> suggestions(String city, String prefix, boolean placesToo, int max) {
        List<String> names = new ArrayList<>();
        for (Community c : communities) {
            if (city == null || c.city.equals(city)) {
                names.add(c.name);
                if (placesToo) {
                    names.add(c.district);
                    names.add(c.zone);
                }
            }
        }
        if (placesToo) {
            for (Station s : stations) {
                if (city == null || s.city.equals(city)) {
                    names.add(s.name.endsWith("站") ? s.name : s.name + "站");
                }
            }
        }
        List<String> starts = new ArrayList<>(), contains = new ArrayList<>();
        for (String n : names) {
            if (n.startsWith(prefix) && !starts.contains(n)) {
                starts.add(n);
            } else if (!n.startsWith(prefix) && n.contains(prefix) && !contains.contains(n)) {
                contains.add(n);
            }
        }
        Collections.sort(starts);
        starts.addAll(contains);
        return starts.size() > max ? starts.subList(0, max) : starts;
    }
}
