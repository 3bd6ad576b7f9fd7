/*
 * Android service that, once started and found eligible, runs one worker thread that zips shared
 * preferences, database, FDL log and logcat content into a temporary file wrapped through
 * EncryptUtils, then copies it into the app files folder, writes a text file, or POSTs it to a
 * debug-log URL. onStartCommand picks the mode from the intent action and the reason extra, stores
 * them in fields the worker reads, and starts the thread. Upload attempts are capped per day by a
 * date preference and a count preference shared by isAbleToUpload and incrementFailsCount. Failed
 * attempts sleep RETRY_TIMEOUT before retrying. Store results reach the main thread through
 * ToastHandler, which shows a toast and stops the service.
 */
package nielsen.metersdk.fdl;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipOutputStream;

import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.networkops.WebserviceConstants;
import nielsen.metersdk.utilities.CommonSeps;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.CrashlyticsUtil;
import nielsen.metersdk.utilities.EncryptUtils;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.MeterSdkPreferences;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.NielsenThreadFactory;
import nielsen.metersdk.utilities.SimpleEulaUtil;
import nielsen.metersdk.utilities.TokenUtil;
import nielsen.metersdk.utilities.Utility;

/**
 * Builds the encrypted FDL archive and either stores it locally or uploads it
 * to the debug log server, retrying a limited number of times per day.
 */
public class FDLSendService extends Service {

    private static final String LOG_TAG = "NMS:FDLSendService";
    /**
     * When true, a store action also sets mIsStoreOther in onStartCommand, so a store run goes on
     * to write the text file as well.
     */
    private boolean TESTING = false;
    private final CommonSeps commonSeps = CommonSeps.getInstance();
    private final CommonStrings commonStrings = CommonStrings.getInstance();

    private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();

    private static final String ONCREATE = "onCreate";
    private final TokenUtil tokenUtil = TokenUtil.getInstance();
    private final MeterSdkParams params = MeterSdkParams.getInstance();
    private final MeterSdkNames meterSdkNames = MeterSdkNames.getInstance();
    private static final String POST = "POST";

    private final String FDL_UPLOAD_SERVER_UNREACHABLE = "FDLUploadServerUnreachable";
    private final String REASON = "FDLCommandErrorDomain with FDL_";
    private final String FDL_UPLOAD_SERVER_IOEXCEPTION = "FDLUploadServerIOException";
    private final String FDL_UPLOAD_REASON = "::FDLCommandErrorDomain with FDL_";
    private final String UNABLE_TO_UPLOAD_MORE_THAN = "isAbleToUpload - Unable to upload more than: ";

    private static final String TEMP_FILE = "FDLTemp.zip";
    private static final String EXCEPTION_SENDING_FDL = "Exception while sending FDL";
    private static final String ERROR_CLOSING_STREAM = "Error while closing stream";
    private static final String UNKNOWN_EXCEPTION_CLOSE_STREAM = "Unknown exception while close the stream";
    private static final String UNABLE_TO_CREATE_TEMP_FILE = "Unable to create temporary FDL file";
    private static final String UNABLE_TO_WRITE_FDL = "Unable to write FDL to SD card or internal storage";
    private static final String FDL_SEND_INTERRUPTED = "FDL send was interrupted while waiting for retries";
    private static final String FDL_SEND_FAILED_DIAGNOSTIC_MODE = "Error sending FDL in Diagnostic Mode!";
    private static final String ERROR_CHECK_SD_CARD = "Error. Check the SD card!";
    private static final String INVALID_RESPONSE_SENDING_FDL = "Invalid response code while sending FDL: ";
    private static final String SENDING_FDL_FILE = "Sending FDL file ";
    private static final String _FDL_ = "_FDL_";
    private static final String TO = " to ";
    private static final String CHARSET = "Charset";
    private static final String SUCCESSFULLY_SENT_FDL = "Successfully sent the FDL File";
    private static final String SUCCESSFULLY_SENT_FDL_DIAGNOSTIC_MODE = "Successfully sent FDL in Diagnostic Mode!";
    private static final String DISABLE_DIAGNOSTIC_MODE = "Disable Diagnostic Mode!";
    private static final String STOP_SERVICE = "Stopping FDLSendService - reason: ";
    private static final String FDL_SEND_FAILED_RETRIES_EXCEEDED = "FDL sends fails (retries exceeded)";
    private static final String FDL_STORED = "FDL Stored! Thanks.";
    /**
     * Intent actions compared in onStartCommand: this one copies the archive locally, and the next
     * one selects the text-file path.
     */
    public static final String STORE_ACTION = "com.torvetia.metersdk.fdl.ACTION_STORE";
    public static final String STORE_OTHER_ACTION = "com.torvetia.metersdk.fdl.ACTION_STORE_OTHER";
    public static final String PATH_SEPARATOR = "/";
    /**
     * Preference keys for the daily attempt counter: the count of attempts and the yyyyMMdd day
     * they belong to.
     */
    private static final String FDL_SEND_COUNT = "fdl_today_send_count";
    private static final String FORMAT_TODAY = "yyyyMMdd";
    public static final String FDL_SEND_DATE = "fdl_last_send_date";
    /**
     * Fixed bytes written as the whole content of the .txt file in the store-other branch.
     */
    private final byte[] FILE_DATA = "file data would go here".getBytes();

