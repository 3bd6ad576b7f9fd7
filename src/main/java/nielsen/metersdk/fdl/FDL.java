/*
 * Provides a process-wide field diagnostic log. The static d, w, e and fatal calls go straight to
 * logcat while the logger is stopped; otherwise each is wrapped in a LogData and posted to a
 * handler on a dedicated looper thread. That thread formats each entry with time, severity and
 * tag, encodes it through EncryptUtils and appends it to a file in the app's files directory. When
 * a write would pass the size limit, the file is handed to a second thread that gzips it. startFDL
 * must run before entries reach the file, and stopFDL deletes the text log and quits the looper;
 * writeFDL packs the logs into a zip, and sendFDL, storeFDL and storeOtherFDL hand work to
 * FDLSendService through intents.
 */
package nielsen.metersdk.fdl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.utilities.ChimeraStringBuilder;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.EncryptUtils;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NielsenThreadFactory;

/**
 * Singleton with a private constructor: per-instance state such as the file, threads and handler
 * is reached through mFDLInstance, while the file name, size limit and diagnostic flag are static.
 */
public class FDL {

    /**
     * Intent extra key that sendFDL, storeFDL and storeOtherFDL use to carry the reason string to
     * FDLSendService.
     */
    public static final String REASON_EXTRA     = "reason";
    public static final String REASON_DIAGNOSTIC= "diagnostic";
    public static final String START            = "start";
    public static final String GET              = "get";
    public static final String FEEDBACK         = "feedback";
    public static final String USER             = "user";
    public static final String LOG              = "log";
    public static final String CONFIG           = "config";

    /**
     * debugInternal checks this in every severity branch, so while it is true each file entry is
     * also echoed to logcat.
     */
    public static final boolean LOGCAT_OUTPUT = true;  // Enable / disable log output to logcat

    /**
     * Reason that debugInternal passes to sendFDL when an entry has level FATAL or EXCEPTION.
     */
    private static final String REASON_FATAL = "fatal";
    private static final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();  // Instance of CrashlyticsUtil

    // Local constants
    private static final String LOG_TAG = "NMS:FDL";

    // File names and extentions
    public static final String FDL_FILE_NAME = "FieldDiagnosticLog.txt";

    private static final String LINE_FEED = "\n";
    private static final String TAB = "\t";
    private static final String GZ = ".gz";
    private static final String BAK = ".bak";
    public static final String TXT = ".txt";
    public static final String ZIP = ".zip";

    // Log message text
    private static final String FDL_PARAMS_ENABLED = "FDL params: enabled: ";
    private static final String FDL_PARAMS_FILE_NAME = ", Log File Name: ";
    private static final String FDL_PARAMS_MAX_FILE_SIZE = "Max file size: ";
    private static final String OPENING_FILE = "Opening file: ";
    private static final String EXCEPTION_OPENING_FILE = "Exception opening file: ";
    private static final String OPENED_EXISTING_FILE = "Opened existing file: ";
    private static final String OPENED_NEW_FILE = "Opened new file: ";
    private static final String ERROR_OPENING_FILE = "Error opening file";
    private static final String ERROR_STRING_NULL = "debugInternal(): Error - passed string is null";
    private static final String ERROR_STRING_NULL_1 = "writeStringToFile(): Error - passed string is null";
    private static final String INVALID_PARAMS_SIZE = "Invalid parameters: size = ";
    private static final String INVALID_PARAMS_FILE = " fileName = ";

    private static final String UPDATE_FDL_PARAMS = "updateFDLParameters: ";

    private static final String FILE_REACHED_MAX_SIZE = "File reached its maximum size! Zip it and start writing new file";
    private static final String LOG_ROTATION_IN_PROGRESS = "Log rotation is already in progress for some reason";
    private static final String EXCEPTION_DECODING_TEXT_FDL = "Exception while decoding text FDL: ";
    private static final String EXCEPTION_CLOSING_STREAM = "Exception closing output stream: ";
    private static final String EXCEPTION_CLOSING_STREAM_1 = "Exception while closing the stream: ";
    private static final String EXCEPTION_WRITING_STRING = "Exception writing string to file: ";
    private static final String EXCEPTION_FLUSHING_STREAM = "Exception flushing output stream: ";
    private static final String HANDLER_IS_NULL = "Handler is null";
    private static final String WEAK_REFERNECE_IS_NULL = "Weak reference to FDL is null in FDLHandler";

    private static final String FDL_STARTING = "FDL starting...";
    // Error message strings
    private static final String EXCEPTION_OPENING_TEXT_FDL = "Exception while opening text FDL: ";
    private static final String EXCEPTION = "Exception: ";
    // FDL debug print messages
    private static final String FDL_STARTED = "FDL started";
    private static final String SEND_UPDATE_PARAMS_MSG = "sendUpdateMessage";
    private static final String FDL_DISABLING = "Disable FDL and delete file";
    private static final String ERROR_ZIPPING_FDL = "Error while zipping FDL: ";
    private static final String DIAGNOSTIC_MODE_LOG = "diagnosticMode: ";

