package com.prirevel.mwm_service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MWMPacket's framing against the lock protocol: 01 L class cmd payload X, with
 * X = 0xFF XOR bytes[1..L]; encrypted frames are 01 L 0A 01 00 C X, C = AES/CBC/NoPadding with the
 * session key and a zero IV over [class, cmd, payload] padded to 16 bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class MWMPacketTest {

    private static final int[] SESSION_KEY = {
            0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77,
            0x88, 0x99, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF};

    @Test
    public void plainFrameIsBuiltAndReadBack() {
        // The nonce request of the handshake: 01 04 0A 04 00 F5.
        assertArrayEquals(new int[]{0x01, 0x04, 0x0A, 0x04, 0x00, 0xF5},
                new MWMPacket(0x0A, 0x04, 0).getPacketIntArray());

        int[] setup = {1, 27, 0, 3, 30, 0, 1, 0, 0};
        int[] frame = new MWMPacket(0x01, 0x04, setup).getPacketIntArray();
        assertEquals(setup.length + 5, frame.length);
        assertEquals(setup.length + 3, frame[1]);
        int xor = 0xFF;
        for (int i = 1; i <= frame[1]; i++) {
            xor ^= frame[i];
        }
        assertEquals(xor, frame[frame.length - 1]);

        MWMPacket read = new MWMPacket(frame);
        assertEquals(0x01, read.getCommandClass());
        assertEquals(0x04, read.getCommand());
        assertArrayEquals(setup, read.getPayLoad());
    }

    @Test
    public void encryptedFrameIsBuiltAndDecryptedBack() throws Exception {
        MWMPacket unlatch = new MWMPacket(0x0C, 0x01, 0);
        unlatch.setCurrentEncryptionkey(SESSION_KEY);
        int[] frame = unlatch.getEncryptedPacketIntArray();

        assertEquals(22, frame.length);
        assertArrayEquals(new int[]{0x01, 20, 0x0A, 0x01, 0x00}, Arrays.copyOf(frame, 5));
        byte[] plain = new byte[16];
        plain[0] = 0x0C;
        plain[1] = 0x01;
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(MWMHandler.Util.intArrayToByteArray(SESSION_KEY), "AES"),
                new IvParameterSpec(new byte[16]));
        assertArrayEquals(MWMHandler.Util.byteArrayTointArray(aes.doFinal(plain)),
                Arrays.copyOfRange(frame, 5, 21));

        // Read back as MWMHandler does: parse the outer frame (checks X), drop the 00 byte,
        // decrypt the rest.
        MWMPacket outer = new MWMPacket(frame);
        assertEquals(0x0A, outer.getCommandClass());
        int[] cipherText = Arrays.copyOfRange(outer.getPayLoad(), 1, outer.getPacketLength() - 3);
        MWMPacket inner = new MWMPacket(cipherText, SESSION_KEY);
        assertEquals(0x0C, inner.getCommandClass());
        assertEquals(0x01, inner.getCommand());
        assertArrayEquals(new int[14], inner.getPayLoad());
    }

    @Test
    public void frameWithBadXorIsRefused() {
        // The challenge reply 01 04 0A 07 01 F7 with its last byte off by one.
        MWMPacket refused = new MWMPacket(new int[]{0x01, 0x04, 0x0A, 0x07, 0x01, 0xF6});
        assertEquals(0, refused.getPacketLength());
        assertEquals(0, refused.getCommandClass());
        assertNull(refused.getPayLoad());
    }
}
