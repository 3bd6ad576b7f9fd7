package nielsen.metersdk.fdl;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nielsen.metersdk.db.DbAdapter;
import nielsen.metersdk.db.DbConstants;

/**
 * Adds the event database to the diagnostic bundle.
 */
public class DatabaseWriter {
    private static final DatabaseWriter instance = new DatabaseWriter();

    public static DatabaseWriter getInstance() {
        return instance;
    }

    /**
     * Zips a copy that the adapter exports, so that rows still in the write-ahead log are in it.
     */
    public void writeFDL(Context context, ZipOutputStream zos) throws IOException {
        File copy = new File(context.getCacheDir(), DbConstants.DB_NAME);
        if (context.getDatabasePath(DbConstants.DB_NAME).exists()
                && DbAdapter.getDbAdapter(context).exportDatabase(copy.getPath())) {
            zos.putNextEntry(new ZipEntry(DbConstants.DB_NAME));
            Files.copy(copy.toPath(), zos);
            zos.closeEntry();
            copy.delete();
        }
    }
}
