package nielsen.metersdk.fdl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Adds the app's system log to the diagnostic bundle. Where logcat cannot be run, the entry says why.
 */
public class LogCatWriter {
    private static final String ENTRY_NAME = "logcat.txt";

    public static void writeFDL(ZipOutputStream zos) throws IOException {
        zos.putNextEntry(new ZipEntry(ENTRY_NAME));
        Process process = null;
        try {
            process = new ProcessBuilder("logcat", "-d", "-v", "threadtime").redirectErrorStream(true).start();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    zos.write(buffer, 0, count);
                }
            }
        } catch (IOException e) {
            zos.write(e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        zos.closeEntry();
    }
}
