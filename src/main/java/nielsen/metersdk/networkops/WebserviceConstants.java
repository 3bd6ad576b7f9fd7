package nielsen.metersdk.networkops;

/**
 * Values sent with the requests to the servers.
 */
public class WebserviceConstants {
    public static class RequestParam {
        public static final String USER_AGENT_VALUE = "Android meter SDK";
    }
}
