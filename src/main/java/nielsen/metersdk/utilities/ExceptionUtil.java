/*
 * Holds fixed exception names and post-log-file error labels as public string constants. They are
 * reached through one shared instance created when the class loads.
 */
package nielsen.metersdk.utilities;

/**
 * Manage all exception related strings.
 */
public class ExceptionUtil {
    private static final ExceptionUtil instance = new ExceptionUtil();

    public final String EXCEPTION = "Exception";
    public final String IO_EXCEPTION = "IOException";
    /**
     * This constant and NO_SUCH_FIELD_EXCEPTION end with a colon and a space, so detail text can
     * be appended directly. The other names have no separator.
     */
    public final String CLASS_NOT_FOUND_EXCEPTION = "ClassNotFoundException: ";
    public final String NO_SUCH_FIELD_EXCEPTION = "NoSuchFieldException: ";
    public final String MALFORMED_URL_EXCEPTION = "MalformedURLException";
    public final String PROTOCOL_EXCEPTION = "ProtocolException";
    public final String SECURITY_EXCEPTION = "SecurityException";
    public final String ILLEGAL_ARGUMENT_EXCEPTION = "IllegalArgumentException";
    public final String ILLEGAL_STATE_EXCEPTION = "IllegalStateException";
    public final String NULL_POINTER_EXCEPTION = "NullPointerException";
    /**
     * The labels from here to the end of the list share the TDCPPostLogFile prefix and tell apart
     * the exception types and error-response kinds of a log file post.
     */
    public final String TDCP_POST_LOG_FILE_IO_EXCEPTION = "TDCPPostLogFileIOException";
    public final String TDCP_POST_LOG_FILE_ILLEGAL_ARGUMENT_EXCEPTION = "TDCPPostLogFileIllegalArgException";
    public final String TDCP_POST_LOG_FILE_ILLEGAL_STATE_EXCEPTION = "TDCPPostLogFileIllegalStateException";
    public final String TDCP_POST_LOG_FILE_PROTOCOL_EXCEPTION = "TDCPPostLogFileProtocolException";
    public final String TDCP_POST_LOG_FILE_SECURITY_EXCEPTION = "TDCPPostLogFileSecurityException";
    public final String TDCP_POST_LOG_FILE_NULL_POINTER_EXCEPTION = "TDCPPostLogFileNullPointerException";
    public final String TDCP_POST_LOG_FILE_ERROR_RESPONSE_SERVER = "TDCPPostLogFileErrorResponseServer";
    public final String TDCP_POST_LOG_FILE_ERROR_RESPONSE_TOKEN = "TDCPPostLogFileErrorResponseToken";
    public final String TDCP_POST_LOG_FILE_ERROR_RESPONSE_OTHER = "TDCPPostLogFileErrorResponseOther";

    /**
     * The constructor is public, so extra instances can be created next to the shared one. Every
     * instance carries identical constant values.
     */
    public ExceptionUtil() {
        // Do nothing
    }

    /**
     * Get instance.
     * @return Exception util
     */
    public static ExceptionUtil getInstance() {
        return instance;
    }
}
