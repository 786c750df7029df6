/*
 * Checks ArchiveEngine and Formats directly, without the page or the server. The tests cover three
 * things: extraction refuses entries that leave the destination, format detection goes by content
 * and tells tar.gz from gz, and a wrong request comes back as JSON with ok false and a fixed error
 * text. Each test builds its inputs in a TemporaryFolder, with JDK-written zips from PageTest.zip,
 * and parses the JSON string that each engine call returns.
 */
package com.lorviVio.lorviVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on, straight on ArchiveEngine and Formats. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anEntryThatClimbsOutOfTheDestinationIsRefused() throws Exception {
        // The zip holds an entry named ../x beside ok.txt, so a count of 1 means only ok.txt was
        // written and the climbing entry was not written one level up, in the temporary root.
        File archive = PageTest.zip(tmp.newFile("evil.zip"), "../x", "ok.txt");
        File dest = tmp.newFolder("dest");
        JSONObject r = new JSONObject(ArchiveEngine.extract(archive.getPath(), dest.getPath(), "", "", true));
        assertEquals(1, r.getInt("count"));
        assertTrue(new File(dest, "ok.txt").exists());
        assertFalse(new File(tmp.getRoot(), "x").exists());
        // safeChild must give null for the same climb when it is written with a backslash
        // separator.
        assertNull(ArchiveEngine.safeChild(dest, "..\\x"));
    }

    @Test
    public void theContentDecidesOverTheNameAndTarGzOverGz() throws Exception {
        // A real zip under a .tar name must still list as zip, so the name alone does not decide.
        File zipNamedTar = PageTest.zip(tmp.newFile("really.tar"), "a.txt");
        assertEquals("zip", new JSONObject(ArchiveEngine.list(zipNamedTar.getPath(), "")).getString("format"));

        File tgz = new File(tmp.getRoot(), "t.tar.gz");
        // Packs that file as tar.gz at level 5 with no password; byName must match the double
        // extension whatever its case.
        ArchiveEngine.create(tgz.getPath(), "tar.gz", zipNamedTar.getPath(), 5, "");
        assertEquals("tar.gz", new JSONObject(ArchiveEngine.list(tgz.getPath(), "")).getString("format"));
        assertEquals("tar.gz", Formats.byName("T.TAR.GZ").key);
        File gz = new File(tmp.getRoot(), "t.gz");
        // The same bytes copied under a plain .gz name list as gz, so for gzip content the name
        // chooses between gz and tar.gz.
        Files.copy(tgz.toPath(), gz.toPath());
        assertEquals("gz", new JSONObject(ArchiveEngine.list(gz.getPath(), "")).getString("format"));
    }

    @Test
    public void eachWrongAskGivesItsError() throws Exception {
        // Plain text carries no archive signature, so list must refuse it.
        File text = tmp.newFile("notes.txt");
        Files.write(text.toPath(), "just words".getBytes());
        assertEquals("This does not look like an archive lorviVio knows.", error(ArchiveEngine.list(text.getPath(), "")));
        String out = tmp.getRoot() + "/new";
        // The remaining cases use create: an unknown format key, a password for a format without
        // passwords, and a source list whose only line names a missing path.
        assertEquals("No such format: rar", error(ArchiveEngine.create(out, "rar", text.getPath(), 5, "")));
        assertEquals("Tarball, no compression (.tar) cannot carry a password. Zip is the one here that can.",
                error(ArchiveEngine.create(out, "tar", text.getPath(), 5, "pw")));
        assertEquals("Nothing was chosen to put in.", error(ArchiveEngine.create(out, "zip", "\n /not/here \n", 5, "")));
        // None of the refused creates may leave an output file behind.
        assertFalse(new File(out).exists());
    }

    /**
     * Parses an engine reply, requires ok to be false, and gives back its error text for
     * comparison.
     */
    private static String error(String json) throws Exception {
        JSONObject r = new JSONObject(json);
        assertFalse(r.getBoolean("ok"));
        return r.getString("error");
    }
}
