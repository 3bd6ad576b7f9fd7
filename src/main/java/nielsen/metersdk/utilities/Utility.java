/*
 * Provides static helpers for timestamps, device identifiers, preferences and, above all, building
 * upload files. Data goes into a fixed data subdirectory of the app's files dir, either as one
 * string or merged from several set files into a single bracketed array, and can then be
 * gzip-compressed into .temp part files that are renamed to .json.gz. The createFile overloads
 * drive this path: createDataFile or appendDataFile writes the raw file, then createGZipFiles
 * compresses it through createGZipFile and renameAllFiles. Outside testing mode, the raw file is
 * deleted only after compression succeeds. Most file helpers take a caller's StringBuilder and
 * clear it for their own paths and log text, so its earlier contents are lost. The date helpers
 * each build a new formatter and store it in one shared static field, and a single instance
 * created at class load serves the instance methods that find pending files.
 */
package nielsen.metersdk.utilities;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import nielsen.metersdk.fdl.FDL;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utility {
    private static final String LOG_TAG = "NMS:Utility";
    private static final CommonStrings commonStrings = CommonStrings.getInstance();
    /**
     * Shared by every date helper. Each of them replaces it with a new formatter before
     * formatting, so no helper depends on the pattern a previous call left here.
     */
    private static SimpleDateFormat dateFormat = null;
    /**
     * Built when the class loads, after commonStrings, so the instance fields below (the legacy
     * log filter and its constants) exist before getInstance can return.
     */
    private static Utility utility = new Utility();
    private static final String FORWARD_SLASH = "/";
    private static final String CREATE_FILE = "createFile - data size: ";
    private static final String CREATE_DATA_FILE = "createDataFile - data size: ";
    private static final String APPEND_DATA_FILE = "appendDataFile - data size: ";
    private static final String CREATING_MULTIPART_GZIP_FOR_UPLOAD_INDEX = "Creating multipart gzip for upload index: ";
    private static final String CREATE_GZIP_FILE = "createGZipFiles file: ";
    private static final String CREATE_GZIP_FILE_DATA = "createGZipFiles data size: ";
    private static final String FILENAME = " fileName: ";
    private static final String RENAMING_FILE_FROM = "renaming file from: ";
    private static final String TO = " to: ";
    private static final String JSON_GZ = ".json.gz";
    private static final String TEMP = ".temp";
    /**
     * renameAllFiles relies on this length: a single part's name ends in this marker plus one
     * digit, and that suffix is cut off.
     */
    private static final String _PART_ = "_part_";
    private static final String _OR_ = " or ";
    private static final String GET_HASHED_PERSON_DOES_NOT_HAVE_PERMISSION = "getHashedPersonId - does not have permission for: ";
    private static final String START = "[";
    private static final String END = "]";
    private static final String FILE_DELETED = "File Deleted  : ";
    private static final String FILE_NOT_DELETED = "File not Deleted  : ";
    private static final long CHUNK_SIZE = -1;

    /**
     * Name of the private SharedPreferences file that saveStringPreference and getStringPreference
     * both use, so values written by one are visible to the other.
     */
    public static final String APP_PREFERENCE = "AppPreference";
    public static final String VPN_TYPE = "vpn_type";
    public static final String LEGACY_VPN_TYPE = "legacy_vpn";
    public static final String DNS_VPN_TYPE = "dns_vpn";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is still within int range, so the int
     * multiplication cannot overflow before it is widened to long.
     */
    public static final long DAY = 1000 * 60 * 60 * 24;

    public static final String EXTERNAL_VPN_CONNECTED = "EXTERNAL_VPN_CONNECTED";


    /**
     * The instance methods (getPendingDataFile and the legacy log lookups) are reached through
     * this object; the constructor is private.
     */
    public static Utility getInstance() {
        return utility;
    }

    /**
     * Reassigning the static field here has no further effect, because the field initializer
     * stores this same object once construction returns.
     */
    private Utility() {
        utility = this;
        dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
    }

    /**
     * Wall-clock milliseconds since the epoch. It can jump if the user or network changes the
     * device clock.
     */
    public static long getDeviceTime() {
        long deviceTime = System.currentTimeMillis();
        return deviceTime;
    }

    /**
     * Only the calendar day is formatted, in the device's default time zone, e.g. "05/03/2020"
     * style with day first.
     */
    public static String getDate() {
        dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        Date datetime = new Date(getDeviceTime());
        return dateFormat.format(datetime);
    }

    public static String getDateFormat(Date datetime) {
        dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
        return dateFormat.format(datetime);
    }

    public static String getDateFormat() {
        dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
        Date datetime = new Date();
        return dateFormat.format(datetime);
    }

    public static String getTimeFormat() {
        dateFormat = new SimpleDateFormat("HH mm", Locale.ENGLISH);
        Date datetime = new Date();
        return dateFormat.format(datetime);
    }

    /**
     * The caller's pattern goes straight to SimpleDateFormat, so an invalid pattern throws
     * IllegalArgumentException to the caller.
     */
    public static String getTime(String pattern) {
        dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        Date datetime = new Date();
        return dateFormat.format(datetime);
    }

    public static String getDateFormat(long deviceTime) {
        dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
        Date datetime = new Date(deviceTime);
        return dateFormat.format(datetime);
    }

    /**
     * The formatter built here is never used. The result is the same comparison as inLastDay: true
     * when deviceTime is strictly later than 24 hours before now.
     */
    public static boolean getDateFormated(long deviceTime) {
        dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
        Date datetime = new Date(deviceTime);
        long ts = datetime.getTime();
        long tsDay = System.currentTimeMillis();
        long tsDayBefore = tsDay - DAY;
        if (ts > tsDayBefore) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * True when TimeStamp is strictly after now minus DAY, and also for any future timestamp.
     * Example: with now = 100,000,000 the cutoff is 13,600,000, so 13,600,001 gives true and
     * 13,600,000 gives false.
     */
    public static boolean inLastDay(long TimeStamp) {
        dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
        Date datetime = new Date(TimeStamp);
        long ts = datetime.getTime();
        long tsDay = System.currentTimeMillis();
        long tsDayBefore = tsDay - DAY;
        if (ts > tsDayBefore) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Only the FLAG_SYSTEM bit is tested, so a null appInfo or any app without that bit counts as
     * "downloaded".
     */
    public static String getApplicationType(ApplicationInfo appInfo) {
        String result = "downloaded";
        if (null != appInfo && ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
            result = "pre-installed";
        }
        return result;
    }

    /**
     * Locale.US keeps the digits ASCII. The literal T and the digits "000" are not pattern
     * letters, so the milliseconds part always prints as .000, followed by the zone offset.
     */
    public static String getEMMDateTimeFormat(long deviceTime) {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000ZZZZZ", Locale.US);
        Date datetime = new Date(deviceTime);
        return dateFormat.format(datetime);
    }

    /**
     * Has three outcomes. If either contacts permission is missing it returns the empty string. If
     * the lookup succeeds it returns the hash of the first matching contact's lookup key. If an
     * exception is thrown it returns null. The id is URL-encoded and used as a phone-number
     * filter.
     */
    public static String getHashedPersonId(final Context context, String id) {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Cursor cursor = null;
            try {
                ContentResolver cr = context.getContentResolver();
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(id));
                String[] projs = {ContactsContract.Data.LOOKUP_KEY};
                cursor = cr.query(uri, projs, null, null, null);
                String lookupKey = null;
                if (cursor != null && cursor.moveToFirst()) {
                    lookupKey = cursor.getString(0);
                }
                // The hash is applied even when no contact matched, so in that case lookupKey is
                // still null when it reaches hashMd5.
                lookupKey = EncryptUtils.hashMd5(lookupKey);
                return lookupKey;
            } catch (Exception e) {
                FDL.e("NMS:Utility", "getHashedPersonId exception ", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            FDL.d("NMS:Utility", GET_HASHED_PERSON_DOES_NOT_HAVE_PERMISSION + Manifest.permission.READ_CONTACTS + _OR_ + Manifest.permission.WRITE_CONTACTS);
            return commonStrings.EMPTY;
        }
        // Reached only after the catch block has logged an exception, because both the success
        // path and the no-permission path return earlier.
        return null;
    }

    /**
     * True for null, "", and the text "null".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.equalsIgnoreCase(commonStrings.NULL) || s.equalsIgnoreCase(commonStrings.EMPTY);
    }

    /**
     * Returns false both when the file does not exist and when the delete call fails, so callers
     * cannot tell these two cases apart from the result.
     */
    public static boolean deleteFile(String filename) {
        File f = new File(filename);
        if (f.exists()) {
            if (f.delete()) {
                FDL.d(LOG_TAG, FILE_DELETED + filename);
                return true;
            } else {
                FDL.d(LOG_TAG, FILE_NOT_DELETED + filename);
            }
        }
        return false;
    }

    /**
     * Clears the caller's builder and leaves it holding the result. Unlike the paths built inside
     * createFile, this one ends with a trailing slash, so a file name can be appended directly.
     */
    public static String getPath(Context context, StringBuilder builder) {
        File filesDir = context.getFilesDir();
        builder.delete(0, builder.length());
        builder.append(filesDir);
        builder.append(FORWARD_SLASH);
        builder.append("Chimera");
        builder.append(FORWARD_SLASH);
        String dirpath = builder.toString();
        return dirpath;
    }

    /**
     * Delegates with IsTestingFile false, so output always goes to the data subdirectory of the
     * files dir.
     */
    public static boolean createFile(Context context,
                                    String[] sets, // data sets
                                    int[] set, // data sets usage
                                    String setName, // file name prefix
                                    String fileExtension,
                                    boolean isGzip,
                                    StringBuilder builder) {
        return createFile(context, sets, set, setName, fileExtension, isGzip, false, builder);
    }

    /**
     * Merges the files named in sets whose flag in set equals 1 into one file,
     * setName+fileExtension, wrapped in "[" and "]". No separator is added between entries, so any
     * separator must already be inside the source files, as createDataFile writes when isfirst is
     * false. Returns false as soon as any source cannot be read.
     */
    public static boolean createFile(Context context,
                                    String[] sets, // data sets
                                    int[] set, // data sets usage
                                    String setName, // file name prefix
                                    String fileExtension,
                                    boolean isGzip,
                                    boolean IsTestingFile,
                                    StringBuilder builder) {
        builder.delete(0, builder.length());
        builder.append(CREATE_FILE);
        builder.append(FILENAME);
        builder.append(setName);
        FDL.d(LOG_TAG, builder.toString());
        FileWriter fileWriter = null;
        String dirpath = null;
        try {
            File extStore = null;
            File filesDir = context.getFilesDir();
            // In testing mode the output goes to a Testing folder under the files dir instead of
            // the data subdirectory; the external-storage directory fetched here is not used
            // afterwards.
            if (IsTestingFile) {
                extStore = Environment.getExternalStorageDirectory();
                builder.delete(0, builder.length());
                builder.delete(0, builder.length());
                builder.append(filesDir);
                builder.append(FORWARD_SLASH);
                builder.append("Testing");
                dirpath = builder.toString();
            } else {
                builder.delete(0, builder.length());
                builder.append(filesDir);
                builder.append(FORWARD_SLASH);
                builder.append("Chimera");
                dirpath = builder.toString();
            }

            File sdCard = new File(dirpath);
            // The result of mkdirs is ignored. An existing directory is fine, and if the directory
            // could not be created, the FileWriter below throws IOException.
            sdCard.mkdirs();
            // The file is truncated on open, so content already in a file of the same name is
            // replaced.
            File gpxfile = new File(sdCard, setName + fileExtension);
            fileWriter = new FileWriter(gpxfile, false);
            builder.delete(0, builder.length());
            builder.append(CREATE_FILE);
            builder.append(FILENAME);
            builder.append(gpxfile.getAbsolutePath());
            FDL.d(LOG_TAG, builder.toString());
            appendDataFromData(fileWriter, START);
            // set is indexed with the same i as sets, so it must be at least as long as sets. A
            // shorter array throws, and the generic catch below returns false.
            for (int i = 0; i < sets.length; i++) {
                if (set[i] == 1) {
                    builder.delete(0, builder.length());
                    builder.append(sets[i]);
                    builder.append(fileExtension);
                    // sets[i] plus the extension is opened exactly as written, so each entry must
                    // already be a usable path without its extension.
                    String file = builder.toString();
                    if (!appendDataFile(fileWriter, file, builder)) {
                        // A partly merged file is removed, so a failed merge never leaves a
                        // truncated array behind.
                        deleteFile(gpxfile.getAbsolutePath());
                        return false;
                    }
                }
            }
            appendDataFromData(fileWriter, END);
            fileWriter.flush();
            fileWriter.close();
            // already closed, nothing left for the finally block
            fileWriter = null;
            if (!isGzip) {
                return true;
            } else {
                // create gzip
                if (IsTestingFile) {
                    builder.delete(0, builder.length());
                    builder.append(filesDir);
                    builder.append(FORWARD_SLASH);
                    builder.append("Testing");
                    String dirpth = builder.toString();
                    createGZipFiles(dirpth, setName, fileExtension, builder, false, true);
                    return true;
                } else {
                    builder.delete(0, builder.length());
                    builder.append(filesDir);
                    builder.append(FORWARD_SLASH);
                    builder.append("Chimera");
                    builder.append(FORWARD_SLASH);
                    String dirpth = builder.toString();
                    // Outside testing mode the raw file is deleted only once compression succeeds.
                    // If compression fails, control falls through to the final return false and
                    // the raw file stays on disk.
                    if (createGZipFiles(dirpth, setName, fileExtension, builder, true, false)) {
                        builder.delete(0, builder.length());
                        builder.append(setName);
                        builder.append(fileExtension);
                        deleteFile(dirpth + builder.toString());
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            FDL.e(LOG_TAG, "Exception", e);
            builder.delete(0, builder.length());
            builder.append(FORWARD_SLASH);
            builder.append(setName);
            builder.append(fileExtension);
            deleteFile(dirpath + builder.toString());
            return false;
        } catch (Exception e) {
            FDL.e(LOG_TAG, "Exception", e);
            return false;
        } finally {
            // Still set only when an exception or an early return skipped the normal close above.
            if (fileWriter != null) {
                try {
                    fileWriter.flush();
                    fileWriter.close();
                } catch (Exception e) {
                    FDL.e(LOG_TAG, "Exception", e);
                }
            }
        }
        return false;
    }

    /**
     * Delegates with IsTestingFile false, so the data goes only to the data subdirectory.
     */
    public static boolean createFile(Context context,
                                    String data, // hold the data
                                    String setName, // file name prefix
                                    String fileExtension,
                                    boolean isGzip) {
        return createFile(context, data, setName, fileExtension, isGzip, false);
    }

    /**
     * Writes data as the whole content of setName+fileExtension and optionally gzips it. An
     * IOException returns false. Any other exception is logged and the method still returns true.
     */
    public static boolean createFile(Context context,
                                    String data, // hold the data
                                    String setName, // file name prefix
                                    String fileExtension,
                                    boolean isGzip, boolean IsTestingFile) {

        StringBuilder sb = new StringBuilder();
        sb.append(CREATE_FILE);
        sb.append(data.length());
        sb.append(FILENAME);
        sb.append(setName);
        FDL.d(LOG_TAG, sb.toString());
        try {

            File filesDir = context.getFilesDir();
            File extStore = null;
            String dirpath = null;
            // In testing mode the data is written twice: first to a Testing folder on external
            // storage, whose result is ignored, and then to the Testing folder under the files
            // dir.
            if (IsTestingFile) {
                extStore = Environment.getExternalStorageDirectory();

                sb.delete(0, sb.length());
                sb.append(extStore);
                sb.append(FORWARD_SLASH);
                sb.append("Testing");
                createDataFile(data, sb.toString(), setName, fileExtension, true, sb);
            }

            sb.delete(0, sb.length());
            if (IsTestingFile) {
                dirpath = sb.append(filesDir)
                        .append(FORWARD_SLASH)
                        .append("Testing")
                        .toString();
            } else {
                dirpath = sb.append(filesDir)
                        .append(FORWARD_SLASH)
                        .append("Chimera")
                        .toString();
            }
            // Only this write decides success; isfirst is true, so no leading separator is
            // written.
            if (!createDataFile(data, dirpath, setName, fileExtension, true, sb)) {
                return false;
            }

            if (!isGzip) {
                return true;
            } else {
                // create gzip
                if (IsTestingFile) {
                    sb.delete(0, sb.length());
                    sb.append(extStore);
                    sb.append(FORWARD_SLASH);
                    sb.append("Testing");

                    createGZipFiles(sb.toString(), setName, fileExtension, sb, false, true);
                } else {
                    sb.delete(0, sb.length());
                    sb.append(filesDir);
                    sb.append(FORWARD_SLASH);
                    sb.append("Chimera");
                    sb.append(FORWARD_SLASH);
                    dirpath = sb.toString();
                    // On success the raw file in the data subdirectory is deleted, leaving only
                    // the .json.gz output.
                    if (createGZipFiles(dirpath, setName, fileExtension, sb, true, false)) {
                        sb.delete(0, sb.length());
                        deleteFile(dirpath + sb.append(setName).append(fileExtension).toString());
                    } else {
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            FDL.e(LOG_TAG, "Exception", e);
            return false;
        } catch (Exception e) {
            FDL.e(LOG_TAG, "Exception", e);
        }
        return true;
    }

    public static boolean appendDataFile(FileWriter fileWriter, String in, StringBuilder builder)
            throws Exception {
        try {
            long tLength = 0;
            // A FileNotFoundException or read error from the private overload is an IOException
            // and becomes false. Any other exception propagates to the caller.
            tLength = tLength + appendDataFile(fileWriter, in);
            builder.delete(0, builder.length());
            builder.append(APPEND_DATA_FILE);
            builder.append(tLength);
            builder.append(FILENAME);
            builder.append(in);
            FDL.d(LOG_TAG, builder.toString());
            return true;
        } catch (IOException e) {
            FDL.e(LOG_TAG, "IOException", e);
            return false;
        }
    }

    /**
     * Reads in 4096-character chunks and returns the number of characters copied. A missing file throws
     * FileNotFoundException, which the public overload turns into false.
     */
    private static long appendDataFile(FileWriter fileWriter, String in) throws Exception {
        FileInputStream is = null;
        long tLength = 0;
        try {
            File ffs = new File(in);
            is = new FileInputStream(ffs);
            // Both this reader and the FileWriter use the platform default charset, so the text is
            // copied as decoded characters rather than raw bytes.
            InputStreamReader reader = new InputStreamReader(is);
            char si[] = new char[4096];
            int inentLength = 0;
            // The read call returns -1 only at end of file, so the loop stops there, after writing
            // every chunk read before it.
            while (!(inentLength == -1)) {
                inentLength = reader.read(si);
                if (inentLength != -1) {
                    fileWriter.write(si, 0, inentLength);
                    tLength = tLength + inentLength;
                }

            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    FDL.e(LOG_TAG, "Exception", e);
                }
            }
        }
        return tLength;
    }

    /**
     * Returns the number of chars written, e.g. 1 for "[".
     */
    private static long appendDataFromData(FileWriter fileWriter, String in) throws Exception {
        long tLength = 0;
        fileWriter.write(in);
        tLength = in.length();
        return tLength;
    }

    /**
     * Writes the whole string, from offset 0 to data.length().
     */
    public static boolean createDataFile(String data, // hold the data
                                         String TestingRootPath, // directory to save into
                                         String setName, // file name prefix
                                         String fileExtension, // file extension
                                         boolean isfirst, // is first file
                                         StringBuilder builder) throws Exception {

        return createDataFile(data, 0, data.length(), TestingRootPath, setName, fileExtension, isfirst, builder);
    }

    /**
     * Writes data[offset, offset+length) into TestingRootPath/setName+fileExtension, replacing any
     * earlier content. For example, data "abcdef" with offset 2 and length 3 writes "cde".
     */
    public static boolean createDataFile(String data, // hold the data
                                         int offset, // offset in data
                                         int length, // number of characters to write
                                         String TestingRootPath, // directory to save into
                                         String setName, // file name prefix
                                         String fileExtension, // file extension
                                         boolean isfirst, // is first file
                                         StringBuilder builder) throws Exception {

        FileWriter fileWriter = null;
        boolean status = true;
        try {
            File sdCard = new File(TestingRootPath);
            sdCard.mkdirs();
            File gpxfile = new File(sdCard, setName + fileExtension);

            fileWriter = new FileWriter(gpxfile, false);
            // A file that is not the first in a sequence starts with the common separator, so
            // files written this way can later be concatenated by the merging createFile without
            // adding separators.
            if (!isfirst) {
                fileWriter.write(CommonSeps.getInstance().CS);
            }

            fileWriter.write(data, offset, length);
            builder.delete(0, builder.length());
            builder.append(CREATE_DATA_FILE);
            // The logged size is the full length of data, not the number of characters actually
            // written.
            builder.append(data.length());
            builder.append(FILENAME);
            builder.append(gpxfile.getAbsolutePath());
            FDL.d(LOG_TAG, builder.toString());
        } catch (IOException e) {
            FDL.e(LOG_TAG, "IOException", e);
            // only a failure to open the file counts; a write error is decided by the close below
            if (fileWriter == null) {
                status = false;
            }
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.flush();
                    fileWriter.close();
                } catch (Exception e) {
                    FDL.e(LOG_TAG, "Exception", e);
                    status = false;
                }
            }
        }
        if (status) {
            return status;
        } else {
            // On failure the target file is removed, so callers never see a partly written file.
            deleteFile(new File(TestingRootPath, setName + fileExtension).getAbsolutePath());
        }
        return status;
    }

    /**
     * Compresses TestingRootPath/setName+fileExtension into setName_part_N.temp files, then
     * renames them to .json.gz. Returns false when the source could not be opened, when an IO
     * error occurred while compressing, or when closing it or renaming threw. Other errors while
     * compressing are logged and do not change the result.
     */
    public static boolean createGZipFiles(String TestingRootPath,
                                          String setName, String fileExtension,
                                          StringBuilder builder, boolean deleteRawFile, boolean testingFile) {

        // Records every part name as soon as it is chosen, so cleanup and renaming also cover a
        // part whose compression failed midway.
        List<String> scannedPartArray = new ArrayList<String>();
        FileInputStream is = null;
        boolean status = true;
        try {
            builder.delete(0, builder.length());
            builder.append(TestingRootPath);
            builder.append(FORWARD_SLASH);
            builder.append(setName);
            builder.append(fileExtension);
            String ext = builder.toString();
            File ffs = new File(ext);
            is = new FileInputStream(ffs);
            byte si[] = new byte[4096];
            long inentLength = 0;
            int nCount = 0;

            // createGZipFile reads until the stream ends and then returns -1, so in the normal
            // case this loop runs once and produces only setName_part_0. It starts another part
            // only when createGZipFile swallowed a non-IO error before the end.
            while (!(inentLength == -1)) {
                //creates part file
                FDL.d(LOG_TAG, CREATING_MULTIPART_GZIP_FOR_UPLOAD_INDEX + nCount);
                builder.delete(0, builder.length());
                builder.append(setName);
                builder.append(_PART_);
                builder.append(nCount);
                String part_setName = builder.toString();
                scannedPartArray.add(part_setName);
                inentLength = createGZipFile(TestingRootPath,
                        part_setName, builder, deleteRawFile, is, si);
                nCount++;
            }
        } catch (IOException ioe) {
            FDL.e(LOG_TAG, "IOException", ioe);
            status = false;
            if (!testingFile) {
                try {
                    deleteAllFiles(TestingRootPath, scannedPartArray, builder);
                } catch (Exception e) {
                    FDL.e(LOG_TAG, "Exception", e);
                }
            }
        } catch (Exception e) {
            FDL.e(LOG_TAG, "Exception", e);
        } finally {
            // Renaming happens here, so it runs even after an IO error. For parts that were
            // already deleted, renameTo has nothing to move.
            if (is != null) {
                try {
                    is.close();
                    renameAllFiles(TestingRootPath, scannedPartArray, builder);
                } catch (Exception e) {
                    FDL.e(LOG_TAG, "Exception", e);
                    status = false;
                }
            } else {
                // A null stream means the source file could not be opened, which counts as
                // failure.
                status = false;
            }
        }
        return status;
    }

    /*
     * @param part_setName - it's the gzip file name
     */
    private static int createGZipFile(String TestingRootPath,
                                      String part_setName,
                                      StringBuilder builder, boolean deleteRawFile,
                                      FileInputStream is,
                                      byte[] si) throws IOException {
        GZIPOutputStream gzout = null;
        int inentLength = 0;
        long tLength = 0;
        // The part is written as PATH/name.temp first and only gets its .json.gz name in
        // renameAllFiles, so a half-written part never carries the final name.
        builder.delete(0, builder.length());
        builder.append(TestingRootPath);
        builder.append(FORWARD_SLASH);
        builder.append(part_setName);
        builder.append(TEMP);
        String key = builder.toString();
        File targetFile = new File(key);
        try {
            FDL.d(LOG_TAG, CREATE_GZIP_FILE + key);
            gzout = new GZIPOutputStream(new FileOutputStream(targetFile));
            // The caller's stream and buffer are shared across parts, so each part continues from
            // where the previous one stopped reading.
            while (!(inentLength == -1)) {
                inentLength = is.read(si);
                if (inentLength != -1) {
                    gzout.write(si, 0, inentLength);
                    tLength = tLength + inentLength;
                }

            }
            FDL.d(LOG_TAG, CREATE_GZIP_FILE_DATA + tLength);
        } catch (IOException ioe) {
            FDL.e(LOG_TAG, "IOException", ioe);
            // Rethrown after logging, so createGZipFiles can clean up. The finally block still
            // closes the gzip stream first.
            throw ioe;
        } catch (Exception e) {
            // Other errors are swallowed and the last read count is returned. That value is not
            // -1, so the caller starts another part.
            FDL.e(LOG_TAG, "Exception", e);
        } finally {
            if (gzout != null) {
                try {
                    // Closing writes the gzip trailer; without it the part would not be a complete
                    // gzip file.
                    gzout.close();
                } catch (Exception e) {
                    FDL.e(LOG_TAG, "Exception", e);
                }
            }
        }

        // -1 once the input stream is exhausted
        return inentLength;
    }

    /**
     * Adds the given number of small JSON objects to the array.
     *
     * @param jsonArray
     * @param numberOfJSonObject
     */
    public static void addExtraJSON(JSONArray jsonArray, int numberOfJSonObject) {
        // Each object has one key, the index as text, mapped to the index. For example, 3 adds
        // {"0":0}, {"1":1} and {"2":2}.
        for (int i = 0; i < numberOfJSonObject; i++) {
            try {

                JSONObject temp = new JSONObject();
                temp.put(Integer.toString(i), i);
                jsonArray.put(temp);
            } catch (Exception e) {
                FDL.e(LOG_TAG, "Exception", e);
                // Stops at the first failure, and any objects added before it stay in the array.
                return;
            }
        }
        return;
    }

    /**
     * Returns {full path, name} of the first file in the data subdirectory by name order, or null
     * when the directory is missing or empty.
     */
    public String[] getPendingDataFile(Context context) {
        StringBuilder sb = new StringBuilder();
        String[] result = new String[2];
        File filesDir = context.getFilesDir();
        sb.append(filesDir);
        sb.append(FORWARD_SLASH);
        sb.append("Chimera");
        String dirpath = sb.toString();
        File ffs = new File(dirpath);
        if (ffs.isDirectory()) {
            List<String> scannedArray = Arrays.asList(ffs.list());
            if (scannedArray != null && scannedArray.size() > 0) {
                // The sort is plain string order, so for example "a_part_10" comes before
                // "a_part_2".
                Collections.sort(scannedArray);
                sb.delete(0, sb.length());
                sb.append(filesDir);
                sb.append(FORWARD_SLASH);
                sb.append("Chimera");
                sb.append(FORWARD_SLASH);
                sb.append(scannedArray.get(0).toString());
                result[0] = sb.toString();
                result[1] = scannedArray.get(0).toString();
                return result;
            }
        }
        return null;
    }

    public static String getCellularIMEI(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            try {
                // Without the needed phone permission the platform throws SecurityException, and
                // the method then returns null.
                return telephonyManager.getDeviceId();
            } catch (SecurityException se) {
                FDL.d(LOG_TAG, "SecurityException", "; getCellularIMEI");
            } catch (Exception e) {
                FDL.d(LOG_TAG, "Exception", "; getCellularIMEI");
            }
        }
        return null;
    }

    /**
     * Reads the first line of the wlan0 sysfs address file. Returns null if the file is absent or
     * cannot be read.
     */
    public static String getMacAddress(Context context) {
        String macAddress = null;
        File wlan0 = new File("/sys/class/net/wlan0/address");
        if (wlan0.exists()) {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new FileInputStream(wlan0));
                macAddress = in.readLine();
            } catch (Exception e) {
                FDL.e(LOG_TAG, "getMacAddress error ", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        FDL.e(LOG_TAG, "IOException", e);
                    }
                }
            }
        }
        return macAddress;
    }

    /**
     * Returns null only if the Settings lookup throws.
     */
    public static String getAndroidId(Context mContext) {
        String RetVal = null;
        try {
            RetVal = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            FDL.e(LOG_TAG, "getAndroidId error ", e);
        }
        return RetVal;
    }

    /**
     * Same value as getAndroidId.
     */
    public static String getHardwareID(Context context) {
        return getAndroidId(context);
    }

    /**
     * @param getNew - if true will regenerate the hardwareId
     */
    public static String getOldEMMHardwareID(Context mContext, boolean getNew) {
        String hardwareId = null;
        // When getNew is true the cached value is skipped, so the ID is derived again and is not
        // saved.
        if (!getNew) {
            hardwareId = MeterSdkParams.getInstance().getStringPref(mContext, "hardware_id");
        }
        if (hardwareId == null) {
            if (!getNew) {
                FDL.w(LOG_TAG, "Old hardware ID has not yet been found");
            }
            // check if we have cellular device
            hardwareId = Utility.getCellularIMEI(mContext);
            if (hardwareId == null) {
                hardwareId = Utility.getMacAddress(mContext);
                if (hardwareId != null) {
                    hardwareId = hardwareId.replace(":", "");
                }
            }
            if (hardwareId == null) {
                hardwareId = Utility.getAndroidId(mContext);
            }
            // Caches the derived value under "hardware_id", so later calls with getNew false
            // return it without deriving it again.
            if (hardwareId != null) {
                if (!getNew) {
                    MeterSdkParams.getInstance().putStringPref(mContext, "hardware_id", hardwareId);
                    FDL.d(LOG_TAG, "Old hardware ID was successfully set as: " + hardwareId);
                }
            }
        }
        return hardwareId;
    }

    /**
     * @param value used for set/insert preference
     */
    public static void saveStringPreference(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(
                APP_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        editor.commit();
    }

    /**
     * @param defaultValue used for get preference, if preference not yet exists
     */
    public static String getStringPreference(Context context, String key, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(
                APP_PREFERENCE, Context.MODE_PRIVATE);
        // defaultValue is returned only when the key is absent.
        String settingValue = settings.getString(key, defaultValue);
        return settingValue;
    }

    /**
     * Always returns the empty string; networkName is not used.
     */
    public static String getLocalIpAddress(String networkName) {
        return commonStrings.EMPTY;
    }

    /**
     * Accepts any name ending in the legacy extension. That constant is declared below, but it is
     * a compile-time constant, so the filter sees its value.
     */
    private FilenameFilter legacyLogsFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {

            if (name.endsWith(LEGACY_LOG_FILE_EXT)) {
                return true;
            } else {
                return false;
            }
        }
    };
    private final String LEGACY_LOG_FILE_EXT = ".xml.gz";
    private final String LEGACY_LOG_FILES_TEST_FOLDER = Environment.getExternalStorageDirectory() + "/FileTest";
    private final boolean LEGACY_LOG_FILES_TEST = false;

    private final String CHECKING_LEGACY_LOGS = "Checking legacy logs...";
    private final String LEGACY_LOGS_ERROR_FOLDER = "Legacy logs - folder is null!";
    private final String CHECKING_LEGACY_LOGS_RESULT = "isLegacyLogFileAvailable: ";
    private final String GET_PENDING_LEGACY_LOG = "Get pending legacy log file...";
    private final String LEGACY_LOG_FILE_PATH = "Found legacy log file, path: ";
    private final String LEGACY_LOG_FILE_NAME = ", name: ";

    /**
     * Looks only at the top level of the files dir, not at the data subdirectory used for upload
     * files.
     */
    public boolean isLegacyLogFileAvailable(Context context) {
        FDL.d(LOG_TAG, CHECKING_LEGACY_LOGS);

        File filesDir = context.getFilesDir();

        File[] files = null;
        if (filesDir.exists() && filesDir.isDirectory()) {
            files = filesDir.listFiles(legacyLogsFileFilter);
        } else {
            FDL.e(LOG_TAG, LEGACY_LOGS_ERROR_FOLDER);
        }

        // False both when the files dir is unusable and when it has no matching file.
        boolean bResult = files != null && files.length > 0 ? true : false;

        FDL.d(LOG_TAG, CHECKING_LEGACY_LOGS_RESULT + bResult);

        return bResult;
    }

    /**
     * Returns {path, name} for one matching file, or null. The entry taken is the first in the
     * order listFiles returns, which is not sorted here.
     */
    public String[] getPendingLegacyLogFile(Context context) {
        FDL.d(LOG_TAG, GET_PENDING_LEGACY_LOG);
        String[] result = new String[2];
        File filesDir = context.getFilesDir();

        File[] files = null;
        if (filesDir.exists() && filesDir.isDirectory()) {
            files = filesDir.listFiles(legacyLogsFileFilter);
        } else {
            FDL.e(LOG_TAG, LEGACY_LOGS_ERROR_FOLDER);
        }

        if (files != null && files.length > 0) {

            File file = files[0];
            result[0] = file.getPath(); //full path
            result[1] = file.getName(); //file name
            StringBuilder dbg = new StringBuilder();
            dbg.append(LEGACY_LOG_FILE_PATH).append(result[0])
                    .append(LEGACY_LOG_FILE_NAME).append(result[1]);
            FDL.d(LOG_TAG, dbg.toString());
            return result;
        }

        return null;
    }

    /**
     * Deletes only the .temp form of each part, which is the only name that exists before
     * renaming.
     */
    private static void deleteAllFiles(String TestingRootPath, List<String> scannedPartArray, StringBuilder builder) {
        for (int i = 0; i < scannedPartArray.size(); i++) {
            // temp file
            String part_setName = scannedPartArray.get(i);
            builder.delete(0, builder.length());
            builder.append(TestingRootPath);
            builder.append(FORWARD_SLASH);
            builder.append(part_setName);
            builder.append(TEMP);
            String key = builder.toString();
            builder.delete(0, builder.length());
            deleteFile(key);

        }
    }

    /**
     * A single part drops its index: for example setName_part_0.temp becomes setName.json.gz. With
     * several parts, each keeps its indexed name, such as setName_part_1.json.gz. The result of
     * renameTo is not checked.
     */
    private static void renameAllFiles(String TestingRootPath, List<String> scannedPartArray, StringBuilder builder) {
        if (scannedPartArray.size() == 1) {
            // we have only one file
            // temp file
            String part_setName = scannedPartArray.get(0);
            builder.delete(0, builder.length());
            builder.append(TestingRootPath);
            builder.append(FORWARD_SLASH);
            builder.append(part_setName);
            builder.append(TEMP);
            String key = builder.toString();
            builder.delete(0, builder.length());
            // strip the "_part_0" suffix
            String newName = part_setName.substring(0, part_setName.length() - (_PART_.length() + 1));
            builder.append(TestingRootPath);
            builder.append(FORWARD_SLASH);
            builder.append(newName);
            builder.append(JSON_GZ);
            String newkey = builder.toString();
            File file = new File(key);
            builder.delete(0, builder.length());
            builder.append(RENAMING_FILE_FROM);
            builder.append(key);
            builder.append(TO);
            builder.append(newkey);
            FDL.d(LOG_TAG, builder.toString());
            file.renameTo(new File(newkey));
        } else {
            for (int i = 0; i < scannedPartArray.size(); i++) {
                // temp file
                String part_setName = scannedPartArray.get(i);
                builder.delete(0, builder.length());
                builder.append(TestingRootPath);
                builder.append(FORWARD_SLASH);
                builder.append(part_setName);
                builder.append(TEMP);
                String key = builder.toString();
                builder.delete(0, builder.length());
                builder.append(TestingRootPath);
                builder.append(FORWARD_SLASH);
                builder.append(part_setName);
                builder.append(JSON_GZ);
                String newkey = builder.toString();
                File file = new File(key);
                builder.delete(0, builder.length());
                builder.append(RENAMING_FILE_FROM);
                builder.append(key);
                builder.append(TO);
                builder.append(newkey);
                FDL.d(LOG_TAG, builder.toString());
                file.renameTo(new File(newkey));
            }
        }
    }

    /**
     * Maps the ConnectivityManager type constants to fixed names. Any other value, including newer
     * types, gives "UNKNOWN".
     */
    public static String getIfaceName(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";

            case ConnectivityManager.TYPE_WIMAX:
                return "WIMAX";

            case ConnectivityManager.TYPE_MOBILE_DUN:
                return "MOBILE_DUN";

            case ConnectivityManager.TYPE_BLUETOOTH:
                return "BLUETOOTH";

            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";

            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";

            default:
                return "UNKNOWN";

        }
    }
}
