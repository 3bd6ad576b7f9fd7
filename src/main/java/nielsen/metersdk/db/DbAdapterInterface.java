package nielsen.metersdk.db;

import android.content.ContentValues;

import nielsen.metersdk.models.DeviceInfo;

/**
 * The event database as the meters see it.
 */
public interface DbAdapterInterface {
    /**
     * What getDeviceInfoEntries gives when it has no device details.
     */
    DeviceInfo NO_DEVICE_INFO = null;

    /**
     * Returns the new row's id, or -1 when the row could not be written.
     */
    long insertData(String table, ContentValues contentValues);

    /**
     * Writes the base row to app_info_base and one row with the same values to each of tables,
     * linked to the base row by app_info_base_id.
     */
    void insertAppInfoBaseAndOwner(ContentValues baseContentValues, String[] tables, ContentValues contentValues);

    /**
     * Copies the database file to path. Returns false when it could not be copied.
     */
    boolean exportDatabase(String path);

    /**
     * The device's details, or NO_DEVICE_INFO.
     */
    DeviceInfo getDeviceInfoEntries();
}
