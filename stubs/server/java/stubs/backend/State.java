/*
 * Stand-in for the app's backend: the in-memory state of the replacement server (users, phones,
 * locks, keys/links, invitations, logs, bridges, pins, smart-home links, airbnb data and
 * advertisements). All fields are public so tests can look at what the server recorded.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class State {

    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    /** Owner permission mask; guests get PERM_GUEST. */
    public static final int PERM_OWNER = 255;
    public static final int PERM_GUEST = 0x08;

    private static final SecureRandom RANDOM = new SecureRandom();

    public static class User {
        public String username;
        public String password;
        public String mail;
        public String name = "";
        public String address = "";
        public long created = System.currentTimeMillis() / 1000;
        public final List<Phone> phones = new ArrayList<>();
        public final List<Bridge> bridges = new ArrayList<>();
        /** Pending advertisement questions, as the JSON objects sent in "advertisments". */
        public final List<JsonObject> advertisments = new ArrayList<>();
        public boolean airbnbAuthenticated;
        public final List<JsonObject> airbnbListings = new ArrayList<>();
        public final List<JsonObject> airbnbReservations = new ArrayList<>();
        /** lock MAC -> airbnb listing id */
        public final Map<String, String> airbnbAssociations = new LinkedHashMap<>();

        public String firstname() {
            int i = name.indexOf(' ');
            return i < 0 ? name : name.substring(0, i);
        }

        public String lastname() {
            int i = name.indexOf(' ');
            return i < 0 ? "" : name.substring(i + 1);
        }
    }

    public static class Phone {
        public String idi;
        public String alias;
        public String pushId;
    }

    public static class Lock {
        public String mac;
        public String alias;
        public byte[] slek;
        public String mcu;
        public String rf;
        public int designId;
        /** Username of the owner; also the lock's domain. */
        public String owner;
        /** index -> pin */
        public final Map<Integer, Pin> pins = new TreeMap<>();
        public String nestStructureName;
        public String nestStructureId;
        public String harmonyLatch;
        public String harmonyUnlatch;
    }

    /** A key: one user's access to one lock. */
    public static class Link {
        public String user;
        public String mac;
        /** "A" owner, "U" guest */
        public String role;
        public int permissions;
        public int canShare;
        public int canDelete;
        public int canRemote;
        /** epoch seconds, 0 = unset */
        public long start;
        public long end;
        /** "HH:mm" or "" */
        public String dailyStart = "";
        public String dailyEnd = "";
        /** "mon wed " style or "" */
        public String weekdays = "";
        public String timezone = "";
        public int watch;
        public int externalType;
        public long created = System.currentTimeMillis() / 1000;
        public byte[] plek = newPlek();
    }

    /** An invitation not yet bound to a user (SMS/share, airbnb, or a mail not registered yet). */
    public static class Invitation {
        public String code;
        public String invitedBy;
        /** Invitee mail when invited by mail, else null. */
        public String mail;
        public String mac;
        public String type;
        public long start;
        public long end;
        public String dailyStart = "";
        public String dailyEnd = "";
        public String weekdays = "";
        public String timezone = "";
        public int watch;
        public int remote;
        public int externalType;
    }

    public static class LogEntry {
        public String mac;
        public String user;
        public String idi;
        public long received;
        /** The log_N JSON as the app sent it. */
        public JsonObject entry;
    }

    public static class ClientLog {
        public String user;
        public final Map<String, String> fields = new LinkedHashMap<>();
    }

    public static class BridgeCommand {
        public String mac;
        /** "lock" or "unlock" */
        public String command;
        public String user;
        public long time;
    }

    public static class Bridge {
        public String mac;
        public String alias;
        public String fingerprint;
        public String username;
    }

    public static class Pin {
        public String mac;
        public int index;
        public String alias;
        public String code;
        public String fromdate;
        public String week;
        public String duration;
        public String durationType;
        public String scheduleId;
        public String accessories;
    }

    public static class AdvertismentResponse {
        public String user;
        public String token;
        public String response;
    }

    /** lower-case username -> user */
    public final Map<String, User> users = new LinkedHashMap<>();
    /** upper-case MAC -> lock */
    public final Map<String, Lock> locks = new LinkedHashMap<>();
    public final List<Link> links = new ArrayList<>();
    public final List<Invitation> invitations = new ArrayList<>();
    /** upper-case MAC -> event log */
    public final Map<String, List<LogEntry>> lockLogs = new LinkedHashMap<>();
    public final List<ClientLog> clientLogs = new ArrayList<>();
    public final List<BridgeCommand> bridgeCommands = new ArrayList<>();
    public final List<AdvertismentResponse> advertismentResponses = new ArrayList<>();
    /** idstr values of password reset requests */
    public final List<String> passwordResets = new ArrayList<>();
    /** cmd of every request received, in order */
    public final List<String> commands = new ArrayList<>();

    public static String normMac(String mac) {
        return mac == null ? null : mac.trim().toUpperCase(Locale.US);
    }

    public static byte[] newPlek() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return b;
    }

    public synchronized User findUser(String username) {
        return username == null ? null : users.get(username.trim().toLowerCase(Locale.US));
    }

    public synchronized User findUserByNameOrMail(String idstr) {
        User u = findUser(idstr);
        if (u != null || idstr == null) {
            return u;
        }
        for (User x : users.values()) {
            if (x.mail != null && x.mail.equalsIgnoreCase(idstr.trim())) {
                return x;
            }
        }
        return null;
    }

    public synchronized Lock findLock(String mac) {
        return mac == null ? null : locks.get(normMac(mac));
    }

    public synchronized Link findLink(String user, String mac) {
        for (Link l : links) {
            if (l.user.equalsIgnoreCase(user) && l.mac.equals(normMac(mac))) {
                return l;
            }
        }
        return null;
    }

    public synchronized List<Link> linksOfUser(String user) {
        List<Link> out = new ArrayList<>();
        for (Link l : links) {
            if (l.user.equalsIgnoreCase(user)) {
                out.add(l);
            }
        }
        return out;
    }

    public synchronized List<Link> linksOfLock(String mac) {
        List<Link> out = new ArrayList<>();
        for (Link l : links) {
            if (l.mac.equals(normMac(mac))) {
                out.add(l);
            }
        }
        return out;
    }

    public synchronized List<LogEntry> logsOf(String mac) {
        List<LogEntry> l = lockLogs.get(normMac(mac));
        return l == null ? new ArrayList<LogEntry>() : l;
    }

    public synchronized User addUser(String username, String password, String mail, String name, String address) {
        User u = new User();
        u.username = username.trim().toLowerCase(Locale.US);
        u.password = password;
        u.mail = mail;
        u.name = name == null ? "" : name;
        u.address = address == null ? "" : address;
        users.put(u.username, u);
        return u;
    }

    /** Creates the lock (or replaces its data) and gives ownerUser an owner key. */
    public synchronized Lock addLock(String mac, byte[] slek, String ownerUser, String alias, String mcu, int designId) {
        Lock lock = findLock(mac);
        if (lock == null) {
            lock = new Lock();
            lock.mac = normMac(mac);
            locks.put(lock.mac, lock);
        }
        lock.slek = slek;
        lock.owner = ownerUser.trim().toLowerCase(Locale.US);
        lock.alias = alias;
        lock.mcu = mcu;
        lock.designId = designId;
        Link l = findLink(lock.owner, lock.mac);
        if (l == null) {
            l = new Link();
            l.user = lock.owner;
            l.mac = lock.mac;
            links.add(l);
        }
        makeOwner(l);
        return lock;
    }

    static void makeOwner(Link l) {
        l.role = "A";
        l.permissions = PERM_OWNER;
        l.canShare = 1;
        l.canDelete = 1;
        l.canRemote = 1;
        l.start = 0;
        l.end = 0;
        l.dailyStart = "";
        l.dailyEnd = "";
        l.weekdays = "";
    }

    public synchronized void removeLock(String mac) {
        String m = normMac(mac);
        locks.remove(m);
        links.removeIf(l -> l.mac.equals(m));
        invitations.removeIf(i -> m.equals(i.mac));
        lockLogs.remove(m);
        for (User u : users.values()) {
            u.airbnbAssociations.remove(m);
        }
    }

    /** Reads a seed file (format: see stubs/server/seed.json). */
    public static State load(String path) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        JsonObject seed = new JsonParser().parse(text).getAsJsonObject();
        State s = new State();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = s.addUser(str(o, "username"), str(o, "password"), str(o, "mail"), str(o, "name"), str(o, "address"));
            if (o.has("advertisments")) {
                for (JsonElement a : o.getAsJsonArray("advertisments")) {
                    u.advertisments.add(a.getAsJsonObject());
                }
            }
            if (o.has("airbnb")) {
                JsonObject a = o.getAsJsonObject("airbnb");
                u.airbnbAuthenticated = a.get("authenticated").getAsBoolean();
                addAll(u.airbnbListings, a.getAsJsonArray("listings"));
                addAll(u.airbnbReservations, a.getAsJsonArray("reservations"));
            }
        }
        for (JsonElement e : seed.getAsJsonArray("locks")) {
            JsonObject o = e.getAsJsonObject();
            Lock l = s.addLock(str(o, "mac"), Base64.getDecoder().decode(str(o, "slek")), str(o, "owner"),
                    str(o, "alias"), str(o, "mcu"), o.get("designid").getAsInt());
            l.rf = str(o, "rf");
        }
        return s;
    }

    private static void addAll(List<JsonObject> to, JsonArray from) {
        if (from != null) {
            for (JsonElement e : from) {
                to.add(e.getAsJsonObject());
            }
        }
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
