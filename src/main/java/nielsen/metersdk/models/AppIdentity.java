package nielsen.metersdk.models;

/**
 * An installed app as the meters know it: its package name, version name and version code.
 */
public class AppIdentity {
    public final String packageName;
    public final String version;
    public final String versionCode;

    public AppIdentity(String packageName, String version, String versionCode) {
        this.packageName = packageName;
        this.version = version;
        this.versionCode = versionCode;
    }
}
