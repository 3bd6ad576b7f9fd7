package nielsen.metersdk.utilities;

import android.util.Pair;

import java.util.Arrays;

/**
 * Base64 with the standard alphabet ('+' and '/') and padding, without line breaks.
 */
public class Base64 {
    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Encodes the first length bytes of data.
     */
    public static String encode(byte[] data, int length) {
        return encode(Arrays.copyOf(data, length));
    }

    /**
     * Encodes src[srcOff, srcOff + srcLen) into dst from dstOff, as many bytes as fit in dstLen
     * characters. Returns (bytes read, characters written); a srcLen of 0 or less (end of input)
     * reads and writes nothing.
     */
    public static Pair<Integer, Integer> encode(byte[] src, int srcOff, int srcLen, byte[] dst, int dstOff, int dstLen) {
        int length = Math.min(srcLen, dstLen / 4 * 3);
        if (length <= 0) {
            return new Pair<>(Math.min(srcLen, 0), 0);
        }
        byte[] encoded = java.util.Base64.getEncoder().encode(Arrays.copyOfRange(src, srcOff, srcOff + length));
        System.arraycopy(encoded, 0, dst, dstOff, encoded.length);
        return new Pair<>(length, encoded.length);
    }

    /**
     * Returns null when data is null or not Base64.
     */
    public static byte[] decode(String data) {
        if (data == null) {
            return null;
        }
        try {
            return java.util.Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
