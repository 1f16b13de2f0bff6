/*
 * Stand-in for the passenger app's backend (stubs/server): the ride websocket of protocol.md §4
 * and the drivers it simulates. A ride request gets offers ("accept") from free drivers near the
 * origin that respect the black list, favourites-only, the chosen stands, vehicle type, category
 * and seats; a commit gets the driver's "confirm"; he then drives toward the pickup ("gps"),
 * starts, reports the fare ("cost") and stops at the destination with the fare for the distance
 * and time driven. Each step of a driver is StubServer.tickSeconds of driving, every
 * StubServer.paceMs real milliseconds.
 */
package stubserver;

import static stubserver.StubServer.LOCK;
import static stubserver.StubServer.distance;
import static stubserver.StubServer.drivers;
import static stubserver.StubServer.num;
import static stubserver.StubServer.rides;
import static stubserver.StubServer.settings;
import static stubserver.StubServer.str;
import static stubserver.StubServer.strings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import stubserver.StubServer.Client;
import stubserver.StubServer.Driver;
import stubserver.StubServer.Ride;

final class RideSocket extends WebSocketServer {

    private final CountDownLatch started = new CountDownLatch(1);
    private volatile boolean bound;

    RideSocket(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        setConnectionLostTimeout(0);
        // A client may send a message and end its stream at once (the app's cancel does): the end
        // waits until a decoder thread has read the frames that came before it.
        setWebSocketFactory(new DefaultWebSocketServerFactory() {
            @Override
            public WebSocketImpl createWebSocket(WebSocketAdapter a, List<Draft> d) {
                return new WebSocketImpl(a, d) {
                    @Override
                    public void eot() {
                        try {
                            // Unlike the library's eot, which closes the connection at once, this
                            // first waits while inQueue still holds frames, for at most 200 polls
                            // of 5 ms (about one second), then 20 ms more.
                            for (int i = 0; i < 200 && !inQueue.isEmpty(); i++) {
                                Thread.sleep(5);
                            }
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        super.eot();
                    }
                };
            }
        });
    }

    boolean awaitStart() {
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return bound;
    }

    @Override
    public void onStart() {
        bound = true;
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (LOCK) {
            Ride r = conn.getAttachment();
            if (r == null) {
                return;
            }
            r.watchers.remove(conn);
            if (r.passenger == conn) {
                r.passenger = null;
                // Offers end with the socket that asked for them; a committed ride waits for a reconnect.
                if (r.state.equals("requested")) {
                    r.state = "cancelled";
                }
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            started.countDown();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject m;
        try {
            m = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        synchronized (LOCK) {
            try {
                switch (str(m, "msgtype")) {
                    case "ridereq" -> request(conn, m);
                    case "commit" -> commit(conn, m);
                    case "cancel" -> cancel(conn, m);
                    case "text" -> chat(conn, m);
                    case "echo" -> echo(conn, m);
                    case "reconnect", "share" -> resume(conn, m);
                    case "enter" -> enter(conn, m);
                    case "log" -> {
                        Ride r = conn.getAttachment();
                        JsonObject o = StubServer.record("ride", r == null ? "" : r.id);
                        o.add("message", m);
                        StubServer.logs.add(o);
                    }
                    default -> {
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    // region passenger messages

    private static void request(WebSocket conn, JsonObject m) {
        Client c = session(m);
        if (c == null) {
            refuse(conn, 6);
            return;
        }
        Ride old = conn.getAttachment();
        if (old != null && old.state.equals("requested")) {
            old.state = "cancelled";
        }
        List<String> groups = strings(m, "groups");
        List<String> favorites = strings(m, "favorites");
        Set<String> blacklist = new HashSet<>(strings(m, "blacklist"));
        blacklist.addAll(c.blacklist);
        boolean onlyFavorites = m.has("onlyfav") && m.get("onlyfav").getAsBoolean();
        int kind = (int) num(m, "kind");
        int category = (int) num(m, "category");
        int passengers = Math.max(1, (int) num(m, "passengers"));
        double[] origin = point(m, "origin");
        if (origin == null && !groups.isEmpty() && StubServer.stands.containsKey(groups.get(0))) {
            origin = StubServer.pos(StubServer.stands.get(groups.get(0)));
        }
        // Cause 7: no stand serves the place.
        if (origin == null || StubServer.sortedByDistance(new ArrayList<>(StubServer.stands.values()), origin,
                num(settings, "standRadiusM")).isEmpty()) {
            refuse(conn, 7);
            return;
        }
        Ride r = new Ride(c.key, m, false);
        r.origin = origin;
        r.destination = point(m, "destination");
        double tripMetres = num(m, "dist") > 0 ? num(m, "dist") : r.destination == null ? 0 : distance(origin, r.destination);
        double tripSeconds = num(m, "duration") > 0 ? num(m, "duration") : tripMetres / speed();
        r.estcost = StubServer.fare(tripMetres, tripSeconds);
        r.passenger = conn;
        conn.setAttachment(r);
        rides.put(r.id, r);

        List<Driver> free = new ArrayList<>();
        for (Driver d : drivers.values()) {
            JsonObject v = StubServer.vehicles.get(d.vehicle);
            JsonObject stand = StubServer.stands.get(d.stand);
            if (d.online && d.ride == null && distance(pos(d), origin) <= num(settings, "offerRadiusM")
                    && !blacklist.contains(d.key)
                    && (!onlyFavorites || favorites.contains(d.key))
                    && (groups.isEmpty() || groups.contains(d.stand))
                    && (kind == 0 || (int) num(v, "type") == kind)
                    && (category == 0 || (int) num(stand, "category") == category)
                    && num(v, "seats") >= passengers) {
                free.add(d);
            }
        }
        final double[] from = origin;
        free.sort(Comparator.comparing((Driver d) -> !favorites.contains(d.key)).thenComparingDouble(d -> distance(pos(d), from)));
        // Cause 3: none of the chosen favourites can come.
        if (free.isEmpty() && onlyFavorites) {
            r.state = "cancelled";
            refuse(conn, 3);
            return;
        }
        for (int i = 0; i < Math.min(free.size(), (int) num(settings, "maxOffers")); i++) {
            Driver d = free.get(i);
            later((i + 1) * StubServer.paceMs, () -> {
                offer(r, d);
            });
        }
    }

    /** The driver offers to take the ride, if it still waits for offers and he is free. */
    static boolean offer(Ride r, Driver d) {
        if (!r.state.equals("requested") || d.ride != null || r.passenger == null) {
            return false;
        }
        r.offers.put(d.vehicle, d.key);
        double metres = distance(pos(d), r.origin);
        send(r.passenger, msg("accept", "rideid", r.id, "driverid", d.key, "vehicleid", d.vehicle,
                "groupid", d.stand, "lat", d.lat, "lon", d.lon, "eta", (int) (metres / speed()),
                "distance", (int) metres, "estcost", r.estcost));
        return true;
    }

    private static void commit(WebSocket conn, JsonObject m) {
        Ride r = rides.get(str(m, "rideid"));
        String vehicle = str(m, "vehicleid");
        Driver d = r == null ? null : drivers.get(r.offers.get(vehicle));
        if (d == null || !r.state.equals("requested") || d.ride != null) {
            // The offer is gone (taken by another passenger, withdrawn or lapsed).
            if (r != null) {
                r.offers.remove(vehicle);
            }
            send(conn, msg("abort", "rideid", str(m, "rideid"), "vehicleid", vehicle, "driverid", d == null ? "" : d.key, "cause", 2));
            return;
        }
        r.state = "committed";
        r.driverKey = d.key;
        r.vehicleKey = d.vehicle;
        r.standKey = d.stand;
        r.arrived = false;
        d.ride = r.id;
        r.passenger = conn;
        conn.setAttachment(r);
        schedule(r);
    }

    private static void cancel(WebSocket conn, JsonObject m) {
        String id = str(m, "rideid");
        Ride r = id.isEmpty() ? conn.getAttachment() : rides.get(id);
        // A started ride cannot be cancelled (the app does not offer it either).
        if (r == null || conn.getAttachment() != r
                || !(r.state.equals("requested") || r.state.equals("committed") || r.state.equals("confirmed"))) {
            return;
        }
        r.state = "cancelled";
        free(r);
    }

    private static void chat(WebSocket conn, JsonObject m) {
        Ride r = rides.get(str(m, "rideid"));
        if (r != null && conn.getAttachment() == r) {
            r.chat.add("passenger: " + str(m, "text"));
        }
    }

    private static void echo(WebSocket conn, JsonObject m) {
        Ride r = rides.get(str(m, "rideid"));
        if (r != null && conn.getAttachment() == r) {
            send(conn, msg("echo", "rideid", r.id, "state", r.state));
        } else {
            send(conn, msg("echo", "rideid", str(m, "rideid"), "state", ""));
        }
    }

    /** "reconnect" (the passenger) or "share" (someone following the ride's link). */
    private static void resume(WebSocket conn, JsonObject m) {
        boolean share = str(m, "msgtype").equals("share");
        Client c = session(m);
        Ride r = rides.get(str(m, "rideid"));
        if (!share && c == null) {
            refuse(conn, 6);
            return;
        }
        boolean allowed = r != null && (share ? r.token.equals(str(m, "ridetoken")) : r.clientKey.equals(c.key));
        boolean over = r != null && (r.state.equals("ended") || r.state.equals("cancelled") || r.state.equals("aborted"));
        if (!allowed || !(r.state.equals("committed") || r.state.equals("confirmed") || r.state.equals("started")
                || (over && !share))) {
            send(conn, msg("abort", "rideid", str(m, "rideid"), "vehicleid", str(m, "vehicleid"), "driverid", "", "cause", 1));
            conn.close();
            return;
        }
        if (over) {
            // Cause 4: the ride is over (ended, cancelled or given up); the app then asks
            // /c1/ride/{id}, which tells an ended ride's fare from a ride that is gone.
            send(conn, msg("abort", "rideid", r.id, "vehicleid", r.vehicleKey, "driverid", r.driverKey, "cause", 4));
            conn.close();
            return;
        }
        conn.setAttachment(r);
        if (share) {
            r.watchers.add(conn);
        } else {
            r.passenger = conn;
        }
        if (!r.state.equals("committed")) {
            JsonObject confirm = confirmMsg(r);
            confirm.addProperty("pickup", r.state.equals("started") ? 1 : 0);
            if (share) {
                JsonObject req = new JsonObject();
                req.add("origin", r.req.get("origin"));
                req.add("destination", r.req.get("destination"));
                confirm.add("req", req);
                confirm.addProperty("lon", drivers.get(r.driverKey).lon);
            }
            send(conn, confirm);
            if (r.state.equals("started")) {
                send(conn, costMsg(r));
            }
        }
    }

    /** A street ride with the taxi found by its code: "did" is the taxi's device id. */
    private static void enter(WebSocket conn, JsonObject m) {
        Client c = session(m);
        if (c == null) {
            refuse(conn, 6);
            return;
        }
        JsonObject taxi = null;
        for (JsonObject s : StubServer.taxiSessions.values()) {
            if (str(s, "imei").equals(str(m, "did"))) {
                taxi = s;
            }
        }
        Driver d = taxi == null ? null : drivers.get(str(taxi, "driverKey"));
        if (d == null || !d.online || d.ride != null) {
            send(conn, msg("abort", "rideid", "", "vehicleid", taxi == null ? "" : str(taxi, "vehicleKey"),
                    "driverid", d == null ? "" : d.key, "cause", 0));
            return;
        }
        Ride r = new Ride(c.key, m, true);
        r.state = "committed";
        r.driverKey = d.key;
        r.vehicleKey = str(taxi, "vehicleKey");
        r.standKey = d.stand;
        r.origin = pos(d);
        r.destination = point(m, "destination");
        r.estcost = StubServer.fare(r.destination == null ? 0 : distance(r.origin, r.destination),
                r.destination == null ? 0 : distance(r.origin, r.destination) / speed());
        d.ride = r.id;
        r.passenger = conn;
        conn.setAttachment(r);
        rides.put(r.id, r);
        schedule(r);
    }

    // endregion

    // region the driver

    static void schedule(Ride r) {
        if (StubServer.timer == null || r.ticker != null) {
            return;
        }
        long pace = Math.max(1, StubServer.paceMs);
        r.ticker = StubServer.timer.scheduleAtFixedRate(() -> {
            synchronized (LOCK) {
                try {
                    tick(r);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, pace, pace, TimeUnit.MILLISECONDS);
    }

    static void halt(Ride r) {
        if (r.ticker != null) {
            r.ticker.cancel(false);
            r.ticker = null;
        }
    }

    private static void tick(Ride r) {
        Driver d = drivers.get(r.driverKey);
        switch (r.state) {
            case "committed" -> {
                if (StubServer.driversAnswer) {
                    answer(r, true);
                }
            }
            case "confirmed" -> {
                if (distance(pos(d), r.origin) < 1) {
                    if (r.arrived) {
                        start(r);
                    } else {
                        r.arrived = true;
                        toRide(r, gpsMsg(r, d));
                    }
                } else {
                    move(d, r.origin);
                    toRide(r, gpsMsg(r, d));
                }
            }
            case "started" -> {
                r.secs += num(settings, "tickSeconds");
                if (r.destination != null) {
                    r.dist += move(d, r.destination);
                }
                r.meter = StubServer.fare(r.dist, r.secs);
                toRide(r, gpsMsg(r, d));
                toRide(r, costMsg(r));
                if (r.destination != null && distance(pos(d), r.destination) < 1) {
                    finish(r);
                }
            }
            default -> halt(r);
        }
    }

    static void answer(Ride r, boolean accept) {
        Driver d = drivers.get(r.driverKey);
        if (!accept) {
            send(r.passenger, msg("abort", "rideid", r.id, "vehicleid", r.vehicleKey, "driverid", d.key, "cause", r.street ? 0 : 2));
            free(r);
            if (r.street) {
                r.state = "aborted";
            } else {
                // Back to the other offers.
                r.offers.remove(r.vehicleKey);
                r.state = "requested";
                r.driverKey = r.vehicleKey = r.standKey = null;
            }
            return;
        }
        r.state = "confirmed";
        Client c = StubServer.clients.get(r.clientKey);
        c.lastRide = r.id;
        c.version++;
        JsonObject confirm = confirmMsg(r);
        confirm.addProperty("pickup", 0);
        // No fare before the pickup: cost messages begin with the start.
        send(r.passenger, confirm);
    }

    private static void start(Ride r) {
        r.state = "started";
        r.pickupAt = System.currentTimeMillis();
        r.meter = StubServer.fare(0, 0);
        JsonObject m = costMsg(r);
        m.addProperty("msgtype", "start");
        toRide(r, m);
    }

    /** Ends the ride where the driver is, with the fare for the distance and time driven. */
    static void finish(Ride r) {
        Driver d = drivers.get(r.driverKey);
        r.state = "ended";
        r.dropoffAt = r.pickupAt + (long) (r.secs * 1000);
        r.cost = r.meter;
        if (r.destination == null) {
            r.destination = pos(d);
        }
        free(r);
        Client c = StubServer.clients.get(r.clientKey);
        c.lastRide = r.id;
        c.version++;
        toRide(r, msg("stop", "rideide", r.id, "rideid", r.id, "cost", r.cost, "meter", r.meter, "costadj", 0,
                "tolls", 0, "tip", 0, "dist", (int) Math.round(r.dist), "duration", (int) r.secs, "time", (int) r.secs));
    }

    /** The driver of that vehicle leaves the ride (or withdraws his offer before a commit). */
    static boolean abortRide(Ride r, String vehicle, int cause) {
        if (r.state.equals("requested")) {
            boolean any = false;
            for (String v : new ArrayList<>(r.offers.keySet())) {
                if (vehicle == null || v.equals(vehicle)) {
                    send(r.passenger, msg("abort", "rideid", r.id, "vehicleid", v, "driverid", r.offers.remove(v), "cause", cause));
                    any = true;
                }
            }
            return any;
        }
        if (!(r.state.equals("committed") || r.state.equals("confirmed") || r.state.equals("started"))
                || (vehicle != null && !vehicle.equals(r.vehicleKey))) {
            return false;
        }
        toRide(r, msg("abort", "rideid", r.id, "vehicleid", r.vehicleKey, "driverid", r.driverKey, "cause", cause));
        r.state = "aborted";
        free(r);
        return true;
    }

    /** Frees the ride's driver and stops its clock. */
    private static void free(Ride r) {
        halt(r);
        Driver d = r.driverKey == null ? null : drivers.get(r.driverKey);
        if (d != null && r.id.equals(d.ride)) {
            d.ride = null;
        }
    }

    /** Moves the driver one step toward the target; returns the metres moved. */
    private static double move(Driver d, double[] target) {
        double step = speed() * num(settings, "tickSeconds");
        double left = distance(pos(d), target);
        double f = left <= step ? 1 : step / left;
        d.lat += (target[0] - d.lat) * f;
        d.lon += (target[1] - d.lon) * f;
        return Math.min(step, left);
    }

    // endregion

    // region messages

    private static JsonObject confirmMsg(Ride r) {
        Driver d = drivers.get(r.driverKey);
        return msg("confirm", "rideid", r.id, "vehicleid", r.vehicleKey, "driverid", r.driverKey, "ridetoken", r.token,
                "lat", d.lat, "longitud", d.lon);
    }

    private static JsonObject gpsMsg(Ride r, Driver d) {
        return msg("gps", "rideid", r.id, "lat", d.lat, "lon", d.lon, "distorigin", (int) Math.round(distance(pos(d), r.origin)));
    }

    private static JsonObject costMsg(Ride r) {
        Driver d = drivers.get(r.driverKey);
        double left = r.destination == null ? 0 : distance(pos(d), r.destination);
        return msg("cost", "rideid", r.id, "cost", r.meter, "estcost", r.estcost, "meter", r.meter, "eta", (int) (left / speed()));
    }

    static JsonObject msg(String type, Object... pairs) {
        JsonObject o = new JsonObject();
        o.addProperty("msgtype", type);
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    static void send(WebSocket conn, JsonObject m) {
        if (conn != null && conn.isOpen()) {
            conn.send(m.toString());
        }
    }

    private static void toRide(Ride r, JsonObject m) {
        send(r.passenger, m);
        for (WebSocket w : r.watchers) {
            send(w, m);
        }
    }

    /** Aborts with that cause and closes the socket: the app reads the cause when it closes. */
    private static void refuse(WebSocket conn, int cause) {
        send(conn, msg("abort", "rideid", "", "vehicleid", "", "driverid", "", "cause", cause));
        conn.close();
    }

    // endregion

    private static void later(long delayMs, Runnable task) {
        if (StubServer.timer != null) {
            StubServer.timer.schedule(() -> {
                synchronized (LOCK) {
                    task.run();
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        }
    }

    private static Client session(JsonObject m) {
        String key = StubServer.sessions.get(str(m, "token"));
        Client c = key == null ? null : StubServer.clients.get(key);
        return c != null && c.state.equals("active") ? c : null;
    }

    private static double speed() {
        return num(settings, "speedKmh") / 3.6;
    }

    private static double[] pos(Driver d) {
        return new double[]{d.lat, d.lon};
    }

    /** The point of "origin" / "destination", or null when absent or 0,0 (the app's "unset"). */
    private static double[] point(JsonObject m, String key) {
        JsonElement e = m.get(key);
        if (e == null || !e.isJsonObject() || !e.getAsJsonObject().has("lat") || !e.getAsJsonObject().has("lon")) {
            return null;
        }
        double lat = num(e.getAsJsonObject(), "lat");
        double lon = num(e.getAsJsonObject(), "lon");
        return lat == 0 && lon == 0 ? null : new double[]{lat, lon};
    }
}
