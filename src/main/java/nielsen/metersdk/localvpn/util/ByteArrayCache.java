/*
 * Recycles byte arrays in size classes of 32, 100, 12000 and 70000 bytes, plus a separate pool of
 * 16-byte arrays reached only through get16 and release16. get rounds a request up to the smallest
 * class that fits, then pops a stored array from that class's stack or allocates a new one.
 * release zeroes an array and pushes it back only when its length equals a class size exactly; any
 * other length is dropped. Each stack is a fixed array whose top index is its total counter.
 */
package nielsen.metersdk.localvpn.util;

import android.util.Log;

import java.util.Objects;

import nielsen.metersdk.localvpn.util.ByteUtils;
import nielsen.metersdk.localvpn.util.CommonSeps;
import nielsen.metersdk.localvpn.util.ThreadCache;

public class ByteArrayCache
{
    private final String TAG = "CRO:ByteArrayCache";
    private final ByteUtils byteUtils = ByteUtils.getInstance();
    /**
     * Each total is both the number of stored arrays and the index of the top one; pushes
     * pre-increment, so slot 0 stays empty and stored arrays sit at indices 1 to total.
     */
    private int total16 = 0;
    private int total32 = 0;
    private int total100 = 0;
    private int total12000 = 0;
    private int total70000 = 0;

    /**
     * The array returned by get has the class length, which can exceed the request, so callers
     * must track their own data length; get(40, ...) returns a 100-byte array.
     */
    private final int MAX_16 = 16;
    private final int MAX_32 = 32;
    private final int MAX_100 = 100;
    private final int MAX_12000 = 12000; // 10000+2000
    private final int MAX_70000 = 70000;

    private final String NEW_BYTE_WITH_MAX = "new byte[] with MAX/";
    private final String NEW_16 = NEW_BYTE_WITH_MAX + MAX_16 + CommonSeps.getInstance().SPACE_STRING;
    private final String NEW_32 = NEW_BYTE_WITH_MAX + MAX_32 + CommonSeps.getInstance().SPACE_STRING;
    private final String NEW_100 = NEW_BYTE_WITH_MAX + MAX_100 + CommonSeps.getInstance().SPACE_STRING;
    private final String NEW_12000 = NEW_BYTE_WITH_MAX + MAX_12000 + CommonSeps.getInstance().SPACE_STRING;
    private final String NEW_70000 = NEW_BYTE_WITH_MAX + MAX_70000 + CommonSeps.getInstance().SPACE_STRING;

    private final String CACHE_WAS_TO_SMALL = "Cache is to small for cache of size: ";
    private final String CACHE_WAS_TO_SMALL_MAX_32 = CACHE_WAS_TO_SMALL + MAX_32 + CommonSeps.getInstance().SPACE_STRING;
    private final String CACHE_WAS_TO_SMALL_MAX_100 = CACHE_WAS_TO_SMALL + MAX_100 + CommonSeps.getInstance().SPACE_STRING;
    private final String CACHE_WAS_TO_SMALL_MAX_12000 = CACHE_WAS_TO_SMALL + MAX_12000 + CommonSeps.getInstance().SPACE_STRING;
    private final String CACHE_WAS_TO_SMALL_MAX_70000 = CACHE_WAS_TO_SMALL + MAX_70000 + CommonSeps.getInstance().SPACE_STRING;


    /**
     * Each stack has 32 slots, but the full check total >= 31 plus the empty slot 0 caps a pool at
     * 31 arrays: at total 30 a release stores at index 31, and the next release logs a warning and
     * drops the array.
     */
    private final int TOTAL_16 = 32;
    private final int TOTAL_32 = 32;
    private final int TOTAL_100 = 32;
    private final int TOTAL_12000 = 32;
    private final int TOTAL_70000 = 32;

    private final byte[][] byteArrays16 = new byte[TOTAL_16][];
    private final byte[][] byteArrays32 = new byte[TOTAL_32][];
    private final byte[][] byteArrays100 = new byte[TOTAL_100][];
    private final byte[][] byteArrays12000 = new byte[TOTAL_12000][];
    private final byte[][] byteArrays70000 = new byte[TOTAL_70000][];

    /**
     * No null or length check here: clear reads the length, and get16 later hands out whatever was
     * stored, so only non-null 16-byte arrays belong here.
     */
    public void release16(byte[] bytes)
    {
        if (total16 >= TOTAL_16 - 1)
        {
            Log.w(TAG, CACHE_WAS_TO_SMALL + MAX_16);
            return;
        }
        clear(bytes);

        byteArrays16[++total16] = bytes;
    }

    public void release2(byte[] bytes, String whereFrom)
    {
    }

