package nielsen.metersdk.fdl;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * Adds the decoded parameters to the diagnostic bundle.
 */
public class SharedPrefsWriter {
    private static final String ENTRY_NAME = "params.json";
    private static final SharedPrefsWriter instance = new SharedPrefsWriter();

    public static SharedPrefsWriter getInstance() {
        return instance;
    }

    public void writeFDL(Context context, ZipOutputStream zos) throws IOException {
        zos.putNextEntry(new ZipEntry(ENTRY_NAME));
        zos.write(MeterSdkParams.getInstance().collectParams(context).toString().getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }
}
