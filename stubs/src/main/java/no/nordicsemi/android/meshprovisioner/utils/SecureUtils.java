/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Holds the one mesh security function the gateway uses: k3, which derives the 64-bit network id
 * from a network key (Mesh Profile specification), built on AES-CMAC (RFC 4493).
 */
package no.nordicsemi.android.meshprovisioner.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class SecureUtils {

    private static final int BLOCK_SIZE = 16;
    /** Constant Rb of RFC 4493 for the 128-bit block size. */
    private static final byte RB = (byte) 0x87;
    private static final byte[] K3_SALT_TEXT = "smk3".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] K3_ID64 = "id64".getBytes(StandardCharsets.US_ASCII);

    private SecureUtils() {
    }

    /**
     * The mesh k3 function: salt = s1("smk3"), T = AES-CMAC(salt, N), and the result is
     * AES-CMAC(T, "id64" || 0x01) mod 2^64, i.e. the last 8 of its 16 octets.
     *
     * @param n the 16-octet network key
     * @return the 8-octet network id
     */
    public static byte[] calculateK3(final byte[] n) {
        final byte[] salt = aesCmac(new byte[BLOCK_SIZE], K3_SALT_TEXT);
        final byte[] t = aesCmac(salt, n);
        final byte[] p = Arrays.copyOf(K3_ID64, K3_ID64.length + 1);
        p[K3_ID64.length] = 0x01;
        final byte[] mac = aesCmac(t, p);
        return Arrays.copyOfRange(mac, BLOCK_SIZE - 8, BLOCK_SIZE);
    }

    /**
     * AES-CMAC of RFC 4493 with a 128-bit key over a message of any length.
     */
    private static byte[] aesCmac(final byte[] key, final byte[] message) {
        try {
            final Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));

            // Subkeys K1 and K2 from L = AES(K, 0^128).
            final byte[] l = aes.doFinal(new byte[BLOCK_SIZE]);
            final byte[] k1 = shiftLeftXorRb(l);
            final byte[] k2 = shiftLeftXorRb(k1);

            int blocks = (message.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
            final boolean complete;
            if (blocks == 0) {
                blocks = 1;
                complete = false;
            } else {
                complete = message.length % BLOCK_SIZE == 0;
            }

            // The last block is XORed with K1 when complete, otherwise padded with 10* and XORed
            // with K2.
            final int lastOffset = (blocks - 1) * BLOCK_SIZE;
            final byte[] last = new byte[BLOCK_SIZE];
            if (complete) {
                for (int i = 0; i < BLOCK_SIZE; i++) {
                    last[i] = (byte) (message[lastOffset + i] ^ k1[i]);
                }
            } else {
                final int rest = message.length - lastOffset;
                System.arraycopy(message, lastOffset, last, 0, rest);
                last[rest] = (byte) 0x80;
                for (int i = 0; i < BLOCK_SIZE; i++) {
                    last[i] ^= k2[i];
                }
            }

            byte[] x = new byte[BLOCK_SIZE];
            final byte[] y = new byte[BLOCK_SIZE];
            for (int b = 0; b < blocks - 1; b++) {
                for (int i = 0; i < BLOCK_SIZE; i++) {
                    y[i] = (byte) (x[i] ^ message[b * BLOCK_SIZE + i]);
                }
                x = aes.doFinal(y);
            }
            for (int i = 0; i < BLOCK_SIZE; i++) {
                y[i] = (byte) (x[i] ^ last[i]);
            }
            return aes.doFinal(y);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-CMAC failed", e);
        }
    }

    /** One subkey step of RFC 4493: shift left by one bit, XOR Rb when the top bit was set. */
    private static byte[] shiftLeftXorRb(final byte[] in) {
        final byte[] out = new byte[BLOCK_SIZE];
        for (int i = 0; i < BLOCK_SIZE; i++) {
            final int next = i + 1 < BLOCK_SIZE ? (in[i + 1] & 0xFF) >>> 7 : 0;
            out[i] = (byte) ((in[i] << 1) | next);
        }
        if ((in[0] & 0x80) != 0) {
            out[BLOCK_SIZE - 1] ^= RB;
        }
        return out;
    }
}
