package velverix.logging;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to one file, starting it afresh once it is past its maximum size. A handler
 * on external storage writes nothing while that storage is gone.
 */
public class LogFileHandler {

    private final File file;
    private long maxSize = Long.MAX_VALUE;
    private boolean useInternalStorage = true;

    public LogFileHandler(String folder, String name) {
        file = new File(folder, name);
    }

    public void setUseInternalStorage(boolean useInternalStorage) {
        this.useInternalStorage = useInternalStorage;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    synchronized void write(int level, String message) {
        if (!useInternalStorage && !StorageUtils.isExternalStorageAvailable()) {
            return;
        }
        file.getParentFile().mkdirs();
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date())
                + " " + level + " " + message + "\n";
        try (FileWriter writer = new FileWriter(file, file.length() <= maxSize)) {
            writer.write(line);
        } catch (Exception e) {
        }
    }
}
