/*
 * Reads a zip archive from an open file channel and lists every entry once, in the order Commons
 * Compress returns them, as name, size and CRC. It then streams an entry's expanded bytes on
 * request. Streams come from the same ZipFile, so open is only usable before close.
 */
package org.zallerex.port.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/** A zip archive's central directory and entries, read through Apache Commons Compress. */
final class Zip implements AutoCloseable {
    final List<Entry> entries = new ArrayList<>();
    private final ZipFile zip;

    /**
     * A snapshot taken at construction; Commons Compress reports -1 for a size or CRC it does not
     * know.
     */
    static final class Entry {
        final String name;
        final long size;
        final long crc;
        private final ZipArchiveEntry entry;

        private Entry(ZipArchiveEntry entry) {
            this.entry = entry;
            name = entry.getName();
            size = entry.getSize();
            crc = entry.getCrc();
        }

        boolean directory() {
            return entry.isDirectory();
        }
    }

    /** Closing this closes the channel. */
    Zip(FileChannel channel) throws IOException {
        zip = ZipFile.builder().setSeekableByteChannel(channel).get();
        for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) entries.add(new Entry(entry));
    }

    /** The entry's expanded bytes. */
    InputStream open(Entry entry) throws IOException {
        // Works only with an Entry from this Zip, since the wrapped ZipArchiveEntry is looked up
        // in this archive.
        return zip.getInputStream(entry.entry);
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
