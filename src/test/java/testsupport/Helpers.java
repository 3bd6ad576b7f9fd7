package testsupport;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import nielsen.metersdk.db.DbAdapter;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.links.MultilanguageLink;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.MeterSdkPreferences;

/** What several tests do the same way: waiting, reading the diagnostic log and the database, registering. */
public final class Helpers {
    private Helpers() {
    }

    /**
     * Android creates the manifest's content providers when the process starts (FirebaseInitProvider
     * starts Firebase); Robolectric does not. Each test is a new process: Firebase's apps, token
     * store and service connection that an earlier test left in this JVM are dropped first.
     */
    @SuppressWarnings("unchecked")
    public static void startProviders(Context context) throws Exception {
        java.lang.reflect.Field apps = FirebaseApp.class.getDeclaredField("INSTANCES");
        apps.setAccessible(true);
        ((Map<String, FirebaseApp>) apps.get(null)).clear();
        java.lang.reflect.Field store = FirebaseMessaging.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
        Class.forName("com.google.firebase.messaging.FcmBroadcastProcessor").getMethod("reset").invoke(null);
        for (ProviderInfo provider : context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    /** One turn of a wait, between two looks at the condition. */
    public interface Step {
        void run() throws InterruptedException;
    }

    /** Waits up to 10 s for the condition, looking every 20 ms. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        until(condition, 10000, () -> Thread.sleep(20), () -> "timed out");
    }

    /** Waits up to timeoutMillis for the condition, taking the step between looks; fails with the message. */
    public static void until(BooleanSupplier condition, long timeoutMillis, Step step, Supplier<String> message)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                fail(message.get());
            }
            step.run();
        }
    }

    /** The entries of a zip, by name. */
    public static Map<String, byte[]> unzip(InputStream in) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zis = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                zis.transferTo(out);
                entries.put(entry.getName(), out.toByteArray());
            }
        }
        return entries;
    }

    /** The diagnostic log's files as FDL exports them. */
    public static Map<String, byte[]> exportLog(Context context) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zip)) {
            FDL.writeFDL(context, zos);
        }
        return unzip(new ByteArrayInputStream(zip.toByteArray()));
    }

    /** The exported diagnostic log's text; "" while there is no log to export. */
    public static String logText(Context context) {
        try {
            byte[] log = exportLog(context).get(FDL.FDL_FILE_NAME);
            return log == null ? "" : new String(log, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A read-only copy of the meter database, exported by DbAdapter. */
    public static SQLiteDatabase exportDatabase(Context context) {
        String path = new File(context.getCacheDir(), "copy.db").getPath();
        assertTrue(DbAdapter.getDbAdapter(context).exportDatabase(path));
        return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
    }

    /** The device is registered, holds the valid token "token-1" and posts its logs to logUrl. */
    public static void registerForUploads(Context context, String logUrl) throws JSONException {
        LinkUtils.getInstance().saveMultilanguageLinks(context, "server_post_log_links",
                Collections.singletonList(new MultilanguageLink("en", true, logUrl)));
        MeterSdkParams.getInstance().putBoolPref(context, "is_registered", true);
        MeterSdkPreferences.putString(context, MeterSdkPreferences.PK_AT, "token-1");
        MeterSdkPreferences.putLong(context, MeterSdkPreferences.PK_ACCESS_TOKEN_TIME_OUT, System.currentTimeMillis() + 60000);
    }
}
