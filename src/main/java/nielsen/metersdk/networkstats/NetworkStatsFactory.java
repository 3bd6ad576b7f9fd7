/*
 * Reads the kernel's cumulative network counters from files under /proc and turns them into usage
 * since the previous read, which is written to database tables. readNetworkStatsDetail maps each
 * line of the per-uid stats file to its header columns, resolves the uid to a package and label,
 * subtracts baselines kept in preferences, inserts a factory_adu row and saves the raw totals as
 * the next baselines. readDataUsageStats follows the same path per interface from iface_stat_fmt
 * into factory_data_usage, with baselines keyed by interface name alone. The static context and
 * package-to-label map are set by the constructor and shared by all instances, so an instance must
 * exist before any read or insert method runs.
 */
package nielsen.metersdk.networkstats;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import nielsen.metersdk.db.DbAdapter;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.localvpn.parser.Regex;
import nielsen.metersdk.localvpn.parser.RegexUtil;
import nielsen.metersdk.models.DataAppTxRx;
import nielsen.metersdk.models.DataUsageStats;
import nielsen.metersdk.utilities.CommonSeps;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.PackageManagerUtilBase;
import nielsen.metersdk.utilities.PackagerManagerUtilFactory;
import nielsen.metersdk.utilities.TimeUtils;

/**
 * Class for interacting with the TCP-UDP traffic statistics obtained from the kernel.
 * There are two sources of statistics - <code>/proc/net/xt_qtaguid/stats</code> and <code>/proc/net/xt_qtaguid/iface_stat_fmt</code>.
 * <p>
 * This class retrieves the above statistics from these files and stores the usage since the previous read in the database.
 * </p>
 */

public class NetworkStatsFactory {

    /**
     * Static map from launcher package name to display label, shared by every instance; the
     * constructor fills it only while it is null, and getAppnames replaces it whenever called.
     */
    public static HashMap<String, String> applicationList;
    /**
     * Marks entries that add up traffic over all uids; only the deprecated summary reader sets it.
     */
    public static final int UID_ALL = (-1);
    private static final String TAG = "NMS:NetworkStatsFactory";
    /**
     * Prefix that kernelToTag both tests for and prepends before handing a tag to Long.decode.
     */
    public static final String HEX_START = "0x";

    /**
     * These names serve three roles at once: header columns looked up in the per-uid stats file,
     * suffixes of preference baseline keys, and database column names, so renaming one changes all
     * three.
     */
    public static final String KEY_IDX = "idx";
    public static final String KEY_PACKAGE = "package_name";
    public static final String KEY_APPNAME = "app_name";
    public static final String KEY_TX_PACKETS = "tx_packets";
    public static final String KEY_TX_BYTES = "tx_bytes";
    public static final String KEY_RX_PACKETS = "rx_packets";
    public static final String KEY_RX_BYTES = "rx_bytes";

    /**
     * Per-protocol counters; the per-uid reader finds them by header name, while
     * readDataUsageStats takes them by fixed position in each line.
     */
    public static final String KEY_RX_UDP_BYTES = "rx_udp_bytes";
    public static final String KEY_RX_TCP_BYTES = "rx_tcp_bytes";
    public static final String KEY_RX_OTHER_BYTES = "rx_other_bytes";
    public static final String KEY_TX_UDP_BYTES = "tx_udp_bytes";
    public static final String KEY_TX_TCP_BYTES = "tx_tcp_bytes";
    public static final String KEY_TX_OTHER_BYTES = "tx_other_bytes";

    /**
     * Columns written only to the database, filled from the clock and TimeUtils at insert time.
     */
    public static final String KEY_CYCLE = "cycle";
    public static final String KEY_DAY = "day";
    public static final String KEY_MONTH = "month";
    public static final String KEY_YEAR = "year";
    public static final String KEY_HSE_TIME = "device_time";
    public static final String KEY_IFACE = "iface";
    /**
     * Header column whose value is parsed as the entry's uid.
     */
    public static final String KEY_UID = "uid_tag_int";
    public static final String KEY_COUNTER_SET = "cnt_set";
    public static final String KEY_TAG_HEX = "acct_tag_hex";
    /**
     * Zero placeholders given to the tag and counter set of whole-interface entries in the
     * deprecated summary.
     */
    public static final int TAG_NONE = 0;
    public static final int SET_DEFAULT = 0;
    private static final String READ = "r";
    /**
     * The colon counts as a separator, so a token like "wlan0:" in /proc/net/dev gives just the
     * interface name.
     */
    private static final String DELIM = " \t\n\r\f:";
    private final CommonStrings commonStrings = CommonStrings.getInstance();
    private final CommonSeps commonSeps = CommonSeps.getInstance();
    private final TimeUtils timeUtils = TimeUtils.getInstance();
    private final RegexUtil regexUtil = RegexUtil.getInstance();
    private final PackageManagerUtilBase packageManagerUtilBase = PackagerManagerUtilFactory.getInstance().get();
    /**
     * MAIN action with no data; the constructor adds the LAUNCHER category, so getAppnames lists
     * only apps with a launcher activity.
     */
    private final Intent ACTION_MAIN_LAUNCHER_INTENT = new Intent("android.intent" +
            ".action.MAIN", null);
    //hex letters in kernel tags
    private final Regex HEX = new Regex("([A-F]|[a-f])");
    /**
     * Static and overwritten by each new instance; all preference and database calls use whichever
     * context was set last.
     */
    public static Context mContext;
    /**
     * Per-uid, per-tag traffic file read by readNetworkStatsDetail.
     */
    private final File mStatsXtUid;
    @Deprecated
    private final File mStatsIface;
    @Deprecated
    private final File mStatsXtIface;
    /**
     * Per-interface counter table read by readDataUsageStats.
     */
    private final File mStatsXtIfaceAll;
    /**
     * Name of the file inside each interface directory whose value 1 or 0 decides whether that
     * interface is counted.
     */
    private final String ACTIVE = "active";
    private final String UNKNOWN = "UNKNOWN";
    private final String SYSTEM_APP = "System App";
    /**
     * Used as the prefix of fallback names stored in the database and as the marker that
     * getApplicationNameFromPackage turns into "Android System".
     */
    private final String ANDROID_UNDERSCORE_SYSTEM = "Android_System";
    private final String ANDROID_SYSTEM = "Android System";
    /**
     * Log tag for the raw lines of iface_stat_fmt.
     */
    private final String DUBAs = "DUBAs";
    private final MeterSdkParams params = MeterSdkParams.getInstance();

