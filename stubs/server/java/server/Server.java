/*
 * STAND-IN for the bus operator's server, which can't be had. Plain JDK HttpServer + Gson on
 * 127.0.0.1:18080, serving every call of the app's BusServices, NotificationServices, UserServices,
 * SurveysManager and ImagesManager. Every answer is computed from the request and server/network.json
 * (a small fictional network; on the test class path from stubs/server/data) or from what was sent
 * while it runs (accounts, tokens, survey answers). Tests call start()/stop() and may set clock; the
 * start command runs main().
 *
 *  GET  versions/{operator}              GET  cics/{operator}          GET network|informations|contacts/{id}
 *  GET  trips?network&origin&destination&originStop&destinationStop&external&line&date&time
 *  GET  nextStopTimes?network&stop&line&going&destination&destinationIsZone
 *  GET  destinations?network&zone&stop&direct&date
 *  GET  prices?departureZone&departureStop&arrivalZone&arrivalStop&line&secondLine&secondArrivalZone&secondArrivalStop
 *  GET  prices.xml?from&to&line          GET images/{file}          GET web/{file} (the operator's page)
 *  GET  notifications?app&customer       GET notifications/config?customer&app   POST notifications/register
 *  POST users   POST users/login   PUT users/{id}   POST users/{id}/token
 *  GET  surveys   GET surveys/{id}   POST surveys/{id}/answers
 * Ids of stops (-1 = none) and "HH:mm" times as the app uses them; an unknown id is 404.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

public class Server {

    public static final int PORT = 18080;
    /** The clock of next departures (trips take the date and time the app sends). Tests may set it. */
    public static Clock clock = Clock.systemDefaultZone();

    private static final Gson GSON = new Gson();
    private static HttpServer http;
    private static JsonObject data;
    private static final Map<Integer, JsonObject> stops = new HashMap<>(), lines = new HashMap<>(), users = new LinkedHashMap<>();
    private static final List<Run> runs = new ArrayList<>();
    private static final List<JsonObject> registrations = new ArrayList<>(), answers = new ArrayList<>();

    /** One run of a line in one direction: its stops and the minute of the day it is at each. */
    static class Run {
        int id;
        JsonObject line;
        boolean ret;
        String days, notes;
        int[] stops, mins;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Server stand-in on http://127.0.0.1:" + PORT + "/");
    }

    public static synchronized void start() throws IOException {
        if (http != null)
            return;
        load();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", Server::handle);
        http.start();
    }

    public static synchronized void stop() {
        if (http != null)
            http.stop(0);
        http = null;
    }

    /** Reads the data file and builds the runs of every timetable. */
    static void load() throws IOException {
        try (InputStream in = Server.class.getResourceAsStream("/server/network.json")) {
            data = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        stops.clear(); lines.clear(); users.clear(); runs.clear(); registrations.clear(); answers.clear();
        for (JsonElement e : data.getAsJsonArray("stops"))
            stops.put(id(e, "id"), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("users"))
            users.put(id(e, "userId"), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("lines")) {
            JsonObject line = e.getAsJsonObject();
            lines.put(id(line, "id"), line);
            for (JsonElement t : line.getAsJsonArray("timetables")) {
                JsonObject table = t.getAsJsonObject();
                boolean ret = table.get("isReturn").getAsBoolean();
                int[] path = ints(line.getAsJsonArray(ret ? "returnPath" : "path")), offsets = ints(table.getAsJsonArray("minutes"));
                for (JsonElement departure : table.getAsJsonArray("departures")) {
                    Run run = new Run();
                    run.id = runs.size() + 1;
                    run.line = line;
                    run.ret = ret;
                    run.days = table.get("days").getAsString();
                    run.notes = table.has("notes") ? table.get("notes").getAsString() : null;
                    run.stops = path;
                    run.mins = new int[path.length];
                    for (int i = 0; i < path.length; i++)
                        run.mins[i] = minutes(departure.getAsString()) + offsets[i];
                    runs.add(run);
                }
            }
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> q = new HashMap<>();
        if (ex.getRequestURI().getRawQuery() != null)
            for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        JsonObject body = ex.getRequestMethod().equals("GET") ? null
                : GSON.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        int code = 200;
        Object out;
        try {
            synchronized (Server.class) {
                out = answer(ex.getRequestMethod(), path, q, body);
            }
            if (out == null)
                throw new NoSuchElementException();
        } catch (RuntimeException e) {
            code = e instanceof NoSuchElementException || e instanceof NullPointerException ? 404 : e instanceof SecurityException ? 401
                    : e instanceof IllegalStateException ? 409 : e instanceof IllegalArgumentException ? 400 : 500;
            out = code + " " + e;
        }
        byte[] bytes = out instanceof byte[] ? (byte[]) out
                : (out instanceof String ? (String) out : GSON.toJson(out)).getBytes(StandardCharsets.UTF_8);
        String type = path[0].equals("images") ? "image/png" : path[0].equals("prices.xml") ? "text/xml"
                : path[0].equals("web") ? "text/html" : "application/json";
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static Object answer(String method, String[] p, Map<String, String> q, JsonObject body) throws IOException {
        switch (method + " " + p[0]) {
            case "GET versions":
                return data.getAsJsonObject("versions").get(p[1]);
            case "GET cics":
                return data.getAsJsonObject("cics").get(p[1]);
            case "GET network":
                return network(Integer.parseInt(p[1]));
            case "GET informations":
            case "GET contacts":
                return data.getAsJsonObject(p[0]).get(p[1]);
            case "GET trips":
                return trips(num(q, "network"), num(q, "origin"), num(q, "originStop"), num(q, "destination"), num(q, "destinationStop"),
                        LocalDate.parse(q.get("date")), minutes(q.get("time")), Boolean.parseBoolean(q.get("external")), q.get("line"));
            case "GET nextStopTimes":
                return next(num(q, "network"), num(q, "stop"), q.get("line"), q.containsKey("going") ? Boolean.valueOf(q.get("going")) : null,
                        q.containsKey("destination") ? num(q, "destination") : -1, Boolean.parseBoolean(q.get("destinationIsZone")));
            case "GET destinations":
                return destinations(num(q, "network"), num(q, "zone"), num(q, "stop"), Boolean.parseBoolean(q.get("direct")), LocalDate.parse(q.get("date")));
            case "GET prices":
                return prices(q);
            case "GET prices.xml":
                return pricesXML(num(q, "from"), num(q, "to"), num(q, "line"));
            case "GET images":
            case "GET web":
                try (InputStream in = Server.class.getResourceAsStream("/server/" + p[0] + "/" + p[1])) {
                    return in == null ? null : in.readAllBytes();
                }
            case "GET notifications":
                return notifications(p, q);
            case "POST notifications":
                registrationId(body);
                registrations.add(body);
                return "reg-" + registrations.size();
            case "POST users":
            case "PUT users":
                return users(method, p, body);
            case "GET surveys":
                return p.length == 1 ? data.get("surveys") : survey(p[1]);
            case "POST surveys":
                survey(p[1]);
                body.addProperty("surveyId", p[1]);
                answers.add(body);
                return "ok";
            default:
                return null;
        }
    }

    /** The lines of network id (operator or CIC), their stop lines, stops, zones, operators, and the distritos. */
    static JsonObject network(int id) {
        JsonObject n = new JsonObject();
        JsonArray ls = new JsonArray(), stopLines = new JsonArray(), ss = new JsonArray(), zs = new JsonArray(), ops = new JsonArray();
        Set<Integer> stopIds = new TreeSet<>(), zoneIds = new TreeSet<>(), opIds = new TreeSet<>();
        for (int lineId : lineIds(id)) {
            JsonObject line = lines.get(lineId).deepCopy();
            for (String ret : new String[]{"path", "returnPath"}) {
                int[] path = line.has(ret) ? ints(line.getAsJsonArray(ret)) : new int[0];
                for (int i = 0; i < path.length; i++) {
                    JsonObject sl = new JsonObject();
                    sl.addProperty("id", lineId * 1000 + (ret.equals("path") ? 0 : 500) + i + 1);
                    sl.addProperty("lineId", lineId);
                    sl.addProperty("stopId", path[i]);
                    sl.addProperty("isReturn", !ret.equals("path"));
                    sl.addProperty("orderPath", i + 1);
                    stopLines.add(sl);
                    stopIds.add(path[i]);
                }
            }
            for (String k : new String[]{"path", "returnPath", "timetables", "fares", "stopFares"})
                line.remove(k);
            ls.add(line);
            opIds.add(id(line, "idOperator"));
        }
        for (int s : stopIds) {
            ss.add(stops.get(s));
            zoneIds.add(zone(s));
        }
        for (JsonElement z : data.getAsJsonArray("zones"))
            if (zoneIds.contains(id(z, "id")))
                zs.add(z);
        for (JsonElement o : data.getAsJsonArray("operators"))
            if (opIds.contains(id(o, "operatorID")))
                ops.add(o);
        n.add("operators", ops);
        n.add("distritos", data.get("distritos"));
        n.add("zones", zs);
        n.add("stops", ss);
        n.add("lines", ls);
        n.add("stopLines", stopLines);
        return n;
    }

    /**
     * Trips on date from the origin (zone, or stop when one is given) to the destination, leaving at
     * or after time: runs of one line that pass the origin and then the destination, and, when
     * external, two runs of different lines changing at a stop of the first after the origin
     * (the earliest arrival for each first run). Sorted by departure.
     */
    static List<JsonObject> trips(int net, int oz, int os, int dz, int ds, LocalDate date, int time, boolean external, String code) {
        List<Run> day = runs(net, date);
        List<JsonObject> out = new ArrayList<>();
        for (Run r : day) {
            int i = index(r, oz, os, 0, time), j = i < 0 ? -1 : index(r, dz, ds, i + 1, 0);
            if (j > 0 && (code == null || code.equals(company(r))))
                out.add(trip(r, i, j, null, 0, 0));
        }
        if (external) {
            List<JsonObject> changes = new ArrayList<>();
            for (Run a : day) {
                int i = index(a, oz, os, 0, time);
                if (i < 0 || index(a, dz, ds, i + 1, 0) > 0)
                    continue;
                JsonObject best = null;
                int arrival = Integer.MAX_VALUE;
                for (int k = i + 1; k < a.stops.length; k++)
                    for (Run b : day) {
                        int m = b.line == a.line ? -1 : index(b, 0, a.stops[k], 0, a.mins[k]), n = m < 0 ? -1 : index(b, dz, ds, m + 1, 0);
                        if (n > 0 && b.mins[n] < arrival && (code == null || code.equals(company(a)) || code.equals(company(b)))) {
                            arrival = b.mins[n];
                            best = trip(a, i, k, b, m, n);
                        }
                    }
                if (best != null)
                    changes.add(best);
            }
            // a trip with a change is left out when another leaves no earlier and arrives no later
            for (JsonObject t : changes)
                if (changes.stream().noneMatch(o -> better(o, t)))
                    out.add(t);
        }
        out.sort(Comparator.comparing((JsonObject t) -> time(t, "startTime")).thenComparing(t -> time(t, "endTime")));
        return out;
    }

    static boolean better(JsonObject o, JsonObject t) {
        int start = time(o, "startTime").compareTo(time(t, "startTime")), end = time(o, "endTime").compareTo(time(t, "endTime"));
        return start >= 0 && end <= 0 && (start > 0 || end < 0);
    }

    /** A direct trip on run a from i to j, or (b != null) a trip changing at a's stop j to run b from m to n. */
    static JsonObject trip(Run a, int i, int j, Run b, int m, int n) {
        JsonObject t = new JsonObject();
        JsonArray hours = new JsonArray();
        for (int k = i; k <= j; k++)
            hours.add(stopTime(a, k));
        t.addProperty("name", b == null ? name(a) : name(a) + " / " + name(b));
        t.addProperty("startTime", hm(a.mins[i]));
        t.addProperty("endTime", hm(b == null ? a.mins[j] : b.mins[n]));
        t.addProperty("overflow", b != null);
        t.addProperty("firstOperatorID", id(a.line, "idOperator"));
        t.addProperty("firstCompanyID", company(a));
        t.addProperty("firstLineID", id(a.line, "id"));
        if (b == null) {
            t.addProperty("notes", a.notes);
            t.add("stopTimes", hours);
            return t;
        }
        for (int k = m + 1; k <= n; k++)
            hours.add(stopTime(b, k));
        t.addProperty("notes", "Mudança em " + stops.get(a.stops[j]).get("name").getAsString() + " às " + hm(b.mins[m]) + ".");
        t.addProperty("secondOperatorID", id(b.line, "idOperator"));
        t.addProperty("secondCompanyID", company(b));
        t.addProperty("secondLineID", id(b.line, "id"));
        t.addProperty("overflowPosition", j - i);
        t.add("stopHours", hours);
        return t;
    }

    static JsonObject stopTime(Run r, int k) {
        JsonObject s = new JsonObject();
        s.addProperty("stopId", r.stops[k]);
        s.addProperty("hour", hm(r.mins[k]));
        return s;
    }

    /**
     * Next departures at stop from the server's clock, today: at most 3 for each line, direction and
     * end stop. A run already under way is live (eta): its hour is the estimate (planned plus the
     * run's delay) and its vehicle is placed between the two stops it is between by the clock.
     */
    static List<JsonObject> next(int net, int stop, String code, Boolean going, int dest, boolean destIsZone) {
        LocalDateTime now = LocalDateTime.now(clock);
        double t = now.toLocalTime().toSecondOfDay() / 60.0;
        List<JsonObject> all = new ArrayList<>();
        for (Run r : runs(net, now.toLocalDate())) {
            int p = index(r, 0, stop, 0, 0), last = r.stops.length - 1;
            if (p < 0 || p == last || code != null && !code.equals(company(r)) || going != null && going == r.ret
                    || dest > 0 && index(r, destIsZone ? dest : 0, destIsZone ? 0 : dest, p + 1, 0) < 0)
                continue;
            int delay = r.id % 3;
            boolean eta = t >= r.mins[0] + delay;
            if (r.mins[p] + delay < t)
                continue;
            JsonObject s = new JsonObject();
            s.addProperty("id", r.id);
            s.addProperty("hour", hm(r.mins[p] + (eta ? delay : 0)));
            s.addProperty("plannedHour", hm(r.mins[p]) + ":00");
            s.addProperty("eta", eta);
            s.addProperty("lineId", id(r.line, "id"));
            s.addProperty("hourPosition", p + 1);
            s.addProperty("going", !r.ret);
            s.addProperty("stopId", stop);
            s.addProperty("stopDestinationId", r.stops[last]);
            if (eta) {
                int k = 0;
                while (r.mins[k + 1] + delay <= t)
                    k++;
                double f = (t - r.mins[k] - delay) / (r.mins[k + 1] - r.mins[k]);
                for (String c : new String[]{"latitude", "longitude"}) {
                    double from = stops.get(r.stops[k]).get(c).getAsDouble(), to = stops.get(r.stops[k + 1]).get(c).getAsDouble();
                    s.addProperty("vehicle" + Character.toUpperCase(c.charAt(0)) + c.substring(1), from + f * (to - from));
                }
                s.addProperty("vehicleCode", "V" + (100 + r.id));
                s.addProperty("vehicleName", company(r) + " " + name(r));
            }
            all.add(s);
        }
        all.sort(Comparator.comparing(s -> time(s, "hour")));
        Map<String, Integer> count = new HashMap<>();
        all.removeIf(s -> count.merge(s.get("lineId") + "|" + s.get("going") + "|" + s.get("stopDestinationId"), 1, Integer::sum) > 3);
        return all;
    }

    /** The zones (ids) other than the origin's reached from it on date, directly or with one change. */
    static List<Integer> destinations(int net, int zone, int stop, boolean direct, LocalDate date) {
        List<Integer> out = new ArrayList<>();
        for (JsonElement z : network(net).getAsJsonArray("zones"))
            if (id(z, "id") != zone && !trips(net, zone, stop, id(z, "id"), -1, date, 0, !direct, null).isEmpty())
                out.add(id(z, "id"));
        return out;
    }

    /** Prices of one or two legs: linePrices "0" (and "1"), or the stop combinations of a leg whose fares differ. */
    static JsonObject prices(Map<String, String> q) {
        JsonObject tariff = tariff();
        boolean two = num(q, "secondLine") > 0;
        leg(tariff, 0, num(q, "line"), num(q, "departureZone"), num(q, "departureStop"),
                num(q, two ? "secondArrivalZone" : "arrivalZone"), num(q, two ? "secondArrivalStop" : "arrivalStop"));
        if (two)
            leg(tariff, 1, num(q, "secondLine"), num(q, "secondArrivalZone"), num(q, "secondArrivalStop"), num(q, "arrivalZone"), num(q, "arrivalStop"));
        return tariff;
    }

    static JsonObject tariff() {
        JsonObject tariff = new JsonObject();
        tariff.add("linePrices", new JsonObject());
        tariff.add("combinations", new JsonArray());
        return tariff;
    }

    /** The fare on line between the stops asked, or every stop of the zones (when no stop is asked) that the line serves. */
    static void leg(JsonObject tariff, int leg, int lineId, int fz, int fs, int tz, int ts) {
        JsonObject line = lines.get(lineId);
        JsonArray combinations = new JsonArray();
        Set<String> prices = new LinkedHashSet<>();
        for (int a : served(line, fz, fs))
            for (int b : served(line, tz, ts)) {
                String price = fare(line, a, b);
                if (a == b || price == null)
                    continue;
                prices.add(price);
                JsonObject c = new JsonObject();
                c.addProperty("origin", stops.get(a).get("name").getAsString());
                c.addProperty("destination", stops.get(b).get("name").getAsString());
                c.addProperty("price", price);
                combinations.add(c);
            }
        if (prices.isEmpty())
            throw new NoSuchElementException();
        if (prices.size() == 1)
            tariff.getAsJsonObject("linePrices").addProperty(String.valueOf(leg), prices.iterator().next());
        else
            tariff.getAsJsonArray("combinations").addAll(combinations);
    }

    static Set<Integer> served(JsonObject line, int zone, int stop) {
        Set<Integer> out = new LinkedHashSet<>();
        for (String k : new String[]{"path", "returnPath"})
            if (line.has(k))
                for (int s : ints(line.getAsJsonArray(k)))
                    if (is(s, zone, stop))
                        out.add(s);
        return out;
    }

    /** The fare table: a stop pair's own fare, else the zone pair's (either way round). */
    static String fare(JsonObject line, int a, int b) {
        for (String[] k : new String[][]{{"stopFares", a + "-" + b}, {"stopFares", b + "-" + a},
                {"fares", zone(a) + "-" + zone(b)}, {"fares", zone(b) + "-" + zone(a)}})
            if (line.has(k[0]) && line.getAsJsonObject(k[0]).has(k[1]))
                return line.getAsJsonObject(k[0]).get(k[1]).getAsString();
        return null;
    }

    /** The Mateus form of a price between two zones on a line: one price, or a combination per stop pair. */
    static String pricesXML(int from, int to, int line) {
        JsonObject tariff = tariff();
        leg(tariff, 0, line, from, -1, to, -1);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tarifa>\n");
        if (tariff.getAsJsonObject("linePrices").has("0"))
            xml.append("  <preco>").append(tariff.getAsJsonObject("linePrices").get("0").getAsString()).append("</preco>\n");
        for (JsonElement c : tariff.getAsJsonArray("combinations"))
            xml.append("  <combinacao origem=\"").append(c.getAsJsonObject().get("origin").getAsString())
                    .append("\" destino=\"").append(c.getAsJsonObject().get("destination").getAsString())
                    .append("\" preco=\"").append(c.getAsJsonObject().get("price").getAsString()).append("\"/>\n");
        return xml.append("</tarifa>\n").toString();
    }

    /** notifications/config: the app's push settings ({} for an app the server does not know); else the app's notifications. */
    static Object notifications(String[] p, Map<String, String> q) {
        JsonObject app = data.getAsJsonObject("apps").getAsJsonObject(q.get("app"));
        boolean known = app != null && app.get("customerID").getAsString().equals(q.get("customer"));
        if (p.length > 1)
            return known ? app.get("config") : new JsonObject();
        if (!known)
            throw new NoSuchElementException();
        return app.get("notifications");
    }

    /** Accounts: create (POST users), log in (POST users/login), update (PUT users/{id}), register a push token (POST users/{id}/token). */
    static JsonObject users(String method, String[] p, JsonObject body) {
        if (p.length == 1) {
            String username = body.get("username").getAsString();
            if (users.values().stream().anyMatch(u -> u.get("username").getAsString().equalsIgnoreCase(username)))
                throw new IllegalStateException("username taken");
            int id = users.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
            body.addProperty("userId", id);
            users.put(id, body);
            return account(body);
        }
        if (p[1].equals("login")) {
            for (JsonObject u : users.values())
                if (u.get("username").getAsString().equalsIgnoreCase(body.get("username").getAsString())
                        && u.get("password").getAsString().equals(body.get("password").getAsString()))
                    return account(u);
            throw new SecurityException("wrong username or password");
        }
        JsonObject user = users.get(Integer.parseInt(p[1]));
        if (method.equals("PUT")) {
            for (Map.Entry<String, JsonElement> e : body.entrySet())
                if (!e.getKey().equals("userId") && !e.getKey().equals("username") && !e.getKey().equals("password"))
                    user.add(e.getKey(), e.getValue());
            return account(user);
        }
        // No registration id (the phone has none stored): the user keeps none.
        if (body.get("registrationId") == null)
            user.remove("registrationId");
        else
            user.addProperty("registrationId", registrationId(body));
        return account(user);
    }

    static String registrationId(JsonObject body) {
        if (body.get("registrationId") == null || body.get("registrationId").getAsString().isEmpty())
            throw new IllegalArgumentException("no registration id");
        return body.get("registrationId").getAsString();
    }

    /** A user as the app sees it: without the password or the push token. */
    static JsonObject account(JsonObject user) {
        JsonObject u = user.deepCopy();
        u.remove("password");
        u.remove("registrationId");
        return u;
    }

    static JsonElement survey(String id) {
        for (JsonElement s : data.getAsJsonArray("surveys"))
            if (s.getAsJsonObject().get("id").getAsString().equals(id))
                return s;
        throw new NoSuchElementException();
    }

    /** The runs of the network's lines that operate on date (weekdays, or Saturdays and Sundays). */
    static List<Run> runs(int net, LocalDate date) {
        List<Integer> ids = lineIds(net);
        String days = date.getDayOfWeek().getValue() >= 6 ? "weekends" : "weekdays";
        List<Run> out = new ArrayList<>();
        for (Run r : runs)
            if (ids.contains(id(r.line, "id")) && r.days.equals(days))
                out.add(r);
        return out;
    }

    static List<Integer> lineIds(int net) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement e : data.getAsJsonObject("networks").getAsJsonArray(String.valueOf(net)))
            ids.add(e.getAsInt());
        return ids;
    }

    /** The first position from `from` where run r is at the place (stop if given, else zone) at or after minute min; -1 if none. */
    static int index(Run r, int zone, int stop, int from, int min) {
        for (int i = from; i < r.stops.length; i++)
            if (is(r.stops[i], zone, stop) && r.mins[i] >= min)
                return i;
        return -1;
    }

    static boolean is(int s, int zone, int stop) {
        return stop > 0 ? s == stop : zone(s) == zone;
    }

    static int zone(int stop) {
        return stops.get(stop).get("zoneId").getAsInt();
    }

    static String name(Run r) {
        return r.ret && r.line.has("returnName") ? r.line.get("returnName").getAsString() : r.line.get("name").getAsString();
    }

    static String company(Run r) {
        return r.line.get("companyId").getAsString();
    }

    static String time(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    static int num(Map<String, String> q, String key) {
        return Integer.parseInt(q.get(key));
    }

    static int id(JsonElement e, String key) {
        return e.getAsJsonObject().get(key).getAsInt();
    }

    static int[] ints(JsonArray a) {
        int[] out = new int[a.size()];
        for (int i = 0; i < out.length; i++)
            out[i] = a.get(i).getAsInt();
        return out;
    }

    static int minutes(String hm) {
        return hm == null ? 0 : Integer.parseInt(hm.substring(0, 2)) * 60 + Integer.parseInt(hm.substring(3, 5));
    }

    static String hm(int minutes) {
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }
}
