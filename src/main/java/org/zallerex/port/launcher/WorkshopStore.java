/*
 * Persists a list of Workshop items as a JSON string under the "workshop" state key, each with an
 * enabled flag, a status, and the paths of its installed and in-progress files under the app's
 * files directory. Public mutators change the in-memory list under the object lock and then call
 * save, which writes the JSON and an active.tsv manifest in one State.update call and reloads the
 * saved state if either fails. Queued items are downloaded one at a time by a background job
 * started through kick, which tries again every second while the runner is busy. A per-record
 * generation counter and a check callback let cancel, retry, enqueue and removal stop a running
 * download and keep its late failure from overwriting newer state. prepare deletes the files of
 * removed or replaced mods that nothing references any more.
 */
package org.zallerex.port.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.function.LongConsumer;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the list of installed Steam Workshop mods and downloads queued items
 * from the file URL that the Workshop item details provide.
 */
public final class WorkshopStore {
    private static final String STATE = "workshop";
    /**
     * Single shared instance, created lazily by get; the load it runs on creation turns
     * interrupted downloads back into queued ones.
     */
    private static WorkshopStore instance;

    private final Context context;
    private final File root;
    /**
     * Ordered list; manifest writes enabled installed mods in this order, and move rearranges it.
     * load and enqueue both cap it at 512 entries.
     */
    private final List<Record> records = new ArrayList<>();
    /**
     * Relative paths of payload files no longer referenced by a record; json drops entries whose
     * files are gone, and prepare deletes the rest.
     */
    private final List<String> retired = new ArrayList<>();
    /**
     * Last job started by kick; kick starts no second job while this one is not finished.
     */
    private DownloadJob job;
    private boolean disabled;
    private boolean development;
    /**
     * Daemon timer that runs kick again after a second when the queue could not be handed to a
     * job; wakePending keeps at most one such task scheduled.
     */
    private Timer wake;
    private boolean wakePending;
    /**
     * Written by the download thread outside the lock so that cancel and removeAllInstalled can
     * disconnect a blocked read; the read then fails and the job's catch handles it.
     */
    private volatile HttpURLConnection activeConnection;
    private volatile String activeId = "";

    /**
     * recoverInterruptedDownloads is true only for the shared instance; prepare builds a throwaway
     * store with false.
     */
    private WorkshopStore(Context appContext, Properties state,
                          boolean recoverInterruptedDownloads) throws IOException {
        context = appContext.getApplicationContext();
        root = root(context);
        load(state, recoverInterruptedDownloads);
    }

    /**
     * The state is read only on the first call; later calls return the same store whatever context
     * they pass.
     */
    public static synchronized WorkshopStore get(Context context) throws IOException {
        if (instance == null)
            instance = new WorkshopStore(context, State.read(context, STATE), true);
        return instance;
    }

    public static File root(Context context) {
        return new File(context.getFilesDir(), "workshop");
    }

