/*
 * Decides whether a package name looks like a camera app by searching it for the word "camera".
 */
package nielsen.metersdk.meters.media.camera;

public class CameraUtil {
    private static final CameraUtil instance = new CameraUtil();

    public static CameraUtil getInstance()
    {
        return CameraUtil.instance;
    }
    private CameraUtil() {

    }
    public final String CAMERA = "camera";

    public boolean isPackage(String packageName) {

        // The check ignores case, so "com.Example.CameraApp" matches; a null name throws
        // NullPointerException.
        String packageNameLower = packageName.toLowerCase();

        if (packageNameLower.contains( this.CAMERA )) {
            return true;
        }

        return false;
    }

}
