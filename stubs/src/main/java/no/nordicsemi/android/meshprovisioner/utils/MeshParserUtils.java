/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Hex parsing, and the device UUID that carries a node's IMEI: the first 8 octets of the UUID
 * hold the IMEI in BCD, high nibble first, as the gateway reads it back from the mesh
 * provisioning service data (ExtendedBluetoothDevice.convertDeviceIMEI).
 */
package no.nordicsemi.android.meshprovisioner.utils;

import java.util.Locale;
import java.util.UUID;

public final class MeshParserUtils {

    /** An IMEI has 15 digits; they fill the first 15 nibbles of the device UUID. */
    private static final int IMEI_LENGTH = 15;

    private MeshParserUtils() {
    }

    /**
     * Parses a hex string, two digits an octet, either case, e.g. "0A1b" gives {0x0A, 0x1B}.
     *
     * @throws IllegalArgumentException when the length is odd or a character is not a hex digit
     */
    public static byte[] toByteArray(final String hex) {
        if (hex.length() % 2 != 0)
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        final byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            final int high = Character.digit(hex.charAt(2 * i), 16);
            final int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                throw new IllegalArgumentException("Not a hex string: " + hex);
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    /**
     * The device UUID of the node with this IMEI: octets 0..7 are the 15 IMEI digits in BCD, high
     * nibble first, the 16th nibble 0, and octets 8..15 are zero. For example "123456789012345"
     * gives "12345678-9012-3450-0000-000000000000". Characters '0' to '?' map to nibbles 0 to 15,
     * the reverse of the gateway's BCD reading, so an IMEI read from any service data maps back to
     * the same first 15 nibbles.
     *
     * @throws IllegalArgumentException when the IMEI is not 15 such characters
     */
    public static String uuidFromIMEI(final String imei) {
        if (imei == null || imei.length() != IMEI_LENGTH)
            throw new IllegalArgumentException("IMEI must have 15 digits: " + imei);
        long high = 0;
        for (int i = 0; i < IMEI_LENGTH; i++) {
            final int nibble = imei.charAt(i) - '0';
            if (nibble < 0 || nibble > 0x0F)
                throw new IllegalArgumentException("IMEI must have 15 digits: " + imei);
            high = (high << 4) | nibble;
        }
        // The 16th nibble pads the last octet; the reader drops it.
        high <<= 4;
        return new UUID(high, 0L).toString();
    }

    /**
     * True when both identify the same IMEI: each argument is either a device UUID (with or
     * without dashes, either case), whose first 15 nibbles are the IMEI, or a 15-character IMEI.
     * The padding nibble and the rest of a UUID are not compared. False when either is null or
     * neither form.
     */
    public static boolean uuidCompareByIMEI(final String uuid, final String imeiOrUuid) {
        final String a = imeiNibbles(uuid);
        final String b = imeiNibbles(imeiOrUuid);
        return a != null && a.equals(b);
    }

    /** The first 15 nibbles as lower-case hex digits, or null when the text is neither form. */
    private static String imeiNibbles(final String text) {
        if (text == null)
            return null;
        final StringBuilder nibbles = new StringBuilder(IMEI_LENGTH);
        if (text.length() == IMEI_LENGTH) {
            for (int i = 0; i < IMEI_LENGTH; i++) {
                final int nibble = text.charAt(i) - '0';
                if (nibble < 0 || nibble > 0x0F)
                    return null;
                nibbles.append(Character.forDigit(nibble, 16));
            }
            return nibbles.toString();
        }
        final String hex = text.replace("-", "");
        if (hex.length() != 32 || (text.length() != 32 && text.length() != 36))
            return null;
        for (int i = 0; i < hex.length(); i++) {
            if (Character.digit(hex.charAt(i), 16) < 0)
                return null;
        }
        return hex.substring(0, IMEI_LENGTH).toLowerCase(Locale.US);
    }
}
