package com.lorviVio.lorviVio;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ArchiveEngine is where the work actually happens. Reading and writing
 * archives rides on Apache Commons Compress, plus zip4j for the zips that
 * carry passwords. Everything else is here: choosing the engine, making
 * folders, and counting progress so the screen has something to show.
 *
 * <p>An archive can lie about where its contents go. A name like {@code
 * ../../../data/local/tmp/x} would walk out of the folder you chose, and a tool
 * that believed it carelessly would write over files it was never meant to
 * touch. So {@link #safeChild} refuses any entry whose real path does not sit
 * inside the destination, at the point where the archive touches the disk. This
 * is true for every format, not only the zips.
 *
 * <p>A failed or cancelled write is deleted rather than left behind, because a
 * half written archive looks valid and is not.
 */
public final class ArchiveEngine {

    private static final String TAG = "lorviVio";

    /**
     * 64 * 1024 = 65536 bytes per read and write.
     */
    private static final int CHUNK = 64 * 1024;

    /** Shared between the worker thread and the screen that asks how the work is going. */
    private static volatile boolean busy;
    /**
     * Set by cancel() from the screen, read by the worker between entries and chunks, and cleared
     * only by begin.
     */
    private static volatile boolean cancelled;
    private static volatile long done;
    private static volatile long total;
    private static volatile String current = "";
    private static volatile String finished = "";

    private ArchiveEngine() {
    }

    /**
     * Each field is read on its own, so a snapshot may mix values from just before and just after
     * an update. If building the JSON fails, the screen is told nothing is running.
     */
    public static String progress() {
        try {
            JSONObject out = new JSONObject();
            out.put("busy", busy);
            out.put("done", done);
            out.put("total", total);
            out.put("current", current);
            out.put("finished", finished);
            return out.toString();
        } catch (Exception e) {
            return "{\"busy\":false}";
        }
    }

    public static void cancel() {
        cancelled = true;
    }

    private static void begin(long units) {
        busy = true;
        // Clearing the flag here means a cancel() that arrives before a run begins is lost. It
        // only stops work that is already under way.
        cancelled = false;
        done = 0;
        total = units;
        current = "";
        finished = "";
    }

    /**
     * done and total are left as they were, so the last counts stay readable after the run.
     */
    private static void end(String message) {
        busy = false;
        current = "";
        finished = message;
    }

    private static JSONObject fault(String message) {
        JSONObject out = new JSONObject();
        try {
            out.put("ok", false);
            out.put("error", message);
        } catch (Exception ignored) {
            // JSONObject.put only throws for a null key or a non finite number.
        }
        return out;
    }

    // --- the formats list the screen shows -----------------------------------

    public static String formats(boolean writable) {
        try {
            JSONArray arr = new JSONArray();
            for (Formats.Format f : writable ? Formats.writable() : Formats.ALL) {
                JSONObject o = new JSONObject();
                o.put("key", f.key);
                o.put("label", f.label);
                JSONArray exts = new JSONArray();
                for (String e : f.extensions) exts.put(e);
                o.put("extensions", exts);
                o.put("passwords", f.passwords);
                o.put("levels", f.levels);
                o.put("writable", f.writable);
                arr.put(o);
            }
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("formats", arr);
            return out.toString();
        } catch (Exception e) {
            Log.w(TAG, "formats failed", e);
            return fault(readable(e)).toString();
        }
    }

    // --- reading an archive ---------------------------------------------------

    public static String list(String archive, String password) {
        File file = new File(archive);
        if (!file.isFile()) return fault("There is no file at " + archive).toString();

        String key = pickFormat(archive);
        if (key.isEmpty()) return fault("This does not look like an archive lorviVio knows.").toString();

        try {
            JSONArray entries;
            switch (key) {
                case "zip": entries = listZip(file, password); break;
                case "7z":  entries = listSeven(file, password); break;
                default:    entries = single(key) ? listOne(file) : listStream(file, key); break;
            }
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("format", key);
            out.put("entries", entries);
            return out.toString();
        } catch (WrongPassword wp) {
            // Flagged apart so the screen can ask for a password instead of
            // calling the archive broken.
            JSONObject out = fault(wp.getMessage());
            try { out.put("needs_password", true); } catch (Exception ignored) { }
            return out.toString();
        } catch (Exception e) {
            Log.w(TAG, "list failed", e);
            return fault(readable(e)).toString();
        }
    }

    /**
     * Lists a 7z. Entries without a date report 0, and encrypted is always false here.
     */
    private static JSONArray listSeven(File file, String password) throws Exception {
        JSONArray out = new JSONArray();
        // The builder is what takes a password for a 7z, as a char array.
        SevenZFile.Builder b = SevenZFile.builder().setFile(file);
        // An empty password is treated the same as none.
        if (password != null && !password.isEmpty()) b.setPassword(password.toCharArray());
        try (SevenZFile in = b.get()) {
            SevenZArchiveEntry e;
            while ((e = in.getNextEntry()) != null) {
                out.put(describe(e.getName(), e.getSize(), e.isDirectory(),
                        e.getHasLastModifiedDate() ? e.getLastModifiedDate().getTime() : 0, false));
            }
        } catch (IOException io) {
            // Opening and reading can both fail because of a missing or wrong password.
            throw maybePassword(io, password);
        }
        return out;
    }

    private static JSONArray listZip(File file, String password) throws Exception {
        JSONArray out = new JSONArray();
        ZipFile zip = openZip(file, password);
        try {
            for (FileHeader h : zip.getFileHeaders()) {
                JSONObject e = describe(h.getFileName(), h.getUncompressedSize(),
                        h.isDirectory(), h.getLastModifiedTimeEpoch(), h.isEncrypted());
                // Only zip listings carry a packed size.
                e.put("packed", h.getCompressedSize());
                out.put(e);
            }
        } finally {
            zip.close();
        }
        return out;
    }

    /**
     * Lists every format besides zip and 7z through the stream factory, after openForReading has
     * taken off any compressor.
     */
    private static JSONArray listStream(File file, String key) throws Exception {
        JSONArray out = new JSONArray();
        try (InputStream raw = openForReading(file, key);
             ArchiveInputStream in = new ArchiveStreamFactory()
                 .createArchiveInputStream(new BufferedInputStream(raw))) {
            ArchiveEntry e;
            while ((e = in.getNextEntry()) != null) {
                out.put(describe(e.getName(), e.getSize(), e.isDirectory(),
                        e.getLastModifiedDate() != null ? e.getLastModifiedDate().getTime() : 0, false));
            }
        }
        return out;
    }

    /**
     * A single compressed file holds no archive, only the one file that it was made from: its own
     * name less the last extension, as "notes.txt" for "notes.txt.gz".
     */
    private static JSONArray listOne(File file) {
        return new JSONArray().put(describe(innerName(file), -1, false, 0, false));
    }

    private static boolean single(String key) {
        return Formats.byKey(key).engine == Formats.ENGINE_ONE;
    }

    private static String innerName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static JSONObject describe(String name, long size, boolean dir, long modified, boolean enc) {
        JSONObject o = new JSONObject();
        try {
            o.put("name", name);
            // Some reads report -1 for a size they do not know. Say 0 instead
            // of those leaking on the screen.
            o.put("size", size < 0 ? 0 : size);
            o.put("dir", dir);
            o.put("modified", modified);
            o.put("encrypted", enc);
        } catch (Exception ignored) { }
        return o;
    }

    // --- extracting ---------------------------------------------------------

    public static String extract(String archive, String dest, String password,
                                 String only, boolean overwrite) {
        File file = new File(archive);
        File outDir = new File(dest);
        if (!file.isFile()) return fault("There is no file at " + archive).toString();
        if (!outDir.isDirectory() && !outDir.mkdirs())
            return fault("Could not make the folder " + dest).toString();

        String key = pickFormat(archive);
        if (key.isEmpty()) return fault("This does not look like an archive lorviVio knows.").toString();

        // Entry sizes are not known ahead, so total stays 0 while extracting and done counts the
        // bytes written.
        begin(0);
        try {
            int count;
            switch (key) {
                case "zip": count = extractZip(file, outDir, password, only, overwrite); break;
                case "7z":  count = extractSeven(file, outDir, password, only, overwrite); break;
                default:    count = single(key) ? extractOne(file, outDir, key, only, overwrite)
                                                : extractStream(file, outDir, key, only, overwrite); break;
            }
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("count", count);
            out.put("cancelled", cancelled);
            out.put("into", outDir.getAbsolutePath());
            // The message says "item" for exactly one and "items" otherwise, as in "Took out 3
            // items."
            end(cancelled ? "Stopped." : "Took out " + count + (count == 1 ? " item." : " items."));
            return out.toString();
        } catch (WrongPassword wp) {
            end("");
            JSONObject out = fault(wp.getMessage());
            try { out.put("needs_password", true); } catch (Exception ignored) { }
            return out.toString();
        } catch (Exception e) {
            Log.w(TAG, "extract failed", e);
            end("");
            return fault(readable(e)).toString();
        }
    }

    private static int extractSeven(File file, File outDir, String password,
                                    String only, boolean overwrite) throws Exception {
        int count = 0;
        SevenZFile.Builder b = SevenZFile.builder().setFile(file);
        if (password != null && !password.isEmpty()) b.setPassword(password.toCharArray());
        // Any read failure, opening included, may come from a missing or wrong password.
        try (SevenZFile in = b.get()) {
            SevenZArchiveEntry e;
            while ((e = in.getNextEntry()) != null) {
                // Cancelling is checked between entries and after each chunk written, so a stop
                // takes effect within one 64 KiB chunk.
                if (cancelled) break;
                if (!chosen(e.getName(), only)) continue;
                File target = safeChild(outDir, e.getName());
                if (target == null) continue;
                current = e.getName();
                if (e.isDirectory()) {
                    // The mkdirs result is not checked, and a folder entry counts as taken out
                    // either way.
                    target.mkdirs();
                    count++;
                    continue;
                }
                if (!prepare(target, overwrite)) continue;
                // The current entry's bytes are read from the archive itself.
                if (!copyInto(in.getInputStream(e), target)) break;
                stamp(target, e.getHasLastModifiedDate() ? e.getLastModifiedDate().getTime() : 0);
                count++;
            }
        } catch (IOException io) {
            throw maybePassword(io, password);
        }
        return count;
    }

    private static int extractZip(File file, File outDir, String password,
                                  String only, boolean overwrite) throws Exception {
        int count = 0;
        ZipFile zip = openZip(file, password);
        try {
            for (FileHeader h : zip.getFileHeaders()) {
                if (cancelled) break;
                if (!chosen(h.getFileName(), only)) continue;
                File target = safeChild(outDir, h.getFileName());
                if (target == null) continue;
                current = h.getFileName();
                if (h.isDirectory()) {
                    target.mkdirs();
                    count++;
                    continue;
                }
                if (!prepare(target, overwrite)) continue;
                try (InputStream is = zip.getInputStream(h)) {
                    if (!copyInto(is, target)) break;
                }
                stamp(target, h.getLastModifiedTimeEpoch());
                count++;
            }
        } finally {
            zip.close();
        }
        return count;
    }

    private static int extractStream(File file, File outDir, String key,
                                     String only, boolean overwrite) throws Exception {
        int count = 0;
        try (InputStream raw = openForReading(file, key);
             ArchiveInputStream in = new ArchiveStreamFactory()
                 .createArchiveInputStream(new BufferedInputStream(raw))) {
            ArchiveEntry e;
            while ((e = in.getNextEntry()) != null) {
                if (cancelled) break;
                if (!chosen(e.getName(), only)) continue;
                File target = safeChild(outDir, e.getName());
                if (target == null) continue;
                current = e.getName();
                if (e.isDirectory()) {
                    target.mkdirs();
                    count++;
                    continue;
                }
                if (!prepare(target, overwrite)) continue;
                if (!copyInto(in, target)) break;
                // With no date the file keeps the time it was written at.
                if (e.getLastModifiedDate() != null) stamp(target, e.getLastModifiedDate().getTime());
                count++;
            }
        }
        return count;
    }

    /** Writes the decompressed bytes of a single compressed file; openForReading takes the compressor off. */
    private static int extractOne(File file, File outDir, String key,
                                  String only, boolean overwrite) throws Exception {
        String name = innerName(file);
        if (cancelled || !chosen(name, only)) return 0;
        File target = safeChild(outDir, name);
        if (target == null) return 0;
        current = name;
        if (!prepare(target, overwrite)) return 0;
        try (InputStream in = openForReading(file, key)) {
            return copyInto(in, target) ? 1 : 0;
        }
    }

    /**
     * Writes what is left of in to target, counting the bytes in done. Cancelling is checked after
     * each chunk written, so a stop takes effect within one 64 KiB chunk; the file cut short is then
     * deleted, and false is returned.
     */
    private static boolean copyInto(InputStream in, File target) throws IOException {
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(target))) {
            byte[] buf = new byte[CHUNK];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
                done += n;
                if (cancelled) break;
            }
        }
        if (!cancelled) return true;
        target.delete();
        return false;
    }

    // --- building an archive -------------------------------------------------

    public static String create(String outPath, String formatKey, String sources,
                                int level, String password) {
        Formats.Format fmt = Formats.byKey(formatKey);
        if (fmt == null) return fault("No such format: " + formatKey).toString();
        if (!fmt.writable) return fault(fmt.label + " can be opened but not created.").toString();

        List<File> inputs = new ArrayList<>();
        // Sources come one path per line. trim also drops a trailing "\r", so "a\r\n\nb" gives a
        // and b. Blank lines and paths that do not exist are dropped without a word.
        for (String line : sources.split("\n")) {
            String path = line.trim();
            if (path.isEmpty()) continue;
            File f = new File(path);
            if (f.exists()) inputs.add(f);
        }
        if (inputs.isEmpty()) return fault("Nothing was chosen to put in.").toString();

        // The password check comes after the inputs are gathered, so an empty selection is
        // reported first.
        if (password != null && !password.isEmpty() && !fmt.passwords)
            return fault(fmt.label + " cannot carry a password. " +
                    "Zip is the one here that can.").toString();

        File out = new File(outPath);
        File parent = out.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            return fault("Could not make the folder " + parent).toString();

        // Write to a temporary name and only rename it into place once it is
        // finished. A crashed run then leaves nothing that looks like a good
        // archive.
        File tmp = new File(outPath + ".part");

        begin(countAll(inputs));
        try {
            switch (fmt.engine) {
                case Formats.ENGINE_SEVEN: makeSeven(tmp, inputs, level); break;
                case Formats.ENGINE_ZIP: makeZip(tmp, inputs, level, password); break;
                case Formats.ENGINE_TAR: makeTar(tmp, inputs, fmt.compressor); break;
                // A single file format takes only the first chosen input. Any others are ignored.
                default: makeSingle(tmp, inputs.get(0), fmt.compressor); break;
            }

            // Only the temporary file is removed on a cancel. An archive already at outPath is
            // left as it was.
            if (cancelled) {
                tmp.delete();
                end("Stopped.");
                JSONObject stopped = new JSONObject();
                stopped.put("ok", false);
                stopped.put("cancelled", true);
                stopped.put("error", "Stopped before it was finished.");
                return stopped.toString();
            }
            // The old archive is removed before the rename. If the rename then fails, neither the
            // old nor the new archive is left at outPath.
            if (out.exists() && !out.delete()) {
                tmp.delete();
                end("");
                return fault("Could not replace " + out.getName()).toString();
            }
            if (!tmp.renameTo(out)) {
                tmp.delete();
                end("");
                return fault("Could not put the finished archive in place.").toString();
            }

            JSONObject res = new JSONObject();
            res.put("ok", true);
            res.put("archive", out.getAbsolutePath());
            res.put("size", out.length());
            end("Made " + out.getName() + ".");
            return res.toString();
        } catch (Exception e) {
            Log.w(TAG, "create failed", e);
            tmp.delete();
            end("");
            return fault(readable(e)).toString();
        }
    }

    private static void makeSeven(File dest, List<File> inputs, int level) throws IOException {
        try (SevenZOutputFile out = new SevenZOutputFile(dest)) {
            // Level 0 stores the files as they are; anything else uses LZMA2.
            out.setContentCompression(level == 0 ? SevenZMethod.COPY : SevenZMethod.LZMA2);
            for (File f : inputs) addSeven(out, f, f.getName());
            // A cancelled 7z is not finished. create deletes the partial file in any case.
            if (!cancelled) out.finish();
        }
    }

    private static void addSeven(SevenZOutputFile out, File f, String name) throws IOException {
        if (cancelled) return;
        boolean dir = f.isDirectory();
        // Folder entries get a trailing "/". Names are built from the chosen item's own name, so
        // choosing /sdcard/pics stores "pics/" and "pics/a.jpg", never the path above it.
        String entryName = dir ? name + "/" : name;
        // The folder's own entry is closed before its children are added, since only one entry can
        // be open at a time.
        out.putArchiveEntry(out.createArchiveEntry(f, entryName));
        if (dir) {
            out.closeArchiveEntry();
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) addSeven(out, k, name + "/" + k.getName());
            return;
        }
        current = name;
        try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
            byte[] buf = new byte[CHUNK];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (cancelled) break;
            }
        }
        out.closeArchiveEntry();
        done++;
    }

    private static void makeZip(File dest, List<File> inputs, int level, String password) throws IOException {
        boolean enc = password != null && !password.isEmpty();
        ZipFile z = enc ? new ZipFile(dest, password.toCharArray()) : new ZipFile(dest);
        try {
            ZipParameters p = new ZipParameters();
            // Level 0 stores the files. Any other level deflates at the strength levelFor picks.
            p.setCompressionMethod(level == 0 ? CompressionMethod.STORE : CompressionMethod.DEFLATE);
            p.setCompressionLevel(levelFor(level));
            // With a password, every file is encrypted with 256 bit AES.
            if (enc) {
                p.setEncryptFiles(true);
                p.setEncryptionMethod(EncryptionMethod.AES);
                p.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
            }
            for (File f : inputs) {
                // Returning here still closes the zip in the finally block.
                if (cancelled) return;
                current = f.getName();
                if (f.isDirectory()) z.addFolder(f, p); else z.addFile(f, p);
                // zip4j does not show a stream of bytes, so progress here moves
                // a top level item at a time, by the files it holds as total counts them.
                done += countAll(Collections.singletonList(f));
            }
        } finally {
            z.close();
        }
    }

    /**
     * Maps the 0 to 9 scale onto zip4j's levels. For example 2 gives FASTEST, 4 gives NORMAL, 7
     * gives MAXIMUM and 9 gives ULTRA. Zero or below gives NO_COMPRESSION.
     */
    private static CompressionLevel levelFor(int level) {
        if (level <= 0) return CompressionLevel.NO_COMPRESSION;
        if (level <= 3) return CompressionLevel.FASTEST;
        if (level <= 5) return CompressionLevel.NORMAL;
        if (level <= 7) return CompressionLevel.MAXIMUM;
        return CompressionLevel.ULTRA;
    }

    private static void makeTar(File dest, List<File> inputs, String wrap) throws Exception {
        OutputStream raw = new BufferedOutputStream(new FileOutputStream(dest));
        try {
            // Wrap whichever compressor the chosen format uses, or none for a
            // plain tar.
            OutputStream sink = raw;
            if (wrap != null && !wrap.isEmpty())
                sink = new CompressorStreamFactory().createCompressorOutputStream(nameOf(wrap), raw);
            try (TarArchiveOutputStream out = new TarArchiveOutputStream(sink)) {
                // Without this, any name longer than a hundred characters is a
                // hard error partway through.
                out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
                // A file of 8 GiB or more, or any id too big for the header's fixed octal fields,
                // would otherwise be a hard error too.
                out.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
                for (File f : inputs) {
                    addTar(out, f, f.getName());
                    if (cancelled) break;
                }
                // The trailer is written even after a cancel between files. create then deletes the
                // file because cancelled is set.
                out.finish();
            }
        } catch (IOException io) {
            // A cancel inside a file leaves its entry short, which the tar stream refuses to close.
            // That is the stop, not a failure: create deletes the file and reports it as stopped.
            if (!cancelled) throw io;
        } finally {
            raw.close();
        }
    }

    private static void addTar(TarArchiveOutputStream out, File f, String name) throws IOException {
        if (cancelled) return;
        String entryName = f.isDirectory() ? name + "/" : name;
        out.putArchiveEntry(new TarArchiveEntry(f, entryName));
        if (f.isDirectory()) {
            out.closeArchiveEntry();
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) addTar(out, k, name + "/" + k.getName());
            return;
        }
        current = name;
        try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
            byte[] buf = new byte[CHUNK];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (cancelled) break;
            }
        }
        out.closeArchiveEntry();
        done++;
    }

    private static void makeSingle(File dest, File input, String wrap) throws Exception {
        // A folder is refused before any output is opened, so no empty compressed file is made.
        if (input.isDirectory())
            throw new IOException(input.getName() + " is a folder, and this format " +
                    "holds a single file. Choose a tarball instead.");
        current = input.getName();
        try (InputStream is = new BufferedInputStream(new FileInputStream(input));
             OutputStream out = new CompressorStreamFactory()
                 .createCompressorOutputStream(nameOf(wrap), new BufferedOutputStream(new FileOutputStream(dest)))) {
            byte[] buf = new byte[CHUNK];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (cancelled) break;
            }
        }
        done++;
    }

    // --- paths -------------------------------------------------------------

    /**
     * Returns the place an entry should land, or null if it names somewhere
     * it should not be allowed to go. Callers must never write to anything
     * but what this hands back.
     */
    static File safeChild(File outDir, String entryName) {
        try {
            // Windows and forged archives both use backslashes, and File on
            // Android treats that as an ordinary character, so a name smuggling
            // a path through them would otherwise get through unnoticed.
            String name = entryName.replace('\\', '/');
            File candidate = new File(outDir, name);
            String root = outDir.getCanonicalPath();
            String place = candidate.getCanonicalPath();
            // The extra "+separator" is what stops a folder called /storage/x
            // passing for one called /storage/xyz.
            if (place.equals(root)) return null;
            // Both paths are canonical, so ".." and any links already on disk are resolved before
            // the test. With outDir /sdcard/out, "a/../b" lands on /sdcard/out/b and is kept,
            // while "../x" lands on /sdcard/x and is refused.
            if (!place.startsWith(root + File.separator)) {
                Log.w(TAG, "refused an entry pointing outside: " + entryName);
                return null;
            }
            return candidate;
        } catch (IOException io) {
            // If either path cannot be made canonical, the entry is skipped rather than written to
            // an unchecked place.
            return null;
        }
    }

    private static boolean chosen(String name, String only) {
        if (only == null || only.isEmpty()) return true;
        if (name.equals(only)) return true;
        // Taking out a folder takes everything under it.
        return name.startsWith(only.endsWith("/") ? only : only + "/");
    }

    /** Make sure something can be written to, and decide what overwriting means. */
    private static boolean prepare(File target, boolean overwrite) {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
        // An existing file is left alone unless overwrite is set. The entry is then skipped and
        // not counted.
        if (target.exists() && !overwrite) return false;
        return true;
    }

    /**
     * Zero or less means the time is unknown, and the file keeps the time it was written at.
     */
    private static void stamp(File target, long modifiedMillis) {
        if (modifiedMillis > 0) {
            try { target.setLastModified(modifiedMillis); } catch (Exception ignored) { }
        }
    }

    /**
     * Only non folders are counted, matching the one done++ per file in addSeven and addTar. An
     * empty folder adds 0, and an unreadable one, where listFiles gives null, also adds 0.
     */
    private static long countAll(List<File> inputs) {
        long n = 0;
        for (File f : inputs) {
            if (f.isDirectory()) {
                File[] kids = f.listFiles();
                if (kids != null) n += countAll(Arrays.asList(kids));
            } else {
                n++;
            }
        }
        return n;
    }

    /**
     * Maps a format's compressor key to the name CompressorStreamFactory expects. "bz2" becomes
     * "bzip2", and anything unknown falls back to "gz".
     */
    private static String nameOf(String key) {
        switch (key) {
            case "gz":   return "gz";
            case "bz2":  return "bzip2";
            case "xz":   return "xz";
            case "lzma": return "lzma";
            default:     return "gz";
        }
    }

    // --- opening ------------------------------------------------------------

    private static InputStream openForReading(File file, String key) throws Exception {
        // A compressed tarball's key names its compressor, and that compressor is opened directly.
        // The names "cpio", "ar" and "arj" are not treated as compressors here and go on to
        // detection.
        InputStream raw = new BufferedInputStream(new FileInputStream(file));
        Formats.Format wanted = Formats.byKey(key);
        if (wanted != null && wanted.engine == Formats.ENGINE_TAR && wanted.compressor != null
                && !wanted.compressor.isEmpty() && !wanted.compressor.equals("cpio")
                && !wanted.compressor.equals("ar") && !wanted.compressor.equals("arj")) {
            return new CompressorStreamFactory().createCompressorInputStream(nameOf(wanted.compressor), raw);
        }
        // Otherwise let the factory detect a compressor, and fall back to the
        // plain file when there is none.
        try {
            return new CompressorStreamFactory().createCompressorInputStream(raw);
        } catch (Exception e) {
            raw.close();
            // A fresh stream is opened so reading starts at the first byte, whatever the failed
            // detection consumed.
            return new BufferedInputStream(new FileInputStream(file));
        }
    }

    /**
     * An empty password is treated the same as none.
     */
    private static ZipFile openZip(File file, String password) {
        if (password != null && !password.isEmpty())
            return new ZipFile(file, password.toCharArray());
        return new ZipFile(file);
    }

    private static String pickFormat(String archive) {
        // What the content looks like wins over the name. The name only upgrades a match, so
        // "x.tar.gz" sniffed as "gz" becomes the tarball key whose compressor is "gz".
        String sniffed = Formats.sniff(archive);
        if (!sniffed.isEmpty()) {
            // When the name points at a tarball whose compressor matches what
            // was sniffed, the tarball's key is the better answer.
            Formats.Format f = Formats.byName(archive);
            if (f != null && f.engine == Formats.ENGINE_TAR && f.compressor.equals(sniffed)) return f.key;
            return sniffed;
        }
        // With nothing sniffed, the name alone decides. An unknown name gives "", which callers
        // report as not an archive.
        Formats.Format f = Formats.byName(archive);
        return f == null ? "" : f.key;
    }

    private static IOException maybePassword(IOException io, String password) {
        String msg = io.getMessage() == null ? "" : io.getMessage().toLowerCase(Locale.ROOT);
        // Any IOException whose message contains one of these words is reported as a password
        // problem. All others pass through unchanged.
        boolean passwordProblem = msg.contains("password") || msg.contains("encrypt")
                || msg.contains("checksum") || msg.contains("salt") || msg.contains("mac")
                || msg.contains("cipher");
        if (!passwordProblem) return io;
        // The wording depends on whether a password was given at all.
        return new WrongPassword(password == null || password.isEmpty()
                ? "This archive is locked. It needs a password."
                : "That password does not open this archive.");
    }

    /** An IOException we can tell from a broken archive and report differently. */
    private static final class WrongPassword extends IOException {
        WrongPassword(String m) { super(m); }
    }

    private static String readable(Exception e) {
        String msg = e.getMessage();
        if (msg == null || msg.isEmpty()) msg = e.getClass().getSimpleName();
        String l = msg.toLowerCase(Locale.ROOT);
        // Locked archives are checked first, so a message that also mentions space or permission
        // still reads as a password problem.
        if (l.contains("password") || l.contains("encrypted"))
            return "This archive is locked. It needs a password.";
        if (l.contains("enospc") || l.contains("no space"))
            return "The phone has run out of room.";
        if (l.contains("permission denied") || l.contains("eacces"))
            return "lorviVio is not allowed to touch that. Check its storage permission in Settings.";
        return msg;
    }
}