    /**
     * Sets the shared context, builds the /proc paths and, only on first use, loads the launcher
     * label map; later instances reuse that map without reloading it.
     */
    public NetworkStatsFactory(Context context) {
        mContext = context;
        ACTION_MAIN_LAUNCHER_INTENT.addCategory("android.intent.category.LAUNCHER");
        mStatsXtUid = new File(new File("/proc/"), "net/xt_qtaguid/stats");
        mStatsIface = new File(new File("/proc/"), "net/dev");
        mStatsXtIface = new File(new File("/proc/"), "net/xt_qtaguid/iface_stat");
        mStatsXtIfaceAll = new File(new File("/proc/"), "net/xt_qtaguid/iface_stat_fmt");
        // A map that exists but is empty or partial, left by a failed earlier load, is not
        // reloaded here.
        if (applicationList == null) {
            getAppnames(context);
        }
    }

    /**
     * splits a single line in files like <code>/proc/net/xt_qtaguid/iface_stat_fmt</code> and <code>/proc/net/xt_qtaguid/stats</code>
     * into ArrayList-ed tokens
     *
     * @param line String line
     * @param list ArrayList of String tokens
     */
    private void splitLine(String line, ArrayList<String> list) {
        // The caller reuses one list for every line, so it is cleared first to keep tokens of the
        // previous line out.
        list.clear();
        // Example: "2 wlan0 0x0 10013 0 1234" gives the tokens 2, wlan0, 0x0, 10013, 0, 1234. A
        // null line makes StringTokenizer throw NullPointerException.
        StringTokenizer tokenizer = new StringTokenizer(line, NetworkStatsFactory.DELIM);
        while (tokenizer.hasMoreTokens()) {
            list.add(tokenizer.nextToken());
        }
    }

    /**
     * Parses a single line into a hashmap with the corresponding headers and tokens
     *
     * @param headersLine - the header line containing the columns
     * @param dataLine    - the line containing the data
     * @param hashMap     - an empty hash map used for the output
     */
    private void parseLine(ArrayList<String> headersLine, ArrayList<String> dataLine, HashMap<String, String> hashMap) {
        // Pairs header names with data tokens by position; when the counts differ the extra tokens
        // are dropped, so a missing column simply has no key and reads back as 0 through
        // getParsedInt or getParsedLong.
        hashMap.clear();
        String value;
        for (int i = 0, len = Math.min(headersLine.size(), dataLine.size()); i < len; ++i) {
            value = headersLine.get(i);
            hashMap.put(value, dataLine.get(i));
        }
    }

    /**
     * An absent key gives 0; text that is not a decimal int throws NumberFormatException, which
     * ends readNetworkStatsDetail's loop through its outer catch.
     */
    private int getParsedInt(HashMap<String, String> map, String key) {
        String data = map.get(key);
        if (data != null) {
            return Integer.parseInt(data);
        }
        return 0;
    }

    /**
     * Same rule as getParsedInt, for long counters.
     */
    private long getParsedLong(HashMap<String, String> map, String key) {
        String data = map.get(key);
        if (data != null) {
            return Long.parseLong(data);
        }
        return 0;
    }

    /**
     * detects if its hex/string format and converts to tag long
     * kernel tags change between hex and string format. this code checks which format it is in and converts it properly
     *
     * @param kernelTag the <code>kernel_tag</code> value obtained
     * @return tag value of the corresponding traffic
     */
    public long kernelToTag(String kernelTag) {
        if (TextUtils.isEmpty(kernelTag))
            return 0L;
        if (kernelTag.startsWith(NetworkStatsFactory.HEX_START)) {
            if (kernelTag.length() > 4)
                return Long.decode(kernelTag.substring(0, kernelTag.length() - 4));
            else
                return 0L;
        }
        StringBuilder hexBuilder = new StringBuilder();
        // The builder is handed to the regex helper and then cleared before being reused to build
        // the prefixed string.
        String[] hexParts = regexUtil.match(kernelTag, HEX, null, hexBuilder);
        // Taken when the match reports more than one part and the tag is longer than four
        // characters; a tag like "ab1234" on this branch becomes "0xab1234", then "0xab", giving
        // 171.
        if (hexParts.length > 1
                && kernelTag.length() > 4) {
            hexBuilder.delete(0, hexBuilder.length());
            String hexKernelTag = hexBuilder.append(NetworkStatsFactory.HEX_START)
                    .append(kernelTag)
                    .toString();
            return Long.decode(hexKernelTag.substring(0, hexKernelTag.length() - 4));
        } else {
            // Decimal case: Long.decode reads "4294967296" as 2^32, and the shift by 32 then gives
            // tag 1.
            return Long.decode(kernelTag) >> 32;
        }
    }

