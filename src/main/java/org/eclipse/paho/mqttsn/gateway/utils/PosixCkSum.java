package org.eclipse.paho.mqttsn.gateway.utils;

/**
 * The checksum of the POSIX {@code cksum} utility: a CRC-32 with polynomial 0x04C11DB7, fed most
 * significant bit first from an initial value of 0, over the data and then over the data length
 * (least significant byte first, only as many bytes as the length needs), complemented at the end.
 * For example "123456789" gives 930766865 and no data at all gives 4294967295.
 */
public class PosixCkSum {

    private static final int POLYNOMIAL = 0x04C11DB7;

    private static final int[] TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int c = i << 24;
            for (int bit = 0; bit < 8; bit++) {
                c = (c & 0x80000000) != 0 ? (c << 1) ^ POLYNOMIAL : c << 1;
            }
            TABLE[i] = c;
        }
    }

    private int crc = 0;

    private long length = 0;

    public void update(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            crc = step(crc, b[i]);
        }
        length += len;
    }

    /**
     * Mixes the length into a copy of the running CRC, so more data may still be fed afterwards and
     * each call answers for all the data fed so far.
     * @return the 32-bit checksum, 0 to 4294967295
     */
    public long getValue() {
        int c = crc;
        for (long n = length; n != 0; n >>>= 8) {
            c = step(c, (byte) n);
        }
        return ~c & 0xFFFFFFFFL;
    }

    private static int step(int c, byte b) {
        return (c << 8) ^ TABLE[((c >>> 24) ^ b) & 0xFF];
    }
}
