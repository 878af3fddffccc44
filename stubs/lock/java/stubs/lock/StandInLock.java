/*
 * Stand-in for the door lock, the Bluetooth LE device the app talks to (protocol as the app speaks it:
 * com.prirevel.mwm_service). It keeps its own state and answers every frame from it; LockRadio carries
 * the frames and its adverts through Robolectric's Bluetooth shadows.
 *
 * Key scheme (stubs.backend.KeyScheme): the PLCIR payload a key carries opens with the lock's SLEK and
 * holds the key's PLEK (wrong SLEK -> magic mismatch -> login refused); adverts are AES with KeyScheme.advertisingKey(SLEK).
 */
package stubs.lock;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.backend.KeyScheme;

public class StandInLock {

    private static final SecureRandom RANDOM = new SecureRandom();

    final String mac;
    private byte[] slek;
    private final int designId;
    private final String fwRF;
    private final String fwMCU;

    private boolean latched = true;
    private long lockTime;
    private int latches;
    private int unlatches;
    private int errors;
    private int battery = 96;
    /** LockSetup layout: Dir, Degrees (angle / 10), Mode, Speed, NCTime, Sound, TurnAndGo, UnlatchHold, Async. */
    private final int[] setup = {0, 9, 0, 3, 0, 1, 0, 0, 0};
    private boolean calibrated;
    private boolean zWaveEnrolled;
    /** Without a SLEK: whether it hands one out (after the three beeps of its button). */
    private boolean inclusionMode = true;
    private int identifies;
    private final Map<Integer, int[]> pins = new HashMap<>();
    private final Map<Integer, int[]> schedules = new HashMap<>();
    private int[] keypadPin;
    private int[] timeZoneDst;
    private final int[] universalV1 = new int[14];
    private final int[] universalV2 = new int[14];

    boolean inRange;
    boolean answering = true;
    int dropsLeft;
    int connections;
    final LockRadio radio;

    private StandInLock(String mac, byte[] slek, int designId) {
        this.mac = mac.toUpperCase();
        this.slek = slek;
        this.designId = designId;
        this.fwRF = "BLE";
        this.fwMCU = "v2.1.6";
        this.radio = new LockRadio(this);
    }

    /** An installed lock that owns this SLEK (base64), hooked into the phone's Bluetooth; out of range until placed. */
    public static StandInLock install(String mac, String slekBase64) {
        StandInLock lock = new StandInLock(mac, Base64.decode(slekBase64, Base64.DEFAULT), 10);
        lock.radio.attach();
        return lock;
    }

    /** An installed lock of another design (11, 12: the universal modules), as install(mac, slekBase64). */
    public static StandInLock install(String mac, String slekBase64, int designId) {
        StandInLock lock = new StandInLock(mac, Base64.decode(slekBase64, Base64.DEFAULT), designId);
        lock.radio.attach();
        return lock;
    }

    /** A new lock in inclusion mode: it hands out a fresh SLEK at the app's addNewLock and keeps it. */
    public static StandInLock newUninstalled(String mac, int designId) {
        StandInLock lock = new StandInLock(mac, null, designId);
        lock.radio.attach();
        return lock;
    }

    public StandInLock placeInRange() {
        inRange = true;
        radio.startAdvertising();
        return this;
    }

    /** Stops advertising and drops a link in progress. */
    public StandInLock outOfRange() {
        inRange = false;
        radio.stopAdvertising();
        return this;
    }

    /** false: the lock takes the app's frames and never answers. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** The next n links drop right after the login frame arrives. */
    public void dropLinks(int n) {
        dropsLeft = n;
    }

    public int connectionCount() {
        return connections;
    }

    public boolean isLatched() {
        return latched;
    }

    public boolean isInstalled() {
        return slek != null;
    }

    /** A lock without a SLEK that is not in inclusion mode refuses to hand one out; its button puts it back. */
    public void setInclusionMode(boolean inclusionMode) {
        this.inclusionMode = inclusionMode;
    }

    public boolean isInInclusionMode() {
        return slek == null && inclusionMode;
    }

    /** How often the app asked it to identify itself (a ping). */
    public int identifies() {
        return identifies;
    }

    public String slekBase64() {
        return slek == null ? null : Base64.encodeToString(slek, Base64.NO_WRAP);
    }

    public int[] setup() {
        return setup.clone();
    }

    public boolean isCalibrated() {
        return calibrated;
    }

    /** Universal V1 settings as the lock keeps them (14 bytes: time, mode, ...). */
    public int[] universalV1() {
        return universalV1.clone();
    }

