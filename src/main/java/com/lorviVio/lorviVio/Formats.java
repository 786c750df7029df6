package com.lorviVio.lorviVio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The single place every archive format lorviVio reads or writes is described.
 */
public final class Formats {

    /** Which engine can work with the format. */
    public static final int ENGINE_SEVEN = 0;
    public static final int ENGINE_ZIP   = 1;
    public static final int ENGINE_TAR   = 2;
    public static final int ENGINE_ONE   = 3;   // a single file, never an archive

    public static final class Format {
        /** The short name the format is looked up by. */
        public final String key;
        /** What the format is called, for someone reading the screen. */
        public final String label;
        /** The file name endings that mean this format. */
        public final String[] extensions;
        /**
         * One of the ENGINE_ values above. byName and byKey never read it.
         */
        public final int engine;
        /** Whether the format can be locked with a password. */
        public final boolean passwords;
        /** Whether the squeezing that the slider describes means anything here. */
        public final boolean levels;
        /** Whether the format can be written, and not merely read. */
        public final boolean writable;
        /** Whether the file names inside are hidden. */
        public final boolean hideNames;
        /** The compression or container name behind the format. Empty means none. */
        public final String compressor;

        /**
         * The extensions array is kept as given, not copied. Each entry must be lower case and
         * start with its dot, because byName lowercases only the file name. An entry such as
         * ".TGZ" would never match.
         */
        Format(String key, String label, String[] extensions, int engine,
               boolean passwords, boolean levels, boolean writable,
               boolean hideNames, String compressor) {
            this.key = key;
            this.label = label;
            this.extensions = extensions;
            this.engine = engine;
            this.passwords = passwords;
            this.levels = levels;
            this.writable = writable;
            this.hideNames = hideNames;
            this.compressor = compressor;
        }
    }

    /**
     * Everything that can be opened. Only the formats marked writable can also
     * be written; the rest are read-only.
     */
    public static final List<Format> ALL = new ArrayList<>();

