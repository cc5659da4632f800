/*
 * Drives file transfers through the app against a StandInServer. Each test opens a session granted
 * by the server's desktop and waits until FileAgent.current() reports ready. It then either sends
 * a picked file or accepts the desktop's desktop-report.txt, and polls with until() for the
 * progress text, the bytes on the other side and the entry at index 0 of the stored transfer list.
 * MainActivity is built once per test in the @Before method and is shared with the helpers. The
 * server sends its file in 64 KiB chunks 200 ms apart, which leaves time to pause or cancel after
 * the first one.
 */
package com.drasavio.mobile.ui;

import static com.drasavio.mobile.StandIn.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.drasavio.mobile.R;
import com.drasavio.mobile.StandIn;
import com.drasavio.mobile.core.Prefs;
import com.drasavio.mobile.core.Strings;
import com.drasavio.mobile.files.FileAgent;
import com.drasavio.mobile.net.PhoneApi;
import com.drasavio.stubs.StandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** File transfer through SessionActivity's Files actions and MainActivity's Files pane. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    private StandInServer server;
    private MainActivity main;

    @Before
    public void standIn() throws Exception {
        server = StandIn.server();
        // Set before MainActivity is built, so the screen starts in English.
        Prefs.setLanguage("en");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A new session; the link of an earlier test's session is let go first, as ending it would. */
    private SessionActivity session() throws Exception {
        FileAgent.current().release();
        SessionActivity session = SessionActivityTest.open(server,
                SessionActivityTest.grantedToken(new PhoneApi(server.url()), server));
        // The file link is waited for before returning, so callers can use the Files actions at
        // once; until takes a label and a condition.
        until("the file link", () -> FileAgent.current().isReady());
        return session;
    }

    /** The question the app asks the person, as the app starts it. */
    private static AskActivity ask() {
        return Robolectric.buildActivity(AskActivity.class, StandIn.started(AskActivity.class)).setup().get();
    }

    private static JSONObject lastTransfer() throws Exception {
        // Reads the private static field store of Prefs by reflection, which is why get(null)
        // needs no instance. When no "transfers" key is stored, the default "[]" is parsed and
        // getJSONObject(0) throws JSONException, so a call before any transfer was recorded fails
        // with that exception.
        Field store = Prefs.class.getDeclaredField("store");
        store.setAccessible(true);
        String raw = ((SharedPreferences) store.get(null)).getString("transfers", "[]");
        return new JSONArray(raw).getJSONObject(0);
    }

    private String progress() {
        return ((TextView) main.findViewById(R.id.files_progress)).getText().toString();
    }

    private static File saved(String name) {
        // Received files are expected under Downloads/DrasaVio in public external storage; tests
        // delete or check this path to see whether a file was written.
        return new File(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "DrasaVio"), name);
    }

    /** Asks the desktop for its file and accepts the offer. */
    private void acceptTheDesktopsFile() {
        main.findViewById(R.id.file_receive_button).performClick();
        // The offer dialog is read as the latest AlertDialog only after AskActivity is set up
        // here, so this must follow the click.
        ask();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the positive button's text first makes the test fail, instead of clicking, if
        // some other dialog is the latest one.
        assertEquals(Strings.get("files.accept"), offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aPickedFileReachesTheDesktopWhole() throws Exception {
        SessionActivity activity = session();
        // 150,000 random bytes from the fixed seed 7, so every run sends the same content; the
        // stored record's size must match this count.
        byte[] content = new byte[150_000];
        new Random(7).nextBytes(content);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.bin");
        Files.write(file.toPath(), content);

        activity.findViewById(R.id.files_button).performClick();
        // Picks item 0 of the Files dialog, which is expected to be the send action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AskActivity picker = ask();
        // The picker is expected to start ACTION_OPEN_DOCUMENT for a result; receiveResult answers
        // it with this file's Uri as if that document had been chosen.
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // StandInServer fills desktopFiles only on the Done call, after decrypting and appending
        // every Chunk in arrival order. The key therefore appears only once the whole file is in,
        // and the array comparison catches lost or reordered chunks.
        until("the desktop to store it", () -> server.desktopFiles.containsKey("picked.bin"));
        assertArrayEquals(content, server.desktopFiles.get("picked.bin"));
        until("the sent line", () -> (Strings.get("files.sent") + " picked.bin").equals(
                ((TextView) activity.findViewById(R.id.files_progress)).getText().toString()));
        JSONObject record = lastTransfer();
        assertEquals("picked.bin", record.getString("name"));
        assertEquals("send", record.getString("direction"));
        assertEquals(150_000, record.getLong("size"));
        assertEquals("completed", record.getString("status"));
    }

    @Test
    public void anOfferedFileIsSavedAfterPauseAndResume() throws Exception {
        session();
        // Deleting first keeps a file from an earlier run from passing the byte check below.
        saved("desktop-report.txt").delete();
        acceptTheDesktopsFile();
        until("the first chunk", () -> progress().startsWith("desktop-report.txt: "));
        main.findViewById(R.id.file_pause_button).performClick();
        // The desktop file is just over 200,000 bytes, so it comes as four chunks: three of 65,536
        // bytes and one of the rest, 200 ms apart. The first 700 ms wait lets a chunk already on
        // its way land before the paused text is taken. The second wait covers more than three
        // chunk intervals, so an unchanged text shows nothing arrived while paused. Idling the
        // main looper runs posted text updates before each read.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        String paused = progress();
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paused, progress());
        // Also shows the transfer had not already finished before the pause took effect.
        assertFalse(paused.startsWith(Strings.get("files.saved")));

        main.findViewById(R.id.file_resume_button).performClick();
        until("the saved line", () -> (Strings.get("files.saved") + " desktop-report.txt").equals(progress()));
        // Compared with the exact bytes StandInServer offered, so the chunks after the resume must
        // join the earlier ones with nothing lost or repeated.
        assertArrayEquals(server.desktopFile, Files.readAllBytes(saved("desktop-report.txt").toPath()));
        assertEquals("receive", lastTransfer().getString("direction"));
        assertEquals("completed", lastTransfer().getString("status"));
    }

    @Test
    public void aCancelledTransferStopsAndIsRecorded() throws Exception {
        session();
        acceptTheDesktopsFile();
        until("the first chunk", () -> progress().startsWith("desktop-report.txt: "));
        // Cancelled right after the first chunk, while more are still to come.
        main.findViewById(R.id.file_cancel_button).performClick();
        until("the cancelled line", () -> progress().startsWith(Strings.get("files.cancel")));
        assertEquals("cancelled", lastTransfer().getString("status"));
        assertFalse(saved("desktop-report.txt").exists());
    }

    @Test
    public void anAlteredPacketFails() throws Exception {
        session();
        // Set before accepting, so the first chunk the desktop sends has its last byte XORed and
        // fails its AES-GCM tag check. The transfer must then end as failed with nothing saved.
        server.alterNextPacket = true;
        acceptTheDesktopsFile();
        until("the failed line", () -> progress().startsWith(Strings.get("files.failed")));
        assertEquals("failed", lastTransfer().getString("status"));
        assertFalse(saved("desktop-report.txt").exists());
    }

    @Test
    public void filesWithoutASessionAskForOne() {
        // Released so no file link exists; the send click must then ask for a session in both the
        // notice line and the Files status.
        FileAgent.current().release();
        main.findViewById(R.id.file_send_button).performClick();
        assertEquals(Strings.get("files.needSession"), ((TextView) main.findViewById(R.id.notice)).getText().toString());
        assertEquals(Strings.get("files.needSession"), ((TextView) main.findViewById(R.id.files_status)).getText().toString());
    }
}
