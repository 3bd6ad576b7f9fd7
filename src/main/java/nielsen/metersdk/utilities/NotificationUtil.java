package nielsen.metersdk.utilities;

import android.service.notification.StatusBarNotification;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The status bar notifications that the notification listener has seen posted, per package, until
 * a reader takes them (the app's watchdog, which checks that its persistent notification is
 * still there).
 */
public class NotificationUtil {
    private static final NotificationUtil instance = new NotificationUtil();

    private final Map<String, List<StatusBarNotification>> statusBarNotificationsPerPackage = new ConcurrentHashMap<>();

    public static NotificationUtil getInstance() {
        return instance;
    }

    public Map<String, List<StatusBarNotification>> getStatusBarNotificationsPerPackage() {
        return statusBarNotificationsPerPackage;
    }
}
