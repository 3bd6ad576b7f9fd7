package nielsen.metersdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.meters.DeviceInfoMeter;
import nielsen.metersdk.models.DeviceInfo;

/**
 * The event database chimera.db. Each table of DbConstants.TABLES has an autoincrement "id"; its
 * other columns are the keys that the meters write, added to the table the first time a row
 * carries them, so that every version of the meters' rows fits. An upgrade keeps the rows and adds
 * the tables that the older version lacked.
 */
public class DbAdapter extends SQLiteOpenHelper implements DbAdapterInterface {
    private static final String TAG = "NMS:DbAdapter";
    private static DbAdapter instance;

    private final Context context;
    // Known columns per table, read from the database the first time a table is written.
    private final Map<String, Set<String>> columns = new HashMap<>();

    private DbAdapter(Context context) {
        super(context, DbConstants.DB_NAME, null, DbConstants.DB_VERSION);
        this.context = context;
    }

    /**
     * The adapter of the application that context belongs to.
     */
    public static synchronized DbAdapter getDbAdapter(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DbAdapter(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        for (String table : DbConstants.TABLES) {
            createTable(db, table);
        }
    }

    private void createTable(SQLiteDatabase db, String table) {
        if (table.equals(DbConstants.Tables.MEDIA_MEASUREMENT_EXISTING_EVENT_HISTORY)) {
            // One row per event of a media session, so the session's id repeats.
            db.execSQL("CREATE TABLE IF NOT EXISTS \"" + table + "\" (\"row_id\" INTEGER PRIMARY KEY AUTOINCREMENT, \"" + DbConstants.ID + "\" INTEGER)");
        } else {
            db.execSQL("CREATE TABLE IF NOT EXISTS \"" + table + "\" (\"" + DbConstants.ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT)");
        }
    }

    /**
     * Adds to table each column of contentValues that it lacks (and the table itself if need be).
     */
    private void addColumns(SQLiteDatabase db, String table, ContentValues contentValues) {
        Set<String> known = columns.get(table);
        if (known == null) {
            createTable(db, table);
            known = new HashSet<>();
            try (Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null)) {
                int nameIndex = cursor.getColumnIndexOrThrow("name");
                while (cursor.moveToNext()) {
                    known.add(cursor.getString(nameIndex));
                }
            }
            columns.put(table, known);
        }
        for (String column : contentValues.keySet()) {
            if (!known.contains(column)) {
                db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + column + "\"");
                known.add(column);
            }
        }
    }

    @Override
    public synchronized long insertData(String table, ContentValues contentValues) {
        SQLiteDatabase db = getWritableDatabase();
        addColumns(db, table, contentValues);
        return db.insert(table, null, contentValues);
    }

    /**
     * Returns the number of rows changed.
     */
    public synchronized int updateData(String table, ContentValues contentValues, String whereClause) {
        SQLiteDatabase db = getWritableDatabase();
        addColumns(db, table, contentValues);
        return db.update(table, contentValues, whereClause, null);
    }

    public synchronized int deleteData(String table, String whereClause, String[] whereArgs) {
        return getWritableDatabase().delete("\"" + table + "\"", whereClause, whereArgs);
    }

    @Override
    public void insertAppInfoBaseAndOwner(ContentValues baseContentValues, String[] tables, ContentValues contentValues) {
        ContentValues[] contentValuesArray = new ContentValues[tables.length];
        for (int index = 0; index < tables.length; index++) {
            contentValuesArray[index] = contentValues;
        }
        insertAppInfoBaseAndOwners(baseContentValues, tables, contentValuesArray);
    }

    /**
     * Writes the base row and, in the same transaction, contentValues[i] to tables[i], each linked
     * to the base row by app_info_base_id.
     */
    public synchronized void insertAppInfoBaseAndOwners(ContentValues baseContentValues, String[] tables, ContentValues[] contentValues) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            addColumns(db, DbConstants.Tables.APP_INFO_BASE, baseContentValues);
            long baseId = db.insertOrThrow(DbConstants.Tables.APP_INFO_BASE, null, baseContentValues);
            for (int index = 0; index < tables.length; index++) {
                ContentValues values = new ContentValues(contentValues[index]);
                values.put(DbConstants.APP_INFO_BASE_ID, baseId);
                addColumns(db, tables[index], values);
                db.insertOrThrow(tables[index], null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Records a permission's new state in permission_status: its group, its name and "on" when
     * granted, "off" when not.
     */
    public long insertPermissionStatus(String group, String permissionName, boolean granted, ContentValues contentValues) {
        contentValues.put(DbConstants.TYPE, group);
        contentValues.put(DbConstants.NAME, permissionName);
        contentValues.put(DbConstants.STATUS, granted ? DbConstants.ON : DbConstants.OFF);
        contentValues.put(DbConstants.DEVICE_TIME, System.currentTimeMillis());
        return insertData(DbConstants.Tables.PERMISSION_STATUS, contentValues);
    }

    /**
     * The rows of every table but those in skip, as JSON arrays by table name (tables without rows
     * left out), each row's columns that hold a value.
     */
    public synchronized JSONObject getRows(Set<String> skip) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        List<String> tables = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        JSONObject result = new JSONObject();
        for (String table : tables) {
            if (table.startsWith("sqlite_") || table.equals("android_metadata") || skip.contains(table)) {
                continue;
            }
            JSONArray rows = new JSONArray();
            try (Cursor cursor = db.query("\"" + table + "\"", null, null, null, null, null, DbConstants.ID)) {
                while (cursor.moveToNext()) {
                    rows.put(toJson(cursor));
                }
            }
            if (rows.length() > 0) {
                result.put(table, rows);
            }
        }
        return result;
    }

    /**
     * Appends to array the rows that the device info meter saved for packageName, oldest first.
     */
    public synchronized void getDeviceInfoMeterData(JSONArray array, String packageName) throws JSONException {
        try (Cursor cursor = getWritableDatabase().query("\"" + DbConstants.Tables.DEVICE_DETAILS + "\"", null,
                DbConstants.PACKAGE_NAME + " = ?", new String[]{packageName}, null, null, DbConstants.ID)) {
            while (cursor.moveToNext()) {
                array.put(toJson(cursor));
            }
        }
    }

    /**
     * The cursor's current row: its columns that hold a value.
     */
    private JSONObject toJson(Cursor cursor) throws JSONException {
        JSONObject row = new JSONObject();
        for (int index = 0; index < cursor.getColumnCount(); index++) {
            switch (cursor.getType(index)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    row.put(cursor.getColumnName(index), cursor.getLong(index));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    row.put(cursor.getColumnName(index), cursor.getDouble(index));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    row.put(cursor.getColumnName(index), cursor.getString(index));
                    break;
                default:
                    break;
            }
        }
        return row;
    }

    /**
     * Deletes the rows that getRows gave, and none written since.
     */
    public synchronized void deleteRows(JSONObject rows) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        for (Iterator<String> tables = rows.keys(); tables.hasNext(); ) {
            String table = tables.next();
            JSONArray tableRows = rows.getJSONArray(table);
            long lastId = tableRows.getJSONObject(tableRows.length() - 1).getLong(DbConstants.ID);
            db.delete("\"" + table + "\"", DbConstants.ID + " <= ?", new String[]{String.valueOf(lastId)});
        }
    }

    @Override
    public synchronized boolean exportDatabase(String path) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Writes the write-ahead log into the database file, so that the copy holds every row.
            try (Cursor checkpoint = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null)) {
                checkpoint.moveToFirst();
            }
            Files.copy(new File(db.getPath()).toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            FDL.e(TAG, "Exception", e);
            return false;
        }
    }

    /**
     * The device's details, as the device info meter reads them.
     */
    @Override
    public DeviceInfo getDeviceInfoEntries() {
        return DeviceInfoMeter.getInstance().retrieveDeviceInfo(context, context.getPackageName(), false);
    }
}