    // ----------------------------------------------------------------------
    // Magic bytes at the start of a file, and the format key each one means.
    // ----------------------------------------------------------------------
    private static final byte[][] MAGIC_BYTES = {
        {'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C},   // 7z
        {'P', 'K', 3, 4},                                    // zip
        {'P', 'K', 5, 6},                                    // an empty zip
        {0x1F, (byte) 0x8B},                                 // gzip
        {'B', 'Z', 'h'},                                     // bzip2
        {(byte) 0xFD, '7', 'z', 'X', 'Z', 0},                // xz
        {'!', '<', 'a', 'r', 'c', 'h', '>'},                 // ar, and a .deb
    };
    /**
     * Parallel to MAGIC_BYTES: entry i here is the key for signature i there. Both arrays must
     * keep the same length and order. Each key must also be a key in ALL, so that byKey can find
     * it.
     */
    private static final String[] MAGIC_KEYS =
            {"7z", "zip", "zip", "gz", "bz2", "xz", "ar"};

    static {
        // writable() returns formats in this order. byName and byKey return the first match in
        // this order when two entries tie.
        ALL.add(new Format("7z", "7-Zip (.7z) \u2014 the strongest of these",
                new String[]{".7z"}, ENGINE_SEVEN, false, true, true, false, ""));

        ALL.add(new Format("zip", "Zip (.zip) \u2014 the one everything can open",
                new String[]{".zip"}, ENGINE_ZIP, true, true, true, false, ""));

        // For example, "Backup.TAR.GZ" lowercases to "backup.tar.gz". Both ".tar.gz" (7 chars) and
        // ".gz" (3 chars) match it, and 7 is longer, so it reads as tar.gz.
        ALL.add(new Format("tar.gz", "Tarball, gzip (.tar.gz, .tgz)",
                new String[]{".tar.gz", ".tgz"}, ENGINE_TAR, false, true, true, false, "gz"));

        ALL.add(new Format("tar.bz2", "Tarball, bzip2 (.tar.bz2, .tbz2)",
                new String[]{".tar.bz2", ".tbz2", ".tbz"}, ENGINE_TAR,
                false, true, true, false, "bz2"));

        ALL.add(new Format("tar.xz", "Tarball, xz (.tar.xz, .txz)",
                new String[]{".tar.xz", ".txz"}, ENGINE_TAR, false, true, true, false, "xz"));

        ALL.add(new Format("tar", "Tarball, no compression (.tar)",
                new String[]{".tar"}, ENGINE_TAR, false, false, true, false, ""));

        ALL.add(new Format("gz", "gzip, single file (.gz)",
                new String[]{".gz"}, ENGINE_ONE, false, true, true, false, "gz"));

        ALL.add(new Format("bz2", "bzip2, single file (.bz2)",
                new String[]{".bz2"}, ENGINE_ONE, false, true, true, false, "bz2"));

        ALL.add(new Format("xz", "xz, single file (.xz)",
                new String[]{".xz"}, ENGINE_ONE, false, true, true, false, "xz"));

        // These can only be opened, not written.
        ALL.add(new Format("cpio", "cpio (.cpio) \u2014 opens",
                new String[]{".cpio"}, ENGINE_TAR, false, false, false, false, "cpio"));

        // sniff reports a .deb as "ar", which is the key of this entry.
        ALL.add(new Format("ar", "ar / Debian package (.ar, .deb) \u2014 opens",
                new String[]{".ar", ".deb"}, ENGINE_TAR, false, false, false, false, "ar"));

        ALL.add(new Format("arj", "ARJ (.arj) \u2014 opens",
                new String[]{".arj"}, ENGINE_TAR, false, false, false, false, "arj"));

        ALL.add(new Format("lzma", "LZMA, single file (.lzma) \u2014 opens",
                new String[]{".lzma"}, ENGINE_ONE, false, false, false, false, "lzma"));
    }

    /** Only the formats that can be written. */
    public static List<Format> writable() {
        // A new list is built on each call, so a caller may change it without touching ALL.
        List<Format> out = new ArrayList<>();
        for (Format f : ALL) if (f.writable) out.add(f);
        return out;
    }

    public static Format byKey(String key) {
        // A null key matches nothing, so null is returned.
        for (Format f : ALL) if (f.key.equalsIgnoreCase(key)) return f;
        return null;
    }

    /**
     * The format for a file name. The longest matching extension wins, which
     * is what keeps a tarball from reading as the gzip that wraps it.
     */
    public static Format byName(String filename) {
        // Locale.ROOT keeps the lowercasing the same on every device language. A null filename
        // throws here.
        String name = filename.toLowerCase(Locale.ROOT);
        Format best = null;
        int bestLen = 0;
        for (Format f : ALL) {
            for (String ext : f.extensions) {
                // The comparison is strictly greater, so on equal lengths the earlier format in
                // ALL stays.
                if (name.endsWith(ext) && ext.length() > bestLen) {
                    best = f;
                    bestLen = ext.length();
                }
            }
        }
        // null when no extension matches.
        return best;
    }

    /**
     * The format key a file is in, read from its first bytes. "" is returned
     * when nothing matches or the file cannot be read.
     */
    public static String sniff(String path) {
        // Eight bytes covers the longest signature, which is the 7-byte ar one. A signature longer
        // than 8 would never match.
        byte[] head = new byte[8];
        int got = 0;
        try (InputStream in = new FileInputStream(path)) {
            // One read may return fewer bytes than asked for. It returns -1 on an empty file,
            // which the check below turns into "".
            got = in.read(head);
        } catch (IOException e) {
            return "";
        }
        if (got <= 0) return "";

        // Only the outer bytes are compared, so a compressed tarball is reported by its compressor
        // ("gz", "bz2", "xz"). Only an uncompressed tar gets as far as looksLikeTar.
        for (int i = 0; i < MAGIC_BYTES.length; i++) {
            byte[] m = MAGIC_BYTES[i];
            // Bytes past got are still zero from the allocation. A signature longer than what was
            // read is skipped, so those zeros cannot count as a match.
            if (got < m.length) continue;
            boolean same = true;
            for (int j = 0; j < m.length; j++) {
                if (head[j] != m[j]) { same = false; break; }
            }
            // The first matching signature in table order wins.
            if (same) return MAGIC_KEYS[i];
        }
        // A tarball has no magic number on the outside. It has one in the middle
        // of its first header, which is where it can be asked for.
        if (looksLikeTar(path)) return "tar";
        return "";
    }

    // The "ustar" in a tar header sits at byte 257 of the first 512 bytes.
    private static boolean looksLikeTar(String path) {
        File f = new File(path);
        // A file shorter than one 512-byte header cannot hold the marker. A missing file reports
        // length 0 and stops here too.
        if (f.length() < 512) return false;
        try (InputStream in = new FileInputStream(f)) {
            byte[] block = new byte[512];
            int got = 0;
            // read may fill only part of the block, so the loop keeps reading until all 512 bytes
            // have arrived.
            while (got < block.length) {
                int n = in.read(block, got, block.length - got);
                if (n < 0) return false;
                got += n;
            }
            // Byte 257 onward reads "ustar" in both the POSIX and the GNU header. An old-style tar
            // has no marker there and is not recognised.
            String ustar = new String(block, 257, 5, "US-ASCII");
            return ustar.equals("ustar");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only static members, so no instance is ever made.
     */
    private Formats() {}
}