    /** Universal V2 settings as the lock keeps them (14 bytes: mode, then state and time per relay, ...). */
    public int[] universalV2() {
        return universalV2.clone();
    }

    public int latches() {
        return latches;
    }

    public int unlatches() {
        return unlatches;
    }

    public int errors() {
        return errors;
    }

    public int battery() {
        return battery;
    }

    public long lockTime() {
        return lockTime;
    }

    /** The digits a PIN slot holds (padding left out), "" for an empty slot. */
    public String pin(int slot) {
        return pins.containsKey(slot) ? digitText(pins.get(slot)) : "";
    }

    /** The PIN the last keypad approval carried, or null before one. */
    public String keypadPin() {
        return keypadPin == null ? null : digitText(keypadPin);
    }

    /** The first 15 bytes of the stored schedule (id ... PIN offset), or null when there is none. */
    public int[] schedule(int id) {
        return schedules.containsKey(id) ? schedules.get(id).clone() : null;
    }

    private static String digitText(int[] digits) {
        StringBuilder s = new StringBuilder();
        for (int d : digits) {
            if (d < 10) {
                s.append(d);
            }
        }
        return s.toString();
    }

    // ------------------------------------------------------------------ frames

    /** One link's session: bytes received so far, and what the handshake has established. */
    static class Session {
        final ByteArrayOutputStream rx = new ByteArrayOutputStream();
        byte[] plek;
        byte[] sessionKey;
        boolean authenticated;
        int frames;
    }

    /** Takes one burst; returns the reply frames (one per complete app frame), or "drop" as null entries. */
    java.util.List<byte[]> receive(Session s, byte[] burst) {
        java.util.List<byte[]> replies = new java.util.ArrayList<>();
        s.rx.write(burst, 0, burst.length);
        byte[] buf = s.rx.toByteArray();
        while (buf.length >= 2) {
            if (buf[0] != 0x01) { // not a frame start: garbage, answered as an invalid packet
                replies.add(new byte[]{0x15});
                buf = new byte[0];
                break;
            }
            int total = (buf[1] & 0xFF) + 2;
            if (buf.length < total) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(buf, 0, total);
            buf = Arrays.copyOfRange(buf, total, buf.length);
            s.frames++;
            if (s.frames == 1 && dropsLeft > 0) {
                dropsLeft--;
                replies.add(null);
                break;
            }
            replies.add(onFrame(s, frame));
        }
        s.rx.reset();
        s.rx.write(buf, 0, buf.length);
        return replies;
    }

    private byte[] onFrame(Session s, byte[] f) {
        int len = f[1] & 0xFF;
        int x = 0xFF;
        for (int i = 1; i <= len + 1; i++) {
            x ^= f[i] & 0xFF;
        }
        if (x != 0) {
            errors++;
            return new byte[]{0x15};
        }
        int cls = f[2] & 0xFF;
        int cmd = f[3] & 0xFF;
        byte[] p = Arrays.copyOfRange(f, 4, len + 1);
        switch (cls << 8 | cmd) {
            case 0x0309: // intro
                return intro();
            case 0x0311: // ping: plain intro before login, encrypted echo after it
                identifies++;
                return s.authenticated ? encrypted(s, 0x03, 0x11, designId) : intro();
            case 0x0A02: // SLEK request: only in inclusion mode
                if (!isInInclusionMode()) {
                    return frame(0x0A, 0x03, 0x01);
                }
                slek = new byte[16];
                RANDOM.nextBytes(slek);
                return frame(0x0A, 0x03, concat(new byte[]{0}, slek));
            case 0x0A01:
                if (p.length > 0 && p[0] == 1) {
                    return login(s, p);
                }
                if (p.length > 1 && p[0] == 0 && s.authenticated) {
                    byte[] plain = aesCbc(Cipher.DECRYPT_MODE, s.sessionKey, Arrays.copyOfRange(p, 1, p.length));
                    return operation(s, plain[0] & 0xFF, plain[1] & 0xFF, Arrays.copyOfRange(plain, 2, plain.length));
                }
                errors++;
                return new byte[]{(byte) 0xE6};
            case 0x0A04: // nonce
                if (s.plek == null) {
                    return new byte[]{(byte) 0xE6};
                }
                byte[] nonce = new byte[16];
                RANDOM.nextBytes(nonce);
                s.sessionKey = new byte[16];
                for (int i = 0; i < 16; i++) {
                    s.sessionKey[i] = (byte) (s.plek[i] ^ nonce[i]);
                }
                return frame(0x0A, 0x05, concat(new byte[]{0}, nonce));
            case 0x0A06: // challenge: first 16 bytes of SHA-1(session key)
                boolean ok = s.sessionKey != null && p.length >= 16
                        && Arrays.equals(Arrays.copyOf(sha1(s.sessionKey), 16), Arrays.copyOf(p, 16));
                s.authenticated = ok;
                if (!ok) {
                    errors++;
                }
                return frame(0x0A, 0x07, ok ? 0x01 : 0x00);
            default:
                return new byte[]{0x15};
        }
    }

