package nielsen.metersdk.localvpn.util;

public class ByteUtils {
    private static final ByteUtils instance = new ByteUtils();

    public static ByteUtils getInstance() {
        return instance;
    }

    /**
     * The one empty array handed out for zero-length requests; it is never pooled.
     */
    public final byte[] ZERO_BYTE_ARRAY = new byte[0];
}
