package nielsen.metersdk.networkops;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.TokenUtil;
import nielsen.metersdk.utilities.Utility;

/**
 * Posts the first pending data file (or, with the file tag "LegacyLogFile", a legacy log file) to
 * the given URL with the stored access token. The answer, an error, a missing token or a missing
 * file goes to the request listener.
 */
public class TdcpSendSdkPostWithFile extends TdcpSendTempBase {
    private static final String TAG = "NMS:TdcpSendSdkPostWithFile";
    private static final String LEGACY_LOG_FILE = "LegacyLogFile";
    private final Context context;
    private final String url;
    private final String fileTag;
    private final int requestCode;
    private final int retryCount;
    private final int onTokenFetchedBehavior;

    public TdcpSendSdkPostWithFile(Context context, String url, String fileTag, int requestCode, int retryCount,
                                   int onTokenFetchedBehavior) {
        this.context = context;
        this.url = url;
        this.fileTag = fileTag;
        this.requestCode = requestCode;
        this.retryCount = retryCount;
        this.onTokenFetchedBehavior = onTokenFetchedBehavior;
        runnable = this::send;
    }

    private void send() {
        FDL.d(TAG, "send " + fileTag + " to " + url + ", retry count: " + retryCount);
        requestListener.onRequestStarted(requestCode, onTokenFetchedBehavior);
        Utility utility = Utility.getInstance();
        String[] file = LEGACY_LOG_FILE.equals(fileTag) ? utility.getPendingLegacyLogFile(context)
                : utility.getPendingDataFile(context);
        if (file == null) {
            requestListener.onNoFilesAvailable();
            return;
        }
        String accessToken = TokenUtil.getInstance().getAccessTokenString(context);
        if (accessToken == null) {
            requestListener.onExpiredToken();
            return;
        }
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(60000);
            con.setReadTimeout(60000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "application/octet-stream");
            con.setRequestProperty("filename", file[1]);
            NetworkUtil.getInstance().addSecureHeaderInfo(context, con, accessToken);
            NetworkUtil.getInstance().logRequestHeaders(con);
            int size = 0;
            byte[] buffer = new byte[4096];
            try (InputStream in = Files.newInputStream(Paths.get(file[0])); OutputStream out = con.getOutputStream()) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    size += count;
                }
            }
            int responseCode = con.getResponseCode();
            con.disconnect();
            requestListener.onRequestCompleted(new ResponseBase(responseCode, file[0], size), requestCode,
                    onTokenFetchedBehavior);
        } catch (Exception e) {
            if (con != null) {
                con.disconnect();
            }
            requestListener.onRequestError(e, requestCode, onTokenFetchedBehavior);
        }
    }
}
