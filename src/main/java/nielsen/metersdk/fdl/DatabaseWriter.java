package nielsen.metersdk.fdl;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nielsen.metersdk.db.DbConstants;

/**
 * Adds the event database to the diagnostic bundle.
 */
public class DatabaseWriter {
    private static final DatabaseWriter instance = new DatabaseWriter();

    public static DatabaseWriter getInstance() {
        return instance;
    }

    public void writeFDL(Context context, ZipOutputStream zos) throws IOException {
        File database = context.getDatabasePath(DbConstants.DB_NAME);
        if (database.exists()) {
            zos.putNextEntry(new ZipEntry(DbConstants.DB_NAME));
            Files.copy(database.toPath(), zos);
            zos.closeEntry();
        }
    }
}
