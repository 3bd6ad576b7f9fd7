package nielsen.metersdk.localvpn;

public class VpnServiceUtil {
    private static final VpnServiceUtil instance = new VpnServiceUtil();

    public static VpnServiceUtil getInstance() {
        return instance;
    }

    /**
     * Whether parsed packet headers are pooled for reuse. Sessions keep the headers of their last
     * packet, so they are not.
     */
    public final boolean REUSE_VALUE = false;
}
