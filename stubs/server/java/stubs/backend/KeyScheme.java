/*
 * Stand-in for the app's backend: the key material scheme shared by the stand-in server (which
 * issues keys) and the stand-in lock (which checks them). It is this project's own small scheme;
 * the app never sees inside a payload, it only forwards it.
 *
 * For every key the server issues for a lock:
 *   PLEK          = 16 random bytes, kept per key (the app XORs it with the lock's nonce to get
 *                   the session key).
 *   payload       = AES-128/ECB/NoPadding with the lock's SLEK over these 48 bytes:
 *                   [PLEK 16 B][start epoch s 4 B BE][end epoch s 4 B BE, 0xFFFFFFFF = permanent]
 *                   [permissions 1 B][7 zero bytes][ASCII "STANDIN-LOCK-KEY" 16 B]
 *   advertisingkey = first 16 bytes of SHA-256(SLEK), the AES key for the lock's advertisements.
 * In the key list JSON, PLEK, payload and advertisingkey are base64 (java.util.Base64 basic
 * encoder, same alphabet as android.util.Base64 DEFAULT).
 */
package stubs.backend;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class KeyScheme {

    public static final byte[] MAGIC = "STANDIN-LOCK-KEY".getBytes(StandardCharsets.US_ASCII);
    /** End value in the payload for a key without an end. */
    public static final long PERMANENT = 0xFFFFFFFFL;
    public static final int PAYLOAD_SIZE = 48;

    private KeyScheme() {
    }

    /** The fields sealed inside a payload. */
    public static final class Payload {
        public final byte[] plek;
        public final long start;
        public final long end;
        public final int permissions;

        Payload(byte[] plek, long start, long end, int permissions) {
            this.plek = plek;
            this.start = start;
            this.end = end;
            this.permissions = permissions;
        }
    }

    public static byte[] makePayload(byte[] slek, byte[] plek, long start, long end, int perms) {
        ByteBuffer plain = ByteBuffer.allocate(PAYLOAD_SIZE);
        plain.put(plek, 0, 16);
        plain.putInt((int) start);
        plain.putInt((int) end);
        plain.put((byte) perms);
        plain.put(new byte[7]);
        plain.put(MAGIC);
        return aes(Cipher.ENCRYPT_MODE, slek, plain.array());
    }

    /** Returns null when the payload was not sealed with this SLEK (magic does not match). */
    public static Payload openPayload(byte[] slek, byte[] payload) {
        if (payload == null || payload.length != PAYLOAD_SIZE) {
            return null;
        }
        byte[] plain = aes(Cipher.DECRYPT_MODE, slek, payload);
        if (!Arrays.equals(MAGIC, Arrays.copyOfRange(plain, 32, 48))) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(plain);
        byte[] plek = new byte[16];
        b.get(plek);
        long start = b.getInt() & 0xFFFFFFFFL;
        long end = b.getInt() & 0xFFFFFFFFL;
        int perms = b.get() & 0xFF;
        return new Payload(plek, start, end, perms);
    }

    public static byte[] advertisingKey(byte[] slek) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(slek);
            return Arrays.copyOf(h, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