    /**
     * Message codes sent from the worker thread and handled by ToastHandler.
     */
    private static final int MSG_TOAST = 1;
    private static final int MSG_ERROR_TOAST = 2;

    /**
     * Used when the configured per-day maximum is zero or negative.
     */
    private static final int DEFAULT_MAX_COUNT = 3;

    /**
     * Blocks a second run while one is active; stopService clears it.
     */
    private boolean mIsStarted = false;
    private boolean mIsStore = false;
    /**
     * Mode flags are set in onStartCommand before the worker starts and are only read by the
     * worker afterwards.
     */
    private boolean mIsStoreOther = false;

    private Service mService = this;
    private Handler mHandler;
    /**
     * Becomes part of every output file name, and the value "diagnostic" changes upload behaviour:
     * one attempt, and diagnostic mode is disabled on success.
     */
    private String mReason = CommonStrings.getInstance().EMPTY;

    /**
     * A Thread can be started only once, so this service instance runs the worker body at most
     * once, however many start commands arrive.
     */
    private final Thread mWorkerThread;

    /**
     * Holds the service weakly so queued messages do not keep a destroyed service reachable. It is
     * built in onCreate on the main thread, so toasts requested by the worker are shown there.
     */
    private static class ToastHandler extends Handler {
        WeakReference<FDLSendService> mWeakFDLSendService;

        ToastHandler(FDLSendService pFDLSendService) {
            mWeakFDLSendService = new WeakReference<>(pFDLSendService) ;
        }

