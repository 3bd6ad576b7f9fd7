package nielsen.metersdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Helpers.exportDatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import nielsen.metersdk.models.DataObjectSettings;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Set<String> tables(SQLiteDatabase db) {
        Set<String> names = new HashSet<>();
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    @Test
    public void meterRowsAreStoredAndExported() {
        DataObjectSettings settings = new DataObjectSettings();
        settings.androidId = "a1";
        settings.wiFi = "on";
        settings.toDB(context);
        DbAdapter dbAdapter = DbAdapter.getDbAdapter(context);
        dbAdapter.insertPermissionStatus("permissions", "android.permission.READ_PHONE_STATE", false, new ContentValues());
        ContentValues base = new ContentValues();
        base.put(DbConstants.PACKAGE_NAME, "com.example.app");
        ContentValues status = new ContentValues();
        status.put(DbConstants.STATUS, "initial");
        ContentValues info = new ContentValues();
        info.put(DbConstants.INSTALL_TIME, 5L);
        dbAdapter.insertAppInfoBaseAndOwners(base, new String[]{DbConstants.Tables.APP_STATUS, DbConstants.Tables.APP_INFO},
                new ContentValues[]{status, info});

        try (SQLiteDatabase db = exportDatabase(context)) {
            for (String table : DbConstants.TABLES) {
                assertTrue(table, tables(db).contains(table));
            }
            try (Cursor cursor = db.rawQuery("SELECT android_id, wifi FROM emm_settings", null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals("a1", cursor.getString(0));
                assertTrue(cursor.getString(1).contains("on"));
            }
            try (Cursor cursor = db.rawQuery("SELECT type, name, status FROM permission_status", null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals("permissions", cursor.getString(0));
                assertEquals("android.permission.READ_PHONE_STATE", cursor.getString(1));
                assertEquals(DbConstants.OFF, cursor.getString(2));
            }
            try (Cursor cursor = db.rawQuery("SELECT b.package_name, s.status, i.install_time FROM app_info_base b"
                    + " JOIN app_status s ON s.app_info_base_id = b.id JOIN app_info i ON i.app_info_base_id = b.id", null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals("com.example.app", cursor.getString(0));
                assertEquals("initial", cursor.getString(1));
                assertEquals(5L, cursor.getLong(2));
            }
        }
    }

    @Test
    public void upgradeKeepsRowsAndAddsTables() {
        File file = context.getDatabasePath(DbConstants.DB_NAME);
        file.getParentFile().mkdirs();
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            old.execSQL("CREATE TABLE battery (id INTEGER PRIMARY KEY AUTOINCREMENT, level INTEGER)");
            old.execSQL("INSERT INTO battery (level) VALUES (80)");
            old.setVersion(DbConstants.DB_VERSION - 1);
        }

        ContentValues values = new ContentValues();
        values.put(DbConstants.LEVEL, 79);
        values.put(DbConstants.VOLTAGE, 4100);
        assertTrue(DbAdapter.getDbAdapter(context).insertData(DbConstants.Tables.BATTERY, values) > 0);

        try (SQLiteDatabase db = exportDatabase(context)) {
            assertEquals(DbConstants.DB_VERSION, db.getVersion());
            assertTrue(tables(db).contains(DbConstants.Tables.EVENTS));
            try (Cursor cursor = db.rawQuery("SELECT level, voltage FROM battery ORDER BY id", null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals(80, cursor.getInt(0));
                assertTrue(cursor.isNull(1));
                assertTrue(cursor.moveToNext());
                assertEquals(79, cursor.getInt(0));
                assertEquals(4100, cursor.getInt(1));
            }
        }
    }
}
