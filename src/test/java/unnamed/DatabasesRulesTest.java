/*
 * Checks edge cases of the databases code: FileUtils.extractZip on crafted archives,
 * DbAssetCopier's main-database copy, and how the screen handles stray files, the last chosen
 * dictionary, failed downloads and paused downloads. A test that needs a different archive swaps
 * the bucket object over HTTP with replaceObject, which keeps the original bytes and key. The
 * @After hook puts them back, so later tests see the bucket unchanged. get and put reach the
 * bucket under WallTestServer's base URL.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.brivorio.hanyou.MainActivity;
import com.brivorio.hanyou.TestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.DictionaryBucket;

/**
 * The rules the databases jobs rest on: where an archive may unpack to, what a broken archive
 * leaves behind, that a failed copy at start is made again, which files the screen keeps, that one
 * dictionary stays chosen, and that a paused download is resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabasesRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final DatabasesTestSupport ui = new DatabasesTestSupport();
    /**
     * Set only by replaceObject; null means there is nothing to restore.
     */
    private String replacedKey;
    private byte[] replacedObject;

    @After
    public void restoreTheBucket() throws IOException {
        // Restores only when a test replaced an object; a put that fails here fails the test in
        // teardown.
        ui.closeAll();
        DictionaryBucket.chunkDelayMillis = 0;
        if (replacedKey != null) {
            put(replacedKey, replacedObject);
        }
    }

    /**
     * Arguments alternate entry name and UTF-8 text: zip("a.db", "kept") gives one entry a.db
     * holding kept. An odd count throws ArrayIndexOutOfBoundsException.
     */
    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static URL objectUrl(String key) throws IOException {
        return new URL(WallTestServer.get().baseUrl() + "/" + DictionaryBucket.BUCKET + "/" + key);
    }

    private static byte[] get(String key) throws IOException {
        try (InputStream in = objectUrl(key).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies until the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void put(String key, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) objectUrl(key).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        // Asking for the response code sends the request; any status other than 200 fails the
        // caller's test.
        assertEquals(200, connection.getResponseCode());
    }

    /** Serves another object under a key of the bucket until the test ends. */
    private void replaceObject(String key, byte[] body) throws IOException {
        // The original is fetched before the put so teardown can restore it. Only one key is
        // remembered, so a second call in one test restores only the last key.
        replacedObject = get(key);
        replacedKey = key;
        put(key, body);
    }

    @Test
    public void anArchiveUnpacksOnlyIntoTheDatabasesFolder() throws Exception {
        File folder = new File(app.getCacheDir(), "databases");
        folder.mkdirs();
        File archive = new File(app.getCacheDir(), "archive.zip");
        // Nested names create their folders, so sub/b.db lands in databases/sub.
        Files.write(archive.toPath(), zip("a.db", "kept", "sub/b.db", "kept too"));
        FileUtils.extractZip(archive, folder);
        assertEquals("kept", new String(Files.readAllBytes(new File(folder, "a.db").toPath()), "UTF-8"));
        assertEquals("kept too", new String(Files.readAllBytes(new File(folder, "sub/b.db").toPath()), "UTF-8"));

        // a parent step, also into a sibling folder whose name starts like the target's
        for (String escape : new String[]{"../evil.db", "../databases2/evil.db"}) {
            Files.write(archive.toPath(), zip(escape, "evil"));
            try {
                FileUtils.extractZip(archive, folder);
                fail(escape + " was unpacked");
            } catch (IOException expected) {
            }
            // new File(folder, escape) names the escaped place; for example,
            // cache/databases/../evil.db is cache/evil.db.
            assertFalse(escape, new File(folder, escape).exists());
        }
    }

    @Test
    public void anEntryWhoseChecksumFailsIsReported() throws Exception {
        File folder = new File(app.getCacheDir(), "databases");
        folder.mkdirs();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("a.db");
            // STORED keeps the bytes uncompressed, so size and CRC must be set before
            // putNextEntry, and the text whole appears literally in the archive bytes.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(5);
            CRC32 crc = new CRC32();
            crc.update("whole".getBytes("UTF-8"));
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write("whole".getBytes("UTF-8"));
            out.closeEntry();
        }
        // a stored entry whose bytes no longer match its checksum, as a damaged download
        File archive = new File(app.getCacheDir(), "archive.zip");
        // ISO-8859-1 maps every byte to one char and back, so the round trip changes only the five
        // content bytes. The stored CRC then no longer matches, and extraction must end in
        // IOException.
        Files.write(archive.toPath(), new String(bytes.toByteArray(), "ISO-8859-1").replace("whole", "wholE").getBytes("ISO-8859-1"));
        try {
            FileUtils.extractZip(archive, folder);
            fail("a damaged entry was unpacked as whole");
        } catch (IOException expected) {
        }
    }

    @Test
    public void aCopyAtStartThatFailsIsMadeAgainAtTheNextStart() throws Exception {
        MainActivity main = ui.startApp();
        // the language model, whose asset is not shipped, leaves no empty file to be loaded next time
        assertFalse(app.getFileStreamPath("model.kenlm").exists());

        // the dictionary copied onto a full disk
        File cedict = app.getDatabasePath("cedict.db");
        // The size of the copy made at start is what the repeated copy must reproduce.
        long size = cedict.length();
        assertTrue(cedict.delete());
        // Every write through a link to /dev/full fails with no space left, as on a full disk;
        // this needs a Unix host.
        Files.createSymbolicLink(cedict.toPath(), Paths.get("/dev/full"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Removing the version record makes copyMainDatabase attempt the copy.
        prefs.edit().remove(app.getString(R.string.cedict_version_preference)).commit();
        DbAssetCopier.copyMainDatabase(main, main.getDataFragment(), prefs, prefs.edit());
        // the next start
        DbAssetCopier.copyMainDatabase(main, main.getDataFragment(), prefs, prefs.edit());
        // NOFOLLOW_LINKS tests the path itself, so a remaining link fails here.
        assertTrue(Files.isRegularFile(cedict.toPath(), LinkOption.NOFOLLOW_LINKS));
        assertEquals(size, cedict.length());
    }

    @Test
    public void aBrokenArchiveIsReportedAndLeavesNothingInstalled() throws Exception {
        // The replaced archive holds a partial chdict.db and an entry that leaves the target
        // folder, so unpacking fails after the download.
        replaceObject("cedit_v2.0/chdict.zip", zip("chdict.db", "half", "../../evil.db", "evil"));
        ui.startApp();
        ui.openDatabases();

        ui.download("hungarian", "Download the hungarian database (1 MB)?");
        // Waits until at least two dialogs have been shown since the test began.
        TestApp.waitUntil(() -> ShadowAlertDialog.getShownDialogs().size() >= 2);

        assertFalse(ui.installed("chdict.db"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(prefs.getBoolean("Hungarian_downloaded", false));
        // the queued error, whose button offers the download again, then the unzip message
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The database could not be downloaded. Please try again later.",
                shadowOf(error).getMessage().toString());
        // Clicking the error's negative button must bring up the unzip message as the latest
        // dialog.
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The downloaded file could not be installed.", shadowOf(message).getMessage().toString());
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // The row falls back to its prompt, with no progress bar and no installed mark.
        assertTrue(ui.shown("hungarian0") && !ui.shown("hungarian1") && !ui.shown("hungarian3"));
    }

    @Test
    public void filesWithoutTheirDownloadRecordAreRemovedWhenTheScreenOpens() throws Exception {
        ui.startApp();
        File french = app.getDatabasePath("cfdict.db");
        File german = app.getDatabasePath("handedict.db");
        // French gets a file without its French_downloaded record; German gets a file and its
        // record.
        Files.write(french.toPath(), new byte[]{1});
        Files.write(german.toPath(), new byte[]{1});
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("German_downloaded", true).commit();

        // Opening the screen deletes the unrecorded French file and keeps the recorded German one,
        // which is shown as installed with its check box.
        ui.openDatabases();

        assertFalse(french.exists());
        assertTrue(ui.shown("french0") && !ui.shown("french3"));
        assertTrue(german.exists());
        assertTrue(ui.shown("german3") && ui.shown("checkbox_de") && !ui.shown("german0"));
    }

    @Test
    public void theLastChosenDictionaryCannotBeUnchecked() {
        ui.startApp();
        // English is marked active before the screen opens, so its check box starts checked.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("english_database_activated", true).commit();
        ui.openDatabases();
        CheckBox english = (CheckBox) ui.tagged("checkbox_en");
        assertTrue(english.isChecked());

        // Unchecking triggers the listener, which must set the check again and show the message.
        english.setChecked(false);
        TestApp.idle();

        assertTrue(english.isChecked());
        assertEquals("At least one dictionary must stay selected.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aPausedDownloadIsResumedWhenTheScreenOpensAgain() {
        ui.startApp();
        ui.openDatabases();
        // At 1 s per chunk the transfer is still running after 1.5 s, so it can be paused mid-way.
        DictionaryBucket.chunkDelayMillis = 1000;
        ui.download("cantonese", "Download the cantonese database (1 MB)?");
        DatabasesTestSupport.idleFor(1500);

        // the system pauses the transfer (as when the app is stopped) and the screen is left
        TransferUtility transfers = new TransferUtility(new AmazonS3Client(new AnonymousAWSCredentials()), app);
        // Takes the first download record; in this test's fresh app that is the cantonese
        // transfer.
        int id = transfers.getTransfersWithType(TransferType.DOWNLOAD).get(0).getId();
        transfers.pause(id);
        TestApp.waitUntil(() -> transfers.getTransferById(id).getState() == TransferState.PAUSED);
        ui.closeDatabases();
        // A paused transfer installs nothing.
        assertFalse(ui.installed("cccanto.db"));

        // Full speed for the resumed part of the transfer.
        DictionaryBucket.chunkDelayMillis = 0;
        ui.openDatabases();
        // Reopening the screen must resume the paused transfer by itself; no prompt is clicked.
        TestApp.waitUntil(() -> ui.shown("cantonese3"));
        assertTrue(ui.installed("cccanto.db"));
    }
}
