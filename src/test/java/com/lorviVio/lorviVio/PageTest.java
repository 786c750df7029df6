/*
 * Runs each job of the page end to end. Before every test a real MainActivity is set up, and
 * requests go over HTTP to the address its WebView loaded, the way the page posts them. post turns
 * alternating keys and values into a JSON body and parses the JSON reply. The other helpers write
 * inputs into a TemporaryFolder, build zips with the JDK and pull entry names out of list replies.
 * The tests cover formats, list, create, extract, progress and cancel, and several check that
 * progress describes the job that just ran.
 */
package com.lorviVio.lorviVio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Each job of the page, through MainActivity, server.py and plain HTTP, as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * A fresh folder for each test, removed after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The server's root address for this test; it ends in a slash, so a route is appended
     * directly.
     */
    private String url;

    @Before
    public void open() {
        ShadowEnvironment.addExternalDir(new File("target/storage").getAbsolutePath());
        // setup runs create, start and resume, which start the server and load its page; the
        // address is read back from the WebView's last load.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        url = shadowOf((WebView) a.findViewById(R.id.view)).getLastLoadedUrl();
    }

    /**
     * Even indexes hold key strings and the next index holds the value, so post("list", "archive",
     * p) sends {"archive": p} to url + "list".
     */
    JSONObject post(String route, Object... keysAndValues) throws Exception {
        JSONObject body = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        HttpURLConnection c = (HttpURLConnection) new URL(url + route).openConnection();
        // With doOutput set, HttpURLConnection sends the request as a POST once the body is
        // written.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(UTF_8));
        }
        // Failed jobs are read here too, since their error comes back as a JSON reply; an HTTP
        // error status would throw an IOException instead.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8));
    }

    /**
     * Creates the parent folders first, so names such as pics/a.jpg work.
     */
    File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(UTF_8));
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), UTF_8);
    }

    /**
     * Gives the name of each entry of a list reply, in the reply's order.
     */
    static List<String> names(JSONObject listing) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray entries = listing.getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) out.add(entries.getJSONObject(i).getString("name"));
        return out;
    }

    /** A zip written by the JDK, each entry holding "in " and its name. */
    static File zip(File f, String... entries) throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (String entry : entries) {
                // Only the named entries are written, so d/b.txt has no d/ folder entry of its
                // own.
                z.putNextEntry(new ZipEntry(entry));
                z.write(("in " + entry).getBytes(UTF_8));
            }
        }
        return f;
    }

    @Test
    public void formatsListsWhatOpensAndWhatCanBeMade() throws Exception {
        // With writable false the reply lists every format that opens; with true it lists those
        // that can be made, and the counts must be 13 and 9.
        JSONArray opens = post("formats", "writable", false).getJSONArray("formats");
        JSONArray made = post("formats", "writable", true).getJSONArray("formats");
        assertEquals(13, opens.length());
        assertEquals(9, made.length());
        // Index 1 of the writable list must be zip, with both passwords and levels; index 5 must
        // be a format without levels.
        JSONObject zip = made.getJSONObject(1);
        assertEquals("Zip (.zip) \u2014 the one everything can open", zip.getString("label"));
        assertTrue(zip.getBoolean("passwords") && zip.getBoolean("levels"));
        assertFalse(made.getJSONObject(5).getBoolean("levels"));
    }

    @Test
    public void listsAZipAndATarGz() throws Exception {
        JSONObject z = post("list", "archive", zip(new File(tmp.getRoot(), "x.zip"), "a.txt", "d/b.txt").getPath());
        assertEquals(List.of("a.txt", "d/b.txt"), names(z));
        // A size of 8 is the length of "in a.txt", the content that zip() writes.
        assertEquals(8, z.getJSONArray("entries").getJSONObject(0).getLong("size"));

        File tgz = new File(tmp.getRoot(), "x.tar.gz");
        // A tar.gz written by Commons Compress with one three-byte entry; the size is set before
        // putArchiveEntry because the tar header carries it.
        try (TarArchiveOutputStream t = new TarArchiveOutputStream(
                new GzipCompressorOutputStream(new FileOutputStream(tgz)))) {
            TarArchiveEntry e = new TarArchiveEntry("notes.txt");
            e.setSize(3);
            t.putArchiveEntry(e);
            t.write("abc".getBytes(UTF_8));
            t.closeArchiveEntry();
        }
        JSONObject t = post("list", "archive", tgz.getPath());
        assertEquals("tar.gz", t.getString("format"));
        assertEquals(List.of("notes.txt"), names(t));
    }

    @Test
    public void aZipWithAPasswordOpensOnlyWithIt() throws Exception {
        String out = tmp.getRoot() + "/locked.zip";
        String dest = tmp.getRoot() + "/out";
        // Makes a zip of a.txt at level 5 with the password pw.
        assertTrue(post("create", "out", out, "format", "zip", "sources", file("a.txt", "hello").getPath(),
                "level", 5, "password", "pw").getBoolean("ok"));
        // Without the password, extract must fail with the locked message; with it, the single
        // entry comes back with its text.
        JSONObject without = post("extract", "archive", out, "dest", dest);
        assertEquals("This archive is locked. It needs a password.", without.getString("error"));
        assertEquals(1, post("extract", "archive", out, "dest", dest, "password", "pw").getInt("count"));
        assertEquals("hello", read(new File(dest, "a.txt")));
    }

    @Test
    public void takesOutAllOneEntryAndLeavesWhatIsThere() throws Exception {
        String archive = zip(new File(tmp.getRoot(), "x.zip"), "a.txt", "d/b.txt").getPath();
        File all = tmp.newFolder("all");
        // Extracting everything into an empty folder gives 2 and creates d/b.txt inside its
        // folder.
        assertEquals(2, post("extract", "archive", archive, "dest", all.getPath()).getInt("count"));
        assertEquals("in d/b.txt", read(new File(all, "d/b.txt")));
        // progress then reports the finished job in words, with its count.
        assertEquals("Took out 2 items.", post("progress").getString("finished"));

        File one = tmp.newFolder("one");
        // only "d" takes just the entries under d, even though the zip has no d/ entry.
        assertEquals(1, post("extract", "archive", archive, "dest", one.getPath(), "only", "d").getInt("count"));
        assertFalse(new File(one, "a.txt").exists());
        assertTrue(new File(one, "d/b.txt").exists());

        // With a.txt changed and overwrite false, nothing is written: the count is 0 and the file
        // keeps its own text.
        Files.write(new File(all, "a.txt").toPath(), "mine".getBytes(UTF_8));
        assertEquals(0, post("extract", "archive", archive, "dest", all.getPath(), "overwrite", false).getInt("count"));
        assertEquals("mine", read(new File(all, "a.txt")));
    }

    @Test
    public void makesA7zAndATarBz2ThatListAgain() throws Exception {
        file("pics/a.jpg", "a");
        // Sources are separated by newlines: here one file and one folder, with a trailing
        // newline.
        String sources = file("b.txt", "b").getPath() + "\n" + tmp.getRoot() + "/pics\n";
        for (String format : new String[]{"7z", "tar.bz2"}) {
            String out = tmp.getRoot() + "/made/new." + format;
            JSONObject made = post("create", "out", out, "format", format, "sources", sources, "level", 9);
            // The reply text is the failure message if the size is not above zero.
            assertTrue(made.toString(), made.getLong("size") > 0);
            JSONObject listed = post("list", "archive", out);
            assertEquals(format, listed.getString("format"));
            // Each format must list the file first, then the folder as its own entry with a slash,
            // then the folder's file.
            assertEquals(List.of("b.txt", "pics/", "pics/a.jpg"), names(listed));
        }
    }

    @Test
    public void cancelStopsAMakeOrATakingOutAndLeavesNothingHalfDone() throws Exception {
        // 16 << 20 is 16,777,216 random bytes, seeded with 7 so every run is the same; such data
        // compresses slowly at level 9, so the job is still running when a cancel arrives.
        byte[] noise = new byte[16 << 20];
        new Random(7).nextBytes(noise);
        File big = new File(tmp.getRoot(), "big.bin");
        Files.write(big.toPath(), noise);
        String out = tmp.getRoot() + "/big.7z";
        JSONObject made = whileCancelling(() -> post("create", "out", out, "format", "7z", "sources", big.getPath(), "level", 9));
        assertTrue(made.getBoolean("cancelled"));
        assertEquals("Stopped.", post("progress").getString("finished"));
        // A cancelled make must leave neither the output nor its .part file.
        assertFalse(new File(out).exists() || new File(out + ".part").exists());

        // 256 blocks of 1 << 20 zero bytes, 256 MiB in all, shrink to a small gzip whose
        // extraction runs long enough to be cancelled.
        File zeros = new File(tmp.getRoot(), "zeros.bin.gz");
        try (OutputStream o = new GzipCompressorOutputStream(new FileOutputStream(zeros))) {
            for (int i = 0; i < 256; i++) o.write(new byte[1 << 20]);
        }
        File dest = tmp.newFolder("dest");
        JSONObject taken = whileCancelling(() -> post("extract", "archive", zeros.getPath(), "dest", dest.getPath()));
        assertTrue(taken.getBoolean("cancelled"));
        // A cancelled extract counts nothing and leaves no partial zeros.bin.
        assertEquals(0, taken.getInt("count"));
        assertFalse(new File(dest, "zeros.bin").exists());
    }

    /** A cancel that comes before a run has begun is lost, so it is sent until the run ends. */
    private JSONObject whileCancelling(Callable<JSONObject> run) throws Exception {
        // The job runs on a common-pool thread while this thread polls; checked exceptions are
        // wrapped, and result.get rethrows them wrapped in ExecutionException.
        CompletableFuture<JSONObject> result = CompletableFuture.supplyAsync(() -> {
            try {
                return run.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        while (!result.isDone()) {
            // Every 20 ms, cancel is sent only while progress reports busy, until the job's own
            // post returns.
            if (post("progress").getBoolean("busy")) post("cancel");
            Thread.sleep(20);
        }
        return result.get();
    }

    @Test
    public void aGzipOfOneFileComesBackOut() throws Exception {
        String out = tmp.getRoot() + "/notes.txt.gz";
        // gz holds a single file; level and password are left out of the body.
        post("create", "out", out, "format", "gz", "sources", file("notes.txt", "some notes").getPath());
        JSONObject progress = post("progress");
        // One file makes both done and total equal 1.
        assertEquals(1, progress.getLong("done"));
        assertEquals(1, progress.getLong("total"));
        // The gzip lists as one entry named after the archive without .gz.
        assertEquals(List.of("notes.txt"), names(post("list", "archive", out)));
        File dest = tmp.newFolder("dest");
        assertEquals(1, post("extract", "archive", out, "dest", dest.getPath()).getInt("count"));
        assertEquals("some notes", read(new File(dest, "notes.txt")));
    }

    @Test
    public void listsAnLzmaFile() throws Exception {
        // A .lzma stream written by Commons Compress, holding the six bytes "packed".
        File lzma = new File(tmp.getRoot(), "data.bin.lzma");
        try (OutputStream o = new LZMACompressorOutputStream(new FileOutputStream(lzma))) {
            o.write("packed".getBytes(UTF_8));
        }
        JSONObject listed = post("list", "archive", lzma.getPath());
        assertEquals("lzma", listed.getString("format"));
        // The single entry is named after the file without .lzma.
        assertEquals(List.of("data.bin"), names(listed));
    }
}