    /** PLCIR login: payload opened with the SLEK gives the PLEK; the app's time sets the lock clock. */
    private byte[] login(Session s, byte[] p) {
        if (slek == null) {
            return frame(0x0A, 0x0B, 0x01, 0x01, 0x02); // no SLEK yet: asks for a new one
        }
        KeyScheme.Payload key = KeyScheme.openPayload(slek, Arrays.copyOfRange(p, 1, 49));
        long time = ((p[49] & 0xFFL) << 24) | ((p[50] & 0xFF) << 16) | ((p[51] & 0xFF) << 8) | (p[52] & 0xFF);
        if (key == null || (key.end != KeyScheme.PERMANENT && time > key.end)) {
            errors++;
            return frame(0x0A, 0x0B, 0x01, 0x00, 0x00);
        }
        s.plek = key.plek;
        lockTime = time;
        return frame(0x0A, 0x0B, 0x01, 0x01, 0x01);
    }

    /** An authenticated operation (decrypted class, command, payload); answers with one encrypted frame. */
    private byte[] operation(Session s, int cls, int cmd, byte[] p) {
        switch (cls << 8 | cmd) {
            case 0x0C01: { // latch (1) / unlatch (0)
                latched = p[0] == 1;
                if (latched) {
                    latches++;
                } else {
                    unlatches++;
                }
                battery = Math.max(battery - 1, 0);
                return encrypted(s, 0x0C, 0x03, latched ? 1 : 0,
                        (int) (lockTime >> 24), (int) (lockTime >> 16), (int) (lockTime >> 8), (int) lockTime, 0,
                        battery, latches >> 8, latches, unlatches >> 8, unlatches, errors >> 8, errors);
            }
            case 0x0105: // get setup
                return encrypted(s, 0x01, 0x06, concat(new int[]{0}, setup));
            case 0x0104: // set setup
                for (int i = 0; i < setup.length; i++) {
                    setup[i] = p[i] & 0xFF;
                }
                return encrypted(s, 0x01, 0x06, concat(new int[]{0}, setup));
            case 0x0107: // calibrate: 0 automatic, 1 at the current position
                calibrated = true;
                return encrypted(s, 0x01, 0x08, p[0]);
            case 0x0703: // Z-Wave inclusion
                zWaveEnrolled = p[0] == 1;
                return encrypted(s, 0x07, 0x04, p[0]);
            case 0x030B: // remote key reset: forgets its SLEK, back to inclusion mode
                slek = null;
                inclusionMode = true;
                pins.clear();
                schedules.clear();
                return encrypted(s, 0x03, 0x0C, 0x00);
            case 0x0311:
                return encrypted(s, 0x03, 0x11, designId);
            case 0x0202: { // PIN slot
                int[] pin = pins.containsKey(p[0] & 0xFF) ? pins.get(p[0] & 0xFF) : new int[8];
                return encrypted(s, 0x02, 0x03, concat(new int[]{p[0] & 0xFF}, pin));
            }
            case 0x1001: // keypad approval [1, pin...]
                keypadPin = digits(p, 1);
                return encrypted(s, 0x10, 0x02, 0x01);
            case 0x1003: // key fob approval [1, slot, pin...]
                pins.put(p[1] & 0xFF, digits(p, 2));
                return encrypted(s, 0x10, 0x04, 0x01);
            case 0x050A: // time zone and DST
                timeZoneDst = toInts(Arrays.copyOf(p, 9));
                return encrypted(s, 0x05, 0x0C, 0x00);
            case 0x0F03: // schedule [id, y, m, d, wd, dur type, min, dur 2, ..., pin offset (14), pin (15..)]
                schedules.put(p[0] & 0xFF, toInts(Arrays.copyOf(p, 15)));
                pins.put(p[14] & 0xFF, digits(p, 15));
                return encrypted(s, 0x0F, 0x05, p[0] & 0xFF);
            case 0x0F06:
                schedules.remove(p[0] & 0xFF);
                return encrypted(s, 0x0F, 0x07, p[0] & 0xFF);
            case 0x0109:
                store(universalV1, p);
                return encrypted(s, 0x01, 0x0B, universalV1);
            case 0x010A:
                return encrypted(s, 0x01, 0x0B, universalV1);
            case 0x1105:
                store(universalV2, p);
                return encrypted(s, 0x11, 0x07, universalV2);
            case 0x1106:
                return encrypted(s, 0x11, 0x07, universalV2);
            default:
                return new byte[]{0x15};
        }
    }

