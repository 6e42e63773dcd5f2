/*
 * Covers three launcher helpers: State's properties file updates, Work's single background job
 * with its cancellable notification, and WorkshopStore's checks on an archive. zip() builds each
 * archive in the cache directory with exactly the entries a case needs, so every failure message
 * maps to one kind of bad content. The Work test depends on the job polling its cancelled flag and
 * on the notification's Cancel action setting that flag.
 */
package org.zallerex.port.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherPartsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void stateUpdateIsAllOrNothing() throws Exception {
        // true means the change was applied and written.
        assertTrue(State.update(context, "sample", p -> p.setProperty("a", "1")));
        // A failing change reaches the caller and leaves the file as it was.
        assertThrows(IllegalStateException.class, () -> State.update(context, "sample", p -> {
            p.setProperty("a", "2");
            throw new IllegalStateException("no");
        }));
        assertEquals("1", State.read(context, "sample").getProperty("a"));
        // A file that cannot be written gives false and keeps the old one.
        File blocker = new File(context.getFilesDir(), "sample.properties.tmp");
        // A directory sitting at the temporary file's path makes that write fail; the test expects
        // the earlier value to survive.
        assertTrue(blocker.mkdirs());
        assertFalse(State.update(context, "sample", p -> p.setProperty("a", "3")));
        assertEquals("1", State.read(context, "sample").getProperty("a"));
    }

    @Test
    public void workRunsOneJobWhoseNotificationCancelsIt() throws Exception {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The job sets its progress fields, then spins until cancelled and throws, so it never
        // ends on its own; 1.5 MB of 2.0 MB gives the 75% the test waits for.
        Work.Job job = new Work.Job("Steam Workshop", context.getFilesDir()) {
            @Override void work() throws Exception {
                file = "Desert Track";
                total = 2_000_000;
                done = 1_500_000;
                while (!cancelled) Thread.sleep(5);
                throw new IOException("Download cancelled");
            }
        };
        // The first start is accepted while idle; a second one while the first runs is refused
        // with false.
        assertTrue(Work.start(context, job));
        assertTrue(Work.busy());
        assertFalse(Work.start(context, new Work.Job("other", null) {
            @Override void work() {}
        }));
        // The notification is posted from the job's thread, so the test polls until it exists and
        // its big text shows 75%.
        WorkshopTest.await(() -> shadowOf(manager).size() == 1
            && shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT) != null
            && shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("75%"));
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Steam Workshop", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
            .startsWith("Desert Track\n75% · 1.5 MB / 2.0 MB\nelapsed: 0:0"));
        assertEquals("Cancel", shown.actions[0].title.toString());
        // Sending the action's pending intent does what a tap on Cancel does; the loop then sees
        // cancelled, the job throws and finishes, and the notification is removed.
        shown.actions[0].actionIntent.send();
        WorkshopTest.await(() -> job.finished);
        assertTrue(job.cancelled);
        assertFalse(Work.busy());
        assertEquals(0, shadowOf(manager).size());
    }

    /**
     * Names ending in "/" become directory entries with no data; any other entry holds "data of "
     * plus its name.
     */
    private File zip(String... names) throws IOException {
        File file = File.createTempFile("mod", ".cpk", context.getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) out.write(("data of " + name).getBytes());
            }
        }
        return file;
    }

    @Test
    public void payloadValidationReadsEveryZipEntry() throws Exception {
        // A content folder with a file inside passes; the third argument is a callback the test
        // leaves empty.
        WorkshopStore.validatePayload(zip("content/", "content/cars/car.dat"), "cpk", () -> {});
        IOException none = assertThrows(IOException.class,
            () -> WorkshopStore.validatePayload(zip("readme.txt"), "cpk", () -> {}));
        assertEquals("This CPK contains no Zallerex content folder", none.getMessage());
        IOException unsafe = assertThrows(IOException.class,
            () -> WorkshopStore.validatePayload(zip("content/../x.dat"), "cpk", () -> {}));
        assertEquals("Unsafe path in Workshop archive", unsafe.getMessage());
        // A changed checksum in the central directory fails once the bytes are read.
        File broken = zip("content/car.dat");
        byte[] bytes = Files.readAllBytes(broken.toPath());
        // Scans backwards for the ZIP central directory header signature "PK" 1 2; the CRC-32
        // field sits 16 bytes after it, and flipping its lowest bit makes the stored checksum
        // disagree with the entry's data while the local header stays unchanged.
        for (int i = bytes.length - 4; i >= 0; i--)
            if (bytes[i] == 0x50 && bytes[i + 1] == 0x4b && bytes[i + 2] == 1 && bytes[i + 3] == 2) bytes[i + 16] ^= 1;
        Files.write(broken.toPath(), bytes);
        IOException crc = assertThrows(IOException.class,
            () -> WorkshopStore.validatePayload(broken, "cpk", () -> {}));
        assertEquals("Workshop archive checksum failed", crc.getMessage());
    }
}
