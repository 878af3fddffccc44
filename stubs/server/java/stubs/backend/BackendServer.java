/*
 * Stand-in for the app's backend: a small HTTP server on 127.0.0.1 that answers the app's
 * POST /index.php form calls from real in-memory state
 * (State). Point the app's "alternate_url" preference at url(). Also serves GET /link/nest,
 * /link/harmony, /link/airbnb (finishes the simulated OAuth step) and /invite (redeems an
 * invitation code). Keys are built with KeyScheme.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackendServer {

    public static final String BAD_LOGIN = "Username and password doesn't match a valid login";
    /** "end" of a permanent key in the key list and link.users: 100 years in seconds. */
    public static final long PERMANENT_SECONDS = 3153600000L;
    /** Longest "refresh" in seconds; the keychain fetches again whenever the keys expire within 3 hours. */
    public static final long REFRESH = 86400;

    private final State state;
    private HttpServer http;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public BackendServer(State state) {
        this.state = state;
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the default seed loaded. */
    public static BackendServer start(int port) throws IOException {
        return start(port, State.load(State.DEFAULT_SEED));
    }

    public static BackendServer start(int port, State state) throws IOException {
        BackendServer s = new BackendServer(state);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/index.php", s::handleIndex);
        s.http.createContext("/link/", s::handleLink);
        s.http.createContext("/invite", s::handleInvite);
        s.http.start();
        return s;
    }

    public State state() {
        return state;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** args: [port (default 8088)] [seed path (default stubs/server/seed.json)] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        String seed = args.length > 1 ? args[1] : State.DEFAULT_SEED;
        BackendServer s = start(port, State.load(seed));
        System.out.println(s.url());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> f = new LinkedHashMap<>();
        if (body == null || body.isEmpty()) {
            return f;
        }
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            f.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return f;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String contentType, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    private void handleIndex(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "POST only");
                return;
            }
            Map<String, String> f = parseForm(readBody(ex.getRequestBody()));
            String reply;
            synchronized (state) {
                reply = dispatch(f);
            }
            send(ex, 200, "application/json; charset=utf-8", reply);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private static Map<String, String> query(HttpExchange ex) throws UnsupportedEncodingException {
        return parseForm(ex.getRequestURI().getRawQuery());
    }

    /** GET /link/nest?lock=MAC, /link/harmony?lock=MAC, /link/airbnb?user=U */
    private void handleLink(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String what = ex.getRequestURI().getPath().substring("/link/".length());
        String msg;
        synchronized (state) {
            if ("airbnb".equals(what)) {
                State.User u = state.findUser(q.get("user"));
                if (u != null) {
                    u.airbnbAuthenticated = true;
                }
                msg = u == null ? null : "Airbnb account linked for " + u.username;
            } else {
                State.Lock lock = state.findLock(q.get("lock"));
                msg = null;
                // Linking happens as soon as this page is opened and sets fixed names ("Home",
                // "Lock door", "Unlock door"), with no OAuth sign-in at the smart-home service.
                if (lock != null && "nest".equals(what)) {
                    lock.nestStructureName = "Home";
                    lock.nestStructureId = "structure-" + lock.mac.replace(":", "");
                    msg = "Nest linked to " + lock.mac;
                } else if (lock != null && "harmony".equals(what)) {
                    lock.harmonyLatch = "Lock door";
                    lock.harmonyUnlatch = "Unlock door";
                    msg = "Harmony linked to " + lock.mac;
                }
            }
        }
        if (msg == null) {
            send(ex, 404, "text/html", "<html><body>Unknown link</body></html>");
        } else {
            send(ex, 200, "text/html", "<html><body>" + msg + "</body></html>");
        }
    }

    /** GET /invite?code=C&user=U gives user U the invited key. */
    private void handleInvite(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        boolean ok = false;
        synchronized (state) {
            State.User u = state.findUser(q.get("user"));
            State.Invitation inv = null;
            for (State.Invitation i : state.invitations) {
                if (i.code != null && i.code.equals(q.get("code"))) {
                    inv = i;
                }
            }
            if (u != null && inv != null) {
                redeem(inv, u);
                ok = true;
            }
        }
        if (ok) {
            send(ex, 200, "text/html", "<html><body>Invitation accepted</body></html>");
        } else {
            send(ex, 404, "text/html", "<html><body>Open this link with ?user=&lt;username&gt; to accept the invitation</body></html>");
        }
    }

    // ---------------------------------------------------------------- envelope

    private static class Reply {
        String error = "Ok";
        int errorNo = 0;
        String description = "";
        JsonElement response;

        static Reply ok(JsonElement response) {
            Reply r = new Reply();
            r.response = response;
            return r;
        }

        static Reply ok(String response) {
            return ok(new JsonPrimitive(response));
        }

        static Reply err(int no, String error, String description) {
            Reply r = new Reply();
            r.errorNo = no;
            r.error = error;
            r.description = description;
            return r;
        }
    }

    private static Reply badLogin() {
        return Reply.err(1, "Login failed", BAD_LOGIN);
    }

    private static Reply notAllowed() {
        return Reply.err(3, "Not allowed", "You do not have access to do this");
    }

    private static Reply noLock() {
        return Reply.err(2, "Unknown lock", "The lock is not known");
    }

    private String dispatch(Map<String, String> f) {
        State.User user = null;
        State.User named = state.findUser(f.get("idu"));
        if (named != null && named.password.equals(f.get("idp"))) {
            user = named;
        }
        String cmd = f.get("cmd");
        state.commands.add(cmd);
        Reply r;
        if (cmd == null) {
            r = Reply.err(99, "Unknown command", "No cmd given");
        } else if ("app.newuser".equals(cmd)) {
            r = newUser(f);
        } else if ("user.passwordreset".equals(cmd)) {
            r = passwordReset(f);
        } else if ("app.info".equals(cmd)) {
            r = appInfo(f);
        } else if ("clientlog.add".equals(cmd)) {
            r = clientLog(f);
        } else if (!KNOWN.contains(cmd)) {
            r = Reply.err(99, "Unknown command", "Unknown cmd: " + cmd);
        } else if (user == null) {
            r = badLogin();
        } else {
            r = command(cmd, f, user);
        }

        JsonObject env = new JsonObject();
        JsonObject result = new JsonObject();
        result.addProperty("error", r.error);
        result.addProperty("error_no", r.errorNo);
        result.addProperty("error_description", r.description);
        env.add("result", result);
        if (user != null && !user.advertisments.isEmpty()) {
            JsonArray a = new JsonArray();
            for (JsonObject o : user.advertisments) {
                a.add(o);
            }
            env.add("advertisments", a);
        }
        if (r.response != null) {
            env.add("response", r.response);
        }
        return gson.toJson(env);
    }

    private static final Set<String> KNOWN = new HashSet<>(java.util.Arrays.asList(
            "app.authenticate", "app.newphone", "app.getkeys", "app.newlock", "lock.query", "lock.delete",
            "bridge.lock", "bridge.unlock", "app.log", "log.lock", "link.users", "link.unlink", "user.list",
            "user.invite", "advertisment.respond", "bridge.add", "bridge.delete", "bridge.list",
            "pincode.savewithschedule", "pincode.get", "pincode.delete", "airbnb.authenticate",
            "airbnb.listings", "airbnb.isassociated", "airbnb.associate", "airbnb.disassociate",
            "airbnb.reservations", "nest.geturl", "harmony.geturl", "nest.clear", "harmony.clear"));

    private Reply command(String cmd, Map<String, String> f, State.User user) {
        switch (cmd) {
            case "app.authenticate": {
                JsonObject o = new JsonObject();
                o.addProperty("role", "user");
                return Reply.ok(o);
            }
            case "app.newphone":
                return newPhone(f, user);
            case "app.getkeys":
                return Reply.ok(keys(user, System.currentTimeMillis() / 1000));
            case "app.newlock":
                return newLock(f, user);
            case "lock.query":
                return lockQuery(f, user);
            case "lock.delete":
                return lockDelete(f, user);
            case "bridge.lock":
            case "bridge.unlock":
                return bridgeCommand(cmd.substring("bridge.".length()), f, user);
            case "app.log":
                return appLog(f, user);
            case "log.lock":
                return logLock(f, user);
            case "link.users":
                return linkUsers(f, user);
            case "link.unlink":
                return unlink(f, user);
            case "user.list":
                return userList(user);
            case "user.invite":
                return invite(f, user);
            case "advertisment.respond":
                return advertismentRespond(f, user);
            case "bridge.add":
                return bridgeAdd(f, user);
            case "bridge.delete":
                return bridgeDelete(f, user);
            case "bridge.list":
                return bridgeList(user);
            case "pincode.savewithschedule":
                return pinSave(f, user);
            case "pincode.get":
                return pinGet(f, user);
            case "pincode.delete":
                return pinDelete(f, user);
            case "nest.geturl":
            case "harmony.geturl":
                return homeControlUrl(cmd.substring(0, cmd.indexOf('.')), f, user);
            case "nest.clear":
            case "harmony.clear":
                return homeControlClear(cmd.substring(0, cmd.indexOf('.')), f, user);
            default:
                return airbnb(cmd, f, user);
        }
    }

    // ---------------------------------------------------------------- user / login

    private Reply newUser(Map<String, String> f) {
        String name = f.get("user");
        String password = f.get("password");
        String mail = f.get("mail");
        if (name == null || name.trim().isEmpty() || password == null || password.isEmpty()) {
            return Reply.err(2, "Username and password are required", "Username and password are required");
        }
        if (state.findUser(name) != null) {
            return Reply.err(4, "The username is already taken", "User " + name.trim() + " already exists");
        }
        if (mail != null && !mail.trim().isEmpty()) {
            for (State.User u : state.users.values()) {
                if (mail.trim().equalsIgnoreCase(u.mail)) {
                    return Reply.err(4, "The mail address is already in use", "A user with mail " + mail.trim() + " already exists");
                }
            }
        }
        State.User u = state.addUser(name, password, mail == null ? null : mail.trim(), "", f.get("address"));
        for (State.Invitation inv : new ArrayList<>(state.invitations)) {
            if (inv.mail != null && inv.mail.equalsIgnoreCase(u.mail)) {
                redeem(inv, u);
            }
        }
        return Reply.ok("Ok");
    }

    private Reply passwordReset(Map<String, String> f) {
        State.User u = state.findUserByNameOrMail(f.get("idstr"));
        if (u == null) {
            return Reply.err(2, "Unknown user", "No user with that username or mail");
        }
        state.passwordResets.add(f.get("idstr"));
        return Reply.ok("Ok");
    }

    private Reply appInfo(Map<String, String> f) {
        String asked = f.get("url");
        JsonObject o = new JsonObject();
        o.addProperty("displayname", "Stand-in server");
        o.addProperty("url", asked == null || asked.trim().isEmpty() ? url() : asked.trim());
        o.addProperty("homepage", url());
        JsonArray a = new JsonArray();
        a.add(o);
        return Reply.ok(a);
    }

    private Reply clientLog(Map<String, String> f) {
        State.ClientLog c = new State.ClientLog();
        c.user = f.get("idu");
        for (Map.Entry<String, String> e : f.entrySet()) {
            if (!"idp".equals(e.getKey())) {
                c.fields.put(e.getKey(), e.getValue());
            }
        }
        state.clientLogs.add(c);
        return Reply.ok("Ok");
    }

    private Reply newPhone(Map<String, String> f, State.User user) {
        String idi = f.get("idi");
        State.Phone p = null;
        for (State.Phone x : user.phones) {
            if (x.idi != null && x.idi.equals(idi)) {
                p = x;
            }
        }
        if (p == null) {
            p = new State.Phone();
            p.idi = idi;
            user.phones.add(p);
        }
        if (f.containsKey("alias")) {
            p.alias = f.get("alias");
        }
        if (f.containsKey("and_pn_reg")) {
            p.pushId = f.get("and_pn_reg");
        }
        return Reply.ok("Ok");
    }

    // ---------------------------------------------------------------- keys

    /** The key list of a user at time now (epoch s): {"refresh":..,"PLCIRS":[..]}. */
    JsonObject keys(State.User user, long now) {
        JsonArray list = new JsonArray();
        long refresh = REFRESH;
        for (State.Link l : state.linksOfUser(user.username)) {
            State.Lock lock = state.findLock(l.mac);
            if (lock == null) {
                continue;
            }
            long[] w = window(l, now);
            long start;
            long end;
            long pStart;
            long pEnd;
            if (w == null) {
                start = 0;
                end = (l.end != 0 ? Math.min(l.end, now) : now) - now - 1;
                pStart = l.start;
                pEnd = l.end;
            } else {
                start = Math.max(0, w[0] - now);
                end = w[1] == Long.MAX_VALUE ? PERMANENT_SECONDS : w[1] - now;
                pStart = Math.max(0, w[0]);
                pEnd = w[1] == Long.MAX_VALUE ? KeyScheme.PERMANENT : w[1];
                long next = w[0] > now ? w[0] : w[1];
                if (next != Long.MAX_VALUE) {
                    refresh = Math.min(refresh, Math.max(60, next - now + 1));
                }
            }
            Base64.Encoder b64 = Base64.getEncoder();
            JsonObject k = new JsonObject();
            k.addProperty("mac", lock.mac);
            k.addProperty("alias", lock.alias);
            k.addProperty("domain", lock.owner);
            k.addProperty("start", start);
            k.addProperty("end", end);
            k.addProperty("PLEK", b64.encodeToString(l.plek));
            k.addProperty("payload", b64.encodeToString(
                    KeyScheme.makePayload(lock.slek, l.plek, pStart, pEnd, l.permissions)));
            k.addProperty("payload_size", KeyScheme.PAYLOAD_SIZE);
            k.addProperty("can_share", l.canShare);
            k.addProperty("can_delete", l.canDelete);
            k.addProperty("can_remote", l.canRemote);
            k.addProperty("permissions", l.permissions);
            k.addProperty("mcu", lock.mcu);
            k.addProperty("designid", lock.designId);
            k.addProperty("advertisingkey", b64.encodeToString(KeyScheme.advertisingKey(lock.slek)));
            k.addProperty("external_type", l.externalType);
            JsonObject link = new JsonObject();
            link.addProperty("interval", "");
            link.addProperty("dailystart", l.dailyStart);
            link.addProperty("dailyend", l.dailyEnd);
            link.addProperty("timezone", l.timezone);
            link.addProperty("start", l.start == 0 ? "" : String.valueOf(l.start));
            link.addProperty("end", l.end == 0 ? "" : String.valueOf(l.end));
            link.addProperty("weeks", "");
            link.addProperty("weekdays", l.weekdays);
            k.add("link", link);
            if (lock.nestStructureName != null || lock.harmonyLatch != null) {
                JsonObject data = new JsonObject();
                if (lock.nestStructureName != null) {
                    JsonObject n = new JsonObject();
                    n.addProperty("structure_name", lock.nestStructureName);
                    n.addProperty("structure_id", lock.nestStructureId);
                    data.add("nest", n);
                }
                if (lock.harmonyLatch != null) {
                    JsonObject h = new JsonObject();
                    h.addProperty("latch", lock.harmonyLatch);
                    h.addProperty("unlatch", lock.harmonyUnlatch);
                    data.add("harmony", h);
                }
                k.add("data", data);
            }
            list.add(k);
        }
        JsonObject o = new JsonObject();
        o.addProperty("refresh", refresh);
        o.add("PLCIRS", list);
        return o;
    }

    /**
     * The current or next period (epoch s, {from, to}; to = Long.MAX_VALUE when open-ended) in
     * which the link is valid, honoring start/end, dailystart/dailyend and weekdays in the link's
     * time zone; null when it will never be valid again.
     */
    static long[] window(State.Link l, long now) {
        long to = l.end == 0 ? Long.MAX_VALUE : l.end;
        if (l.dailyStart.isEmpty() && l.dailyEnd.isEmpty() && l.weekdays.trim().isEmpty()) {
            return to > now ? new long[]{l.start, to} : null;
        }
        ZoneId zone;
        try {
            zone = l.timezone.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(l.timezone);
        } catch (Exception e) {
            zone = ZoneId.of("UTC");
        }
        LocalTime ds = l.dailyStart.isEmpty() ? LocalTime.MIDNIGHT : LocalTime.parse(l.dailyStart);
        LocalTime de = l.dailyEnd.isEmpty() ? null : LocalTime.parse(l.dailyEnd);
        Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        for (String t : l.weekdays.trim().split("\\s+")) {
            for (DayOfWeek d : DayOfWeek.values()) {
                if (t.length() >= 3 && d.name().toLowerCase(Locale.US).startsWith(t.toLowerCase(Locale.US).substring(0, 3))) {
                    days.add(d);
                }
            }
        }
        if (days.isEmpty()) {
            days = EnumSet.allOf(DayOfWeek.class);
        }
        LocalDate d0 = Instant.ofEpochSecond(Math.max(now, l.start)).atZone(zone).toLocalDate().minusDays(1);
        for (int i = 0; i < 9; i++) {
            LocalDate d = d0.plusDays(i);
            if (!days.contains(d.getDayOfWeek())) {
                continue;
            }
            long ws = d.atTime(ds).atZone(zone).toEpochSecond();
            long we;
            if (de == null) {
                we = d.plusDays(1).atStartOfDay(zone).toEpochSecond();
            } else if (de.isAfter(ds)) {
                we = d.atTime(de).atZone(zone).toEpochSecond();
            } else {
                we = d.plusDays(1).atTime(de).atZone(zone).toEpochSecond();
            }
            ws = Math.max(ws, l.start);
            we = Math.min(we, to);
            if (we > ws && we > now) {
                return new long[]{ws, we};
            }
        }
        return null;
    }

    private Reply newLock(Map<String, String> f, State.User user) {
        String mac = f.get("mac");
        String slek = f.get("slek");
        if (mac == null || mac.trim().isEmpty() || slek == null) {
            return Reply.err(2, "Missing lock data", "mac and slek are required");
        }
        byte[] slekBytes;
        try {
            slekBytes = Base64.getMimeDecoder().decode(slek);
        } catch (IllegalArgumentException e) {
            return Reply.err(2, "Bad slek", "slek is not base64");
        }
        State.Lock existing = state.findLock(mac);
        if (existing != null && !existing.owner.equalsIgnoreCase(user.username)) {
            return Reply.err(3, "Lock owned by another user", "The lock belongs to another user");
        }
        int designId = 0;
        try {
            designId = Integer.parseInt(f.get("designid").trim());
        } catch (Exception e) {
            // absent or not a number
        }
        String alias = f.get("alias");
        State.Lock lock = state.addLock(mac, slekBytes, user.username, alias == null ? State.normMac(mac) : alias,
                f.get("mcu"), designId);
        lock.rf = f.get("rf");
        return Reply.ok("Ok");
    }

    private Reply lockQuery(Map<String, String> f, State.User user) {
        State.Lock lock = state.findLock(f.get("mac"));
        if (lock == null) {
            return Reply.ok("2");
        }
        return Reply.ok(lock.owner.equalsIgnoreCase(user.username) ? "0" : "1");
    }

    private Reply lockDelete(Map<String, String> f, State.User user) {
        State.Lock lock = state.findLock(f.get("mac"));
        if (lock == null) {
            return noLock();
        }
        if (lock.owner.equalsIgnoreCase(user.username)) {
            state.removeLock(lock.mac);
            return Reply.ok("Ok");
        }
        State.Link l = state.findLink(user.username, lock.mac);
        if (l == null) {
            return notAllowed();
        }
        state.links.remove(l);
        return Reply.ok("Ok");
    }

    private Reply bridgeCommand(String command, Map<String, String> f, State.User user) {
        State.Lock lock = state.findLock(f.get("mac"));
        if (lock == null) {
            return noLock();
        }
        State.Link l = state.findLink(user.username, lock.mac);
        if (l == null || l.canRemote != 1) {
            return notAllowed();
        }
        State.BridgeCommand c = new State.BridgeCommand();
        c.mac = lock.mac;
        c.command = command;
        c.user = user.username;
        c.time = System.currentTimeMillis() / 1000;
        state.bridgeCommands.add(c);
        return Reply.ok("Ok");
    }

    // ---------------------------------------------------------------- logs

    private Reply appLog(Map<String, String> f, State.User user) {
        int n = 0;
        for (Map.Entry<String, String> e : f.entrySet()) {
            if (!e.getKey().startsWith("log_")) {
                continue;
            }
            JsonObject j;
            try {
                j = new JsonParser().parse(e.getValue()).getAsJsonObject();
            } catch (Exception ex) {
                continue;
            }
            State.LogEntry le = new State.LogEntry();
            le.mac = State.normMac(j.has("mac") ? j.get("mac").getAsString() : "");
            le.user = user.username;
            le.idi = f.get("idi");
            le.received = System.currentTimeMillis() / 1000;
            le.entry = j;
            List<State.LogEntry> list = state.lockLogs.get(le.mac);
            if (list == null) {
                list = new ArrayList<>();
                state.lockLogs.put(le.mac, list);
            }
            list.add(le);
            n++;
        }
        return Reply.ok("" + n);
    }

    private Reply logLock(Map<String, String> f, State.User user) {
        State.Lock lock = state.findLock(f.get("lock"));
        if (lock == null) {
            return noLock();
        }
        if (state.findLink(user.username, lock.mac) == null) {
            return notAllowed();
        }
        List<State.LogEntry> entries = new ArrayList<>(state.logsOf(lock.mac));
        Collections.reverse(entries);
        JsonArray a = new JsonArray();
        for (State.LogEntry le : entries) {
            State.User u = state.findUser(le.user);
            String phoneAlias = "";
            if (u != null) {
                for (State.Phone p : u.phones) {
                    if (p.idi != null && p.idi.equals(le.idi) && p.alias != null) {
                        phoneAlias = p.alias;
                    }
                }
            }
            long time = le.entry.has("phonetime") ? le.entry.get("phonetime").getAsLong() : le.received;
            JsonObject o = new JsonObject();
            o.addProperty("timestamp", String.valueOf(time));
            o.addProperty("lock", lock.mac);
            o.addProperty("lockalias", lock.alias);
            o.addProperty("lockaddress", "");
            o.addProperty("user", le.user);
            o.addProperty("userfirstname", u == null ? "" : u.firstname());
            o.addProperty("userlastname", u == null ? "" : u.lastname());
            o.addProperty("phone", le.idi == null ? "" : le.idi);
            o.addProperty("phonealias", phoneAlias);
            o.add("entry", le.entry);
            a.add(o);
        }
        return Reply.ok(a);
    }

    // ---------------------------------------------------------------- sharing

    private Reply linkUsers(Map<String, String> f, State.User user) {
        State.Lock lock = state.findLock(f.get("lock"));
        if (lock == null) {
            return noLock();
        }
        if (state.findLink(user.username, lock.mac) == null) {
            return notAllowed();
        }
        JsonArray a = new JsonArray();
        for (State.Link l : state.linksOfLock(lock.mac)) {
            State.User u = state.findUser(l.user);
            boolean permanent = l.start == 0 && l.end == 0;
            JsonObject o = new JsonObject();
            o.addProperty("user", l.user);
            o.addProperty("firstname", u == null ? "" : u.firstname());
            o.addProperty("lastname", u == null ? "" : u.lastname());
            o.addProperty("role", l.role);
            o.addProperty("remote", l.canRemote);
            o.addProperty("watched", l.watch);
            o.addProperty("start", permanent ? 0 : l.start);
            o.addProperty("end", l.end == 0 ? PERMANENT_SECONDS : l.end);
            o.addProperty("dailystart", l.dailyStart);
            o.addProperty("dailyend", l.dailyEnd);
            o.addProperty("weekdays", l.weekdays);
            o.addProperty("created", l.created);
            o.addProperty("mail", u == null || u.mail == null ? "" : u.mail);
            o.addProperty("phone", "");
            o.addProperty("address", lock.mac);
            o.addProperty("vstart", 0);
            o.addProperty("mobilelife", 0);
            o.addProperty("language", "en");
            o.addProperty("readonly", 0);
            o.addProperty("visible", "1");
            a.add(o);
        }
        return Reply.ok(a);
    }

    private Reply unlink(Map<String, String> f, State.User user) {
        State.Lock lock = state.findLock(f.get("locks"));
        if (lock == null) {
            return noLock();
        }
        String target = f.get("users");
        State.Link l = target == null ? null : state.findLink(target.trim(), lock.mac);
        if (l == null) {
            return Reply.err(2, "Unknown user", "The user has no key for this lock");
        }
        if (!lock.owner.equalsIgnoreCase(user.username) && !l.user.equalsIgnoreCase(user.username)) {
            return notAllowed();
        }
        state.links.remove(l);
        return Reply.ok("Ok");
    }

    private Reply userList(State.User user) {
        Map<String, Integer> connections = new LinkedHashMap<>();
        Map<String, String> roles = new LinkedHashMap<>();
        connections.put(user.username, 0);
        roles.put(user.username, "A");
        for (State.Lock lock : state.locks.values()) {
            if (!lock.owner.equalsIgnoreCase(user.username)) {
                continue;
            }
            for (State.Link l : state.linksOfLock(lock.mac)) {
                Integer c = connections.get(l.user);
                connections.put(l.user, c == null ? 1 : c + 1);
                if (!"A".equals(roles.get(l.user))) {
                    roles.put(l.user, l.role);
                }
            }
        }
        JsonArray a = new JsonArray();
        for (Map.Entry<String, Integer> e : connections.entrySet()) {
            State.User u = state.findUser(e.getKey());
            if (u == null) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("user", u.username);
            o.addProperty("firstname", u.firstname());
            o.addProperty("lastname", u.lastname());
            o.addProperty("mail", u.mail == null ? "" : u.mail);
            o.addProperty("phone", "");
            o.addProperty("language", "en");
            o.addProperty("role", roles.get(u.username));
            o.addProperty("readonly", false);
            o.addProperty("created", u.created);
            o.addProperty("address", u.address);
            o.addProperty("connections", e.getValue());
            o.addProperty("groups", 0);
            a.add(o);
        }
        return Reply.ok(a);
    }

    private static int intField(Map<String, String> f, String name) {
        try {
            return Integer.parseInt(f.get(name).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String strField(Map<String, String> f, String name) {
        String v = f.get(name);
        return v == null ? "" : v;
    }

    private Reply invite(Map<String, String> f, State.User user) {
        State.Lock lock = state.findLock(f.get("lock"));
        if (lock == null) {
            return noLock();
        }
        State.Link own = state.findLink(user.username, lock.mac);
        if (own == null || own.canShare != 1) {
            return notAllowed();
        }
        State.Invitation inv = new State.Invitation();
        inv.invitedBy = user.username;
        inv.mac = lock.mac;
        inv.type = "move".equals(f.get("type")) ? "move" : "shadow";
        inv.start = intField(f, "start") & 0xFFFFFFFFL;
        inv.end = intField(f, "end") & 0xFFFFFFFFL;
        inv.dailyStart = strField(f, "dailystart");
        inv.dailyEnd = strField(f, "dailyend");
        inv.weekdays = strField(f, "weekdays");
        inv.timezone = strField(f, "timezone");
        inv.watch = intField(f, "watch");
        inv.remote = intField(f, "remote");
        inv.externalType = intField(f, "externaltype");

        String idstr = f.get("idstr");
        if (idstr != null && !idstr.trim().isEmpty()) {
            State.User target = state.findUserByNameOrMail(idstr);
            if (target != null) {
                redeem(inv, target);
                return Reply.ok("Ok");
            }
            if (idstr.contains("@")) {
                inv.mail = idstr.trim();
                state.invitations.add(inv);
                return Reply.ok("Ok");
            }
            return Reply.err(2, "Unknown user", "There is no user named " + idstr.trim());
        }
        inv.code = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase(Locale.US);
        state.invitations.add(inv);
        String link = url() + "/invite?code=" + inv.code;
        String from = user.name.isEmpty() ? user.username : user.name;
        JsonObject o = new JsonObject();
        o.addProperty("combined", from + " has shared the lock \"" + lock.alias + "\" with you. Accept it here: "
                + link + " (code " + inv.code + ")");
        o.addProperty("URL", link);
        o.addProperty("mShort", inv.code);
        return Reply.ok(o);
    }

    /** Gives user u the key an invitation describes (creating or updating the link). */
    void redeem(State.Invitation inv, State.User u) {
        state.invitations.remove(inv);
        State.Lock lock = state.findLock(inv.mac);
        if (lock == null) {
            return;
        }
        State.Link l = state.findLink(u.username, lock.mac);
        if (l == null) {
            l = new State.Link();
            l.user = u.username;
            l.mac = lock.mac;
            state.links.add(l);
        }
        if ("move".equals(inv.type) || lock.owner.equalsIgnoreCase(u.username)) {
            State.makeOwner(l);
        } else {
            l.role = "U";
            l.permissions = State.PERM_GUEST;
            l.canShare = 0;
            l.canDelete = 1;
            l.canRemote = inv.remote == 1 ? 1 : 0;
            l.start = inv.start;
            l.end = inv.end;
            l.dailyStart = inv.dailyStart;
            l.dailyEnd = inv.dailyEnd;
            l.weekdays = inv.weekdays;
        }
        l.timezone = inv.timezone;
        l.watch = inv.watch;
        l.externalType = inv.externalType;
    }

    // ---------------------------------------------------------------- advertisements

    private Reply advertismentRespond(Map<String, String> f, State.User user) {
        String token = f.get("token");
        for (Iterator<JsonObject> it = user.advertisments.iterator(); it.hasNext(); ) {
            JsonObject a = it.next();
            if (a.has("token") && a.get("token").getAsString().equals(token)) {
                it.remove();
                State.AdvertismentResponse r = new State.AdvertismentResponse();
                r.user = user.username;
                r.token = token;
                r.response = f.get("response");
                state.advertismentResponses.add(r);
                return Reply.ok("Ok");
            }
        }
        return Reply.err(2, "Unknown question", "The question was already answered or does not exist");
    }

    // ---------------------------------------------------------------- bridges

    private Reply bridgeAdd(Map<String, String> f, State.User user) {
        String mac = State.normMac(f.get("mac"));
        if (mac == null || mac.isEmpty()) {
            return Reply.err(2, "Missing bridge", "mac is required");
        }
        for (State.User u : state.users.values()) {
            if (u != user) {
                for (State.Bridge b : u.bridges) {
                    if (b.mac.equals(mac)) {
                        return Reply.err(3, "Bridge already paired", "The bridge belongs to another user");
                    }
                }
            }
        }
        State.Bridge b = null;
        for (State.Bridge x : user.bridges) {
            if (x.mac.equals(mac)) {
                b = x;
            }
        }
        if (b == null) {
            b = new State.Bridge();
            b.mac = mac;
            b.username = user.username;
            user.bridges.add(b);
        }
        b.alias = f.get("alias");
        b.fingerprint = f.get("fingerprint");
        return Reply.ok("Ok");
    }

    private Reply bridgeDelete(Map<String, String> f, State.User user) {
        String mac = State.normMac(f.get("mac"));
        for (Iterator<State.Bridge> it = user.bridges.iterator(); it.hasNext(); ) {
            if (it.next().mac.equals(mac)) {
                it.remove();
                return Reply.ok("Ok");
            }
        }
        return Reply.err(2, "Unknown bridge", "No such bridge");
    }

    private Reply bridgeList(State.User user) {
        JsonArray a = new JsonArray();
        for (State.Bridge b : user.bridges) {
            JsonObject o = new JsonObject();
            o.addProperty("alias", b.alias == null ? "" : b.alias);
            o.addProperty("fingerprint", b.fingerprint == null ? "" : b.fingerprint);
            o.addProperty("mac", b.mac);
            o.addProperty("username", b.username);
            a.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("devices", a);
        return Reply.ok(o);
    }

    // ---------------------------------------------------------------- pins

    private State.Lock settingsLock(Map<String, String> f, State.User user) {
        State.Lock lock = state.findLock(f.get("lock"));
        if (lock == null) {
            return null;
        }
        State.Link l = state.findLink(user.username, lock.mac);
        return l != null && (l.permissions & 4) == 4 ? lock : null;
    }

    private Reply pinSave(Map<String, String> f, State.User user) {
        State.Lock lock = settingsLock(f, user);
        if (lock == null) {
            return notAllowed();
        }
        State.Pin p = new State.Pin();
        p.mac = lock.mac;
        p.index = intField(f, "index");
        p.alias = f.get("alias");
        p.code = f.get("code");
        p.fromdate = f.get("fromdate");
        p.week = f.get("week");
        p.duration = f.get("duration");
        p.durationType = f.get("duration_type");
        p.scheduleId = f.get("schedule_id");
        p.accessories = f.get("accessories");
        lock.pins.put(p.index, p);
        return Reply.ok("Ok");
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private Reply pinGet(Map<String, String> f, State.User user) {
        State.Lock lock = settingsLock(f, user);
        if (lock == null) {
            return notAllowed();
        }
        JsonArray a = new JsonArray();
        for (State.Pin p : lock.pins.values()) {
            JsonObject s = new JsonObject();
            s.addProperty("duration", num(p.duration));
            s.addProperty("duration_type", num(p.durationType));
            s.addProperty("fromdate", num(p.fromdate));
            s.addProperty("week", num(p.week));
            s.addProperty("id_on_lock", p.index);
            s.addProperty("pinschedule", num(p.scheduleId));
            JsonArray sa = new JsonArray();
            sa.add(s);
            JsonObject o = new JsonObject();
            o.addProperty("index", String.valueOf(p.index));
            o.addProperty("code", p.code == null ? "" : p.code);
            o.addProperty("alias", p.alias == null ? "" : p.alias);
            o.addProperty("lock", lock.mac);
            o.addProperty("pincode", p.code == null ? "" : p.code);
            o.addProperty("accessories", String.valueOf(num(p.accessories)));
            o.add("pinschedule", sa);
            a.add(o);
        }
        return Reply.ok(a);
    }

    private Reply pinDelete(Map<String, String> f, State.User user) {
        State.Lock lock = settingsLock(f, user);
        if (lock == null) {
            return notAllowed();
        }
        if (lock.pins.remove(intField(f, "index")) == null) {
            return Reply.err(2, "Unknown PIN", "No PIN with that index");
        }
        return Reply.ok("Ok");
    }

    // ---------------------------------------------------------------- smart home

    private Reply homeControlUrl(String what, Map<String, String> f, State.User user) {
        State.Lock lock = settingsLock(f, user);
        if (lock == null) {
            return notAllowed();
        }
        try {
            // The linking URL points at this server's own /link page, not at an OAuth sign-in
            // page, so opening it links the lock at once.
            return Reply.ok(url() + "/link/" + what + "?lock=" + URLEncoder.encode(lock.mac, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply homeControlClear(String what, Map<String, String> f, State.User user) {
        State.Lock lock = settingsLock(f, user);
        if (lock == null) {
            return notAllowed();
        }
        if ("nest".equals(what)) {
            lock.nestStructureName = null;
            lock.nestStructureId = null;
        } else {
            lock.harmonyLatch = null;
            lock.harmonyUnlatch = null;
        }
        return Reply.ok("Ok");
    }

    private Reply airbnb(String cmd, Map<String, String> f, State.User user) {
        State.Lock lock = settingsLock(f, user);
        if (lock == null) {
            return notAllowed();
        }
        String listingId = f.get("listing_id");
        switch (cmd) {
            case "airbnb.authenticate":
                if (user.airbnbAuthenticated) {
                    return Reply.ok("Ok");
                }
                try {
                    // The URL points at this server's /link/airbnb page, not at an Airbnb sign-in
                    // page; opening it sets airbnbAuthenticated without checking any account.
                    return Reply.ok(url() + "/link/airbnb?user=" + URLEncoder.encode(user.username, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            case "airbnb.listings": {
                if (!user.airbnbAuthenticated) {
                    return Reply.err(3, "Airbnb not connected", "Connect your Airbnb account first");
                }
                JsonArray a = new JsonArray();
                for (JsonObject o : user.airbnbListings) {
                    a.add(o);
                }
                return Reply.ok(a);
            }
            case "airbnb.isassociated": {
                String id = user.airbnbAssociations.get(lock.mac);
                JsonObject air = new JsonObject();
                air.addProperty("listing_id", id == null ? "" : id);
                JsonObject o = new JsonObject();
                o.addProperty("lock", lock.mac);
                o.add("airbnb", air);
                return Reply.ok(o);
            }
            case "airbnb.associate":
                for (JsonObject o : user.airbnbListings) {
                    if (o.get("id").getAsString().equals(listingId)) {
                        user.airbnbAssociations.put(lock.mac, listingId);
                        return Reply.ok("Ok");
                    }
                }
                return Reply.err(2, "Unknown listing", "No listing with id " + listingId);
            case "airbnb.disassociate":
                user.airbnbAssociations.remove(lock.mac);
                return Reply.ok("Ok");
            case "airbnb.reservations": {
                JsonArray a = new JsonArray();
                for (JsonObject o : user.airbnbReservations) {
                    if (o.get("listing_id").getAsString().equals(listingId)) {
                        a.add(o);
                    }
                }
                return Reply.ok(a);
            }
            default:
                return Reply.err(99, "Unknown command", "Unknown cmd: " + cmd);
        }
    }
}
