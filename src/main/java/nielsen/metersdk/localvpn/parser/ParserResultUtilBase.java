package nielsen.metersdk.localvpn.parser;

/**
 * Internet checksums (RFC 1071) of long spans, for PacketUtil.
 */
public class ParserResultUtilBase {

    /**
     * The complemented checksum of the 16-bit big-endian words from pos up to the end offset end; an
     * odd last byte counts as the high half of a word. Only the low 16 bits are meaningful.
     */
    public int getChecksum(byte[] buffer, int pos, int end) {
        long sum = wordSum(buffer, pos, end);
        while (sum >> 16 > 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) ~sum;
    }

    /**
     * The unfolded word sum of the length bytes of a TCP segment at offset. The caller adds it to
     * sum, its pseudo-header sum so far, and folds and complements the total.
     */
    public int getTCPHeaderChecksum(int sum, byte[] buffer, int offset, int length) {
        return (int) wordSum(buffer, offset, offset + length);
    }

    private long wordSum(byte[] buffer, int pos, int end) {
        long sum = 0;
        for (; pos + 1 < end; pos += 2) {
            sum += ((buffer[pos] & 0xFF) << 8) | (buffer[pos + 1] & 0xFF);
        }
        if (pos < end) {
            sum += (buffer[pos] & 0xFF) << 8;
        }
        return sum;
    }
}
