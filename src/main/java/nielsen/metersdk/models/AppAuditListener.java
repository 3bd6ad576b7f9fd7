package nielsen.metersdk.models;

/**
 * Hears that an app was installed, updated or removed.
 */
public interface AppAuditListener {
    void onPackageChange();
}