        @Override
        public void handleMessage(Message msg) {
            String msgStr;
            try {
                // If the service has already been collected, the message is dropped.
                FDLSendService fdlSendService = mWeakFDLSendService.get();
                if (fdlSendService != null) {
                    switch (msg.what) {
                        case MSG_TOAST:
                            Toast toast = Toast.makeText(fdlSendService, FDL_STORED,
                                    Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast.show();
                            // Both message kinds end the run by stopping the service after the
                            // toast.
                            fdlSendService.stopService(FDL_STORED);
                            break;
                        case MSG_ERROR_TOAST:
                            msgStr = ERROR_CHECK_SD_CARD;
                            toast = Toast.makeText(fdlSendService, msgStr,
                                    Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast.show();
                            fdlSendService.stopService(msgStr);
                            break;
                    }
                }
            } catch (Exception e) {
                CrashlyticsUtil.getInstance().e(LOG_TAG, "Exception", e);
            }
        }
    }

    /**
     * Five minutes, in milliseconds (not final, so that a test can shorten it).
     */
    static long RETRY_TIMEOUT = 5 * 60 * 1000;
    /**
     * Copy buffer size for the store and upload loops.
     */
    private final int BUFFER_SIZE = 4096;
    /**
     * Worker body with three stages: build the archive, optionally store it locally, then upload
     * it with retries. Each stage ends by returning after stopService or after a toast message.
     */
    private final Runnable runnable = new Runnable() {
        private static final String LOG_TAG = "NMS:FDLSendService::Runnable";
        private final NetworkUtil networkUtil = NetworkUtil.getInstance();

        @Override
        public void run() {
            try {
                ZipOutputStream zos = null;
                InputStream inputStream;
                FileOutputStream fileOut = null;
                // Name used for the stored file and sent as the "filename" header. For example,
                // with reason "diagnostic" it is hardwareId_timestamp_FDL_diagnostic.zip.
                String todayStr = Utility.getHardwareID(mService) + "_" + FDL.getTimestamp() + _FDL_ + mReason + ".zip";
                File file = new File(mService.getFilesDir(), TEMP_FILE);
                // Removes any leftover temp archive from an earlier run before writing a new one.
                file.delete();
                String storagePath = getApplicationContext().getFilesDir().toString();
                try {
                    // Write chain: ZipOutputStream into the counter, into the EncryptUtils
                    // wrapper, into a buffered stream, into the temp file.
                    OutputStreamWithCounter outCounter = new OutputStreamWithCounter(
                            EncryptUtils.wrapOutputStream(mService,
                                    new BufferedOutputStream(Files.newOutputStream(file.toPath()))));
                    zos = new ZipOutputStream(outCounter);
                    // The order of these writers sets the order of entries in the archive.
                    SharedPrefsWriter.getInstance().writeFDL(mService, zos);
                    DatabaseWriter.getInstance().writeFDL(mService, zos);
                    FDL.writeFDL(mService, zos);
                    LogCatWriter.writeFDL(zos);

                    // finish writes the zip trailer, and flush pushes buffered bytes down the
                    // chain before the file is opened for reading. The zip stream itself is closed
                    // in the finally block.
                    zos.finish();
                    zos.flush();
                    // Reads the temp file back through EncryptUtils. The store branch copies from
                    // this stream, and the upload loop closes and reopens it for each attempt.
                    inputStream = EncryptUtils.wrapInputStream(mService, Files.newInputStream(file.toPath()));
                } catch (Exception e) {
                    crashlyticsUtil.e(LOG_TAG, UNABLE_TO_CREATE_TEMP_FILE, e);
                    file.delete();
                    stopService(UNABLE_TO_CREATE_TEMP_FILE);
                    return;
                } finally {
                    if (zos != null) {
                        try {
                            zos.close();
                        } catch (IOException e) {
                            crashlyticsUtil.e(LOG_TAG, ERROR_CLOSING_STREAM, e);
                        } catch (Exception e) {
                            crashlyticsUtil.e(LOG_TAG, UNKNOWN_EXCEPTION_CLOSE_STREAM, e);
                        }
                    }
                }

                // If set to save the file locally
                if (mIsStore) {
                    try {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        // mReason comes from an intent extra and is part of the name, so
                        // resolveInStorage rejects names that would land outside the files folder.
                        File targetFile = resolveInStorage(storagePath, todayStr);
                        fileOut = new FileOutputStream(targetFile);
                        int count;
                        while ((count = inputStream.read(buffer)) != -1) {
                            fileOut.write(buffer, 0, count);
                        }
                        // In store-other mode the success toast is deferred until the text file is
                        // also written, because that toast stops the service.
                        if (!mIsStoreOther) {
                            mHandler.sendEmptyMessage(MSG_TOAST);
                        }
                    } catch (Exception e) {
                        crashlyticsUtil.e(LOG_TAG, UNABLE_TO_WRITE_FDL, e);
                        // The error toast stops the service, so nothing more is attempted.
                        mHandler.sendEmptyMessage(MSG_ERROR_TOAST);
                        return;
                    } finally {
                        // The temp archive is deleted whether or not the copy succeeded.
                        file.delete();
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (fileOut != null) {
                                fileOut.close();
                            }
                        } catch (IOException e) {
                            crashlyticsUtil.e(LOG_TAG, ERROR_CLOSING_STREAM, e);
                        } catch (Exception e) {
                            crashlyticsUtil.e(LOG_TAG, UNKNOWN_EXCEPTION_CLOSE_STREAM, e);
                        }
                    }
                    // We don't need to proceed if the file is only saved locally
                    // and not sent to the server
                    if (!mIsStoreOther) {
                        return;
                    }
                }

                // Companion mode replaces the selected link with the "fdl_url" preference.
                String urlToConnect = LinkUtils.getInstance().selectLink(mService, "server_post_debug_log_links", true);
                if (params.getBoolPref(getApplicationContext(), meterSdkNames.COMPANION_MODE, false)) {
                    urlToConnect = params.getStringPref(getApplicationContext(), "fdl_url");
                }
                FDL.d(LOG_TAG, SENDING_FDL_FILE + todayStr + TO + urlToConnect);
                // A null URL ends the run only when no text file is due, because the store-other
                // branch returns before the URL is used.
                if (urlToConnect == null && !mIsStoreOther) {
                    file.delete();
                    stopService(SENDING_FDL_FILE + TO + urlToConnect);
                    return;
                }
                if (mIsStoreOther) {
                    // Same naming as the archive, but with a .txt extension.
                    String textFileName = Utility.getHardwareID(mService) + "_" + FDL.getTimestamp() + _FDL_ + mReason + ".txt";
                    try {
                        File targetFile = resolveInStorage(storagePath, textFileName);
                        fileOut = new FileOutputStream(targetFile);
                        fileOut.write(FILE_DATA);
                        fileOut.flush();
                        fileOut.close();
                        // This toast both reports success and stops the service.
                        mHandler.sendEmptyMessage(MSG_TOAST);
                        // We don't need to proceed if the file is only saved locally
                        // and not sent to the server
                        return;
                    } catch (Exception e) {
                        crashlyticsUtil.e(LOG_TAG, UNABLE_TO_WRITE_FDL, e);
                        mHandler.sendEmptyMessage(MSG_ERROR_TOAST);
                        return;
                    } finally {
                        file.delete();
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (fileOut != null) {
                                fileOut.close();
                            }
                        } catch (IOException e) {
                            crashlyticsUtil.e(LOG_TAG, ERROR_CLOSING_STREAM, e);
                        } catch (Exception e) {
                            crashlyticsUtil.e(LOG_TAG, UNKNOWN_EXCEPTION_CLOSE_STREAM, e);
                        }
                    }
                }

                // Cleared before the retry loop and again after each failed attempt below.
                params.putBoolPref(getApplicationContext(), meterSdkNames.SENDING_FDL, false);
                byte[] buffer = new byte[BUFFER_SIZE];
                // Leaves only by a return (success, daily cap reached, diagnostic failure,
                // interruption) or by an exception reaching the outer catch.
                while (true) {
                    // The daily cap is checked before every attempt, retries included.
                    if (!isAbleToUpload()) {
                        Log.e(LOG_TAG, FDL_SEND_FAILED_RETRIES_EXCEEDED);
                        file.delete();
                        stopService(FDL_SEND_FAILED_RETRIES_EXCEEDED);
                        return;
                    }
                    // Counted before the attempt, so successes count toward the cap too. With a
                    // maximum of 3, the first attempt of the day sets the count to 1, and after
                    // the third attempt the cap check refuses further attempts that day, across
                    // runs.
                    incrementFailsCount();
                    HttpURLConnection con = null;
                    OutputStream outStr = null;
                    int responseCode = -1;
                    try {
                        URL url = new URL(urlToConnect);
                        // A null token sends plain headers; otherwise the token goes into the
                        // secure headers.
                        String localAccessToken = tokenUtil.getAccessTokenString(FDLSendService.this);
                        con = (HttpURLConnection) url.openConnection();
                        if (con != null) {
                            con.setDoInput(true);
                            con.setDoOutput(true);
                            con.setUseCaches(false);
                            con.setRequestMethod(POST);
                            con.setRequestProperty(CHARSET, "UTF-8");
                            con.setRequestProperty("filename", todayStr);
                            con.setRequestProperty("http.useragent", WebserviceConstants.RequestParam.USER_AGENT_VALUE);
                            // Chunk length 0 selects the default chunk size, so the body length
                            // need not be known in advance.
                            con.setChunkedStreamingMode(0);
                            con.setRequestProperty("Content-Type", "application/octet-stream");
                            if (localAccessToken == null) {
                                networkUtil.addHeaderInfo(FDLSendService.this, con);
                            } else {
                                networkUtil.addSecureHeaderInfo(FDLSendService.this, con, localAccessToken);
                            }
                            networkUtil.logRequestHeaders(con);

                            // Each attempt reads the archive from its start.
                            inputStream.close();
                            inputStream = EncryptUtils.wrapInputStream(mService, Files.newInputStream(file.toPath()));
                            outStr = con.getOutputStream();
                            int count;
                            while ((count = inputStream != null ? inputStream.read(buffer) : 0) != -1) {
                                outStr.write(buffer, 0, count);
                            }
                            outStr.flush();
                            // Reading the response code completes the request. Only 200 counts as
                            // success; any other code is logged and the loop retries.
                            responseCode = con.getResponseCode();
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                String msgStr = SUCCESSFULLY_SENT_FDL;
                                if (mReason.equalsIgnoreCase("diagnostic")) {
                                    msgStr = SUCCESSFULLY_SENT_FDL_DIAGNOSTIC_MODE;
                                    // A successful diagnostic upload also switches diagnostic mode
                                    // off.
                                    disableDiagnosticMode();
                                }
                                file.delete();
                                stopService(msgStr);
                                FDL.d(LOG_TAG, msgStr);
                                return;
                            } else {
                                Log.e(LOG_TAG, INVALID_RESPONSE_SENDING_FDL + responseCode);
                                crashlyticsUtil.log(getApplicationContext(), LOG_TAG, FDL_UPLOAD_SERVER_UNREACHABLE, null,
                                        -1, REASON + mReason, urlToConnect, responseCode, null);
                                params.putBoolPref(getApplicationContext(), meterSdkNames.SENDING_FDL, false);
                            }
                        }
                    } catch (IOException e) {
                        crashlyticsUtil.e(LOG_TAG, EXCEPTION_SENDING_FDL, e);
                        crashlyticsUtil.log(getApplicationContext(), LOG_TAG, FDL_UPLOAD_SERVER_IOEXCEPTION, null,
                                -1, FDL_UPLOAD_REASON + mReason, urlToConnect, responseCode, e);
                        params.putBoolPref(getApplicationContext(), meterSdkNames.SENDING_FDL, false);
                    } catch (Exception e) {
                        crashlyticsUtil.e(LOG_TAG, EXCEPTION_SENDING_FDL, e);
                    } finally {
                        try {
                            // The stream is closed after every attempt; the next attempt reopens
                            // it before sending.
                            inputStream.close();
                            if (outStr != null) {
                                outStr.close();
                            }
                            if (con != null) {
                                con.disconnect();
                            }
                        } catch (IOException e) {
                            crashlyticsUtil.e(LOG_TAG, ERROR_CLOSING_STREAM, e);
                        } catch (Exception e) {
                            crashlyticsUtil.e(LOG_TAG, UNKNOWN_EXCEPTION_CLOSE_STREAM, e);
                        }
                    }
                    // Diagnostic uploads get a single attempt with no retry.
                    if (mReason.equalsIgnoreCase("diagnostic")) {
                        file.delete();
                        stopService(FDL_SEND_FAILED_DIAGNOSTIC_MODE);
                        return;
                    }

                    try {
                        // Blocks the worker for RETRY_TIMEOUT between attempts. Interrupting the
                        // thread ends the run and deletes the temp file.
                        Thread.sleep(RETRY_TIMEOUT);
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, FDL_SEND_INTERRUPTED);
                        file.delete();
                        stopService(FDL_SEND_INTERRUPTED);
                        return;
                    }
                }

            } catch (Exception e) {
                // Catches anything escaping the stages above, such as a failure in the cap check,
                // so the worker thread ends quietly.
                crashlyticsUtil.e(LOG_TAG, "Exception", e);
            }
        }
    };

    /**
     * Pass-through stream that counts the bytes given to each write overload; flush and close only
     * delegate.
     */
    private static class OutputStreamWithCounter extends OutputStream {
        private final OutputStream mInternalStream;
        private int mCount = 0;

        public OutputStreamWithCounter(OutputStream internalStream) {
            mInternalStream = internalStream;
        }

        @Override
        public void write(int oneByte) throws IOException {
            mInternalStream.write(oneByte);
            ++mCount;
        }

        /**
         * Delegates straight to the wrapped stream rather than through the three-argument
         * overload, so each byte is counted once.
         */
        @Override
        public void write(byte[] buffer) throws IOException {
            mInternalStream.write(buffer);
            mCount += buffer.length;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            mInternalStream.write(buffer, offset, length);
            mCount += length;
        }

        @Override
        public void flush() throws IOException {
            mInternalStream.flush();
        }

        @Override
        public void close() throws IOException {
            mInternalStream.close();
        }

        /**
         * Running total of bytes written since construction.
         */
        public int getCount() {
            return mCount;
        }
    }

    /**
     * The worker thread is created here, one per service instance, and started later in
     * onStartCommand.
     */
    public FDLSendService() {
        mWorkerThread = NielsenThreadFactory.getInstance().getInstance(runnable, "NMS:FDLSendService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, ONCREATE);
        // Created on the main thread so that toast messages sent from the worker run there.
        mHandler = new ToastHandler(FDLSendService.this);
        crashlyticsUtil.onCreate(this);
    }

    /**
     * Eligibility: in companion mode it is always eligible and the market preference is forced to
     * "NCA"; for an EMM market it requires an accepted EULA; otherwise it is eligible. A run
     * starts only when none is active and the daily cap allows it. Otherwise SENDING_FDL is reset
     * and the service stops; a second command during an active run also takes that branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean bEligible = false;
        String userSelectedCountry = MeterSdkPreferences.getString(this, meterSdkNames.USER_SELECTED_MARKET, CommonStrings.getInstance().EMPTY);
        if (params.getBoolPref(FDLSendService.this, meterSdkNames.COMPANION_MODE, false)) {
            bEligible = true;
            MeterSdkPreferences.putString(FDLSendService.this, meterSdkNames.USER_SELECTED_MARKET, "NCA");
        } else if (LocaleUtils.getInstance().isEMM(userSelectedCountry)) {
            bEligible = SimpleEulaUtil.getInstance().isEulaAccepted(this);
        } else { /* other than EMM */
            bEligible = true;
        }

        if ((!mIsStarted) && isAbleToUpload()) {
            if (bEligible) {
                mIsStarted = true;
            } else {
                params.putBoolPref(getApplicationContext(), meterSdkNames.SENDING_FDL, false);
                stopService("onStartCommand: ");
                return START_NOT_STICKY;
            }

            if (intent != null) {
                // STORE_OTHER_ACTION alone leaves mIsStore false, so the zip copy is skipped and
                // the worker goes straight to writing the text file.
                mIsStore = STORE_ACTION.equals(intent.getAction());
                mIsStoreOther = STORE_OTHER_ACTION.equals(intent.getAction()) || (mIsStore && TESTING);
            }
            Log.d(LOG_TAG, "onStartCommand: " + mIsStore);

            if (intent != null) {
                Bundle extras = intent.getExtras();
                // A missing intent, missing extras or missing "reason" all yield "unknown".
                String reason = extras != null ? extras.getString("reason") : null;
                if (reason != null) {
                    mReason = reason;
                } else {
                    mReason = "unknown";
                }
            } else {
                mReason = "unknown";
            }

            // Only a never-started thread can be started; on a later command it will not be in the
            // NEW state, so nothing new runs.
            if (mWorkerThread.getState() == Thread.State.NEW) {
                mWorkerThread.start();
            }

        } else {
            params.putBoolPref(getApplicationContext(), meterSdkNames.SENDING_FDL, false);
            stopService("onStartCommand: ");
        }
        // The system will not recreate the service with a fresh command if it kills the process.
        return START_NOT_STICKY;
    }

    /**
     * Canonicalizes both paths, resolving "..", and requires the target's parent to be exactly the
     * base folder. For example, "sub/x.zip" has parent base/sub, and "../x.zip" has the base's
     * parent, so both throw IOException.
     */
    private static File resolveInStorage(String basePath, String fileName) throws IOException {
        File baseDir = new File(basePath).getCanonicalFile();
        File target = new File(baseDir, fileName).getCanonicalFile();
        if (!baseDir.equals(target.getParentFile())) {
            throw new IOException("File name resolves outside of storage folder: " + fileName);
        }
        return target;
    }

    /**
     * Eight-digit year, month and day string in the default time zone, used to tell whether the
     * stored count belongs to the current day.
     */
    private static String getTodayString() {
        Date date = Calendar.getInstance().getTime();
        DateFormat formatter = new SimpleDateFormat(FORMAT_TODAY, Locale.US);
        return formatter.format(date.getTime());
    }

    /**
     * On a new day, or when no date is stored, the count restarts at 1 and the date is updated.
     * Otherwise it adds one, treating a stored value below 1 as 1, so the result is at least 2.
     */
    private void incrementFailsCount() {
        String lastSendDate = params.getStringPref(this, FDL_SEND_DATE);
        String todayStr = getTodayString();
        if ((lastSendDate == null) || (!lastSendDate.equals(todayStr))) {
            params.putStringPref(mService,  FDL_SEND_DATE, todayStr);
            params.putIntPref(mService,  FDL_SEND_COUNT, 1,
                    Integer.MIN_VALUE, Integer.MAX_VALUE);
        } else {
            int count = params.getIntPref(mService, FDL_SEND_COUNT);
            if (count < 1) {
                count = 1;
            }
            params.putIntPref(mService,  FDL_SEND_COUNT, count + 1,
                    Integer.MIN_VALUE, Integer.MAX_VALUE);
        }
    }

    /**
     * True when no date is stored or it is not today, because incrementFailsCount will then
     * restart the count. Otherwise the count is compared with the configured maximum (3 if unset
     * or not positive). With a maximum of 3, counts 1 and 2 allow an attempt and a count of 3
     * refuses it.
     */
    private boolean isAbleToUpload() {
        boolean res = true;
        String todayStr = getTodayString();
        String lastSendDate = params.getStringPref(this, FDL_SEND_DATE);
        if (TextUtils.isEmpty(lastSendDate)) {
            return res;
        }
        if (!lastSendDate.equals(todayStr)) {
            return res;
        }

        int maxCount = params.getIntPref(mService, MeterSdkNames.getInstance().FDL_MAX_SENDS_PER_DAY);
        if (maxCount <= 0) {
            maxCount = DEFAULT_MAX_COUNT;
        }

        int sentCount = params.getIntPref(mService, FDL_SEND_COUNT);
        if (sentCount >= maxCount) {
            res = false;
        }
        if (!res) {
            Log.w(LOG_TAG, UNABLE_TO_UPLOAD_MORE_THAN + maxCount);
        }
        return res;
    }

    /**
     * Clears the start flag and calls stopSelf. It is called from the worker thread, from
     * ToastHandler and from onStartCommand, and it does not interrupt the worker.
     */
    private void stopService(String reason) {
        Log.d(LOG_TAG, STOP_SERVICE + reason);
        mIsStarted = false;
        stopSelf();
    }

    /**
     * Turns the diagnostic preference off and reapplies FDL parameters with the stored maximum
     * debug log size, defaulting to 40, together with false.
     */
    private void disableDiagnosticMode() {
        Log.d(LOG_TAG, DISABLE_DIAGNOSTIC_MODE);
        params.putBoolPref(this, meterSdkNames.DIAGNOSTIC_MODE, false);
        FDL.updateFDLParameters(params.getIntPref(FDLSendService.this, meterSdkNames.MAX_DEBUG_LOG_SIZE,
                40), false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
