/*
 * Reads an input stream to its end and returns its text as one trimmed string, closing the stream
 * afterwards; callers share one instance through getInstance.
 */
package nielsen.metersdk.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import nielsen.metersdk.fdl.FDL;

/**
 * Utility Class For All Streaming related work.
 */
public class StreamUtil {
    private static final StreamUtil instance = new StreamUtil();
    private final String TAG = "NMS:" + StreamUtil.class.getSimpleName();

    public StreamUtil() {}

    /**
     * @return the shared StreamUtil instance
     */
    public static StreamUtil getInstance() {
        return instance;
    }

    /**
     * Reads line by line and appends each line without a separator, so "a\nb\n" becomes "ab".
     * Bytes are decoded with the platform default charset. A read error is logged, and the text
     * read so far is still trimmed and returned. The stream is closed in every case.
     */
    public String convertStreamToString(java.io.InputStream is) {
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (java.io.IOException e) {
            FDL.e(TAG, "sb.append(line)IOException: ".concat(e.toString()));
        } finally {
            try {
                is.close();
            } catch (java.io.IOException e) {
                FDL.e(TAG, "inputStream.close() IOException: ".concat(e.toString()));
            }
        }
        return sb.toString().trim();
    }


}
