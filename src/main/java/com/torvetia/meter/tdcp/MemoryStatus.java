/*
 * Reports device RAM, this process's memory and file-system space, each returned in a plain result
 * object whose byte counts are divided by a unit the caller chooses. Total RAM comes from the
 * first line of /proc/meminfo. Available RAM comes from the ActivityManager obtained at
 * construction. Disk figures come from StatFs on a path, which defaults to the data directory. The
 * private calc methods fill a result in bytes and the public getters then divide, so used is
 * derived before any rounding. File, StatFs and process-memory failures are logged and leave those
 * values at zero.
 */
package com.torvetia.meter.tdcp;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.ExceptionUtil;

public class MemoryStatus {
    private static final String LOG_TAG = "NMS:MemoryStatus";
    private final NormalizedUnits normalizedUnits;
    private ActivityManager mActivityManager;
    /**
     * Captures the first run of digits that follows a non-digit, so a line such as "MemTotal:
     * 3882584 kB" yields 3882584.
     */
    private static final Pattern sPattern = Pattern.compile("\\D(\\d+)");

    public MemoryStatus(final Context context) {
        normalizedUnits = NormalizedUnits.getInstance();
        // Shared by calcRamUsage and calcAppUsedMemory; if it is null, the failure is only logged
        // and construction still completes.
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if ( mActivityManager == null )
        {
            Objects.requireNonNull(ExceptionUtil.getInstance());
            FDL.fatal(LOG_TAG, "Exception", new Exception());
        }
    }

    /**
     * units must be nonzero, because long division by zero throws ArithmeticException; division
     * truncates, e.g. a total of 3975766016 bytes with units of 1048576 gives 3791.
     */
    public RamInfo getRamUsage(long units) {
        // Values are calculated in normalizedUnits.Bytes sized frames
        RamInfo info = new RamInfo();
        calcRamUsage(info);
        info.total /= units;
        info.available /= units;
        // used was computed in bytes before dividing, so after truncation it need not equal total
        // minus available, e.g. 2, 1, 1 bytes divided by 2 give 1, 0, 0.
        info.used /= units;
        // Overwrites the zero that calcRamUsage stored; this is the only place the process figure
        // is set.
        info.appUsedNMM = calcAppUsedMemory() / units;

        return info;
    }

    public RamInfo getRamUsage() {
        return getRamUsage(normalizedUnits.Bytes);
    }

    /**
     * Uses the same truncating division as getRamUsage; if StatFs fails, all three fields stay 0
     * and dividing keeps them 0.
     */
    public MemInfo getDiskUsage(long units, String path) {
        // Values are calculated in normalizedUnits.Bytes sized frames
        MemInfo info = new MemInfo();
        calcDiskUsage(path, info);
        info.total /= units;
        info.available /= units;
        info.used /= units;
        return info;
    }

    public MemInfo getDiskUsage(long units) {
        return getDiskUsage(units, Environment.getDataDirectory().getPath());
    }

    public MemInfo getDiskUsage(String path) {
        return getDiskUsage(normalizedUnits.Bytes, path);
    }

    public MemInfo getDiskUsage() {
        return getDiskUsage(normalizedUnits.Bytes);
    }

    private void calcRamUsage(RamInfo info) {

        // Only the first line of the file is read; its number is in kB and is scaled to bytes by
        // readNumberFromLine.
        long total = calcTotal("/proc/meminfo");

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        mActivityManager.getMemoryInfo(memoryInfo);

        info.total = total;
        info.available = memoryInfo.availMem;
        // Derived rather than read, so it counts everything not reported as available.
        info.used = info.total - info.available;

        info.appUsedNMM = 0;
    }

    private long calcTotal(String path) {
        long totalMem = 0;

        BufferedReader localBufferedReader = null;
        try {
            localBufferedReader= new BufferedReader(new FileReader(path));
            totalMem = readNumberFromLine(localBufferedReader.readLine());

        } catch (FileNotFoundException e) {
            FDL.w(LOG_TAG, path);
        } catch (IOException e) {
            FDL.w(LOG_TAG, path, e);
        } finally {
            // Closes the reader whether reading succeeded or failed; a close error is only logged
            // and the total already read is still returned.
            if (localBufferedReader != null) {
                try {
                    localBufferedReader.close();
                } catch ( final IOException e ) {
                    Objects.requireNonNull(ExceptionUtil.getInstance());
                    FDL.w(LOG_TAG, "Exception", e);
                }
            }
        }

        return totalMem;
    }

    /**
     * Returns 0 when no digit run follows a non-digit; otherwise it multiplies by 1024, e.g.
     * 3882584 becomes 3975766016 bytes.
     */
    private long readNumberFromLine(String line) {
        long found = 0;
        Matcher localMatcher = sPattern.matcher(line);
        if (localMatcher.find()) {
            found = Long.parseLong(localMatcher.group(1));
            found *= normalizedUnits.KB;
        }
        return found;
    }

    private void calcDiskUsage(String path, MemInfo mi) {
        try {
            StatFs stat = new StatFs(path);
            // Each factor is cast to long before multiplying so large volumes do not overflow int,
            // e.g. 1,000,000 blocks of 4096 bytes is 4,096,000,000.
            mi.total = (long) stat.getBlockCount() * (long) stat.getBlockSize();
            mi.available = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
            mi.used = mi.total - mi.available;
        } catch (final Exception e) {
            Objects.requireNonNull(ExceptionUtil.getInstance());
            FDL.e(LOG_TAG, "Exception", e);
        }
    }

    private long calcAppUsedMemory() {
        //calc used memory here by this application.
        long totalMemoryUsed = 0;
        // getProcessMemoryInfo takes an array of pids; only this process's pid is passed, so only
        // element 0 is read.
        int[] mPids = new int[1];
        mPids[0] = android.os.Process.myPid();
        try {
            Debug.MemoryInfo[] memoryInfoArray = mActivityManager.getProcessMemoryInfo(mPids);
            if (memoryInfoArray != null && memoryInfoArray.length > 0) {
                Debug.MemoryInfo memoryInfo = memoryInfoArray[0];
                // The PSS fields are in kB; they are summed here and scaled to bytes on return,
                // e.g. 20000 + 15000 + 5000 kB gives 40960000 bytes.
                totalMemoryUsed = memoryInfo.dalvikPss +
                        memoryInfo.nativePss +
                        memoryInfo.otherPss;
            }

        } catch ( final Exception e ) {
            Objects.requireNonNull(ExceptionUtil.getInstance());
            FDL.e(LOG_TAG, "Exception", e);
        }
        return totalMemoryUsed * normalizedUnits.KB;
    }

    public static final class RamInfo extends MemInfo {
        public long appUsedNMM;
    }

    /**
     * Fields start at 0, which is what callers see when a calculation fails.
     */
    public static class MemInfo {
        public long total = 0;
        public long available = 0;
        public long used = 0;
    }

}
