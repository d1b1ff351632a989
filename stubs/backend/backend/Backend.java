// Stands in for the app's backend: its API (under /v1/), tile server, image server and the tax
// chart server (chart.apis.google.com) over http, and the Google directions and street-view
// metadata endpoints (maps.googleapis.com, cbks0.googleapis.com) over https. It serves the data
// file given as its argument (default stubs/backend/data.json), keeps all state in memory, and
// exits when its stdin closes. Ports: -Dbackend.http (80) and -Dbackend.https (443); key store:
// -Dbackend.keystore (target/stubs/backend.p12), -Dbackend.storepass.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {

    static final String[] TYPES = {"Single family", "Duplex", "Multiplex", "Commercial", "Condominium", "Land",
            "Other", "Cottage", "Agricultural", "Mobile/mini"};
    static final String[] FEATURES = {"garage", "fireplace", "income", "pool", "waterfront", "openhouse", "new", "asis"};
    static final Map<String, String> STATUS_WORDS = Map.of("sold", "STSOL", "cancelled", "STCAN", "canceled", "STCAN",
            "expired", "STEXP", "withdrawn", "STWIT", "conditional", "STCOS");
    static final Pattern API = Pattern.compile("/v1/(\\w+)/(\\w+)(?:/([\\w-]+))?\\.json");
    static final Pattern NOTIFICATION = Pattern.compile("notifications\\[(\\d+)\\]\\[(\\w+)\\]");

    static class User {
        JSONObject json;
        List<String> favourites = new ArrayList<>(), viewed = new ArrayList<>();
        List<JSONObject> searches = new ArrayList<>();
    }

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code) { this.code = code; }
    }

    static JSONObject data;
    static final Map<String, JSONObject> props = new LinkedHashMap<>();
    static final Map<String, User> users = new HashMap<>();
    static final Map<String, User> sessions = new HashMap<>();
    static final List<String> errorReports = new ArrayList<>();
    static final SecureRandom random = new SecureRandom();
    static int nextSearchId = 100, advertTurn;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        load(new String(Files.readAllBytes(Paths.get(args.length > 0 ? args[0] : "stubs/backend/data.json")), StandardCharsets.UTF_8));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("backend.http", 80)), 64);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("backend.https", 443)), 64);
        char[] pass = System.getProperty("backend.storepass", "dalrerix").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/stubs/backend.p12"))) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", Backend::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("backend ready");
        System.out.flush();
        while (System.in.read() != -1) {
        }
        System.exit(0);
    }

    // Reads the data file; "@name": <days from today> becomes a timestamp "name" (a string for *_dt keys).
    static void load(String text) throws Exception {
        data = (JSONObject) days(new JSONObject(text));
        for (JSONObject p : objects(data.getJSONArray("properties"))) props.put(p.getString("pid"), p);
        for (JSONObject p : new ArrayList<>(props.values())) {
            for (String unit : strings(p.optJSONArray("units"))) {
                props.get(unit).put("parent", p.getString("pid")).put("lat", p.getString("lat")).put("lng", p.getString("lng"));
            }
        }
        for (JSONObject u : objects(data.getJSONArray("users"))) {
            User user = new User();
            user.json = u;
            user.favourites.addAll(strings(u.getJSONArray("favourites")));
            user.viewed.addAll(strings(u.getJSONArray("viewed")));
            user.searches.addAll(objects(u.getJSONArray("searches")));
            users.put(u.getString("email").toLowerCase(), user);
        }
    }

    static Object days(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            for (String k : keys(o)) {
                Object v = days(o.get(k));
                if (k.startsWith("@")) {
                    o.remove(k);
                    long day = now() / 86400 * 86400 + ((Number) v).longValue() * 86400;
                    long t = Math.min(day + 36000, now());
                    o.put(k.substring(1), k.endsWith("_dt") ? (Object) String.valueOf(t) : (Object) t);
                }
            }
        } else if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) days(((JSONArray) value).get(i));
        }
        return value;
    }

    static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            String path = ex.getRequestURI().getPath();
            List<String[]> params = parse(ex.getRequestURI().getRawQuery());
            params.addAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            Object reply;
            synchronized (Backend.class) {
                reply = route(ex, path, params);
            }
            if (reply instanceof byte[]) {
                type = "image/png";
                body = (byte[]) reply;
            } else {
                if (reply instanceof String) type = "text/plain; charset=utf-8";
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            code = f.code;
            body = ("{\"error\":\"" + (code == 404 ? "Not found" : "Please log in") + "\"}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = "{\"error\":\"Server error\"}".getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static Object route(HttpExchange ex, String path, List<String[]> p) throws Exception {
        Matcher m = API.matcher(path);
        if (m.matches()) return api(ex, m.group(1) + "/" + m.group(2), m.group(3), p);
        String[] parts = path.substring(1).split("/");
        if (path.startsWith("/tiles/") && parts.length == 5) {
            return Pictures.tile(parts[1], Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4].replace(".png", "")));
        }
        if (path.startsWith("/photos/")) return Pictures.plain(640, 416, path);
        if (path.startsWith("/pipeline/img/")) return Pictures.plain(160, 160, path);
        if (path.startsWith("/ads/")) return Pictures.plain(600, 100, path);
        // The chart server draws the chart its parameters describe; here only chs, the size, is
        // read and every other chart parameter is ignored.
        if (path.equals("/chart")) {
            String[] size = get(p, "chs", "1x1").split("x");
            return Pictures.plain(Math.max(1, Integer.parseInt(size[0])), Math.max(1, Integer.parseInt(size[1])), path);
        }
        if (path.equals("/maps/api/directions/json")) return Google.directions(get(p, "origin", ""), get(p, "destination", ""));
        if (path.equals("/cbk")) return Google.streetView(get(p, "ll", ""), Double.parseDouble(get(p, "radius", "50")));
        throw new Fail(404);
    }

    static Object api(HttpExchange ex, String call, String arg, List<String[]> p) throws Exception {
        User user = session(ex);
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        switch (call) {
            case "ios/config": return config(base);
            case "user/loginWithData": return login(ex, get(p, "email", ""), get(p, "password", ""));
            case "user/logout": return logout(ex);
            case "properties/panes": return pane(user, Integer.parseInt(arg), p);
            case "ios/omnibox": return omnibox(user, get(p, "query", "").trim());
            case "properties/mobile_photos": return photos(base, property(arg));
            case "user/favourites": return follow(user, arg != null ? arg : get(p, "pid", ""), !"delete".equalsIgnoreCase(get(p, "_method", "post")));
            case "properties/mobile_complete": return complete(user, arg);
            case "user/search_save": return saveSearch(user, p);
            case "user/search_notify": return notifySearch(user, get(p, "id", ""), get(p, "type", ""), get(p, "state", "0"));
            case "user/search_remove": return new JSONObject().put("result", user != null && user.searches.remove(search(user, get(p, "id", ""))));
            case "advert/maplist": return advert(base, list(p, "exclude"));
            case "user/android_error": return errorReport(p);
        }
        throw new Fail(404);
    }

    static JSONObject config(String base) throws Exception {
        JSONObject c = new JSONObject(data.getJSONObject("config").toString());
        c.put("API_DOMAIN", base).put("IMG_DOMAIN", base).put("TILE_SERVER_URL", base + "/tiles");
        JSONObject upgrade = data.getJSONObject("upgrade");
        if (upgrade.getBoolean("on")) {
            c.put("UPGRADE", new JSONObject().put("MESSAGE", upgrade.getString("message")).put("LOCK", upgrade.getBoolean("lock")));
        }
        return new JSONObject().put("config", c);
    }

    static JSONObject login(HttpExchange ex, String email, String password) throws Exception {
        User user = users.get(email.trim().toLowerCase());
        if (user == null || !user.json.getString("password").equals(password)) {
            return new JSONObject().put("error", "Wrong e-mail or password");
        }
        String sid = new java.math.BigInteger(128, random).toString(16);
        sessions.put(sid, user);
        ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
        return new JSONObject().put("data", userJson(user))
                .put("fullname", user.json.getString("fullname")).put("email", user.json.getString("email"));
    }

    static JSONObject logout(HttpExchange ex) throws Exception {
        sessions.remove(cookie(ex));
        ex.getResponseHeaders().add("Set-Cookie", "sid=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        return new JSONObject().put("result", true);
    }

    static JSONObject pane(User user, int n, List<String[]> p) throws Exception {
        boolean auth = (n >= 1 && n <= 4) || (n == 5 && get(p, "searched_from", null) != null);
        if (auth && user == null) return new JSONObject().put("user", false);
        List<JSONObject> found = new ArrayList<>();
        JSONObject d = new JSONObject().put("requested_at", now());
        switch (n) {
            case 1:
                return new JSONObject().put("user", userJson(user)).put("data", d.put("searches", new JSONArray(user.searches)));
            case 2:
                for (JSONObject q : props.values()) if (reason(q) != null) found.add(q);
                break;
            case 3:
                for (String pid : user.favourites) found.add(props.get(pid));
                break;
            case 4:
                for (String pid : user.viewed) found.add(props.get(pid));
                break;
            case 5:
                for (JSONObject q : props.values()) if (matches(q, p)) found.add(q);
                if (user != null) {
                    for (JSONObject s : user.searches) {
                        if (sorted(s.getJSONObject("criteria")).equals(sorted(criteria(p)))) s.put("last_run_instant", now());
                    }
                }
                break;
            case 6:
                for (String pid : list(p, "pids")) if (props.containsKey(pid) && !found.contains(props.get(pid))) found.add(props.get(pid));
                break;
            case 7:
                for (JSONObject q : props.values()) if (q.optInt("is_vp") == 1 && forSale(q)) found.add(q);
                break;
            case 8:
                JSONObject at = propertyAt(Double.parseDouble(get(p, "lat", "0")), Double.parseDouble(get(p, "lng", "0")));
                if (at != null) found.add(at);
                break;
            case 9:
                for (JSONObject q : props.values()) if (q.optString("status").equals("STFOR")) found.add(q);
                break;
            default:
                throw new Fail(404);
        }
        boolean children = !"true".equals(get(p, "nochildren", "false"));
        JSONArray out = new JSONArray();
        for (JSONObject q : found) out.put(propertyJson(q, user, children));
        return new JSONObject().put("user", user != null ? userJson(user) : JSONObject.NULL).put("data", d.put("properties", out));
    }

    static JSONObject omnibox(User user, String query) throws Exception {
        String q = query.toLowerCase().replaceAll("\\s+", " ");
        List<JSONObject> found = new ArrayList<>();
        if (props.containsKey(query)) found.add(props.get(query));
        for (JSONObject place : found.isEmpty() ? objects(data.getJSONArray("places")) : new ArrayList<JSONObject>()) {
            if (strings(place.getJSONArray("names")).stream().anyMatch(name -> name.toLowerCase().equals(q))) {
                JSONObject bounds = new JSONObject().put("northeast", Google.latLng(place.getJSONArray("ne")))
                        .put("southwest", Google.latLng(place.getJSONArray("sw")));
                return new JSONObject().put("status", "success").put("type", "geocode").put("geometry", new JSONObject().put("bounds", bounds));
            }
        }
        for (JSONObject p : found.isEmpty() && !q.isEmpty() ? props.values() : new ArrayList<JSONObject>()) {
            if (p.getString("address").toLowerCase().contains(q)) found.add(p);
        }
        if (found.isEmpty()) return new JSONObject().put("status", "error").put("message", "No match for " + query);
        JSONArray out = new JSONArray();
        for (JSONObject p : found) out.put(propertyJson(p, user, true));
        return new JSONObject().put("status", "success").put("type", "property_list").put("requested_at", now()).put("properties", out);
    }

    static JSONObject photos(String base, JSONObject p) throws Exception {
        JSONArray urls = new JSONArray();
        for (int i = 1; i <= p.optInt("photos"); i++) urls.put(base + "/photos/" + p.getString("pid") + "/" + i + ".png");
        return new JSONObject().put("data", urls);
    }

    static JSONObject follow(User user, String pid, boolean follow) throws Exception {
        if (user == null) return new JSONObject().put("error", "Please log in to follow properties");
        if (!props.containsKey(pid)) return new JSONObject().put("error", "Property not found");
        user.favourites.remove(pid);
        if (follow) user.favourites.add(0, pid);
        return new JSONObject().put("result", true).put("pid", pid).put("is_fav", follow ? 1 : 0);
    }

    static JSONObject complete(User user, String pid) throws Exception {
        JSONObject p = props.get(pid);
        if (p == null) return new JSONObject().put("error", "Property not found");
        if (user != null) {
            user.viewed.remove(pid);
            user.viewed.add(0, pid);
        }
        JSONObject specs = new JSONObject();
        if (p.has("type")) specs.put("Type", TYPES[p.getInt("type")]);
        if (p.has("bed")) specs.put("Bedrooms", p.getString("bed")).put("Bathrooms", p.getString("bath"));
        if (p.has("lot")) specs.put("Lot size", p.get("lot") + " acres");
        for (String k : keys(p.optJSONObject("specs"))) specs.put(k, p.getJSONObject("specs").get(k));
        JSONObject details = new JSONObject(p.optJSONObject("details") != null ? p.getJSONObject("details").toString() : "{}");
        List<String> features = new ArrayList<>();
        for (String f : strings(p.optJSONArray("features"))) features.add(f.substring(0, 1).toUpperCase() + f.substring(1));
        if (!features.isEmpty()) details.put("Features", String.join(", ", features));
        JSONArray rooms = new JSONArray();
        for (int i = 0; p.has("rooms") && i < p.getJSONArray("rooms").length(); i++) {
            JSONArray room = p.getJSONArray("rooms").getJSONArray(i);
            rooms.put(new JSONObject().put("level", room.get(0)).put("room", room.get(1)).put("dimensions", room.get(2)));
        }
        JSONObject overview = new JSONObject().put("Specifications", specs).put("Rooms", rooms).put("Description", p.optString("description", ""));
        if (details.length() > 0) overview.put("Details", details);
        JSONObject inner = new JSONObject().put("overview", overview)
                .put("history", new JSONObject().put("history", mlsHistory(p)).put("property_history", sales(p)));
        if (p.has("assessment")) inner.put("assessment", assessment(p.getJSONArray("assessment")));
        if (p.has("agent")) inner.put("pipeliner", data.getJSONObject("agents").getJSONObject(p.getString("agent")));
        return new JSONObject().put("data", new JSONObject().put("property", propertyJson(p, user, true)).put("data", inner));
    }

    // The current listing, built from the property's own fields, then its earlier listings.
    static JSONArray mlsHistory(JSONObject p) throws Exception {
        JSONArray history = new JSONArray();
        if (p.has("status")) {
            String status = p.getString("status");
            int price = Integer.parseInt(p.getString("price"));
            JSONObject item = new JSONObject().put("status", status).put("ldate_utc", Long.parseLong(p.getString("list_dt")))
                    .put("lprice", price).put("dom", Integer.parseInt(dom(p)));
            JSONArray changes = new JSONArray();
            if (p.has("last_price")) {
                int last = Integer.parseInt(p.getString("last_price"));
                if (status.equals("STSOL")) item.put("lprice", last);
                else changes.put(new JSONObject().put("field", "list_price").put("oldvalue", last).put("newvalue", price)
                        .put("lastmoddate_utc", Long.parseLong(p.optString("change_dt", p.getString("list_dt")))));
            }
            if (status.equals("STSOL")) item.put("sprice", price).put("sdate_utc", Long.parseLong(p.getString("sold_dt")));
            if (!status.equals("STACT") && (p.has("sold_dt") || p.has("change_dt"))) {
                changes.put(new JSONObject().put("field", "status_id").put("oldvalue_label", "STACT").put("newvalue_label", status)
                        .put("lastmoddate_utc", Long.parseLong(p.optString("sold_dt", p.optString("change_dt")))));
            }
            history.put(item.put("changes", changes));
        }
        for (JSONObject old : objects(p.optJSONArray("mls"))) history.put(old);
        return history;
    }

    static JSONArray sales(JSONObject p) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; p.has("sales") && i < p.getJSONArray("sales").length(); i++) {
            JSONArray sale = p.getJSONArray("sales").getJSONArray(i);
            out.put(new JSONObject().put("sale_date_year", sale.get(0)).put("sale_date_month", sale.get(1)).put("sale_date_day", sale.get(2))
                    .put("num_parcel", sale.get(3)).put("purc_price_raw", sale.get(4)).put("cont_price_raw", sale.get(5)));
        }
        return out;
    }

    // Amounts of the past years, newest first; each change is against the year before; this year's
    // estimate carries the last change on.
    static JSONObject assessment(JSONArray amounts) throws Exception {
        int year = java.time.Year.now(java.time.ZoneOffset.UTC).getValue();
        JSONArray years = new JSONArray(), percentages = new JSONArray();
        for (int i = 0; i < amounts.length(); i++) {
            years.put(year - 1 - i);
            boolean older = i + 1 < amounts.length();
            percentages.put(older ? String.format(java.util.Locale.ROOT, "%+.1f%%", (amounts.getInt(i) - amounts.getInt(i + 1)) * 100.0 / amounts.getInt(i + 1)) : "");
        }
        int latest = amounts.getInt(0);
        int current = amounts.length() > 1 ? latest + (latest - amounts.getInt(1)) : latest;
        return new JSONObject().put("years", years).put("amounts", amounts).put("percentages", percentages)
                .put("current", current).put("currentYear", String.valueOf(year));
    }

    static JSONObject saveSearch(User user, List<String[]> p) throws Exception {
        if (user == null) return new JSONObject().put("error", "Please log in to save searches");
        String name = get(p, "name", "").trim();
        if (name.isEmpty()) return new JSONObject().put("error", "Please give the search a name");
        Map<String, Integer> flags = new LinkedHashMap<>();
        flags.put("notify_openhouse", 0);
        flags.put("notify_pricestatus", 0);
        Map<String, Map<String, String>> posted = new TreeMap<>();
        for (String[] kv : p) {
            Matcher m = NOTIFICATION.matcher(kv[0]);
            if (m.matches()) posted.computeIfAbsent(m.group(1), i -> new HashMap<>()).put(m.group(2), kv[1]);
        }
        for (Map<String, String> n : posted.values()) {
            if (flags.containsKey(n.get("field"))) flags.put(n.get("field"), "1".equals(n.get("flag")) ? 1 : 0);
        }
        JSONArray notifications = new JSONArray();
        for (Map.Entry<String, Integer> f : flags.entrySet()) notifications.put(new JSONObject().put("field", f.getKey()).put("flag", f.getValue()));
        JSONObject search = new JSONObject().put("id", String.valueOf(nextSearchId++)).put("name", name).put("created", now())
                .put("last_run_instant", JSONObject.NULL).put("criteria", criteria(p)).put("notifications", notifications);
        user.searches.add(search);
        return search;
    }

    static JSONObject notifySearch(User user, String id, String type, String state) throws Exception {
        if (user == null) throw new Fail(401);
        JSONObject search = search(user, id);
        if (search == null) throw new Fail(404);
        for (JSONObject n : objects(search.getJSONArray("notifications"))) {
            if (n.getString("field").equals(type)) n.put("flag", "1".equals(state) ? 1 : 0);
        }
        return new JSONObject().put("result", true);
    }

    static JSONObject search(User user, String id) throws Exception {
        if (user != null) for (JSONObject s : user.searches) if (s.getString("id").equals(id)) return s;
        return null;
    }

    static JSONObject advert(String base, List<String> exclude) throws Exception {
        List<JSONObject> ads = objects(data.getJSONArray("adverts"));
        JSONObject ad = ads.get(advertTurn % ads.size());
        for (int i = 0; i < ads.size(); i++) {
            JSONObject next = ads.get((advertTurn + i) % ads.size());
            if (!exclude.contains(next.getString("advert_id"))) {
                ad = next;
                break;
            }
        }
        advertTurn = ads.indexOf(ad) + 1;
        return new JSONObject(ad.toString()).put("img_src", base + "/ads/" + ad.getString("advert_id") + ".png");
    }

    static String errorReport(List<String[]> p) {
        StringBuilder report = new StringBuilder("android_error:");
        for (String[] kv : p) report.append(' ').append(kv[0]).append('=').append(kv[1]);
        errorReports.add(report.toString());
        System.out.println(report);
        System.out.flush();
        return "OK";
    }

    // Property JSON as the app reads it; is_fav for the given user.
    static JSONObject propertyJson(JSONObject p, User user, boolean children) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"pid", "address", "city", "lat", "lng", "optin", "price", "last_price", "bed", "bath", "list_dt", "change_dt", "sold_dt"}) {
            if (p.has(k)) o.put(k, p.get(k));
        }
        if (p.has("status")) {
            o.put("status_label", p.getString("status")).put("dom", dom(p));
            if (forSale(p)) o.put("status_lo_idx", p.getString("status"));
        }
        o.put("is_vp", p.optInt("is_vp")).put("is_fav", user != null && user.favourites.contains(p.getString("pid")) ? 1 : 0);
        if (reason(p) != null) o.put("reason", reason(p));
        o.put("history", p.has("sales") ? "t" : "f");
        if (p.has("parcel")) {
            o.put("polys", new JSONArray().put(new JSONObject().put("zoom_factor", "5").put("points", Google.encode(points(p.getJSONArray("parcel"))))));
        }
        if (children && p.has("units")) {
            JSONArray units = new JSONArray();
            for (String unit : strings(p.getJSONArray("units"))) units.put(new JSONObject().put("pid", unit));
            o.put("children", units);
        }
        return o;
    }

    static String reason(JSONObject p) throws Exception {
        if (today(p, "sold_dt")) return "soldToday";
        if (today(p, "change_dt") && forSale(p) && p.has("last_price")) return "newPrice";
        if (today(p, "list_dt")) return "newListing";
        return null;
    }

    static String dom(JSONObject p) throws Exception {
        long end = p.has("sold_dt") ? Long.parseLong(p.getString("sold_dt")) : now();
        return String.valueOf((end - Long.parseLong(p.getString("list_dt"))) / 86400);
    }

    static boolean matches(JSONObject p, List<String[]> c) throws Exception {
        if (!p.has("status")) return false;
        int price = Integer.parseInt(p.getString("price"));
        int minPrice = Integer.parseInt(get(c, "min_price", "0")), maxPrice = Integer.parseInt(get(c, "max_price", "0"));
        if ((minPrice > 0 && price < minPrice) || (maxPrice > 0 && price > maxPrice)) return false;
        if (Integer.parseInt(p.getString("bed")) < Integer.parseInt(get(c, "beds", "0"))) return false;
        if (Integer.parseInt(p.getString("bath")) < Integer.parseInt(get(c, "baths", "0"))) return false;
        int type = Integer.parseInt(get(c, "property_type", "0"));
        if (type > 0 && p.optInt("type", -1) + 1 != type) return false; // 0: any type; else its index + 1
        String status = get(c, "status", "forsale").toLowerCase();
        if (status.equals("forsale") ? !forSale(p) : !status.equals("any")
                && !p.getString("status").equalsIgnoreCase(STATUS_WORDS.getOrDefault(status, status))) return false;
        double lot = p.optDouble("lot", 0);
        double minLot = Double.parseDouble(get(c, "min_lotsize", "0")), maxLot = Double.parseDouble(get(c, "max_lotsize", "0"));
        if ((minLot > 0 && lot < minLot) || (maxLot > 0 && lot > maxLot)) return false;
        for (String f : FEATURES) {
            if ("yes".equalsIgnoreCase(get(c, f, "")) && !strings(p.optJSONArray("features")).contains(f)) return false;
        }
        String area = get(c, "search_area", null);
        if (area == null) return true;
        String[] a = area.split(",");
        double lat = Double.parseDouble(p.getString("lat")), lng = Double.parseDouble(p.getString("lng"));
        return lat != 0 && lng != 0 && lat <= Double.parseDouble(a[3]) && lng <= Double.parseDouble(a[4])
                && lat >= Double.parseDouble(a[5]) && lng >= Double.parseDouble(a[6]);
    }

    // The parcel that holds the point, else the nearest building within 30 m; units answer through their parent.
    static JSONObject propertyAt(double lat, double lng) throws Exception {
        JSONObject nearest = null;
        double best = 30;
        for (JSONObject p : props.values()) {
            if (p.has("parent") || Double.parseDouble(p.getString("lat")) == 0) continue;
            if (p.has("parcel") && Google.inside(points(p.getJSONArray("parcel")), lat, lng)) return p;
            double d = Google.metres(lat, lng, Double.parseDouble(p.getString("lat")), Double.parseDouble(p.getString("lng")));
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        return nearest;
    }

    static JSONObject criteria(List<String[]> p) throws Exception {
        JSONObject c = new JSONObject();
        for (String[] kv : p) if (!kv[0].equals("name") && !kv[0].equals("tz") && !kv[0].startsWith("notifications[")) c.put(kv[0], kv[1]);
        return c;
    }

    static Map<String, String> sorted(JSONObject o) throws Exception {
        Map<String, String> m = new TreeMap<>();
        for (String k : keys(o)) m.put(k, o.getString(k));
        return m;
    }

    static JSONObject userJson(User user) throws Exception {
        return new JSONObject().put("id", user.json.getInt("id")).put("email", user.json.getString("email"))
                .put("fullname", user.json.getString("fullname"));
    }

    static JSONObject property(String pid) throws Exception {
        if (!props.containsKey(pid)) throw new Fail(404);
        return props.get(pid);
    }

    static boolean forSale(JSONObject p) throws Exception {
        return p.optString("status").equals("STACT") || p.optString("status").equals("STCOS");
    }

    static boolean today(JSONObject p, String key) throws Exception {
        return p.has(key) && Long.parseLong(p.getString(key)) / 86400 == now() / 86400;
    }

    static long now() throws Exception {
        return System.currentTimeMillis() / 1000;
    }

    static User session(HttpExchange ex) throws Exception {
        return sessions.get(cookie(ex));
    }

    static String cookie(HttpExchange ex) throws Exception {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : header.split(";")) if (c.trim().startsWith("sid=")) return c.trim().substring(4);
        }
        return null;
    }

    // Query strings and form bodies, keys kept as sent (pids[0], notifications[0][field], meta[DEVICE]).
    static List<String[]> parse(String s) throws Exception {
        List<String[]> out = new ArrayList<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            out.add(new String[]{URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)});
        }
        return out;
    }

    static String get(List<String[]> p, String key, String fallback) throws Exception {
        for (String[] kv : p) if (kv[0].equals(key)) return kv[1];
        return fallback;
    }

    // key[0]=a&key[1]=b, key[]=a, repeated key=a, or key=[a, b]
    static List<String> list(List<String[]> p, String key) throws Exception {
        List<String> out = new ArrayList<>();
        TreeMap<Integer, String> indexed = new TreeMap<>();
        for (String[] kv : p) {
            if (kv[0].equals(key) || kv[0].equals(key + "[]")) {
                String v = kv[1].trim();
                if (v.startsWith("[") && v.endsWith("]")) {
                    for (String s : v.substring(1, v.length() - 1).split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
                } else {
                    out.add(v);
                }
            } else if (kv[0].matches(Pattern.quote(key) + "\\[\\d+\\]")) {
                indexed.put(Integer.parseInt(kv[0].substring(key.length() + 1, kv[0].length() - 1)), kv[1]);
            }
        }
        out.addAll(indexed.values());
        return out;
    }

    static List<double[]> points(JSONArray a) throws Exception {
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(new double[]{a.getJSONArray(i).getDouble(0), a.getJSONArray(i).getDouble(1)});
        return out;
    }

    static List<JSONObject> objects(JSONArray a) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    static List<String> strings(JSONArray a) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    static List<String> keys(JSONObject o) throws Exception {
        List<String> out = new ArrayList<>();
        if (o != null) for (Iterator<String> i = o.keys(); i.hasNext(); ) out.add(i.next());
        return out;
    }
}