    /**
     * Rebuilds all in-memory state from the stored "data" JSON, and rollback reuses it to discard
     * unsaved changes; an empty value gives an empty list with both flags off. A structural
     * problem, a duplicate id or a path rejected by owned aborts with an IOException.
     */
    private void load(Properties state, boolean recoverInterruptedDownloads)
            throws IOException {
        records.clear();
        retired.clear();
        disabled = false;
        development = false;
        String data = state.getProperty("data", "");
        if (data.isEmpty()) return;
        // The length cap is checked before any parsing.
        if (data.length() > 12_582_912) throw new IOException("Workshop settings are too large");
        try {
            JSONObject object = new JSONObject(data);
            disabled = object.optBoolean("disabled");
            development = object.optBoolean("development");
            JSONArray array = object.getJSONArray("items");
            if (array.length() > 512) throw new IOException("Too many installed Workshop items");
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                Record record = new Record();
                record.item = new WorkshopItem(row.getJSONObject("item"));
                // Ids must be unique because find, require and the download job all look records
                // up by id.
                if (!seen.add(record.item.id))
                    throw new IOException("Duplicate Workshop settings entry");
                record.enabled = row.optBoolean("enabled", true);
                record.status = row.optString("status", "installed");
                // An unknown status value becomes failed instead of rejecting the whole list.
                if (!record.status.matches("queued|downloading|installed|failed|cancelled"))
                    record.status = "failed";
                // Every load builds new Record objects, so generation and done restart at zero;
                // json does not store them.
                if (recoverInterruptedDownloads && record.status.equals("downloading"))
                    record.status = "queued";
                record.error = row.optString("error");
                record.payload = row.optString("payload");
                record.pending = row.optString("pending");
                record.installedSize = row.optLong("installedSize");
                record.installedUpdated = row.optLong("installedUpdated");
                // Only validates the stored path; owned throws for anything outside the
                // items/<id>/<uuid>.<kind> shape.
                if (!record.payload.isEmpty()) owned(root, record.payload);
                if (!record.pending.isEmpty()) {
                    File partial = owned(root, record.pending);
                    // During recovery an unfinished download's final and .part files are deleted,
                    // unless the pending path is the installed payload itself.
                    if (recoverInterruptedDownloads
                            && !record.pending.equals(record.payload)) {
                        Files.deleteIfExists(new File(partial.getPath() + ".part").toPath());
                        Files.deleteIfExists(partial.toPath());
                        record.pending = "";
                    }
                }
                // Example: a payload recorded with installedSize 5000 that is now 4096 bytes on
                // disk is reported failed, with a message asking for a new download.
                if (record.status.equals("installed") && !record.installed(root)) {
                    record.status = "failed";
                    record.error = "Installed mod file is missing or changed; download it again";
                }
                records.add(record);
            }
            JSONArray old = object.optJSONArray("retired");
            if (old != null && old.length() > 8192)
                throw new IOException("Too many retired Workshop files");
            // Each path is validated by owned; duplicates are dropped.
            for (int i = 0; old != null && i < old.length(); i++) {
                String exact = old.getString(i);
                owned(root, exact);
                if (!retired.contains(exact)) retired.add(exact);
            }
        } catch (JSONException e) {
            throw new IOException("Cannot read Workshop settings", e);
        }
    }

    /**
     * Lets the lambdas passed to State.update report an IOException as an unchecked exception;
     * save and prepare catch it and rethrow the wrapped error.
     */
    @SuppressWarnings("serial")
    private static final class SaveFailure extends RuntimeException {
        final IOException error;

        SaveFailure(IOException error) {
            super(error);
            this.error = error;
        }
    }

    /**
     * Returns snapshots; each Entry checks the payload file on disk at the time of the call.
     */
    public synchronized List<Entry> entries() {
        List<Entry> result = new ArrayList<>();
        for (Record record : records) result.add(new Entry(record, root));
        return result;
    }

    public synchronized boolean disabled() {
        return disabled;
    }

    public synchronized boolean development() {
        return development;
    }

    public synchronized void setDisabled(boolean value) throws IOException {
        disabled = value;
        save();
    }

    public synchronized void setDevelopment(boolean value) throws IOException {
        development = value;
        save();
    }

    /**
     * Adds the item, or requeues an existing record with the new metadata; an item that is already
     * queued or downloading is left unchanged.
     */
    public synchronized void enqueue(WorkshopItem item) throws IOException {
        Record record = find(item.id);
        if (record == null) {
            if (records.size() >= 512)
                throw new IOException("The Workshop list is full");
            record = new Record();
            record.item = item;
            records.add(record);
        } else if (record.status.equals("queued") || record.status.equals("downloading")) {
            return;
        } else {
            record.item = item;
        }
        // Bumping generation invalidates any download still running for this record. Example:
        // cancel leaves generation 3 while the job is still reading; enqueue raises it to 4, so
        // the job's check throws, failureBelongsTo returns false, and the record stays queued
        // instead of being marked cancelled.
        record.generation++;
        record.status = "queued";
        record.error = "";
        record.done = 0;
        save();
        kick();
    }

    /**
     * Unlike enqueue, this also requeues a queued record and keeps the stored item metadata; only
     * a running download is left alone.
     */
    public synchronized void retry(String id) throws IOException {
        Record record = require(id);
        if (record.status.equals("downloading")) return;
        record.generation++;
        record.status = "queued";
        record.error = "";
        record.done = 0;
        save();
        kick();
    }

    /**
     * The record is marked cancelled before the connection is dropped, so the download's check
     * sees the new status and the failure handler keeps cancelled with an empty error.
     */
    public synchronized void cancel(String id) throws IOException {
        Record record = require(id);
        if (!record.status.equals("queued") && !record.status.equals("downloading")) return;
        record.status = "cancelled";
        record.error = "";
        save();
        HttpURLConnection connection = activeConnection;
        // activeId is compared because the open connection belongs to whichever record is
        // downloading at the moment.
        if (id.equals(activeId) && connection != null) connection.disconnect();
    }

    public synchronized void setEnabled(String id, boolean enabled) throws IOException {
        require(id).enabled = enabled;
        save();
    }

    public synchronized void setAllEnabled(boolean enabled) throws IOException {
        for (Record record : records) record.enabled = enabled;
        save();
    }

    /**
     * Moves a record to the next installed position up (negative) or down (positive), skipping
     * records that are not installed. Example: with [A installed, B queued, C installed], moving C
     * by -1 takes target from 2 to 1 (B skipped) to 0, giving [C, A, B].
     */
    public synchronized void move(String id, int direction) throws IOException {
        Record record = require(id);
        int index = records.indexOf(record);
        // Only the sign is used, so a direction of 5 moves one step like 1.
        direction = Integer.signum(direction);
        if (direction == 0) return;
        int target = index;
        do {
            target += direction;
        } while (target >= 0 && target < records.size()
                && !records.get(target).installed(root));
        if (target < 0 || target >= records.size()) return; // ignore no-op moves at either edge
        records.remove(index);
        records.add(target, record);
        save();
    }

    /**
     * A queued record can be removed, and the job then never finds it. Its files are added to
     * retired for later deletion instead of being deleted now.
     */
    public synchronized void remove(String id) throws IOException {
        Record record = require(id);
        if (record.status.equals("downloading"))
            throw new IOException("Cancel this download before deleting the mod");
        if (!record.payload.isEmpty()) retired.add(record.payload);
        if (!record.pending.isEmpty()) retired.add(record.pending);
        records.remove(record);
        save();
    }

    /**
     * Removes every record whose payload is present at the expected size, including one that is
     * downloading an update, then disconnects the running download if its record is gone.
     */
    public synchronized void removeAllInstalled() throws IOException {
        for (Record record : new ArrayList<>(records))
            if (record.installed(root)) {
                record.generation++;
                if (!record.payload.isEmpty()) retired.add(record.payload);
                if (!record.pending.isEmpty()) retired.add(record.pending);
                records.remove(record);
            }
        save();
        HttpURLConnection connection = activeConnection;
        if (activeId != null && find(activeId) == null && connection != null)
            connection.disconnect();
    }

    /**
     * Starts the download job when some record is queued and nothing else is running; otherwise it
     * schedules another attempt. Repeated calls start at most one job and keep at most one timer
     * task pending.
     */
    public synchronized void kick() {
        boolean queued = false;
        for (Record record : records)
            if (record.status.equals("queued")) {
                queued = true;
                break;
            }
        if (!queued) {
            cancelWake();
            return;
        }
        // While the previous job is still marked unfinished, kick schedules another attempt
        // instead of starting a second job.
        if (job != null && !job.finished) {
            awaitWork();
            return;
        }
        if (Work.busy()) {
            awaitWork();
            return;
        }
        DownloadJob next = new DownloadJob();
        // If Work.start refuses, the records stay queued and the timer tries again.
        if (Work.start(context, next)) {
            job = next;
            cancelWake();
        } else {
            awaitWork();
        }
    }

    /**
     * Schedules a single kick one second later, unless one is already pending.
     */
    private void awaitWork() {
        if (wakePending)
            return;
        if (wake == null)
            wake = new Timer("workshop-queue", true);
        wakePending = true;
        wake.schedule(new TimerTask() {
            @Override
            public void run() {
                // wakePending is cleared before kick so that kick can schedule the next wake if
                // the runner is still busy.
                synchronized (WorkshopStore.this) {
                    wakePending = false;
                }
                kick();
            }
        }, 1_000);
    }

    /**
     * A cancelled Timer cannot be reused, so the next awaitWork creates a new one.
     */
    private void cancelWake() {
        if (wake != null) {
            wake.cancel();
            wake = null;
        }
        wakePending = false;
    }

    private Record find(String id) {
        for (Record record : records)
            if (record.item.id.equals(id)) return record;
        return null;
    }

    private Record require(String id) throws IOException {
        Record record = find(id);
        if (record == null) throw new IOException("This mod is no longer in your list");
        return record;
    }

    /**
     * Decides whether a download failure may update the record now stored under the same id. The
     * same object takes it only if no enqueue or retry bumped its generation meanwhile; a
     * different object, such as one made by rollback or by a remove followed by enqueue, takes it
     * only while marked downloading.
     */
    static boolean failureBelongsTo(Record current, Record captured,
                                    long generation) {
        if (current == null) return false;
        if (current == captured) return current.generation == generation;
        // A replaced record only takes the failure while it is marked as downloading.
        return current.status.equals("downloading");
    }

    /**
     * Serializes what load reads back; generation and done are not written, so they reset on
     * reload.
     */
    private String json() throws IOException {
        try {
            for (int i = retired.size() - 1; i >= 0; i--) {
                // Drop retired paths whose final and temporary files are both gone.
                File file = owned(root, retired.get(i));
                if (!file.exists() && !new File(file.getPath() + ".part").exists())
                    retired.remove(i);
            }
            JSONArray array = new JSONArray();
            for (Record record : records) {
                JSONObject object = record.item.json();
                // Long descriptions are cut to 16,000 characters in the stored copy only; the
                // in-memory item keeps its full text.
                if (record.item.description.length() > 16_000)
                    object.put("description", record.item.description.substring(0, 16_000));
                JSONObject row = new JSONObject()
                        .put("item", object)
                        .put("enabled", record.enabled)
                        .put("status", record.status)
                        .put("error", record.error)
                        .put("payload", record.payload)
                        .put("installedSize", record.installedSize)
                        .put("installedUpdated", record.installedUpdated)
                        .put("pending", record.pending);
                array.put(row);
            }
            JSONArray old = new JSONArray();
            for (String exact : retired) old.put(exact);
            return new JSONObject()
                    .put("version", 1)
                    .put("disabled", disabled)
                    .put("development", development)
                    .put("items", array)
                    .put("retired", old)
                    .toString();
        } catch (JSONException e) {
            throw new IOException("Cannot save Workshop settings", e);
        }
    }

    /**
     * The JSON is built before State.update, so a serialization error never reaches the update.
     * Any failure, including State.update returning false, reloads the last saved state and
     * rethrows, which undoes the caller's in-memory change.
     */
    private void save() throws IOException {
        try {
            String data = json();
            if (!State.update(context, STATE, properties -> {
                try {
                    // manifest runs inside the update callback, so a failure to write active.tsv
                    // stops the new data from being set.
                    manifest();
                } catch (IOException e) {
                    throw new SaveFailure(e);
                }
                properties.setProperty("data", data);
            })) throw new IOException("Cannot save the Workshop mod list");
        } catch (SaveFailure e) {
            throw rollback(e.error);
        } catch (IOException e) {
            throw rollback(e);
        }
    }

    /**
     * Reloads without download recovery so that statuses, pending paths and partial files stay as
     * saved. Reloading replaces every Record object, so a running download's check fails
     * afterwards. A reload error is attached to the first error.
     */
    private IOException rollback(IOException error) {
        try {
            load(State.read(context, STATE), false);
        } catch (IOException reloadError) {
            error.addSuppressed(reloadError);
        }
        return error;
    }

    /**
     * Rewrites the saved list in one State.update: it rebuilds the manifest, then deletes each
     * retired file and its .part file. Retired paths still used as a payload, or whose deletion
     * failed, stay in the list.
     */
    public static void prepare(Context context) throws IOException {
        try {
            if (!State.update(context, STATE, properties -> {
                try {
                    // Built with recovery off, so it neither deletes pending downloads nor changes
                    // statuses.
                    WorkshopStore store = new WorkshopStore(context, properties, false);
                    store.manifest();
                    Set<String> installed = new HashSet<>();
                    for (Record record : store.records)
                        if (!record.payload.isEmpty()) installed.add(record.payload);

                    // Keep retired paths that are still installed or could not be
                    // deleted, so a later startup tries them again.
                    List<String> pending = new ArrayList<>();
                    for (String exact : store.retired) {
                        if (installed.contains(exact)) {
                            pending.add(exact);
                            continue;
                        }
                        try {
                            File target = owned(store.root, exact);
                            Files.deleteIfExists(target.toPath());
                            Files.deleteIfExists(new File(target.getPath() + ".part").toPath());
                        } catch (IOException error) {
                            pending.add(exact);
                            Work.warn("Workshop retired file: " + error, error);
                        }
                    }
                    store.retired.clear();
                    store.retired.addAll(pending);
                    properties.setProperty("data", store.json());
                } catch (IOException error) {
                    throw new SaveFailure(error);
                }
            })) throw new IOException("Cannot prepare the Workshop mod list");
        } catch (SaveFailure e) {
            throw e.error;
        }
    }

    /**
     * Writes active.tsv: a header line with the disabled and development flags as 0 or 1, then one
     * tab-separated line per enabled, installed record with id, size, update time and payload
     * path, in list order.
     */
    private void manifest() throws IOException {
        if (!root.isDirectory() && !root.mkdirs())
            throw new IOException("Cannot create Workshop storage");
        StringBuilder text = new StringBuilder("CDWORKSHOP1\t")
                .append(disabled ? 1 : 0).append('\t')
                .append(development ? 1 : 0).append('\n');
        for (Record record : records)
            if (record.enabled && record.installed(root))
                text.append(record.item.id).append('\t').append(record.installedSize).append('\t')
                        .append(record.installedUpdated).append('\t').append(record.payload).append('\n');
        File temporary = new File(root, "active.tsv.tmp");
        // The temporary file is synced before the atomic rename, so readers find either the old
        // manifest or the complete new one.
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(text.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        Files.move(temporary.toPath(), new File(root, "active.tsv").toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Resolves a stored relative path only if it matches items/<id>/<name>.cpk or .trk, with an id
     * of 1 to 20 digits not starting with 0 and a 36-character name of lowercase hex digits and
     * dashes, and only if it stays under root after canonicalization. Example: "items/0123/..."
     * fails the pattern.
     */
    static File owned(File root, String exact) throws IOException {
        if (!exact.matches("items/[1-9][0-9]{0,19}/[a-f0-9-]{36}\\.(cpk|trk)"))
            throw new IOException("Invalid Workshop storage path");
        File file = new File(root, exact);
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
            throw new IOException("Unsafe Workshop storage path");
        return file;
    }

    /**
     * Mutable per-item state, changed under the store's lock. payload is the installed file and
     * pending the file being written; generation counts requeues for failureBelongsTo, and done
     * counts bytes received.
     */
    static final class Record {
        WorkshopItem item;
        boolean enabled = true;
        String status = "queued";
        String error = "";
        String payload = "";
        String pending = "";
        long installedSize;
        long installedUpdated;
        long generation;
        long done;

        /**
         * An empty or malformed payload makes owned throw, which counts as not installed; so does
         * a zero installedSize or a file of a different length.
         */
        boolean installed(File root) {
            try {
                File file = owned(root, payload);
                return file.isFile() && installedSize > 0 && file.length() == installedSize;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Read-only snapshot for callers; total is the size from the item metadata and done the bytes
     * received so far.
     */
    public static final class Entry {
        public final WorkshopItem item;
        public final boolean enabled;
        public final boolean installed;
        public final String status;
        public final String error;
        public final long done;
        public final long total;
        public final long installedUpdated;

        Entry(Record record, File root) {
            item = record.item;
            enabled = record.enabled;
            installed = record.installed(root);
            status = record.status;
            error = record.error;
            done = record.done;
            total = record.item.size;
            installedUpdated = record.installedUpdated;
        }
    }

    /**
     * Called repeatedly during long operations; throwing aborts them.
     */
    interface Check {
        void run() throws IOException;
    }

    /**
     * Copies exactly expected bytes, calling check before each write and reporting the running
     * total; expected must be between 1 and Integer.MAX_VALUE. Example: with expected 100, reads
     * of 64 then 40 fail on the second read because 40 exceeds the remaining 36; reads of 64 then
     * 20 followed by end of stream fail as ended early.
     */
    static long transfer(InputStream input, FileOutputStream output, long expected,
                         Check check, LongConsumer progress) throws IOException {
        if (expected <= 0 || expected > Integer.MAX_VALUE)
            throw new IOException("Invalid Steam download size");
        byte[] buffer = new byte[64 * 1024];
        long done = 0;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            check.run();
            if (read > expected - done)
                throw new IOException("Steam download is larger than expected");
            output.write(buffer, 0, read);
            done += read;
            progress.accept(done);
        }
        check.run();
        if (done != expected)
            throw new IOException("Steam download ended early; retry the mod");
        return done;
    }

    static void validatePayload(File file, String kind, Check check)
            throws IOException {
        // A track must begin with the ASCII bytes "CDTRK" and be at least 16 bytes long; only this
        // header is checked.
        if (kind.equals("trk")) {
            byte[] signature = new byte[5];
            try (InputStream input = new FileInputStream(file)) {
                if (input.read(signature) != 5
                        || !new String(signature, StandardCharsets.US_ASCII).equals("CDTRK")
                        || file.length() < 16)
                    throw new IOException("This file is not a Zallerex track");
            }
            check.run();
            return;
        }
        if (!kind.equals("cpk"))
            throw new IOException("Only Zallerex CPK mods and tracks are supported");
        // Reads every member and checks its size and CRC before the archive can
        // replace the installed mod.
        try (FileInputStream opened = new FileInputStream(file);
             Zip zip = new Zip(opened.getChannel())) {
            boolean content = false;
            long total = 0;
            // An archive with no entries or more than 100,000 entries is rejected.
            if (zip.entries.isEmpty() || zip.entries.size() > 100_000)
                throw new IOException("Invalid mod archive size");
            Set<String> names = new HashSet<>();
            byte[] buffer = new byte[64 * 1024];
            for (Zip.Entry entry : zip.entries) {
                check.run();
                // Names are compared in lowercase, so "Content/A" and "content/a" count as
                // duplicates.
                String name = entry.name.toLowerCase(Locale.ROOT);
                if (name.startsWith("/") || name.indexOf(':') >= 0 || name.indexOf('\0') >= 0
                        || name.length() > 1024)
                    throw new IOException("Unsafe path in Workshop archive");
                // Each path segment is checked, so "." or ".." cannot appear anywhere in a name.
                for (String part : name.split("/"))
                    if (part.equals("..") || part.equals("."))
                        throw new IOException("Unsafe path in Workshop archive");
                if (!names.add(name))
                    throw new IOException("Duplicate path in Workshop archive");
                // Directories are kept for the duplicate check but have no data to verify.
                if (entry.directory()) continue;
                // Written as a subtraction so the running total cannot overflow; the declared
                // sizes may add up to exactly 4 GiB.
                if (entry.size > 4_294_967_296L - total)
                    throw new IOException("Mod expands beyond 4 GiB");
                total += entry.size;
                // A CPK needs at least one file under content/.
                content |= name.startsWith("content/");
                CRC32 crc = new CRC32();
                long expanded = 0;
                try (InputStream input = zip.open(entry)) {
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        check.run();
                        // Stops as soon as more data comes out than the entry declares, instead of
                        // reading all of it.
                        if (read > entry.size - expanded)
                            throw new IOException("Corrupt Workshop archive");
                        expanded += read;
                        crc.update(buffer, 0, read);
                    }
                }
                if (expanded != entry.size || crc.getValue() != entry.crc)
                    throw new IOException("Workshop archive checksum failed");
            }
            if (!content)
                throw new IOException("This CPK contains no Zallerex content folder");
        }
    }

    /**
     * Background task that drains the queue: each pass claims the first queued record, downloads
     * the file URL from fresh item details into a .part file, validates it, renames it to a new
     * UUID path and records it as installed. The loop ends when no record is queued or the job is
     * cancelled.
     */
    private final class DownloadJob extends Work.Job {
        DownloadJob() {
            super("Steam Workshop", root);
        }

        @Override
        void work() throws Exception {
            while (!cancelled) {
                Record record;
                // Claiming and saving happen under one lock, so cancel or remove already see
                // downloading when they act on this run.
                synchronized (WorkshopStore.this) {
                    record = null;
                    for (Record candidate : records)
                        if (candidate.status.equals("queued")) {
                            record = candidate;
                            break;
                        }
                    if (record == null) return;
                    record.status = "downloading";
                    record.done = 0;
                    record.error = "";
                    save();
                }
                // Captured so that check can tell whether an enqueue or retry replaced this run.
                long generation = record.generation;
                Record active = record;
                File partial = null;
                // Aborts when the job is cancelled, the record was removed or replaced, its
                // generation changed, or its status left downloading; InterruptedIOException is an
                // IOException, so the catch below handles it.
                Check check = () -> {
                    synchronized (WorkshopStore.this) {
                        if (cancelled || find(active.item.id) != active
                                || active.generation != generation
                                || !active.status.equals("downloading"))
                            throw new InterruptedIOException("Download cancelled");
                    }
                };
                try {
                    WorkshopItem details = WorkshopApi.details(record.item.id);
                    if (!details.downloadable())
                        throw new IOException("Steam does not provide a public download for this item");
                    // The kind comes from the file name's extension and decides which validation
                    // runs.
                    String extension = details.fileName.toLowerCase(Locale.ROOT);
                    String kind = extension.endsWith(".cpk") ? "cpk"
                            : extension.endsWith(".trk") ? "trk" : "";
                    if (kind.isEmpty())
                        throw new IOException("This Workshop item is not a CPK mod or Zallerex track");
                    check.run();
                    synchronized (WorkshopStore.this) {
                        record.item = details;
                        save();
                    }
                    // Progress fields inherited from Work.Job.
                    file = details.title;
                    done = 0;
                    total = details.size;
                    // A fresh UUID name means a new download never overwrites the payload that is
                    // currently installed.
                    String exact = "items/" + details.id + "/" + UUID.randomUUID() + "." + kind;
                    File target = owned(root, exact);
                    // The item folder is created on demand; the space check below is skipped when
                    // getUsableSpace reports 0.
                    File parent = target.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs())
                        throw new IOException("Cannot create mod download folder");
                    // Require 16 MiB of headroom beyond the download size.
                    if (parent.getUsableSpace() > 0 && parent.getUsableSpace() < details.size
                            + 16L * 1024 * 1024)
                        throw new IOException("Not enough free space to download this mod");
                    partial = new File(parent, target.getName() + ".part");
                    // pending is saved before any bytes are written, so a restart can find and
                    // delete the partial download.
                    synchronized (WorkshopStore.this) {
                        check.run();
                        record.pending = exact;
                        save();
                    }
                    // activeId is set before the connection exists; cancel disconnects only once
                    // activeConnection is also set.
                    activeId = details.id;
                    HttpURLConnection connection = WorkshopApi.open(details.fileUrl, null, true, false);
                    activeConnection = connection;
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(partial)) {
                        // A reported length of -1 means unknown and is accepted; transfer still
                        // enforces the expected size.
                        long reported = connection.getContentLengthLong();
                        if (reported >= 0 && reported != details.size)
                            throw new IOException("Steam download size does not match its metadata");
                        transfer(input, output, details.size, check, done -> {
                            this.done = done;
                            synchronized (WorkshopStore.this) {
                                active.done = done;
                            }
                        });
                        // Synced before validation and the rename, so the moved file is on disk.
                        output.getFD().sync();
                    } finally {
                        activeConnection = null;
                        activeId = "";
                        connection.disconnect();
                    }
                    validatePayload(partial, kind, check);
                    check.run();
                    Files.move(partial.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
                    // Until the record is saved, a failure removes the moved payload.
                    partial = target;
                    synchronized (WorkshopStore.this) {
                        check.run();
                        // The previous payload is retired instead of deleted here; json keeps it
                        // while it exists, and prepare removes it later.
                        if (!record.payload.isEmpty()) retired.add(record.payload);
                        record.payload = exact;
                        record.installedSize = details.size;
                        record.installedUpdated = details.updated;
                        record.pending = "";
                        record.status = "installed";
                        record.error = "";
                        save();
                    }
                    partial = null;
                } catch (IOException e) {
                    synchronized (WorkshopStore.this) {
                        Record current = find(record.item.id);
                        if (failureBelongsTo(current, record, generation)) {
                            // Example: cancel disconnects the connection, the read fails with a
                            // network error, and because the status is already cancelled the
                            // record stays cancelled with no error text.
                            current.status = cancelled || current.status.equals("cancelled")
                                    ? "cancelled" : "failed";
                            current.error = current.status.equals("cancelled") ? "" : e.getMessage();
                            current.pending = "";
                            save();
                        }
                    }
                } finally {
                    // Removes the .part file after any failure, or the renamed payload if saving
                    // the installed record failed.
                    if (partial != null) Files.deleteIfExists(partial.toPath());
                }
            }
        }
    }
}
