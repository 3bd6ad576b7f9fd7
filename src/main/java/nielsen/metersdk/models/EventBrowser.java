package nielsen.metersdk.models;

import android.content.ContentValues;
import android.content.Context;

import nielsen.metersdk.db.DbAdapter;
import nielsen.metersdk.db.DbConstants;

/**
 * A page that an app (srcName) had opened in this app (pkgName), recorded in emm_browser.
 */
public class EventBrowser extends ChimeraEvent {
    public String srcName;
    public String pkgName;
    public TypedUrl requestedUrl;

    public EventBrowser(int eventId, long eventTime) {
        super(eventId, eventTime);
    }

    @Override
    public void toDB(String phoneNumber, Context context) {
        ContentValues values = new ContentValues();
        values.put(DbConstants.EMM_EVENT_TIME, time);
        values.put(DbConstants.EMM_EVENT_TYPE, type);
        values.put(DbConstants.APPLICATION, srcName);
        values.put(DbConstants.PACKAGE_NAME, pkgName);
        values.put(DbConstants.REQUESTED_URI, requestedUrl.uri);
        values.put(DbConstants.TYPE_AS_STRING, requestedUrl.type);
        values.put(DbConstants.CONTENT_TYPE, requestedUrl.contentType);
        DbAdapter.getDbAdapter(context).insertData(DbConstants.Tables.EMM_BROWSER, values);
    }
}
