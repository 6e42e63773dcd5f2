package org.zallerex.port.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.function.Consumer;

/** Named Properties files in the app's files folder, each replaced whole under one lock. */
final class State {
    private static final Object LOCK = new Object();

    private State() {}

    private static File file(Context context, String name) {
        return new File(context.getFilesDir(), name + ".properties");
    }

    /** An absent file reads as empty settings. */
    static Properties read(Context context, String name) throws IOException {
        synchronized (LOCK) {
            Properties properties = new Properties();
            File file = file(context, name);
            if (file.exists()) {
                try (InputStream input = new FileInputStream(file)) {
                    properties.load(input);
                }
            }
            return properties;
        }
    }

    /**
     * Reads, applies change, and writes a synced temporary file that is renamed over the old one.
     * A RuntimeException from change leaves the file as it was and reaches the caller. Returns
     * false when the file cannot be read or written.
     */
    static boolean update(Context context, String name, Consumer<Properties> change) {
        synchronized (LOCK) {
            File file = file(context, name);
            File temporary = new File(file.getPath() + ".tmp");
            try {
                Properties properties = read(context, name);
                change.accept(properties);
                File folder = file.getParentFile();
                if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create " + folder);
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    properties.store(output, null);
                    output.getFD().sync();
                }
                Files.move(temporary.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return true;
            } catch (IOException error) {
                temporary.delete();
                Work.warn("Cannot save " + name, error);
                return false;
            }
        }
    }
}
