/*
 * Keeps per-profile game data under a fixed directory on shared storage, with the profile chosen
 * by the launching activity's "userdata" extra. It reads and writes a validated player name file,
 * and migrate copies any missing files from a legacy profile in the app's external files directory
 * into the new location. savePlayerName creates its temporary file inside the profile directory,
 * so that directory must already exist, which migrate ensures.
 */
package org.zallerex.port;

import android.app.Activity;
import android.content.Context;

import java.io.File;

final class ProfileStorage {
    private static final File ROOT = new File("/sdcard/Zallerex");

    static String profileName(Context context) {
        String requested = context instanceof Activity ?
                ((Activity) context).getIntent().getStringExtra("userdata") : null;
        // Only names such as "userdata-abc_1" pass; null, a bare "userdata-", or anything with
        // separators or dots gives "userdata", so the profile is always one child of ROOT.
        return requested != null && requested.matches("userdata-[A-Za-z0-9_]+") ? requested : "userdata";
    }

    static File profile(Context context) { return new File(ROOT, profileName(context)); }

    static String validPlayerName(String value) {
        // Walks by code point so a supplementary character counts once; an unpaired surrogate is
        // seen as a surrogate code point and rejected.
        for (int i = 0; i < value.length(); i += Character.charCount(value.codePointAt(i))) {
            int cp = value.codePointAt(i), type = Character.getType(cp);
            // Checked before trimming, so a control or separator character anywhere, even in
            // surrounding whitespace, rejects the whole name.
            if (Character.isISOControl(cp) || type == Character.FORMAT ||
                    type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR ||
                    (cp >= Character.MIN_SURROGATE && cp <= Character.MAX_SURROGATE)) return null;
        }
        String name = value.trim();
        // After trimming, 1 to 32 code points and at most 63 UTF-8 bytes; 32 Cyrillic letters take
        // 64 bytes and fail.
        return !name.isEmpty() && name.codePointCount(0, name.length()) <= 32 &&
                name.getBytes(java.nio.charset.StandardCharsets.UTF_8).length <= 63 ? name : null;
    }

    static String playerName(Context context) throws java.io.IOException {
        File file = new File(profile(context), "player-name");
        // A missing file means no name yet, not an error.
        if (!file.exists()) return "";
        if (file.length() > 63) throw new java.io.IOException("Invalid player name size");
        // The strict decoder throws on malformed bytes instead of substituting replacement
        // characters.
        String name = java.nio.charset.StandardCharsets.UTF_8.newDecoder()
                .decode(java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(file.toPath()))).toString();
        // Validation only; the untrimmed file text is what is returned.
        if (validPlayerName(name) == null) throw new java.io.IOException("Invalid player name");
        return name;
    }

    static void savePlayerName(Context context, String value) throws java.io.IOException {
        String name = validPlayerName(value);
        if (name == null) throw new java.io.IOException("Invalid player name");
        // The temporary file sits in the same directory so the later move can be atomic, and
        // syncing first puts the contents on disk before the rename.
        File profile = profile(context), temporary = File.createTempFile("player-name-", ".tmp", profile);
        try {
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(temporary)) {
                out.write(name.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            java.nio.file.Files.move(temporary.toPath(), new File(profile, "player-name").toPath(),
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move this finds nothing to delete; after a failure it removes the
            // leftover.
            temporary.delete();
        }
    }

    static int migrate(Context context) throws java.io.IOException {
        String name = profileName(context);
        File target = profile(context);
        if (!target.isDirectory() && !target.mkdirs()) throw new java.io.IOException("Cannot create profile directory");
        File external = context.getExternalFilesDir(null);
        File source = external == null ? null : new File(external, name);
        // Returns 0 without copying when there is no external files directory or no legacy profile
        // there.
        if (source == null || !source.isDirectory()) return 0;
        int copied = copyMissing(source, source, target);
        android.util.Log.i("Zallerex", "Profile " + name + ": copied " + copied + " missing files; legacy data retained");
        return copied;
    }

    private static int copyMissing(File root, File source, File target) throws java.io.IOException {
        File[] children = source.listFiles();
        if (children == null) throw new java.io.IOException("Cannot read legacy profile");
        int copied = 0;
        for (File child : children) {
            File destination = new File(target, child.getName());
            if (child.isDirectory()) {
                // A plain file where a directory is expected skips that whole subtree.
                if (!destination.exists() || destination.isDirectory()) {
                    if (!destination.isDirectory() && !destination.mkdirs())
                        throw new java.io.IOException("Cannot create migrated directory");
                    copied += copyMissing(root, child, destination);
                }
            } else if (!destination.exists()) {
                // Copying to a uniquely named sibling then renaming keeps a partial copy from ever
                // appearing under the real name; existing files are never overwritten.
                File temporary = new File(target, child.getName() + ".migrate-" + java.util.UUID.randomUUID());
                copyFile(child, temporary);
                java.nio.file.Files.move(temporary.toPath(), destination.toPath(),
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
                copied++;
            }
        }
        return copied;
    }

    private static void copyFile(File source, File destination) throws java.io.IOException {
        byte[] buffer = new byte[65536];
        try (java.io.FileInputStream input = new java.io.FileInputStream(source);
             java.io.FileOutputStream output = new java.io.FileOutputStream(destination)) {
            for (int read; (read = input.read(buffer)) >= 0; ) output.write(buffer, 0, read);
            output.getFD().sync();
        }
    }
}
