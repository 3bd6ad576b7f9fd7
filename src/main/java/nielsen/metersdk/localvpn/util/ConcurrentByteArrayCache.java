package nielsen.metersdk.localvpn.util;

/**
 * The byte array pool shared by the session threads: ByteArrayCache with every get and release
 * made under one lock.
 */
public class ConcurrentByteArrayCache extends ByteArrayCache {
    private static final ConcurrentByteArrayCache instance = new ConcurrentByteArrayCache();

    public static ConcurrentByteArrayCache getInstance() {
        return instance;
    }

    /**
     * This pool, for callers that hand it on as a plain ByteArrayCache.
     */
    public final ByteArrayCache BYTE_ARRAY_CACHE = this;

    @Override
    public synchronized byte[] get(int size, String whereFrom) {
        return super.get(size, whereFrom);
    }

    @Override
    public synchronized void release(byte[] bytes, String whereFrom) {
        super.release(bytes, whereFrom);
    }
}