    // Log severity low - high as follows:
    private static final String DEBUG   = "D";    // Debug
    private static final String WARNING = "W";    // Warning
    private static final String ERROR   = "E";    // Error
    private static final String FATAL   = "F";    // Fatal (should not occur)
    // NIDL (Nielsen internal string) for log severity: possible values = D (debug), W(warning), E(error), F(fatal)  (all characters upper case)
    private static final String OPEN_BRACKET    = "<";    // <log module name> Tag: module name of FDL file writer, enclosed within < & >
    private static final String CLOSED_BRACKET  = ">";    // <log module name> Tag: module name of FDL file writer, enclosed within < & >

    /**
     * Also sets the chunk size in d(tag, prefix, data) and the size of mBuffer, which writeFDL
     * uses to copy the gzip log.
     */
    private static final int MAX_LOG_OUTPUT = 4096;  // Maximum log line length output to logcat

    // System time format for system time (used to show precise time for each line of the diagnostic log)
    private static final SimpleDateFormat formatSystemTime = new SimpleDateFormat("MM-dd' 'HH:mm:ss:SSS", Locale.US);
    /**
     * Used only by getTimestamp, giving a 17-digit string that runs from year to milliseconds with
     * no separators.
     */
    private static final SimpleDateFormat formatTimestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);

    // Handler message types
    private static final int LOG_MSG = 40001;
    /**
     * FDLHandler switches on these codes; only LOG_MSG carries a payload, a LogData in msg.obj.
     */
    private static final int UPDATE_PARAMS_MSG = 40002;
    private static final int STOP_MSG = 40003;
    // Multiplier applied to the default file size
    public static final int DEFAULT_FDL_MAX_FILE_SIZE_INCR = 40;
    /**
     * Appended after every encoded line in the text log and after every decoded line in the gzip
     * and zip output, so the readers' readLine calls split entries correctly.
     */
    public static final String DEFAULT_LINE_ENDING = "\r\n";
    // Thread data
    private final ChimeraStringBuilder mLogEntry = new ChimeraStringBuilder();    // Perform required string operations used to write diagnostic log entry
    /**
     * Only the static writeFDL uses this, through mFDLInstance, to copy the gzip log in 4096-byte
     * chunks.
     */
    private final byte[] mBuffer = new byte[MAX_LOG_OUTPUT];
    /**
     * Set by start to the files directory path plus "/FieldDiagnosticLog.txt"; stays empty until
     * the first start.
     */
    private static String mLogFileName = "";
    /**
     * Base unit for every size setting: callers pass a multiplier, so a factor of 3 gives 393,216
     * bytes.
     */
    private static int mMaxFileSizeDefault = 128*1024;    // In bytes (128 kb)
    private static int mMaxFileSize = mMaxFileSizeDefault;
    /**
     * Set by startFDL(Context, int, boolean) and updateFDLParameters, and read back through
     * DIAGNOSTIC().
     */
    private static boolean mDiagnosticMode = false;
    private static final FDL mFDLInstance = new FDL();
    /**
     * Created on the log thread by init and reset to null by stop; while it is null,
     * writeStringToFile logs an error and drops the line.
     */
    private File mLogFile = null;
    /**
     * Non-null while a gzip job runs; rotateLog refuses to start another, and the job clears it in
     * its finally block.
     */
    private Thread mRotationThread = null;
    private Service mService = null;
    private Context mAppContext = null;
    // Handler thread
    private Handler mFDLHandler = null;
    /**
     * Identity of the current log thread; the runnable compares itself against it to detect a stop
     * that came before its handler was published.
     */
    private Thread mFDLThread = null;
    /**
     * Changed only inside the synchronized start and stop; every static log call reads it through
     * isRunning to choose between logcat and the queue.
     */
    private boolean mRunning = false;
    /**
     * Body of the log thread: it prepares a looper, builds the handler, publishes it under the
     * instance lock, queues an init, then loops until STOP_MSG quits the looper.
     */
    private Runnable mFDLRunnable = new Runnable()
    {
        private final String TAG = "NMS:FDLRunnable";
        @Override
        public void run()
        {
            try
            {
                Looper.prepare();
                // The handler is built after Looper.prepare, so it binds to this thread's looper
                // rather than to the caller's.
                Handler handler = new FDLHandler(mFDLInstance);
                // Uses the same lock as the synchronized start and stop, so the identity check and
                // the publish cannot interleave with a stop.
                synchronized (mFDLInstance)
                {
                    // A stop that came before the handler existed had nothing to send to, so end here.
                    if (mFDLThread != Thread.currentThread())
                    {
                        return;
                    }
                    mFDLHandler = handler;
                }
                // Queues init() on this thread so mLogFile gets created; on a fresh start, writes
                // handled before that find mLogFile null and are skipped.
                mFDLInstance.sendUpdateMessage();
                Log.d(LOG_TAG, FDL_STARTED);
                // Blocks here until STOP_MSG calls quit on this looper, after which the thread
                // ends.
                Looper.loop();
            }
            catch (Exception e)
            {
                // Any exception from the looper or handler setup ends the log thread after being
                // logged; mRunning is not changed here.
                Log.e(TAG, "Exception", e);
            }
        }
    };

    /**
     * Private so that mFDLInstance is the only instance.
     */
    private FDL()
    {

    }

    public static void setService(Service service)
    {
        mFDLInstance.mService = service;
    }

    /**
     * Resets the size to the default of 5,242,880 bytes and leaves the diagnostic flag as it was.
     */
    public static void startFDL(Context ah)
    {
        mMaxFileSize = mMaxFileSizeDefault * DEFAULT_FDL_MAX_FILE_SIZE_INCR;
        mFDLInstance.start(ah);
    }

    /**
     * maxFileSize is a multiplier of 128 KiB, not a byte count: passing 2 sets a limit of 262,144
     * bytes.
     */
    public static void startFDL(Context ah, int maxFileSize, boolean diagnosticMode)
    {
        mMaxFileSize = mMaxFileSizeDefault * maxFileSize;
        mDiagnosticMode = diagnosticMode;
        mFDLInstance.start(ah);
    }

    /**
     * Always refreshes mAppContext; only a call made while stopped names the file and starts the
     * thread. A repeat call while running stores the new statics but sends no update message.
     */
    private synchronized void start(Context ah)
    {
        mAppContext = ah.getApplicationContext();
        if (!isRunning())
        {
            Log.d(LOG_TAG, FDL_STARTING);
            mLogFileName = new StringBuilder(mAppContext.getFilesDir().getAbsolutePath())
                    .append("/")
                    .append(FDL_FILE_NAME).toString();
            // The thread reference is stored before start so the runnable's identity check sees
            // it.
            mFDLThread = NielsenThreadFactory.getInstance().getInstance(mFDLInstance.mFDLRunnable, LOG_TAG);
            mFDLThread.start();
            // Set while the lock is still held, so the runnable's synchronized block cannot run
            // until start returns.
            mRunning = true;
        }
    }

    public static void stopFDL()
    {
        mFDLInstance.stop();
    }

    /**
     * Deletes the file and clears mLogFile first so later writes are dropped, then posts STOP_MSG
     * if a handler exists. Clearing mFDLThread makes a runnable that has not yet published its
     * handler return instead of looping.
     */
    private synchronized void stop()
    {
        if (isRunning())
        {
            Log.d(LOG_TAG, FDL_DISABLING);
            File fdl = new File(mLogFileName);
            // Only the text log is removed; the .gz and .bak files are left in place.
            fdl.delete();
            mLogFile = null;
            if(mFDLHandler != null)
            {
                // STOP_MSG is queued behind any messages already waiting, so those are handled
                // first.
                mFDLHandler.sendEmptyMessage(STOP_MSG);
            }
            if(mFDLThread != null)
            {
                mFDLThread.interrupt();
                mFDLThread = null;
            }
            if(mRotationThread != null)
            {
                mRotationThread.interrupt();
                mRotationThread = null;
            }
            mRunning = false;
        }
    }

    /**
     * A factor of zero is rejected and only logged. Otherwise the statics change at once, since
     * writeStringToFile reads mMaxFileSize on every write, and an init is queued so the new values
     * are logged from the log thread.
     */
    public static void updateFDLParameters(int maxFileSize, boolean diagnosticMode)
    {
        if (maxFileSize == 0) {
            Log.e(LOG_TAG, INVALID_PARAMS_SIZE + maxFileSize + INVALID_PARAMS_FILE);
        } else {
            mMaxFileSize = mMaxFileSizeDefault * maxFileSize;
            mDiagnosticMode = diagnosticMode;
            Log.d(LOG_TAG, UPDATE_FDL_PARAMS + FDL_PARAMS_MAX_FILE_SIZE + mMaxFileSize + DIAGNOSTIC_MODE_LOG + mDiagnosticMode);
            mFDLInstance.sendUpdateMessage();
        }
    }

    /**
     * Runs on the log thread for each UPDATE_PARAMS_MSG. It logs the current settings, creates the
     * File object only when mLogFile is null, and then writes an opened-existing or opened-new
     * entry through debugInternal.
     */
    private void init()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(FDL_PARAMS_MAX_FILE_SIZE)
                .append(mMaxFileSize).append(FDL_PARAMS_FILE_NAME)
                .append(mLogFileName)
                .append(DIAGNOSTIC_MODE_LOG).append(mDiagnosticMode);
        Log.d(LOG_TAG, sb.toString());

        if (mLogFile == null)
        {
            // Open the log file
            sb.setLength(0);
            sb.append(OPENING_FILE)
                    .append(mLogFileName);
            Log.d(LOG_TAG, sb.toString());
            try
            {
                // Creating the File object does not create the file on disk; the first append in
                // writeStringToFile does.
                mLogFile = new File(mLogFileName);
            }
            catch (Exception e)
            {
                sb.setLength(0);
                sb.append(EXCEPTION_OPENING_FILE)
                        .append(e.toString());
                Log.d(LOG_TAG, sb.toString());
            }
        }
        if (mLogFile != null)
        {
            sb.setLength(0);
            // length() is 0 both for an empty file and for one that does not yet exist, so both
            // cases log as a new file.
            if (mLogFile.length() > 0)
            {
                debugInternal(LogLevel.DEBUG, LOG_TAG, sb.append(OPENED_EXISTING_FILE).append(mLogFileName).toString(), null);
            }
            else
            {
                debugInternal(LogLevel.DEBUG, LOG_TAG, sb.append(OPENED_NEW_FILE).append(mLogFileName).toString(), null);
            }
        }
    }

    /**
     * Goes only to logcat and is never written to the file, whatever the running state.
     */
    public static void i(String log_tag, String str)
    {
        Log.i(log_tag, str);
    }

    // Splits long data into chunks that fit into a single logcat line
    public static void d(String log_tag, String msg_prefix, String verbose_data)
    {
        // Each chunk holds MAX_LOG_OUTPUT minus the prefix length. With a 96-character prefix and
        // 9000 characters of data the chunks are 4000, 4000 and 1000, and each is sent with the
        // prefix through d(tag, str).
        int length = MAX_LOG_OUTPUT - msg_prefix.length();
        if (verbose_data != null && verbose_data.length() > length)
        {
            int substring_begin_index = 0;
            int total_length = verbose_data.length();
            while (substring_begin_index < total_length)
            {
                // The ternary clips the last chunk's end index to total_length so substring stays
                // in range.
                d(log_tag, msg_prefix + verbose_data.substring(substring_begin_index, (substring_begin_index + length > total_length ? substring_begin_index + (total_length - substring_begin_index) : substring_begin_index + length)));
                substring_begin_index += length;
            }
        }
        else
        {
            // A null verbose_data also takes this branch, and string concatenation turns it into
            // the text "null".
            d(log_tag, msg_prefix + verbose_data);
        }
    }

    /**
     * While stopped, the entry goes only to logcat. While running, it is queued, and debugInternal
     * both echoes it to logcat and writes it to the file on the log thread.
     */
    public static void d(String log_tag, String str)
    {
        if (!isRunning())
        {
            Log.d(log_tag, str);
        }
        else
        {
            LogData logData = new LogData(LogLevel.DEBUG, log_tag, str, null);
            mFDLInstance.sendLogMessage(logData);
        }
    }

    public static void w(String log_tag, String str)
    {
        w(log_tag, str, null);
    }

    /**
     * Same routing as d, at warning level; t may be null.
     */
    public static void w(String log_tag, String str, Throwable t)
    {
        if (!isRunning())
        {
            Log.w(log_tag, str, t);
        }
        else
        {
            LogData logData = new LogData(LogLevel.WARNING, log_tag, str, t);
            mFDLInstance.sendLogMessage(logData);
        }
    }

    public static void e(String log_tag, String str)
    {
        e(log_tag, str, null);
    }

    public static void e(String log_tag, String str, Throwable t)
    {
        Throwable reported = t == null ? new Throwable(LOG_TAG) : t;
        crashlyticsUtil.e2(str, str, reported);  //  Report the error to Crashlytics
        if (!isRunning())
        {
            Log.e(log_tag, str, t);
        }
        else
        {
            LogData logData = new LogData(LogLevel.ERROR, log_tag, str, t);
            mFDLInstance.sendLogMessage(logData);
        }
    }

    public static void fatal(String log_tag, String str)
    {
        fatal(log_tag, str, null);
    }

    public static void fatal(String log_tag, String str, Throwable t)
    {
        // Unlike in e, the substituted Throwable is also logged, so every fatal entry carries a
        // stack trace.
        if (t == null)
        {
            t = new Throwable(LOG_TAG);
        }
        if (!isRunning())
        {
            Log.e(log_tag, str, t);
        }
        else
        {
            // On the log thread this entry also triggers sendFDL with the fatal reason and a
            // restart of collection.
            LogData logData = new LogData(LogLevel.FATAL, log_tag, str, t);
            mFDLInstance.sendLogMessage(logData);
        }
    }

    /**
     * Called from FDLHandler and from init, both on the log thread. It builds one tab-separated
     * line of system time, severity letter, <tag> and message, then appends it and any stack
     * traces to the file.
     */
    private void debugInternal(LogLevel level, String log_tag, String str, Throwable t)
    {
        if (str == null)
        {
            Log.e(LOG_TAG, ERROR_STRING_NULL);
            return;
        }
        if (log_tag == null)
        {
            log_tag = LOG_TAG;    // Default to our own log tag, if caller did not specify one
        }

        // A null level keeps severity D and skips the logcat echo, because the switch is not
        // entered.
        String mLogSeverity = DEBUG;  // Convert log severity to native Nielsen format; before writing in log file
        if (level != null)
        {
            switch (level)
            {
                case DEBUG:
                    if (LOGCAT_OUTPUT)
                    {
                        Log.d(log_tag, str);
                    }
                    mLogSeverity = DEBUG;
                    break;
                case WARNING:
                    if (LOGCAT_OUTPUT)
                    {
                        Log.w(log_tag, str);
                    }
                    mLogSeverity = WARNING;
                    break;
                case ERROR:
                // EXCEPTION is written with the same E letter as ERROR but, unlike ERROR, also
                // triggers sendFDL below.
                case EXCEPTION:
                    if (LOGCAT_OUTPUT)
                    {
                        // Log.getStackTraceString returns an empty string for a null Throwable, so
                        // an error without t logs the message followed by a line feed.
                        Log.e(log_tag, new StringBuilder(str).append(LINE_FEED).append(Log.getStackTraceString(t)).toString());
                    }
                    mLogSeverity = ERROR;
                    break;
                case FATAL:
                    if (LOGCAT_OUTPUT)
                    {
                        Log.e(log_tag, new StringBuilder(str).append(LINE_FEED).append(Log.getStackTraceString(t)).toString());
                    }
                    mLogSeverity = FATAL;
                    break;
                default:
                    if (LOGCAT_OUTPUT)
                    {
                        Log.d(log_tag, str);
                    }
                    mLogSeverity = DEBUG;
                    break;
            }
        }
        // mLogEntry is one builder reused for every entry, so it must be cleared before each use.
        mLogEntry.clear();        // Clear the previous contents in log entry
        mLogEntry.append(formattedSystemTime()).append(TAB);    // NIDL (Nielsen internal data line Item): System Time
        mLogEntry.append(mLogSeverity).append(TAB);            // NIDL: Log Severity
        mLogEntry.append(OPEN_BRACKET).append(log_tag).append(CLOSED_BRACKET).append(TAB);    // NIDL: Module name of the caller, enclosed in < >
        mLogEntry.append(str);
        // For example, a warning produces a line of the form "MM-dd
        // HH:mm:ss:SSS<TAB>W<TAB><tag><TAB>text".
        writeStringToFile(mLogEntry.toString());
        if (t != null)
        {
            // The stack trace and the direct cause are each passed to a separate writeStringToFile
            // call, so each gets its own size check and line ending; deeper causes are included
            // only as far as the trace text shows them.
            writeStringToFile(Log.getStackTraceString(t));
            if (t.getCause() != null)
            {
                writeStringToFile(Log.getStackTraceString(t.getCause()));
            }
        }
        // Both FATAL and EXCEPTION start FDLSendService with reason "fatal"; only FATAL also calls
        // MeterSdk.restartCollection.
        if ((level == LogLevel.FATAL) || (level == LogLevel.EXCEPTION))
        {
            sendFDL(mAppContext, REASON_FATAL);
        }
        //  If the log level is FATAL restart measuring:
        if (level == LogLevel.FATAL)
        {
            MeterSdk.restartCollection(mAppContext);
        }
    }

    // Function writes string data into log file, appending the string as a new line to the log file.
    public void writeStringToFile(String str)
    {
        // Each call opens the file in append mode, writes the encoded text and a line ending, then
        // flushes and closes it, so no handle stays open between entries.
        if (str == null)
        {
            Log.e(LOG_TAG, ERROR_STRING_NULL_1);
            return;
        }
        if (mLogFile == null)
        {
            Log.e(LOG_TAG, ERROR_OPENING_FILE);
            return;
        }
        StringBuilder sb = new StringBuilder();
        OutputStreamWriter writer = null;
        try
        {
            // Check file size before each write to make sure it stays within limits
            if ((int) mLogFile.length() + str.length() > mMaxFileSize)
            {
                // The check adds the raw string's character count, not its encoded size. For
                // example, a file of 5,242,000 bytes plus a 1000-character entry exceeds
                // 5,242,880, so rotation runs first and the entry lands in the new file.
                Log.d(LOG_TAG, FILE_REACHED_MAX_SIZE);
                rotateLog();
            }
            // After a rotation, mLogFile refers to the freshly created empty file, since only the
            // old contents were renamed to the backup.
            OutputStream os = new FileOutputStream(mLogFile, true);
            writer = new OutputStreamWriter(os);
            // The rotation and zip readers call decodeBuffer with the same false argument on each
            // line, which is why every encoded entry must end with a line ending.
            writer.write(EncryptUtils.encodeBuffer(mAppContext, str, false));
            writer.write(DEFAULT_LINE_ENDING);
        }
        catch (IOException e)
        {
            sb.setLength(0);
            sb.append(EXCEPTION_WRITING_STRING)
                    .append(e.toString());
            Log.d(LOG_TAG, sb.toString());
        }
        finally
        {
            // Close sits in a nested finally so that it still runs when flush throws.
            if (writer != null)
            {
                try
                {
                    writer.flush();
                }
                catch (IOException e)
                {
                    sb.setLength(0);
                    sb.append(EXCEPTION_FLUSHING_STREAM)
                            .append(e.toString());
                    Log.d(LOG_TAG, sb.toString());
                }
                finally
                {
                    try
                    {
                        writer.close();
                    }
                    catch (IOException e)
                    {
                        sb.setLength(0);
                        sb.append(EXCEPTION_CLOSING_STREAM)
                                .append(e.toString());
                        Log.d(LOG_TAG, sb.toString());
                    }
                }
            }
        }
    }

    /**
     * Runs on the log thread from writeStringToFile. It renames the current log to .bak, creates
     * an empty log, and starts a thread that decodes the backup line by line into a gzip stream
     * wrapped by EncryptUtils, written to the log name plus .gz. If a rotation is already running
     * it only logs, and the write goes to the existing file.
     */
    private void rotateLog() throws IOException
    {
        if (mRotationThread != null)
        {
            Log.e(LOG_TAG, LOG_ROTATION_IN_PROGRESS);
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            sb.append(mLogFileName).append(BAK);
            final File backup = new File(sb.toString());
            // Clears any leftover backup before the rename.
            backup.delete();
            mLogFile.renameTo(backup);
            // Recreates the file on disk so mLogFile again names an existing, empty file.
            mLogFile.createNewFile();
            Runnable logRotationRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        BufferedReader br = null;
                        OutputStream os = null;
                        try
                        {
                            br = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(backup))));
                            sb.setLength(0);
                            // The FileOutputStream is opened without append, so each rotation
                            // replaces the previous .gz and only the latest rotated contents
                            // survive.
                            os = new GZIPOutputStream(EncryptUtils.wrapOutputStream(mAppContext, new FileOutputStream(sb.append(mLogFileName).append(GZ).toString())));
                            try
                            {
                                String line;
                                while ((line = br.readLine()) != null)
                                {
                                    String decoded = EncryptUtils.decodeBuffer(mAppContext, line, false);
                                    // Lines for which decodeBuffer returns null are skipped, not
                                    // copied.
                                    if (decoded != null)
                                    {
                                        os.write(decoded.getBytes("UTF-8"));
                                        os.write(DEFAULT_LINE_ENDING.getBytes("UTF-8"));
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                sb.setLength(0);
                                Log.e("LogRotationRunnable", sb.append(EXCEPTION_DECODING_TEXT_FDL).append(e.toString()).toString());
                            }
                        }
                        catch (Exception e)
                        {
                            sb.setLength(0);
                            Log.e("LogRotationRunnable", sb.append(EXCEPTION_OPENING_TEXT_FDL).append(e.toString()).toString());
                        }
                        finally
                        {
                            try
                            {
                                if (os != null)
                                {
                                    // Closing the gzip stream writes its trailer, so the .gz is
                                    // complete only after this close.
                                    os.close();
                                }
                                if (br != null)
                                {
                                    br.close();
                                }
                            }
                            catch (IOException e)
                            {
                                sb.setLength(0);
                                Log.e("LogRotationRunnable", sb.append(EXCEPTION_CLOSING_STREAM_1).append(e.toString()).toString());
                            }
                            // Runs in finally so the backup is removed and a new rotation is
                            // allowed even if compression failed.
                            backup.delete();
                            mRotationThread = null;
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("LogRotationRunnable", "Exception", e);
                    }
                }
            };
            // The reference is stored before start so that rotateLog calls made meanwhile see a
            // rotation in progress.
            mRotationThread = NielsenThreadFactory.getInstance().getInstance(logRotationRunnable, "LogRotationRunnable");
            mRotationThread.start();
        }
    }

    /**
     * Before the handler is published, for example in an updateFDLParameters call that comes right
     * after start, the request is only logged and dropped; the runnable sends its own update once
     * the handler exists.
     */
    private void sendUpdateMessage()
    {
        if (mFDLHandler == null)
        {
            Log.e(LOG_TAG, HANDLER_IS_NULL);
            Log.e(LOG_TAG, SEND_UPDATE_PARAMS_MSG);
        }
        else
        {
            Message msg = Message.obtain(mFDLHandler, UPDATE_PARAMS_MSG);
            // Asynchronous messages are not held back by a looper's synchronization barriers.
            msg.setAsynchronous(true);
            mFDLHandler.sendMessage(msg);
        }
    }

    /**
     * Without a handler, the entry goes to logcat at error level whatever its own level was, and
     * nothing is written to the file.
     */
    private void sendLogMessage(LogData l)
    {
        if (mFDLHandler == null)
        {
            Log.e(LOG_TAG, HANDLER_IS_NULL);
            Log.e(l.mModuleName, l.mWriteString, l.mThrowable);
        }
        else
        {
            Message msg = Message.obtain(mFDLHandler, LOG_MSG);
            msg.setAsynchronous(true);
            msg.obj = l;
            mFDLHandler.sendMessage(msg);
        }
    }

    //  Function returns the system time in the format "MM-dd' 'HH:mm:ss:SSS" US locale
    private String formattedSystemTime()
    {
        return formatSystemTime.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Static and usable while stopped. It adds a zip entry holding the decoded text log, then, if
     * the .gz exists, a second entry holding its bytes read through EncryptUtils.wrapInputStream.
     * A missing text log is caught and logged, and the .gz step still runs; the caller owns and
     * closes the zip stream.
     */
    public static void writeFDL(Context context, ZipOutputStream os)
    {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try
        {
            File fieldDiagnosticLog = new File(context.getFilesDir(), FDL_FILE_NAME);
            br = new BufferedReader(new InputStreamReader(new BufferedInputStream(Files.newInputStream(fieldDiagnosticLog.toPath()))));
            os.putNextEntry(new ZipEntry(FDL_FILE_NAME));
            try
            {
                String line;
                while ((line = br.readLine()) != null)
                {
                    String decoded = EncryptUtils.decodeBuffer(context, line, false);
                    if (decoded != null)
                    {
                        sb.setLength(0);
                        sb.append(decoded).append(DEFAULT_LINE_ENDING);
                        // Each decoded line is re-terminated with a line ending and written as
                        // UTF-8 bytes.
                        os.write(sb.toString().getBytes("UTF-8"));
                    }
                }
            }
            catch (Exception e)
            {
                sb.setLength(0);
                sb.append(EXCEPTION_DECODING_TEXT_FDL).append(e.toString());
                Log.e(LOG_TAG, sb.toString());
            }
            // Also reached after a decode failure, because the inner catch ends the loop without
            // leaving this block, so the entry is still closed.
            os.closeEntry();
        }
        catch (Exception e)
        {
            sb.setLength(0);
            sb.append(EXCEPTION_OPENING_TEXT_FDL).append(e.toString());
            Log.e(LOG_TAG, sb.toString());
        }
        finally
        {
            try
            {
                if (br != null)
                {
                    br.close();
                }
            }
            catch (IOException e)
            {
                sb.setLength(0);
                sb.append(EXCEPTION_CLOSING_STREAM_1).append(e.toString());
                Log.e(LOG_TAG, sb.toString());
            }
        }
        sb.setLength(0);
        File logGz = new File(context.getFilesDir(), sb.append(FDL_FILE_NAME).append(GZ).toString());
        // The .gz appears only once a rotation has run, so a log that never reached its limit adds
        // just one zip entry.
        if (logGz.exists())
        {
            try
            {
                sb.setLength(0);
                os.putNextEntry(new ZipEntry(sb.append(FDL_FILE_NAME).append(GZ).toString()));
                // The rotation thread wrote this file through EncryptUtils.wrapOutputStream, and
                // here it is read back through wrapInputStream.
                InputStream is = EncryptUtils.wrapInputStream(context, new BufferedInputStream(Files.newInputStream(logGz.toPath())));
                try
                {
                    int len;
                    // Copies in chunks of up to 4096 bytes through the shared mFDLInstance buffer.
                    while ((len = is.read(mFDLInstance.mBuffer)) != -1)
                    {
                        os.write(mFDLInstance.mBuffer, 0, len);
                    }
                }
                finally
                {
                    is.close();
                }
                os.closeEntry();
            }
            catch (Exception e)
            {
                sb.setLength(0);
                Log.e(LOG_TAG, sb.append(ERROR_ZIPPING_FDL).append(e.toString()).toString());
            }
        }
    }

    /**
     * Starts FDLSendService with only the reason extra and no action set.
     */
    public static void sendFDL(Context context, String reason)
    {
        Intent sendIntent = new Intent(context, FDLSendService.class);
        sendIntent.putExtra(REASON_EXTRA, reason);
        context.startService(sendIntent);
    }

    /**
     * Sets a store action and lets FDLSendVisitorHandler see the intent before the reason is
     * added, then starts FDLSendService.
     */
    public static void storeFDL(Context context, String reason)
    {
        Intent sendIntent = new Intent(context, FDLSendService.class);
        sendIntent.setAction("com.torvetia.metersdk.fdl.ACTION_STORE");
        FDLSendVisitorHandler.getInstance().visit(sendIntent);
        sendIntent.putExtra(REASON_EXTRA, reason);
        context.startService(sendIntent);
    }

    /**
     * Same steps as storeFDL but with a different action.
     */
    public static void storeOtherFDL(Context context, String reason)
    {
        Intent sendIntent = new Intent(context, FDLSendService.class);
        sendIntent.setAction("com.torvetia.metersdk.fdl.ACTION_STORE_OTHER");
        FDLSendVisitorHandler.getInstance().visit(sendIntent);
        sendIntent.putExtra(REASON_EXTRA, reason);
        context.startService(sendIntent);
    }

    public static String getTimestamp()
    {
        Date now = Calendar.getInstance().getTime();
        return formatTimestamp.format(now.getTime());
    }

    /**
     * Only overwrites the stored fdl_last_send_date preference; it sends nothing itself.
     */
    public static void forceSending(final Context context)
    {
        MeterSdkParams.getInstance().putStringPref(context, "fdl_last_send_date", "");
    }

    /**
     * Reads mRunning without taking the instance lock.
     */
    public static boolean isRunning()
    {
        return mFDLInstance.mRunning;
    }

    public static boolean DIAGNOSTIC()
    {
        return mDiagnosticMode;
    }

    // Log levels to categorize writing to log file.
    private enum LogLevel
    {
        /**
         * In debugInternal, FATAL and EXCEPTION both start a send, and only FATAL also restarts
         * collection.
         */
        DEBUG, WARNING, ERROR,
        FATAL,        // General error not related to an exception
        EXCEPTION     // General exception handler
    }

    /**
     * Immutable carrier that a static log call posts in msg.obj for the log thread.
     */
    private static class LogData
    {
        public final String mModuleName;
        public final String mWriteString;
        public final LogLevel mLogLevel;
        public final Throwable mThrowable;

        public LogData(LogLevel level, String tag, String write, Throwable e)
        {
            mLogLevel = level;
            mModuleName = tag;
            mWriteString = write;
            mThrowable = e;
        }
    }

    /**
     * Holds the instance weakly; since mFDLInstance is a static final field, the referent stays
     * reachable while the class is loaded.
     */
    private static class FDLHandler extends Handler
    {
        WeakReference<FDL> mWeakFieldDiagnosticLog;

        FDLHandler(FDL fdl)
        {
            mWeakFieldDiagnosticLog = new WeakReference<FDL>(fdl);
        }

        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                FDL fdl = mWeakFieldDiagnosticLog.get();
                if (fdl != null)    // Check for Nullity of weak reference
                {
                    switch (msg.what)
                    {
                        case LOG_MSG:
                            // A LOG_MSG without a payload is ignored.
                            if (msg.obj != null)
                            {
                                LogData l = (LogData) msg.obj;
                                fdl.debugInternal(l.mLogLevel, l.mModuleName, l.mWriteString, l.mThrowable);
                            }
                            break;
                        case UPDATE_PARAMS_MSG:
                            // Each update message reruns init, which logs the settings and writes
                            // an opened-file entry.
                            fdl.init();
                            break;
                        // quit() discards all messages still pending. loop() then returns and the
                        // log thread ends. Clearing mFDLHandler, while it is still this handler,
                        // sends later calls to the null-handler paths.
                        case STOP_MSG:
                            Looper ll = Looper.myLooper();
                            if(ll != null)
                            {
                                ll.quit();
                            }
                            removeCallbacksAndMessages(null);
                            synchronized (fdl)
                            {
                                if (fdl.mFDLHandler == this)
                                {
                                    fdl.mFDLHandler = null;
                                }
                            }
                            break;
                    }
                }
                else
                {
                    // Reached only when the weak reference has been cleared; the message is then
                    // dropped.
                    Log.e(LOG_TAG, WEAK_REFERNECE_IS_NULL);
                }
            }
            catch (Exception e)
            {
                // Catching here keeps one failing entry from ending the looper, so later messages
                // are still handled.
                Log.e(LOG_TAG, "Exception", e);
            }
        }
    }
}
