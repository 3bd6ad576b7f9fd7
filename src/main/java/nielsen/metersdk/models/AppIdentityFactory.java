package nielsen.metersdk.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The installed apps' identities from the last app audit. Package names and versions are handed
 * out as one shared String per text, so that the meters may compare them by reference.
 */
public class AppIdentityFactory {
    private static final AppIdentityFactory instance = new AppIdentityFactory();

    private final ConcurrentHashMap<String, String> strings = new ConcurrentHashMap<>();
    private volatile List<AppIdentity> list = Collections.emptyList();

    public final AppIdentity DEFAULT_APP_IDENTITY = new AppIdentity(get("default"), get(""), get(""));

    public static AppIdentityFactory getInstance() {
        return instance;
    }

    /**
     * The shared String for a package name; null stays null.
     */
    public String get(String packageName) {
        if (packageName == null) {
            return null;
        }
        String shared = strings.putIfAbsent(packageName, packageName);
        return shared != null ? shared : packageName;
    }

    public String getVersionName(String versionName) {
        return get(versionName);
    }

    public String getVersionCode(String versionCode) {
        return get(versionCode);
    }

    public void update(List<AppIdentity> appIdentities) {
        list = Collections.unmodifiableList(new ArrayList<>(appIdentities));
    }

    public List<AppIdentity> getList() {
        return list;
    }
}
