/*
 * Stand-in for the passenger app's backend (stubs/server). One small program that replaces what
 * cannot be had here: the REST backend (/c1/..., protocol.md §2), the environment and version
 * files, the search API (Pelias-like reverse geocode and autocomplete, G1/G2), Google's reverse
 * geocoder (G4), Mapbox directions (G5) and the photos the app loads, on http://127.0.0.1:8089;
 * RideSocket is the ride websocket (§4) on ws://127.0.0.1:8090/ws with its simulated drivers.
 * Its data files are in stubs/server/data/ (relative to the working directory, or the folder
 * given by -Dstubserver.data). Tests call start()/stop(); main() starts it alone.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPOutputStream;

import org.java_websocket.WebSocket;

public final class StubServer {

    public static final int HTTP_PORT = 8089;
    public static final int WS_PORT = 8090;
    /** REST host handed out as env-2.json "gaeserver" (the app appends "/c1/..."). */
    public static final String HOST = "http://127.0.0.1:" + HTTP_PORT;
    public static final String WS_URI = "ws://127.0.0.1:" + WS_PORT + "/ws";
    /** Search API base handed out as "apiSearch" (the app appends "reverse?..." / "autocomplete?..."). */
    public static final String SEARCH_API = HOST + "/search/v1/";

    // Settings: tests may change them at any time; reset() puts them back.
    /** Real milliseconds between two steps of a simulated driver (each step is tickSeconds of driving). */
    public static volatile long paceMs = Long.getLong("stubserver.pace", 1000);
    /** Version code of /androidapp_version.txt; above the app's 102 the app shows its update banner. */
    public static volatile int versionCode;
    /** Seconds until the Expires date of /env-2.json. */
    public static volatile int envMaxAgeSeconds;
    /** false: /env-2.json is served without a Last-Modified date, as a generated file may be. */
    public static volatile boolean envLastModified = true;
    /** true: a driver takes a commit or an enter on his own; false: he waits for driverAnswers(). */
    public static volatile boolean driversAnswer = true;

    static final Object LOCK = new Object();
    static JsonObject settings;
    static final Map<String, Driver> drivers = new LinkedHashMap<>();
    static final Map<String, JsonObject> vehicles = new LinkedHashMap<>();
    static final Map<String, JsonObject> stands = new LinkedHashMap<>();
    static final Map<String, JsonObject> taxiSessions = new LinkedHashMap<>();
    static final List<JsonObject> places = new ArrayList<>();
    static JsonArray vehicleTypes;
    static JsonObject accountType;
    static final Map<String, Client> clients = new LinkedHashMap<>();
    static final Map<String, String> sessions = new HashMap<>();
    static final Map<String, Ride> rides = new LinkedHashMap<>();
    static final List<JsonObject> claims = new ArrayList<>();
    static final List<JsonObject> emails = new ArrayList<>();
    static final List<JsonObject> logs = new ArrayList<>();
    static ScheduledExecutorService timer;
    static int counter;
    private static Instant lastModified;
    private static Path dataDir;
    private static HttpServer http;
    private static ExecutorService httpThreads;
    private static RideSocket socket;

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    /** A driver of drivers.json: where he is now and the ride he drives (null while free). */
    public static final class Driver {
        public String key, id, name, phone, vehicle, stand, ride;
        public double lat, lon;
        public boolean online;
        /** The photos' URLs; a driver without photos has none (an empty array). */
        public JsonArray smallImages;
    }

    /** A passenger account, made from a sign-in token or read from clients.json. */
    public static final class Client {
        public String key, login, provider, name, email, state = "active", lastRide = "";
        public final List<String> favorites = new ArrayList<>();
        public final List<String> blacklist = new ArrayList<>();
        /** Favourite places ("puntoss") and their version, lastupdate. */
        public JsonArray places = new JsonArray();
        public int placesUpdate;
        int version;
    }

    /** A ride the server runs: requested, committed, confirmed, started, ended, cancelled or aborted. */
    public static final class Ride {
        public final String id, token, clientKey;
        public final JsonObject req;
        public final boolean street;
        public String state = "requested", driverKey, vehicleKey, standKey;
        public double[] origin, destination;
        /** Metres and seconds driven with the passenger. */
        public double dist, secs;
        public int estcost, meter, cost;
        public long pickupAt, dropoffAt;
        /** vehicle key -> driver key of the offers sent. */
        public final Map<String, String> offers = new LinkedHashMap<>();
        /** "passenger: ..." and "driver: ..." lines. */
        public final List<String> chat = new ArrayList<>();
        WebSocket passenger;
        final Set<WebSocket> watchers = new HashSet<>();
        ScheduledFuture<?> ticker;
        boolean arrived;

        Ride(String clientKey, JsonObject req, boolean street) {
            this.id = "r-" + (++counter);
            this.token = UUID.randomUUID().toString().substring(0, 8);
            this.clientKey = clientKey;
            this.req = req;
            this.street = street;
        }
    }

    private StubServer() {
    }

    /** Starts the server alone: java -cp ... stubserver.StubServer */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stub server: " + HOST + " (REST, search, geocode, directions), " + WS_URI + " (rides)");
        Thread.currentThread().join();
    }

    // region start, stop, state

    /** Binds 127.0.0.1:8089 and :8090; does nothing when already running. State survives stop()/start(). */
    public static void start() {
        RideSocket ws;
        synchronized (LOCK) {
            if (http != null) {
                return;
            }
            if (settings == null) {
                load();
            }
            try {
                timer = Executors.newSingleThreadScheduledExecutor(daemon("stubserver-rides"));
                httpThreads = Executors.newFixedThreadPool(4, daemon("stubserver-http"));
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
                http.createContext("/", StubServer::handle);
                http.setExecutor(httpThreads);
                http.start();
            } catch (IOException e) {
                stop();
                throw new UncheckedIOException(e);
            }
            ws = socket = new RideSocket(WS_PORT);
        }
        ws.start();
        if (!ws.awaitStart()) {
            stop();
            throw new IllegalStateException("websocket port " + WS_PORT + " not bound");
        }
        synchronized (LOCK) {
            for (Ride r : rides.values()) {
                if (r.state.equals("committed") || r.state.equals("confirmed") || r.state.equals("started")) {
                    RideSocket.schedule(r);
                }
            }
        }
    }

    public static void stop() {
        RideSocket ws;
        HttpServer h;
        synchronized (LOCK) {
            ws = socket;
            h = http;
            socket = null;
            http = null;
            if (timer != null) {
                timer.shutdownNow();
                timer = null;
            }
            for (Ride r : rides.values()) {
                r.ticker = null;
            }
        }
        if (h != null) {
            h.stop(0);
            httpThreads.shutdownNow();
        }
        if (ws != null) {
            try {
                ws.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static boolean isRunning() {
        synchronized (LOCK) {
            return http != null;
        }
    }

    /** Forgets all clients, sessions, rides and records, reads the data files again and restores the settings. */
    public static void reset() {
        synchronized (LOCK) {
            for (Ride r : rides.values()) {
                RideSocket.halt(r);
            }
            drivers.clear();
            vehicles.clear();
            stands.clear();
            taxiSessions.clear();
            places.clear();
            clients.clear();
            sessions.clear();
            rides.clear();
            claims.clear();
            emails.clear();
            logs.clear();
            counter = 0;
            paceMs = Long.getLong("stubserver.pace", 1000);
            driversAnswer = true;
            envLastModified = true;
            load();
        }
    }

    private static void load() {
        dataDir = Paths.get(System.getProperty("stubserver.data", "stubs/server/data"));
        settings = read("settings.json");
        versionCode = settings.get("versionCode").getAsInt();
        envMaxAgeSeconds = settings.get("envMaxAgeSeconds").getAsInt();
        lastModified = Instant.ofEpochSecond(System.currentTimeMillis() / 1000);
        for (JsonElement e : read("drivers.json").getAsJsonArray("drivers")) {
            JsonObject o = e.getAsJsonObject();
            Driver d = new Driver();
            d.key = str(o, "key");
            d.id = str(o, "id");
            d.name = str(o, "name");
            d.phone = str(o, "phone");
            d.vehicle = str(o, "vehicle");
            d.stand = str(o, "stand");
            d.lat = o.get("lat").getAsDouble();
            d.lon = o.get("lon").getAsDouble();
            d.online = o.get("online").getAsBoolean();
            d.smallImages = o.getAsJsonArray("smallImages");
            drivers.put(d.key, d);
        }
        for (JsonElement e : read("vehicles.json").getAsJsonArray("vehicles")) {
            vehicles.put(str(e.getAsJsonObject(), "key"), e.getAsJsonObject());
        }
        for (JsonElement e : read("stands.json").getAsJsonArray("stands")) {
            stands.put(str(e.getAsJsonObject(), "K"), e.getAsJsonObject());
        }
        for (JsonElement e : read("taxi_sessions.json").getAsJsonArray("taxiSessions")) {
            taxiSessions.put(str(e.getAsJsonObject(), "code"), e.getAsJsonObject());
        }
        for (JsonElement e : read("places.json").getAsJsonArray("places")) {
            places.add(e.getAsJsonObject());
        }
        vehicleTypes = read("vehicle_types.json").getAsJsonArray("vehicleTypes");
        accountType = read("account_types.json").getAsJsonObject("accountType");
        for (JsonElement e : read("clients.json").getAsJsonArray("clients")) {
            JsonObject o = e.getAsJsonObject();
            Client c = new Client();
            c.key = str(o, "key");
            c.login = str(o, "login");
            c.name = str(o, "name");
            c.email = str(o, "email");
            c.state = str(o, "state");
            c.favorites.addAll(strings(o, "favorites"));
            c.blacklist.addAll(strings(o, "blacklist"));
            clients.put(c.key, c);
        }
    }

    private static JsonObject read(String name) {
        try {
            return JsonParser.parseString(Files.readString(dataDir.resolve(name))).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static List<Ride> rides() {
        synchronized (LOCK) {
            return new ArrayList<>(rides.values());
        }
    }

    public static Ride ride(String id) {
        synchronized (LOCK) {
            return rides.get(id);
        }
    }

    /** The ride requested last, or null. */
    public static Ride lastRide() {
        synchronized (LOCK) {
            Ride last = null;
            for (Ride r : rides.values()) {
                last = r;
            }
            return last;
        }
    }

    public static Client client(String key) {
        synchronized (LOCK) {
            return clients.get(key);
        }
    }

    /** The client the sign-in token names, or null. */
    public static Client clientByLogin(String login) {
        synchronized (LOCK) {
            for (Client c : clients.values()) {
                if (c.login.equals(login)) {
                    return c;
                }
            }
            return null;
        }
    }

    public static Driver driver(String key) {
        synchronized (LOCK) {
            return drivers.get(key);
        }
    }

    /** A vehicle of vehicles.json, as /c1/vehicle/{key} sends it. */
    public static JsonObject vehicle(String key) {
        synchronized (LOCK) {
            return vehicles.get(key);
        }
    }

    /** Stand claims received: {ride, stand, client, text}. */
    public static List<JsonObject> claims() {
        synchronized (LOCK) {
            return new ArrayList<>(claims);
        }
    }

    /** Receipt e-mails sent: {ride, client, to}. */
    public static List<JsonObject> emails() {
        synchronized (LOCK) {
            return new ArrayList<>(emails);
        }
    }

    /** "log" messages received: {ride, message}. */
    public static List<JsonObject> logs() {
        synchronized (LOCK) {
            return new ArrayList<>(logs);
        }
    }

    /** Ends every live session: the app's next call answers 401. */
    public static void endSessions() {
        synchronized (LOCK) {
            sessions.clear();
        }
    }

    // endregion

    // region what a driver's own app would do

    /** The driver writes in the ride's chat. */
    public static boolean driverSays(String rideId, String text) {
        synchronized (LOCK) {
            Ride r = rides.get(rideId);
            if (r == null || r.driverKey == null) {
                return false;
            }
            r.chat.add("driver: " + text);
            RideSocket.send(r.passenger, RideSocket.msg("text", "rideid", r.id, "text", text));
            return true;
        }
    }

    /** That driver offers (again) to take a ride that still waits for offers. */
    public static boolean driverOffers(String rideId, String driverKey) {
        synchronized (LOCK) {
            Ride r = rides.get(rideId);
            return r != null && drivers.containsKey(driverKey) && RideSocket.offer(r, drivers.get(driverKey));
        }
    }

    /** The driver of the ride gives it up with that cause (before a commit: every offer is withdrawn). */
    public static boolean driverAborts(String rideId, int cause) {
        synchronized (LOCK) {
            Ride r = rides.get(rideId);
            return r != null && RideSocket.abortRide(r, r.vehicleKey, cause);
        }
    }

    /** The driver of that vehicle gives up the ride, or withdraws his offer, with that cause. */
    public static boolean driverAborts(String rideId, String vehicleKey, int cause) {
        synchronized (LOCK) {
            Ride r = rides.get(rideId);
            return r != null && RideSocket.abortRide(r, vehicleKey, cause);
        }
    }

    /** The driver takes (confirm) or refuses (abort) a committed or entered ride waiting for him. */
    public static boolean driverAnswers(String rideId, boolean accept) {
        synchronized (LOCK) {
            Ride r = rides.get(rideId);
            if (r == null || !r.state.equals("committed")) {
                return false;
            }
            RideSocket.answer(r, accept);
            return true;
        }
    }

    /** The driver ends a started ride where he is (stop with the fare so far). */
    public static boolean driverStops(String rideId) {
        synchronized (LOCK) {
            Ride r = rides.get(rideId);
            if (r == null || !r.state.equals("started")) {
                return false;
            }
            RideSocket.finish(r);
            return true;
        }
    }

    /** Closes every websocket as a lost network would; rides go on and can be resumed. */
    public static void dropConnections() {
        RideSocket ws;
        synchronized (LOCK) {
            ws = socket;
        }
        if (ws != null) {
            for (WebSocket c : ws.getConnections()) {
                c.close();
            }
        }
    }

    // endregion

    // region HTTP

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        /** A null value leaves the header out. */
        Reply header(String name, String value) {
            if (value != null) {
                headers.put(name, value);
            }
            return this;
        }
    }

    private static Reply json(int code, JsonElement body) {
        return new Reply(code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int code, String body) {
        return new Reply(code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply empty(int code) {
        return new Reply(code, null, null);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Reply r;
            try {
                synchronized (LOCK) {
                    r = route(ex, ex.getRequestMethod(), path, q, body);
                }
            } catch (RuntimeException e) {
                r = text(400, "Bad request: " + e.getMessage());
            }
            r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            if (r.body == null) {
                ex.sendResponseHeaders(r.code, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", r.type);
                byte[] out = r.body;
                // A client that accepts gzip gets it, as from a real server.
                if (String.valueOf(header(ex, "Accept-Encoding")).contains("gzip")) {
                    ByteArrayOutputStream zip = new ByteArrayOutputStream();
                    try (GZIPOutputStream z = new GZIPOutputStream(zip)) {
                        z.write(r.body);
                    }
                    out = zip.toByteArray();
                    ex.getResponseHeaders().set("Content-Encoding", "gzip");
                }
                ex.sendResponseHeaders(r.code, out.length);
                ex.getResponseBody().write(out);
            }
        } finally {
            ex.close();
        }
    }

    private static Reply route(HttpExchange ex, String method, String path, Map<String, String> q, String body) throws IOException {
        if (path.equals("/env-2.json")) {
            return env(header(ex, "If-Modified-Since"));
        }
        if (path.equals("/androidapp_version.txt")) {
            JsonObject o = new JsonObject();
            o.addProperty("version_code", versionCode);
            return json(200, o);
        }
        if (path.startsWith("/img/")) {
            return image(path.substring(5));
        }
        if (path.startsWith("/search/") && path.endsWith("/reverse")) {
            return reverse(q);
        }
        if (path.startsWith("/search/") && path.endsWith("/autocomplete")) {
            return autocomplete(q);
        }
        if (path.equals("/maps/api/geocode/json")) {
            return geocode(q);
        }
        int d = path.indexOf("/directions/v5/");
        if (d >= 0) {
            return directions(path.substring(d + "/directions/v5/".length()), q);
        }
        if (!path.startsWith("/c1/")) {
            return text(404, "Not found");
        }
        String[] p = path.substring(4).split("/");
        boolean post = method.equals("POST");
        if (p[0].equals("login") && post) {
            return login(JsonParser.parseString(body).getAsJsonObject());
        }
        // Without a session the app asks for the plain driver and vehicle records (ActionApp:185).
        if (p.length == 2 && (p[0].equals("driver") || p[0].equals("vehicle"))) {
            return p[0].equals("driver") ? driverJson(p[1], false) : vehicleJson(p[1]);
        }
        String session = bearer(ex);
        if (p[0].equals("logout") && post) {
            // Ending a session that is already gone succeeds too: the app logs out after any 401.
            sessions.remove(session);
            return text(200, "");
        }
        Client c = sessions.containsKey(session) ? clients.get(sessions.get(session)) : null;
        if (c == null || !c.state.equals("active")) {
            return text(401, "Unauthorized");
        }
        String etag = header(ex, "If-None-Match");
        switch (p[0]) {
            case "client":
                if (p.length == 1) {
                    return clientJson(c, etag);
                }
                if (p.length == 3 && p[1].equals("list") && p[2].equals("puntoss")) {
                    return method.equals("PUT") ? putPlaces(c, JsonParser.parseString(body).getAsJsonObject()) : places(c, etag);
                }
                break;
            case "options_group":
                if (p.length == 2 && p[1].equals("account_type")) {
                    String tag = "\"at-" + Integer.toHexString(accountType.toString().hashCode()) + "\"";
                    // The app reads 204 as "not changed" here (MainApp.ActionresponseCategory).
                    return tag.equals(etag) ? empty(204).header("ETag", tag) : json(200, accountType).header("ETag", tag);
                }
                break;
            case "vehicle_types": {
                String tag = "\"vt-" + Integer.toHexString(vehicleTypes.toString().hashCode()) + "\"";
                return tag.equals(etag) ? empty(304).header("ETag", tag) : json(200, vehicleTypes).header("ETag", tag);
            }
            case "accounts":
                return standsNear(point(q.get("area")));
            case "driver":
                return driverJson(p[1], true);
            case "vehicle":
                return vehicleJson(p[1]);
            case "taxiSession":
                return taxiSession(p.length > 1 ? p[1] : "");
            case "addFavorite":
            case "addToBlacklist":
            case "removeFavorite":
            case "removeFromBlacklist":
                return driverList(c, p[0], str(JsonParser.parseString(body).getAsJsonObject(), "driver_key"));
            case "rides":
                return history(c, q.containsKey("l") ? Integer.parseInt(q.get("l")) : 10);
            case "ride": {
                Ride r = p.length > 1 ? rides.get(p[1]) : null;
                if (r == null || !r.clientKey.equals(c.key)) {
                    return text(404, "Not found");
                }
                if (p.length == 2) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", r.id);
                    o.addProperty("Result", r.state.equals("ended") ? "" : r.state);
                    o.addProperty("Cost", r.cost);
                    o.addProperty("Driver", r.driverKey);
                    o.addProperty("Vehicle", r.vehicleKey);
                    return json(200, o);
                }
                if (p.length == 3 && p[2].equals("clientEmail") && post) {
                    if (!r.state.equals("ended")) {
                        return text(400, "Ride not finished");
                    }
                    emails.add(record("ride", r.id, "client", c.key, "to", c.email));
                    return text(200, "");
                }
                break;
            }
            default:
                break;
        }
        // Stand claim: POST {host}{Constants.URL_MENSAJE_PIQUERA}{rideId}/claim, {"text": ...}
        if (post && p.length >= 2 && p[p.length - 1].equals("claim")) {
            Ride r = rides.get(p[p.length - 2]);
            if (r == null || !r.clientKey.equals(c.key)) {
                return text(404, "Not found");
            }
            String message = str(JsonParser.parseString(body).getAsJsonObject(), "text").trim();
            if (message.isEmpty()) {
                return text(400, "Empty message");
            }
            claims.add(record("ride", r.id, "stand", r.standKey, "client", c.key, "text", message));
            return text(200, "");
        }
        return text(404, "Not found");
    }

    private static Reply env(String ifModifiedSince) {
        if (ifModifiedSince != null) {
            try {
                Instant since = ZonedDateTime.parse(ifModifiedSince, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
                if (!since.isBefore(lastModified)) {
                    return empty(304);
                }
            } catch (RuntimeException ignored) {
                // not a date: answer in full
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("gaeserver", HOST);
        o.addProperty("wsUri", WS_URI);
        o.addProperty("mapStyle", str(settings, "mapStyle"));
        o.addProperty("apiSearch", SEARCH_API);
        return json(200, o)
                .header("Last-Modified", envLastModified ? httpDate(lastModified) : null)
                .header("Expires", httpDate(Instant.now().plusSeconds(envMaxAgeSeconds)))
                .header("Cache-Control", "max-age=" + envMaxAgeSeconds);
    }

    private static Reply login(JsonObject b) {
        String token = str(b, "token");
        String provider = str(b, "provider");
        if (token.isEmpty() || !(provider.equals("google") || provider.equals("facebook"))) {
            return text(400, "Invalid token");
        }
        Client c = clientByLogin(token);
        if (c == null) {
            c = new Client();
            int n = clients.size();
            do {
                c.key = "cli-" + (++n);
            } while (clients.containsKey(c.key));
            c.login = token;
            c.name = "Cliente " + c.key;
            c.email = c.key + "@example.com";
            clients.put(c.key, c);
        }
        c.provider = provider;
        if (c.state.equals("banned")) {
            return text(400, "Banned");
        }
        if (c.state.equals("waiting")) {
            return text(400, "On the waiting list");
        }
        String session = "s-" + UUID.randomUUID();
        sessions.put(session, c.key);
        JsonObject o = new JsonObject();
        o.addProperty("token", session);
        o.addProperty("client_key", c.key);
        return json(200, o);
    }

    private static Reply clientJson(Client c, String etag) {
        String tag = "\"c-" + c.key + "-" + c.version + "\"";
        if (tag.equals(etag)) {
            return empty(304).header("ETag", tag);
        }
        JsonObject o = new JsonObject();
        o.addProperty("key", c.key);
        o.addProperty("name", c.name);
        o.add("favorites", array(c.favorites));
        o.add("blackList", array(c.blacklist));
        o.addProperty("rideId", c.lastRide);
        return json(200, o).header("ETag", tag);
    }

    private static Reply standsNear(double[] area) {
        JsonArray a = new JsonArray();
        for (JsonObject s : sortedByDistance(new ArrayList<>(stands.values()), area, num(settings, "standRadiusM"))) {
            JsonObject o = new JsonObject();
            o.addProperty("Name", str(s, "Name"));
            o.addProperty("K", str(s, "K"));
            o.addProperty("category", s.get("category").getAsInt());
            a.add(o);
        }
        return json(200, a);
    }

    private static Reply driverJson(String key, boolean details) {
        Driver d = drivers.get(key);
        if (d == null) {
            return text(400, "invalid key");
        }
        JsonObject o = new JsonObject();
        o.addProperty("key", d.key);
        o.addProperty("name", d.name);
        o.add("smallImages", d.smallImages);
        if (details) {
            o.addProperty("id", d.id);
            o.addProperty("phone", d.phone);
            o.addProperty("vehicle", d.vehicle);
        }
        return json(200, o);
    }

    private static Reply vehicleJson(String key) {
        JsonObject v = vehicles.get(key);
        return v == null ? text(400, "invalid key") : json(200, v);
    }

    private static Reply taxiSession(String code) {
        JsonObject s = taxiSessions.get(code);
        if (s == null) {
            return text(400, "bad vehicle reference");
        }
        Driver d = drivers.get(str(s, "driverKey"));
        if (d == null || !d.online) {
            return text(400, "taxi has no session");
        }
        return json(200, s);
    }

    private static Reply driverList(Client c, String action, String driverKey) {
        if (!drivers.containsKey(driverKey)) {
            return text(404, "Not found");
        }
        boolean add = action.startsWith("add");
        List<String> list = action.endsWith("Favorite") ? c.favorites : c.blacklist;
        List<String> other = list == c.favorites ? c.blacklist : c.favorites;
        if (add == list.contains(driverKey)) {
            return text(400, add ? "Already in the list" : "Not in the list");
        }
        if (add) {
            list.add(driverKey);
            other.remove(driverKey);
        } else {
            list.remove(driverKey);
        }
        c.version++;
        return text(200, "");
    }

    private static Reply places(Client c, String etag) {
        if (c.places.size() == 0) {
            return empty(204);
        }
        String tag = "\"pl-" + c.key + "-" + c.placesUpdate + "\"";
        if (tag.equals(etag)) {
            return empty(304).header("ETag", tag);
        }
        JsonObject o = new JsonObject();
        o.addProperty("lastupdate", c.placesUpdate);
        o.add("items", c.places);
        return json(200, o).header("ETag", tag);
    }

    private static Reply putPlaces(Client c, JsonObject b) {
        // A list built on an older version than the server's must be merged first.
        if (!b.has("lastupdate") || b.get("lastupdate").getAsInt() != c.placesUpdate) {
            return text(409, "Conflict");
        }
        c.places = b.has("items") && b.get("items").isJsonArray() ? b.getAsJsonArray("items") : new JsonArray();
        c.placesUpdate++;
        JsonObject o = new JsonObject();
        o.addProperty("lastupdate", c.placesUpdate);
        return json(200, o);
    }

    private static Reply history(Client c, int limit) {
        List<Ride> ended = new ArrayList<>();
        for (Ride r : rides.values()) {
            if (r.clientKey.equals(c.key) && r.state.equals("ended")) {
                ended.add(0, r);
            }
        }
        if (ended.isEmpty()) {
            return empty(204);
        }
        JsonArray a = new JsonArray();
        for (Ride r : ended.subList(0, Math.min(limit, ended.size()))) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id);
            o.addProperty("Cost", r.cost);
            o.addProperty("Dist", String.valueOf(Math.round(r.dist)));
            o.addProperty("Pickup", ISO.format(Instant.ofEpochMilli(r.pickupAt)));
            o.addProperty("Dropoff", ISO.format(Instant.ofEpochMilli(r.dropoffAt)));
            o.addProperty("Account", r.standKey);
            o.addProperty("Driver", r.driverKey);
            o.addProperty("Vehicle", r.vehicleKey);
            o.addProperty("Onote", note(r.req, "origin"));
            o.addProperty("Olat", r.origin[0]);
            o.addProperty("Olon", r.origin[1]);
            o.addProperty("Dnote", note(r.req, "destination"));
            o.addProperty("Dlat", r.destination[0]);
            o.addProperty("Dlon", r.destination[1]);
            a.add(o);
        }
        return json(200, a);
    }

    private static Reply image(String name) throws IOException {
        int cut = name.indexOf('=');
        name = (cut >= 0 ? name.substring(0, cut) : name).replaceFirst("\\.png$", "");
        Path file = dataDir.resolve("img").resolve(name + ".png");
        if (!name.matches("[A-Za-z0-9_-]+") || !Files.exists(file)) {
            return text(404, "Not found");
        }
        return new Reply(200, "image/png", Files.readAllBytes(file));
    }

    // endregion

    // region search, geocoder, directions

    private static Reply reverse(Map<String, String> q) {
        double[] at = {Double.parseDouble(q.get("point.lat")), Double.parseDouble(q.get("point.lon"))};
        int size = q.containsKey("size") ? Integer.parseInt(q.get("size")) : 10;
        JsonArray features = new JsonArray();
        for (JsonObject p : sortedByDistance(places, at, num(settings, "searchRadiusM"))) {
            if (features.size() < size) {
                features.add(feature(p, at));
            }
        }
        return json(200, collection(features));
    }

    private static Reply autocomplete(Map<String, String> q) {
        String text = plain(q.getOrDefault("text", ""));
        double[] focus = q.containsKey("focus.point.lat")
                ? new double[]{Double.parseDouble(q.get("focus.point.lat")), Double.parseDouble(q.get("focus.point.lon"))} : null;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : places) {
            String all = plain(str(p, "name") + " " + str(p, "street") + " " + str(p, "neighbourhood") + " " + str(p, "county"));
            // Blank text matches no place and gives an empty FeatureCollection, unlike Pelias,
            // which rejects a missing or empty text with an error.
            boolean match = !text.isBlank();
            for (String word : text.split("\\s+")) {
                match &= all.contains(word);
            }
            if (match) {
                found.add(p);
            }
        }
        JsonArray features = new JsonArray();
        for (JsonObject p : focus == null ? found : sortedByDistance(found, focus, Double.MAX_VALUE)) {
            if (features.size() < 10) {
                features.add(feature(p, focus));
            }
        }
        return json(200, collection(features));
    }

    private static JsonObject collection(JsonArray features) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "FeatureCollection");
        o.add("features", features);
        return o;
    }

    private static JsonObject feature(JsonObject p, double[] from) {
        JsonObject props = new JsonObject();
        props.addProperty("id", str(p, "id"));
        props.addProperty("gid", "stub:venue:" + str(p, "id"));
        props.addProperty("layer", "venue");
        props.addProperty("name", str(p, "name"));
        props.addProperty("street", str(p, "street"));
        props.addProperty("neighbourhood", str(p, "neighbourhood"));
        props.addProperty("county", str(p, "county"));
        props.addProperty("locality", str(p, "locality"));
        // Region and country are always Panamá and confidence is always 0.9, unlike Pelias, which
        // takes them from each place's own hierarchy and scores every result.
        props.addProperty("region", "Panamá");
        props.addProperty("country", "Panamá");
        props.addProperty("country_a", "PAN");
        props.addProperty("confidence", 0.9);
        props.addProperty("label", str(p, "name") + ", " + str(p, "county") + ", Panamá");
        if (from != null) {
            // Pelias gives the distance in kilometres.
            props.addProperty("distance", Math.round(distance(from, pos(p))) / 1000.0);
        }
        JsonObject geometry = new JsonObject();
        geometry.addProperty("type", "Point");
        JsonArray coordinates = new JsonArray();
        coordinates.add(num(p, "lon"));
        coordinates.add(num(p, "lat"));
        geometry.add("coordinates", coordinates);
        JsonObject f = new JsonObject();
        f.addProperty("type", "Feature");
        f.add("geometry", geometry);
        f.add("properties", props);
        return f;
    }

    /** Google-style reverse geocode of the nearest known place (G4). */
    private static Reply geocode(Map<String, String> q) {
        JsonObject o = new JsonObject();
        JsonArray results = new JsonArray();
        o.add("results", results);
        // Any non-empty key is accepted, unlike Google's geocoder, which also answers
        // REQUEST_DENIED for a key it does not know.
        if (q.getOrDefault("key", "").isEmpty()) {
            o.addProperty("status", "REQUEST_DENIED");
            return json(200, o);
        }
        double[] at = point(q.get("latlng"));
        List<JsonObject> near = sortedByDistance(places, at, num(settings, "searchRadiusM"));
        o.addProperty("status", near.isEmpty() ? "ZERO_RESULTS" : "OK");
        // At most one result is sent (the nearest place within searchRadiusM), unlike Google's
        // reverse geocoder, which returns several results from street address up to country.
        if (!near.isEmpty()) {
            JsonObject p = near.get(0);
            JsonArray parts = new JsonArray();
            parts.add(component(str(p, "street"), "route"));
            parts.add(component(str(p, "neighbourhood"), "neighborhood", "political"));
            parts.add(component(str(p, "county"), "sublocality", "political"));
            parts.add(component(str(p, "locality"), "locality", "political"));
            parts.add(component("Panamá", "country", "political"));
            JsonObject location = new JsonObject();
            location.addProperty("lat", num(p, "lat"));
            location.addProperty("lng", num(p, "lon"));
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            JsonObject r = new JsonObject();
            r.add("address_components", parts);
            r.addProperty("formatted_address", str(p, "street") + ", " + str(p, "neighbourhood") + ", " + str(p, "locality") + ", Panamá");
            r.add("geometry", geometry);
            r.addProperty("place_id", "stub:venue:" + str(p, "id"));
            results.add(r);
        }
        return json(200, o);
    }

    private static JsonObject component(String name, String... types) {
        JsonObject o = new JsonObject();
        o.addProperty("long_name", name);
        o.addProperty("short_name", name);
        o.add("types", array(List.of(types)));
        return o;
    }

    /**
     * Mapbox Directions v5 as mapbox-java-services 2.2.10 asks for it: {user}/{profile}/{lon,lat;lon,lat}.
     * The route is the straight line between the points, with its haversine length and the
     * time at the profile's speed.
     */
    private static Reply directions(String rest, Map<String, String> q) {
        String[] p = rest.split("/");
        JsonObject o = new JsonObject();
        // Any profile that begins with "driving" is taken and moves at speedKmh; walking and
        // cycling are fixed at 5 and 15 km/h. Mapbox knows only driving, driving-traffic, walking
        // and cycling and times a route by its roads.
        double speed = p.length < 2 ? 0 : p[1].startsWith("driving") ? num(settings, "speedKmh") / 3.6
                : p[1].equals("walking") ? 5 / 3.6 : p[1].equals("cycling") ? 15 / 3.6 : 0;
        if (speed == 0) {
            o.addProperty("code", "ProfileNotFound");
            o.addProperty("message", "Profile not found");
            return json(404, o);
        }
        List<double[]> stops = new ArrayList<>();
        for (String c : p.length > 2 ? p[2].split(";") : new String[0]) {
            String[] ll = c.split(",");
            stops.add(new double[]{Double.parseDouble(ll[1]), Double.parseDouble(ll[0])});
        }
        if (stops.size() < 2) {
            o.addProperty("code", "InvalidInput");
            o.addProperty("message", "At least two coordinates are needed");
            return json(422, o);
        }
        JsonObject area = settings.getAsJsonObject("serviceArea");
        // Mapbox answers NoRoute when its road network has no path; here any stop outside the
        // settings' serviceArea box gives NoRoute, and every stop inside it gets a route.
        for (double[] s : stops) {
            if (s[0] < num(area, "south") || s[0] > num(area, "north") || s[1] < num(area, "west") || s[1] > num(area, "east")) {
                o.addProperty("code", "NoRoute");
                o.addProperty("message", "No route found");
                o.add("routes", new JsonArray());
                return json(200, o);
            }
        }
        List<double[]> line = new ArrayList<>();
        line.add(stops.get(0));
        JsonArray legs = new JsonArray();
        JsonArray waypoints = new JsonArray();
        double total = 0;
        for (int i = 0; i < stops.size(); i++) {
            JsonObject w = new JsonObject();
            // Each waypoint keeps the exact point it was given and is named after the street of
            // the nearest known place within 500 m, or left unnamed. Mapbox moves each waypoint
            // onto the nearest road and names that road.
            List<JsonObject> near = sortedByDistance(places, stops.get(i), 500);
            w.addProperty("name", near.isEmpty() ? "" : str(near.get(0), "street"));
            JsonArray loc = new JsonArray();
            loc.add(stops.get(i)[1]);
            loc.add(stops.get(i)[0]);
            w.add("location", loc);
            waypoints.add(w);
            if (i == 0) {
                continue;
            }
            double[] a = stops.get(i - 1);
            double[] b = stops.get(i);
            double d = distance(a, b);
            int n = (int) Math.max(1, Math.min(50, Math.ceil(d / 200)));
            for (int k = 1; k <= n; k++) {
                line.add(new double[]{a[0] + (b[0] - a[0]) * k / n, a[1] + (b[1] - a[1]) * k / n});
            }
            JsonObject leg = new JsonObject();
            leg.addProperty("distance", d);
            leg.addProperty("duration", d / speed);
            leg.addProperty("summary", w.get("name").getAsString());
            // The steps stay empty even when the query asks for steps=true, which Mapbox would
            // answer with turn-by-turn steps.
            leg.add("steps", new JsonArray());
            legs.add(leg);
            total += d;
        }
        JsonObject route = new JsonObject();
        route.addProperty("geometry", polyline(line, "polyline6".equals(q.get("geometries")) ? 1e6 : 1e5));
        route.addProperty("distance", total);
        route.addProperty("duration", total / speed);
        route.addProperty("weight", total / speed);
        route.addProperty("weight_name", "routability");
        route.add("legs", legs);
        JsonArray routes = new JsonArray();
        routes.add(route);
        o.addProperty("code", "Ok");
        o.add("routes", routes);
        o.add("waypoints", waypoints);
        return json(200, o);
    }

    /** Encoded polyline (Google's algorithm) of {lat, lon} points. */
    static String polyline(List<double[]> points, double factor) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0;
        long lastLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * factor);
            long lon = Math.round(p[1] * factor);
            for (long v : new long[]{lat - lastLat, lon - lastLon}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                while (v >= 0x20) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLon = lon;
        }
        return sb.toString();
    }

    // endregion

    // region helpers

    /** Metres between two {lat, lon} points (haversine). */
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }

    /** The fare in cents for metres and seconds driven. */
    static int fare(double metres, double seconds) {
        JsonObject f = settings.getAsJsonObject("fare");
        return (int) Math.round(num(f, "base") + num(f, "perKm") * metres / 1000 + num(f, "perMinute") * seconds / 60);
    }

    static double[] pos(JsonObject o) {
        return new double[]{num(o, "lat"), num(o, "lon")};
    }

    /** "lat,lon" as {lat, lon}. */
    static double[] point(String latLon) {
        String[] ll = latLon.split(",");
        return new double[]{Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())};
    }

    static List<JsonObject> sortedByDistance(List<JsonObject> items, double[] from, double radius) {
        List<JsonObject> near = new ArrayList<>();
        for (JsonObject o : items) {
            if (distance(from, pos(o)) <= radius) {
                near.add(o);
            }
        }
        near.sort(Comparator.comparingDouble(o -> distance(from, pos(o))));
        return near;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static double num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                list.add(e.getAsString());
            }
        }
        return list;
    }

    static JsonArray array(List<String> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    static String note(JsonObject req, String point) {
        return req.has(point) && req.get(point).isJsonObject() ? str(req.getAsJsonObject(point), "note") : "";
    }

    static JsonObject record(String... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.addProperty(pairs[i], pairs[i + 1]);
        }
        return o;
    }

    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    private static String bearer(HttpExchange ex) {
        String a = header(ex, "Authorization");
        return a == null ? "" : a.replaceFirst("^Bearer", "").trim();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                q.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String httpDate(Instant t) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(t.atZone(ZoneOffset.UTC));
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    // endregion
}