    public void release(byte[] bytes, String whereFrom)
    {
        // Skipping the shared ZERO_BYTE_ARRAY by identity keeps the empty array that get returns
        // for size 0 out of every pool.
        if ((bytes != null) && (bytes != byteUtils.ZERO_BYTE_ARRAY))
        {
            if (bytes.length == MAX_32)
            {
                if (total32 >= TOTAL_32 - 1)
                {
                    Log.w(TAG, CACHE_WAS_TO_SMALL_MAX_32 + whereFrom);
                    return;
                }

                // Zeroing before storing keeps the rule that every array from get or get16 starts
                // all zero, just like a newly allocated one.
                clear(bytes);

                byteArrays32[++total32] = bytes;
            }
            else if (bytes.length == MAX_100)
            {
                if (total100 >= TOTAL_100 - 1)
                {
                    Log.w(TAG, CACHE_WAS_TO_SMALL_MAX_100 + whereFrom);
                    return;
                }

                clear(bytes);

                byteArrays100[++total100] = bytes;
            }
            else if (bytes.length == MAX_12000)
            {
                if (total12000 >= TOTAL_12000 - 1)
                {
                    Log.w(TAG, CACHE_WAS_TO_SMALL_MAX_12000 + whereFrom);
                    return;
                }

                clear(bytes);

                byteArrays12000[++total12000] = bytes;
            }
            else if (bytes.length == MAX_70000)
            {
                if (total70000 >= TOTAL_70000 - 1)
                {
                    Log.w(TAG, CACHE_WAS_TO_SMALL_MAX_70000 + whereFrom);
                    return;
                }

                clear(bytes);

                byteArrays70000[++total70000] = bytes;
            }
        }

    }

    /**
     * Allocates exactly size bytes and touches no pool.
     */
    public byte[] getNotCachedYet(int size, String whereFrom)
    {
        return new byte[size];
    }

    public byte[] getNotCachedYet2(int size, String whereFrom)
    {
        return new byte[size];
    }

    /**
     * size is ignored; the result is always 16 bytes, popped from its stack while total16 is above
     * zero, otherwise newly allocated with a debug log.
     */
    public byte[] get16(int size, String whereFrom)
    {
        byte[] availableArray = null;

        if (total16 > 0)
        {
            availableArray = byteArrays16[total16];
            byteArrays16[total16] = null;

            --total16;
        }
        else
        {
            Log.d(TAG, NEW_16);
            availableArray = new byte[MAX_16];
        }

        return availableArray;
    }

    public byte[] get(int size, String whereFrom)
    {
        byte[] availableArray = null;
        // Zero returns the shared empty array rather than a new one.
        if (size == 0)
        {
            availableArray = byteUtils.ZERO_BYTE_ARRAY;
        }
        else if (size <= MAX_32)
        {
            if (total32 > 0)
            {
                // Nulling the slot after taking the top entry leaves no reference in the stack
                // above the counter.
                availableArray = byteArrays32[total32];
                byteArrays32[total32] = null;
                --total32;
            }
            else
            {
                availableArray = new byte[MAX_32];
            }
        }
        else if (size <= MAX_100)
        {
            if (total100 > 0)
            {
                availableArray = byteArrays100[total100];
                byteArrays100[total100] = null;
                --total100;
            }
            else
            {
                availableArray = new byte[MAX_100];
            }
        }

        else if (size <= MAX_12000)
        {
            if (total12000 > 0)
            {
                availableArray = byteArrays12000[total12000];
                byteArrays12000[total12000] = null;
                --total12000;
            }
            else
            {
                availableArray = new byte[MAX_12000];
            }
        }
        else if (size <= MAX_70000)
        {
            if (total70000 > 0)
            {
                availableArray = byteArrays70000[total70000];
                byteArrays70000[total70000] = null;
                --total70000;
            }
            else
            {
                availableArray = new byte[MAX_70000];
            }
        }
        else
        {
            // Above 70000 there is no pool: the array is exactly size bytes, and because that
            // length matches no class, release will not keep it.
            Log.d(TAG, whereFrom + size);
            availableArray = new byte[size];
        }

        // saves potential bugs
        if (availableArray == null)
        {
            availableArray = new byte[size];
            Log.e(TAG, whereFrom + size);
        }

        return availableArray;
    }

    private void clear(byte[] bytes)
    {
        int length = bytes.length;
        for (int count = 0; count < length; ++count)
            bytes[count] = 0;
    }

    /**
     * Counts stored arrays across all five pools, not bytes.
     */
    public int size()
    {
        return total16 + total32 + total100 + total12000 + total70000;
    }

    private int logCounter;

    /**
     * The counter starts at 0 and is checked before it increments, so the first log comes on the
     * 5002nd call; it then resets to 0, increments to 1 and logs again 5000 calls later.
     */
    private void log()
    {
        if (logCounter > 5000)
        {
            logCounter = 0;
            Log.d(TAG, toString(ThreadCache.getInstance().getThreadSession().stringBuilder));
        }

        ++logCounter;
    }

    /**
     * Empties the caller's builder and reuses it, so its earlier contents are lost; the result is
     * the thread name and TAG, then total16, total32, total100, total12000 and total70000
     * separated by CommonSeps.SPACE_STRING.
     */
    public String toString(StringBuilder stringBuilder)
    {
        CommonSeps commonSeps = CommonSeps.getInstance();

        stringBuilder.delete(0, stringBuilder.length());
        stringBuilder.append(Thread.currentThread().getName());
        stringBuilder.append(commonSeps.COLON);
        stringBuilder.append(commonSeps.SPACE_STRING);
        stringBuilder.append(TAG);
        stringBuilder.append(commonSeps.COLON);
        stringBuilder.append(commonSeps.SPACE_STRING);
        stringBuilder.append(total16);
        stringBuilder.append(commonSeps.SPACE_STRING);
        stringBuilder.append(total32);
        stringBuilder.append(commonSeps.SPACE_STRING);
        stringBuilder.append(total100);
        stringBuilder.append(commonSeps.SPACE_STRING);
        stringBuilder.append(total12000);
        stringBuilder.append(commonSeps.SPACE_STRING);
        stringBuilder.append(total70000);

        return stringBuilder.toString();
    }
}