    /**
     * Returns the file list from the given file location without NullPointerException
     *
     * @param file directory whose file list is retrieved
     * @return String[] of file list
     */
    private String[] fileListWithoutNull(File file) {
        // File.list returns null when the path is not a directory or cannot be read; an empty
        // array lets the caller's for-each loop run zero times.
        String[] filesList = file.list();
        return (filesList == null) ? CommonStrings.getInstance().EMPTY_STRING_ARRAY : filesList;
    }

    /**
     * Returns single long integer from the given file location
     *
     * @param iface File object to retrieve the single long integer
     * @return long integer read from the given file location, or -1 on failure
     */
    private long readSingleLongFromFile(File iface) {
        // Gives -1 on a missing file, on an empty file (readLine gives null, String.valueOf turns
        // it into "null", which fails parsing) and on non-numeric text, so callers can tell
        // failure from a real 0.
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(iface, READ);
            return Long.parseLong(String.valueOf(randomAccessFile.readLine()).trim());
        } catch (NumberFormatException e) {
            FDL.w(TAG, "Exception", e);
        } catch (IOException e) {
            FDL.w(TAG, "IOException", e);
        } finally {
            // Closed in finally so the file is released on the failure paths too; a close error is
            // only logged and does not change the returned value.
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    FDL.w(TAG, "IOException", e);
                }
            }
        }
        return -1;
    }

    /**
     * Gets the list of packge name, app name pairs from OS
     *
     * @param context app context
     */
    public void getAppnames(Context context) {
        try {
            applicationList = new HashMap<>();
            List<ResolveInfo> resolveInfoList = packageManagerUtilBase
                    .getResolveInfoList(context, ACTION_MAIN_LAUNCHER_INTENT, 0);
            for (int i = 0, resolveInfoListSize = resolveInfoList.size(); i < resolveInfoListSize; ++i) {
                ResolveInfo resolveInfo = resolveInfoList.get(i);
                applicationList.put(resolveInfo.activityInfo.packageName, packageManagerUtilBase.loadLabel(context, resolveInfo).toString());
            }
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
    }

    /**
     * Returns tcp-udp statistics per application
     *
     * @return list of per-application usage entries
     */
    public List<DataAppTxRx> readNetworkStatsDetail() {
        List<DataAppTxRx> list = new ArrayList<>();
        HashSet<String> tagsSet = new HashSet<>();
        ArrayList<String> headerLineList = new ArrayList<>();
        ArrayList<String> dataLineList = new ArrayList<>();
        HashMap<String, String> tagDataMapping = new HashMap<>();
        BufferedReader reader = null;
        try {
            // Pre-incremented before each comparison, so the first data line must carry idx 2, the
            // next 3 and so on; idx values 2, 3, 5 stop the read at the 5, and a line with no idx
            // column parses as 0 and stops it at once.
            int uid_index = 1;
            reader = new BufferedReader(new FileReader(mStatsXtUid));
            String header = reader.readLine();
            splitLine(header, headerLineList);
            for (String tag; (tag = reader.readLine()) != null; ) {
                splitLine(tag, dataLineList);
                parseLine(headerLineList, dataLineList, tagDataMapping);

                DataAppTxRx entry = new DataAppTxRx();
                //stop reading at a repeated line or a gap in the idx sequence
                if (!tagsSet.add(tag)) {
                    break;
                }

                int idx = getParsedInt(tagDataMapping, KEY_IDX);
                if (idx != ++uid_index) {
                    break;
                }

                entry.iface = tagDataMapping.get(KEY_IFACE);
                // An absent iface or the literal text "null" becomes UNKNOWN, so the baseline key
                // built below has a stable prefix.
                if (entry.iface == null || entry.iface.equalsIgnoreCase("null"))
                    entry.iface = UNKNOWN;
                //Read Tags
                entry.uid = getParsedInt(tagDataMapping, KEY_UID);
                // Holds the raw counter-set column value, used as part of the baseline key and
                // stored in the cnt_set column.
                entry.isForeground = getParsedInt(tagDataMapping, KEY_COUNTER_SET);
                // A tag that fails to decode throws NumberFormatException, ending the whole loop;
                // entries already added and saved stay.
                entry.tag = kernelToTag(tagDataMapping.get(KEY_TAG_HEX));
                //read RX values
                entry.rxBytes = getParsedLong(tagDataMapping, KEY_RX_BYTES);
                getParsedLong(tagDataMapping, KEY_RX_PACKETS);
                //read TX values
                entry.txBytes = getParsedLong(tagDataMapping, KEY_TX_BYTES);
                getParsedLong(tagDataMapping, KEY_TX_PACKETS);
                //read TYPES values.
                entry.rxUDPBytes = getParsedLong(tagDataMapping, KEY_RX_UDP_BYTES);
                entry.txUDPBytes = getParsedLong(tagDataMapping, KEY_TX_UDP_BYTES);
                entry.rxTCPBytes = getParsedLong(tagDataMapping, KEY_RX_TCP_BYTES);
                entry.txTCPBytes = getParsedLong(tagDataMapping, KEY_TX_TCP_BYTES);
                entry.rxOTHERBytes = getParsedLong(tagDataMapping, KEY_RX_OTHER_BYTES);
                entry.txOTHERBytes = getParsedLong(tagDataMapping, KEY_TX_OTHER_BYTES);

                try {
                    // A null package name labels the entry as a system app in both name fields.
                    entry.packageName = getPackageName(entry.uid);
                    if (entry.packageName == null) {
                        //If pkg name is not already present, set it to "System App"
                        entry.packageName = SYSTEM_APP;
                        entry.appName = SYSTEM_APP;
                    } else {
                        //Check for app name
                        entry.appName = applicationList.get(entry.packageName);
                    }
                } catch (Exception e) {
                    FDL.e(TAG, "Exception", e);
                }
                // Recomputed from the package name whichever branch ran above; "System App" is not
                // in the label map, so it comes back unchanged, and a name like
                // "com.example:remote" is looked up as "com.example".
                entry.appName = getApplicationNameFromPackage(entry.packageName);
                //Read previous data from preferences
                DataAppTxRx previousAppTagData = new DataAppTxRx(entry);
                DataAppTxRx difference = new DataAppTxRx(entry);
                // Key example: iface wlan0, tag 0, counter set 1, uid 10013 reads
                // "wlan0_0_1_10013_rx_bytes"; a missing key gives 0.
                difference.rxBytes = getlongPref(entry, KEY_RX_BYTES);
                difference.txBytes = getlongPref(entry, KEY_TX_BYTES);
                difference.rxOTHERBytes = getlongPref(entry, KEY_RX_OTHER_BYTES);
                difference.txOTHERBytes = getlongPref(entry, KEY_TX_OTHER_BYTES);
                difference.rxTCPBytes = getlongPref(entry, KEY_RX_TCP_BYTES);
                difference.rxUDPBytes = getlongPref(entry, KEY_RX_UDP_BYTES);
                difference.txTCPBytes = getlongPref(entry, KEY_TX_TCP_BYTES);
                difference.txUDPBytes = getlongPref(entry, KEY_TX_UDP_BYTES);
                //Find the difference between the present and the previous values.
                if (difference.rxBytes > 0) {
                    if (entry.rxBytes >= difference.rxBytes)
                        entry.rxBytes -= difference.rxBytes;
                    else
                        entry.rxBytes = 0;
                } else
                    entry.rxBytes = 0;

                if (difference.txBytes > 0) {
                    if (entry.txBytes >= difference.txBytes)
                        entry.txBytes -= difference.txBytes;
                    else
                        entry.txBytes = 0;
                } else
                    entry.txBytes = 0;

                if (difference.rxUDPBytes > 0) {
                    if (entry.rxUDPBytes >= difference.rxUDPBytes)
                        entry.rxUDPBytes -= difference.rxUDPBytes;
                    else
                        entry.rxUDPBytes = 0;
                } else
                    entry.rxUDPBytes = 0;

                if (difference.txUDPBytes > 0) {
                    if (entry.txUDPBytes >= difference.txUDPBytes)
                        entry.txUDPBytes -= difference.txUDPBytes;
                    else
                        entry.txUDPBytes = 0;
                } else
                    entry.txUDPBytes = 0;

                if (difference.rxTCPBytes > 0) {
                    if (entry.rxTCPBytes >= difference.rxTCPBytes)
                        entry.rxTCPBytes -= difference.rxTCPBytes;
                    else
                        entry.rxTCPBytes = 0;
                } else
                    entry.rxTCPBytes = 0;

                if (difference.txTCPBytes > 0) {
                    // Strict comparison here, but equal values still end at 0 either way.
                    if (entry.txTCPBytes > difference.txTCPBytes)
                        entry.txTCPBytes -= difference.txTCPBytes;
                    else
                        entry.txTCPBytes = 0;
                } else
                    entry.txTCPBytes = 0;

                // Both tests in one condition; the outcomes match the nested form used for the
                // other counters.
                if (difference.rxOTHERBytes > 0 && entry.rxOTHERBytes >= difference.rxOTHERBytes)
                    entry.rxOTHERBytes -= difference.rxOTHERBytes;
                else
                    entry.rxOTHERBytes = 0;

                if (difference.txOTHERBytes > 0 && entry.txOTHERBytes >= difference.txOTHERBytes)
                    entry.txOTHERBytes -= difference.txOTHERBytes;
                else
                    entry.txOTHERBytes = 0;

                // Every parsed line is listed, even with all deltas 0; insertIntoDataBase writes a
                // row only when isUsage says so.
                list.add(entry);
                insertIntoDataBase(entry);
                // The prefix must match the format in getlongPref exactly,
                // iface_tag_counterSet_uid_, or the next read will not find these baselines.
                StringBuilder keyBuilder = new StringBuilder();
                String entryDatausage = keyBuilder
                        .append(entry.iface)
                        .append("_")
                        .append(entry.tag)
                        .append("_")
                        .append(entry.isForeground)
                        .append("_")
                        .append(entry.uid)
                        .append("_")
                        .toString();
                keyBuilder.delete(0, keyBuilder.length());
                // Saves the raw totals, not the deltas, so the next read measures traffic since
                // this one; the bounds cover the whole long range.
                params.putLongPref(mContext, keyBuilder.append(entryDatausage).append
                        (KEY_RX_BYTES).toString(), previousAppTagData.rxBytes, Long.MIN_VALUE, Long.MAX_VALUE);
                keyBuilder.delete(0, keyBuilder.length());
                params.putLongPref(mContext, keyBuilder.append(entryDatausage).append
                        (KEY_TX_BYTES).toString(), previousAppTagData.txBytes, Long.MIN_VALUE, Long.MAX_VALUE);
                keyBuilder.delete(0, keyBuilder.length());
                params.putLongPref(mContext, keyBuilder.append(entryDatausage).append
                        (KEY_TX_UDP_BYTES).toString(), previousAppTagData.txUDPBytes, Long.MIN_VALUE, Long.MAX_VALUE);
                keyBuilder.delete(0, keyBuilder.length());
                params.putLongPref(mContext, keyBuilder.append(entryDatausage).append
                        (KEY_RX_UDP_BYTES).toString(), previousAppTagData.rxUDPBytes, Long.MIN_VALUE, Long.MAX_VALUE);
                keyBuilder.delete(0, keyBuilder.length());
                params.putLongPref(mContext, keyBuilder.append(entryDatausage).append
                        (KEY_RX_TCP_BYTES).toString(), previousAppTagData.rxTCPBytes, Long.MIN_VALUE, Long.MAX_VALUE);
                keyBuilder.delete(0, keyBuilder.length());
                params.putLongPref(mContext, keyBuilder.append(entryDatausage).append
                        (KEY_TX_TCP_BYTES).toString(), previousAppTagData.txTCPBytes, Long.MIN_VALUE, Long.MAX_VALUE);
                keyBuilder.delete(0, keyBuilder.length());
                params.putLongPref(mContext, keyBuilder.append(entryDatausage).append
                        (KEY_RX_OTHER_BYTES).toString(), previousAppTagData.rxOTHERBytes, Long.MIN_VALUE, Long.MAX_VALUE);
                keyBuilder.delete(0, keyBuilder.length());
                params.putLongPref(mContext, keyBuilder.append(entryDatausage).append
                        (KEY_TX_OTHER_BYTES).toString(), previousAppTagData.txOTHERBytes, Long.MIN_VALUE, Long.MAX_VALUE);
            }
        } catch (NullPointerException e) {
            FDL.e(TAG, "Exception", e);
        } catch (NumberFormatException e) {
            FDL.e(TAG, "Exception", e);
        } catch (IOException e) {
            FDL.e(TAG, "IOException", e);
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                FDL.e(TAG, "IOException", e);
            }
        }
        return list;
    }

    /**
     * Returns application name from package name
     *
     * @param packageName App package name
     * @return App name. Ex: Whatsapp
     */
    private String getApplicationNameFromPackage(String packageName) {
        if (TextUtils.isEmpty(packageName))
            return ANDROID_SYSTEM;
        if (packageName.contains(ANDROID_UNDERSCORE_SYSTEM))
            return ANDROID_SYSTEM;
        String applicationName = "";
        try {
            if (packageName.contains(":")) {
                try {
                    packageName = packageName.substring(0, packageName.indexOf(":"));
                } catch (Exception e) {
                    FDL.e(TAG, "Exception", e);
                }
            }
            // A null map throws NullPointerException here, which is logged, and the package name
            // is used instead.
            applicationName = applicationList.get(packageName);
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
        if (TextUtils.isEmpty(applicationName))
            applicationName = packageName;
        if (TextUtils.isEmpty(applicationName)) {
            applicationName = packageManagerUtilBase.getAppName(mContext, packageName);
        }
        return applicationName;
    }

    /**
     * Get preference value as a long value.
     *
     * @param info entry whose iface, tag, counter set and uid form the key prefix
     * @param key  - preference key
     * @return stored value, or 0 if none
     */
    public long getlongPref(DataAppTxRx info, String key) {
        return params.getLongPref(mContext, info.iface + "_" + info.tag +
                "_" + info.isForeground + "_" + info.uid + "_" + key, 0);
    }

    /**
     * insert the statistics into the factory_adu database table
     *
     * @param dataObject a {@link DataAppTxRx} object
     * @return the row id of the inserted row, or 0
     */
    public int insertIntoDataBase(DataAppTxRx dataObject) {
        if (dataObject.isUsage()) {
            Calendar calendar = Calendar.getInstance();
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_IFACE, dataObject.iface);
            if (!TextUtils.isEmpty(dataObject.packageName)) {
                contentValues.put(KEY_PACKAGE, dataObject.packageName);
            } else
                contentValues.put(KEY_PACKAGE, ANDROID_UNDERSCORE_SYSTEM + "_" + dataObject.uid);
            if (!TextUtils.isEmpty(dataObject.appName)) {
                contentValues.put(KEY_APPNAME, dataObject.appName);
            } else
                contentValues.put(KEY_APPNAME, ANDROID_UNDERSCORE_SYSTEM + "_" + dataObject.uid);
            contentValues.put(KEY_COUNTER_SET, dataObject.isForeground);
            contentValues.put(KEY_RX_BYTES, dataObject.rxBytes);
            contentValues.put(KEY_TX_BYTES, dataObject.txBytes);
            contentValues.put(KEY_RX_TCP_BYTES, dataObject.rxTCPBytes);
            contentValues.put(KEY_RX_UDP_BYTES, dataObject.rxUDPBytes);
            contentValues.put(KEY_RX_OTHER_BYTES, dataObject.rxOTHERBytes);
            contentValues.put(KEY_TX_TCP_BYTES, dataObject.txTCPBytes);
            contentValues.put(KEY_TX_UDP_BYTES, dataObject.txUDPBytes);
            contentValues.put(KEY_TX_OTHER_BYTES, dataObject.txOTHERBytes);
            contentValues.put(KEY_CYCLE, timeUtils.getCycle());
            // Calendar.DATE is the day of the month, 1 to 31, in the device's default time zone.
            contentValues.put(KEY_DAY, calendar.get(Calendar.DATE));
            contentValues.put(KEY_HSE_TIME, System.currentTimeMillis());
            try {
                DbAdapter dbAdapter = DbAdapter.getDbAdapter(mContext);
                return (int) dbAdapter.insertData("factory_adu", contentValues);
            } catch (Exception e) {
                FDL.e(TAG, "Exception", e);
            }
        }
        return 0;
    }

    /**
     * insert the statistics into the factory_data_usage database table
     *
     * @param dataObject a {@link DataUsageStats} object
     * @return the row id of the inserted row, or 0
     */
    public int insertNetworkIntoDataBase(DataUsageStats dataObject) {
        if (dataObject.isUsage()) {
            Calendar calendar = Calendar.getInstance();
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_IFACE, dataObject.iface);
            contentValues.put(KEY_RX_BYTES, dataObject.rxBytes);
            contentValues.put(KEY_TX_BYTES, dataObject.txBytes);
            contentValues.put(KEY_RX_TCP_BYTES, dataObject.rxTCPBytes);
            contentValues.put(KEY_RX_UDP_BYTES, dataObject.rxUDPBytes);
            contentValues.put(KEY_RX_OTHER_BYTES, dataObject.rxOTHERBytes);
            contentValues.put(KEY_TX_TCP_BYTES, dataObject.txTCPBytes);
            contentValues.put(KEY_TX_UDP_BYTES, dataObject.txUDPBytes);
            contentValues.put(KEY_TX_OTHER_BYTES, dataObject.txOTHERBytes);
            contentValues.put(KEY_CYCLE, timeUtils.getCycle());
            contentValues.put(KEY_DAY, calendar.get(Calendar.DATE));
            // Calendar.MONTH starts at 0 for January, so 1 is added to store 1 to 12.
            contentValues.put(KEY_MONTH, calendar.get(Calendar.MONTH) + 1);
            contentValues.put(KEY_YEAR, calendar.get(Calendar.YEAR));
            contentValues.put(KEY_HSE_TIME, System.currentTimeMillis());
            try {
                DbAdapter dbAdapter = DbAdapter.getDbAdapter(mContext);
                return (int) dbAdapter.insertData("factory_data_usage", contentValues);
            } catch (Exception e) {
                FDL.e(TAG, "Exception", e);
            }
        }
        return 0;
    }

    /**
     * Obtains the package name from uid
     *
     * @param uid application uid
     * @return package name, or null if unknown
     */
    private String getPackageName(int uid) {
        // Delegates to the PackageManager helper; readNetworkStatsDetail handles a null result as
        // a system app.
        return packageManagerUtilBase.getNameForUid(mContext, uid);
    }

    /**
     * Returns the tcp-udp statistics per interface like mobile, wifi etc.
     *
     * @return List of DataAppTxRx
     **/
    @Deprecated
    public List<DataAppTxRx> readNetworkStatsSummaryMultipleFiles() {
        List<DataAppTxRx> entriesList = new ArrayList<>();
        HashSet<String> knownIfaces = new HashSet<>();
        HashSet<String> knownActiveIfaces = new HashSet<>();
        for (String ifaceName : fileListWithoutNull(mStatsXtIface)) {
            File ifaceDir = new File(mStatsXtIface, ifaceName);
            DataAppTxRx entry = new DataAppTxRx();
            // 1 counts the interface as active, 0 as known but inactive, and anything else,
            // including -1 for a missing or unreadable file, skips it.
            long active = readSingleLongFromFile(new File(ifaceDir, ACTIVE));
            if (active == 1L) {
                knownIfaces.add(ifaceName);
                knownActiveIfaces.add(ifaceName);
            } else if (active == 0L)
                knownIfaces.add(ifaceName);
            else
                continue;
            entry.iface = ifaceName;
            entry.uid = UID_ALL;
            entry.isForeground = 0;
            entry.tag = TAG_NONE;
            // A failed counter file read leaves -1 in the entry rather than skipping it.
            entry.rxBytes = readSingleLongFromFile(new File(ifaceDir, KEY_RX_BYTES));
            readSingleLongFromFile(new File(ifaceDir, KEY_RX_PACKETS));
            entry.txBytes = readSingleLongFromFile(new File(ifaceDir, KEY_TX_BYTES));
            readSingleLongFromFile(new File(ifaceDir, KEY_TX_PACKETS));
            entriesList.add(entry);
        }
        BufferedReader reader = null;
        String lineData;
        ArrayList<String> lineString = new ArrayList<>();

        try {
            reader = new BufferedReader(new FileReader(mStatsIface));
            // /proc/net/dev starts with two header lines, which are skipped unparsed.
            reader.readLine();
            reader.readLine();
            while ((lineData = reader.readLine()) != null) {
                splitLine(lineData, lineString);

                DataAppTxRx dataAppTxRx = new DataAppTxRx();
                // A NumberFormatException skips only this line; a line with too few tokens throws
                // IndexOutOfBoundsException, which the outer catch handles, ending the read.
                try {
                    dataAppTxRx.iface = lineString.get(0);
                    dataAppTxRx.uid = UID_ALL;
                    dataAppTxRx.isForeground = SET_DEFAULT;

                    dataAppTxRx.tag = TAG_NONE;
                    // Positions follow /proc/net/dev: "wlan0: 1000 10 0 0 0 0 0 0 2000 20" gives
                    // rx bytes 1000 at index 1 and tx bytes 2000 at index 9, after the eight
                    // receive fields.
                    dataAppTxRx.rxBytes = Long.parseLong(lineString.get(1));
                    Long.parseLong(lineString.get(2));
                    dataAppTxRx.txBytes = Long.parseLong(lineString.get(9));
                    Long.parseLong(lineString.get(10));

                    if (knownActiveIfaces.contains(dataAppTxRx.iface) || knownIfaces.contains(dataAppTxRx.iface))
                        continue;

                    entriesList.add(dataAppTxRx);
                } catch (NumberFormatException e) {
                    FDL.e(TAG, "Exception", e);
                }
            }
        } catch (NullPointerException e) {
            FDL.e(TAG, "Exception", e);
        } catch (NumberFormatException e) {
            FDL.e(TAG, "Exception", e);
        } catch (IOException e) {
            FDL.e(TAG, "IOException", e);
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                FDL.e(TAG, "IOException", e);
            }
        }
        return entriesList;
    }

    /**
     * Reads data usage stats from the interface level
     *
     * @return List of {@link DataUsageStats}
     */
    public List<DataUsageStats> readDataUsageStats() {

        List<DataUsageStats> entriesList = new ArrayList<>();
        try {
            BufferedReader reader = null;
            ArrayList<String> lineString = new ArrayList<>();

            try {
                reader = new BufferedReader(new FileReader(mStatsXtIfaceAll));
                // The header is skipped without parsing, so a change in column order would be
                // misread silently.
                reader.readLine();
                for (String tag; (tag = reader.readLine()) != null; ) {
                    FDL.d(DUBAs, tag);
                    splitLine(tag, lineString);
                    DataUsageStats entry = new DataUsageStats();
                    try {
                        entry.iface = lineString.get(0);
                        entry.rxBytes = Long.parseLong(lineString.get(1));
                        Long.parseLong(lineString.get(2));
                        entry.txBytes = Long.parseLong(lineString.get(3));
                        // Per-protocol counters are read only from lines with more than five
                        // tokens; odd positions 5, 7, 9 give rx TCP, UDP and other, and 11, 13, 15
                        // give tx. A line with 6 to 15 tokens throws IndexOutOfBoundsException and
                        // is skipped whole, while a shorter line keeps the starting per-protocol
                        // values of a new DataUsageStats.
                        if (lineString.size() > 5) {     //per-protocol columns
                            Long.parseLong(lineString.get(4));
                            entry.rxTCPBytes = Long.parseLong(lineString.get(5));
                            entry.rxUDPBytes = Long.parseLong(lineString.get(7));
                            entry.txTCPBytes = Long.parseLong(lineString.get(11));
                            entry.txUDPBytes = Long.parseLong(lineString.get(13));
                            entry.rxOTHERBytes = Long.parseLong(lineString.get(9));
                            entry.txOTHERBytes = Long.parseLong(lineString.get(15));
                        }
                        // Built from entry while it still holds raw totals; these are saved below
                        // as the next baselines.
                        DataUsageStats previousUsageStats = new DataUsageStats(entry);
                        // Baselines are keyed by interface only, for example "wlan0_rx_bytes".
                        // Each repeated lookup below reads the same stored value, since baselines
                        // are written only after all subtractions.
                        long previousRxBytes = getDatausagelongPref(entry, KEY_RX_BYTES);

                        // Find the difference between the present and the previous values.
                        if (previousRxBytes > 0) {
                            if (entry.rxBytes >= getDatausagelongPref(entry, KEY_RX_BYTES))
                                entry.rxBytes -= getDatausagelongPref(entry, KEY_RX_BYTES);
                            else
                                entry.rxBytes = 0;
                        } else
                            entry.rxBytes = 0;
                        // Find the difference between the present and the previous values.
                        if (getDatausagelongPref(entry, KEY_TX_BYTES) > 0) {
                            if (entry.txBytes >= getDatausagelongPref(entry, KEY_TX_BYTES))
                                entry.txBytes -= getDatausagelongPref(entry, KEY_TX_BYTES);
                            else
                                entry.txBytes = 0;
                        } else
                            entry.txBytes = 0;
                        // Find the difference between the present and the previous values.
                        if (getDatausagelongPref(entry, KEY_RX_UDP_BYTES) > 0) {
                            if (entry.rxUDPBytes >= getDatausagelongPref(entry, KEY_RX_UDP_BYTES))
                                entry.rxUDPBytes -= getDatausagelongPref(entry, KEY_RX_UDP_BYTES);
                            else
                                entry.rxUDPBytes = 0;
                        } else
                            entry.rxUDPBytes = 0;
                        // Find the difference between the present and the previous values.
                        if (getDatausagelongPref(entry, KEY_TX_UDP_BYTES) > 0) {
                            if (entry.txUDPBytes >= getDatausagelongPref(entry, KEY_TX_UDP_BYTES))
                                entry.txUDPBytes -= getDatausagelongPref(entry, KEY_TX_UDP_BYTES);
                            else
                                entry.txUDPBytes = 0;
                        } else
                            entry.txUDPBytes = 0;
                        // Find the difference between the present and the previous values.
                        if (getDatausagelongPref(entry, KEY_RX_TCP_BYTES) > 0) {
                            if (entry.rxTCPBytes >= getDatausagelongPref(entry, KEY_RX_TCP_BYTES))
                                entry.rxTCPBytes -= getDatausagelongPref(entry, KEY_RX_TCP_BYTES);
                            else
                                entry.rxTCPBytes = 0;
                        } else
                            entry.rxTCPBytes = 0;
                        // Find the difference between the present and the previous values.
                        if (getDatausagelongPref(entry, KEY_TX_TCP_BYTES) > 0) {
                            if (entry.txTCPBytes >= getDatausagelongPref(entry, KEY_TX_TCP_BYTES))
                                entry.txTCPBytes -= getDatausagelongPref(entry, KEY_TX_TCP_BYTES);
                            else
                                entry.txTCPBytes = 0;
                        } else
                            entry.txTCPBytes = 0;
                        // Find the difference between the present and the previous values.
                        if (getDatausagelongPref(entry, KEY_RX_OTHER_BYTES) > 0) {
                            if (entry.rxOTHERBytes >= getDatausagelongPref(entry, KEY_RX_OTHER_BYTES))
                                entry.rxOTHERBytes -= getDatausagelongPref(entry, KEY_RX_OTHER_BYTES);
                            else
                                entry.rxOTHERBytes = 0;
                        } else
                            entry.rxOTHERBytes = 0;
                        // Find the difference between the present and the previous values.
                        if (getDatausagelongPref(entry, KEY_TX_OTHER_BYTES) > 0) {
                            if (entry.txOTHERBytes >= getDatausagelongPref(entry, KEY_TX_OTHER_BYTES))
                                entry.txOTHERBytes -= getDatausagelongPref(entry, KEY_TX_OTHER_BYTES);
                            else
                                entry.txOTHERBytes = 0;
                        } else
                            entry.txOTHERBytes = 0;
                        // Listed whatever its deltas; insertNetworkIntoDataBase writes a row only
                        // when isUsage is true.
                        entriesList.add(entry);
                        insertNetworkIntoDataBase(entry);
                        //Store the raw counters for the next read.
                        setDatausagelongPref(previousUsageStats, KEY_RX_BYTES, previousUsageStats.rxBytes);
                        setDatausagelongPref(previousUsageStats, KEY_TX_BYTES, previousUsageStats.txBytes);
                        setDatausagelongPref(previousUsageStats, KEY_RX_TCP_BYTES, previousUsageStats.rxTCPBytes);
                        setDatausagelongPref(previousUsageStats, KEY_TX_TCP_BYTES, previousUsageStats.txTCPBytes);
                        setDatausagelongPref(previousUsageStats, KEY_RX_UDP_BYTES, previousUsageStats.rxUDPBytes);
                        setDatausagelongPref(previousUsageStats, KEY_TX_UDP_BYTES, previousUsageStats.txUDPBytes);
                        setDatausagelongPref(previousUsageStats, KEY_RX_OTHER_BYTES, previousUsageStats.rxOTHERBytes);
                        setDatausagelongPref(previousUsageStats, KEY_TX_OTHER_BYTES, previousUsageStats.txOTHERBytes);
                    } catch (NumberFormatException e) {
                        FDL.e(TAG, "Exception", e);
                    } catch (Exception e) {
                        FDL.e(TAG, "Exception", e);
                    }
                }
            } catch (NullPointerException e) {
                FDL.e(TAG, "Exception", e);
            } catch (NumberFormatException e) {
                FDL.e(TAG, "Exception", e);
            } catch (IOException e) {
                FDL.e(TAG, "IOException", e);
            } catch (Exception e) {
                FDL.e(TAG, "Exception", e);
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                } catch (IOException e) {
                    FDL.e(TAG, "IOException", e);
                }
            }
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
        }
        return entriesList;
    }

    /**
     * Get preference value as a long value.
     *
     * @param info entry whose iface forms the key prefix
     * @param key  - preference key
     * @return stored value, or 0 if none
     */
    public long getDatausagelongPref(DataUsageStats info, String key) {
        // Key is iface_key, such as "rmnet0_tx_bytes", with default 0; the per-uid keys have more
        // parts, so the two kinds do not collide.
        return params.getLongPref(mContext, info.iface + "_" + key, 0);
    }

    /**
     * Set preference value as a long value.
     *
     * @param info entry whose iface forms the key prefix
     * @param key  - preference key
     * @param val  - value
     */
    public void setDatausagelongPref(DataUsageStats info, String key, long val) {
        // Stores any long value, since the bounds cover the whole range; paired with
        // getDatausagelongPref through the same key format.
        params.putLongPref(mContext, info.iface + "_" + key, val, Long.MIN_VALUE, Long.MAX_VALUE);
    }

}