    private byte[] intro() {
        byte[] versions = (fwRF + "|" + fwMCU).getBytes(StandardCharsets.US_ASCII);
        return frame(0x03, 0x0A, concat(new byte[]{(byte) designId, (byte) (zWaveEnrolled ? 1 : 0)}, versions));
    }

    // ------------------------------------------------------------------ adverts

    /**
     * The scan record as a phone reports it: advert and scan response (flags, manufacturer data C8 01 version 01
     * [meta, 16 B trailer], complete local name), zero padded to 62 bytes.
     */
    byte[] advertisement() {
        int meta = (slek == null ? (inclusionMode ? 0x01 : 0) : 0x02) | (zWaveEnrolled ? 0x10 : 0)
                | (slek != null ? 0x80 : 0);
        byte[] trailer = new byte[16];
        trailer[1] = (byte) (latched ? 1 : 0);
        trailer[2] = (byte) battery;
        if (slek == null) {
            trailer[3] = (byte) designId;
        } else {
            trailer[0] = 0x01;
            trailer[3] = (byte) (0x10 | (calibrated ? 0x20 : 0) | (zWaveEnrolled ? 0x01 : 0));
            trailer[5] = (byte) (latches >> 8);
            trailer[6] = (byte) latches;
            trailer[7] = (byte) (unlatches >> 8);
            trailer[8] = (byte) unlatches;
            trailer[9] = (byte) (latches + unlatches);
            trailer[10] = 16;
            trailer[11] = (byte) (universalV2[0] & 0x3F);
            trailer = aesCbc(Cipher.ENCRYPT_MODE, KeyScheme.advertisingKey(slek), trailer);
        }
        byte[] name = name().getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
        out.write(new byte[]{21, (byte) 0xFF, (byte) 0xC8, 0x01, 0x01, (byte) meta}, 0, 6);
        out.write(trailer, 0, 16);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return Arrays.copyOf(out.toByteArray(), 62);
    }

    String name() {
        return "lock-" + mac.substring(9).replace(":", "");
    }

    // ------------------------------------------------------------------ helpers

    private byte[] encrypted(Session s, int cls, int cmd, int... payload) {
        byte[] plain = new byte[Math.max(16, (payload.length + 2 + 15) / 16 * 16)];
        plain[0] = (byte) cls;
        plain[1] = (byte) cmd;
        for (int i = 0; i < payload.length; i++) {
            plain[i + 2] = (byte) payload[i];
        }
        return frame(0x0A, 0x01, concat(new byte[]{0}, aesCbc(Cipher.ENCRYPT_MODE, s.sessionKey, plain)));
    }

    private static byte[] frame(int cls, int cmd, int... payload) {
        byte[] p = new byte[payload.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = (byte) payload[i];
        }
        return frame(cls, cmd, p);
    }

    /** 01 L class cmd payload X, L = payload length + 3, X = 0xFF XOR bytes 1..L. */
    private static byte[] frame(int cls, int cmd, byte[] payload) {
        byte[] f = new byte[payload.length + 5];
        f[0] = 0x01;
        f[1] = (byte) (payload.length + 3);
        f[2] = (byte) cls;
        f[3] = (byte) cmd;
        System.arraycopy(payload, 0, f, 4, payload.length);
        int x = 0xFF;
        for (int i = 1; i < f.length - 1; i++) {
            x ^= f[i] & 0xFF;
        }
        f[f.length - 1] = (byte) x;
        return f;
    }

    private static void store(int[] settings, byte[] p) {
        for (int i = 0; i < settings.length; i++) {
            settings[i] = i < p.length ? p[i] & 0xFF : 0;
        }
    }

    /** Up to 8 PIN digits from index 'from'. */
    private static int[] digits(byte[] p, int from) {
        return toInts(Arrays.copyOfRange(p, from, Math.min(from + 8, p.length)));
    }

    private static int[] toInts(byte[] b) {
        int[] r = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[i] & 0xFF;
        }
        return r;
    }

    private static int[] concat(int[] a, int[] b) {
        int[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] aesCbc(int mode, byte[] key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
