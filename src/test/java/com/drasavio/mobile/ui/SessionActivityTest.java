/*
 * Drives SessionActivity against a StandInServer. grantedToken registers the phone and connects
 * with the server desktop's own id and password, which the server grants at once with a session
 * token. open starts the activity with the server URL and token as extras, and connected waits
 * until the first frame is decoded. Input checks read server.inputLog, one line per Input call
 * shaped "kind x,y button b wheel w key k text t", where x and y are fractions of the surface, so
 * a touch at its centre reads 0.5,0.5. open and grantedToken are static so FileTransferTest opens
 * sessions the same way.
 */
package com.drasavio.mobile.ui;

import static com.drasavio.mobile.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drasavio.mobile.R;
import com.drasavio.mobile.StandIn;
import com.drasavio.mobile.core.Prefs;
import com.drasavio.mobile.core.Strings;
import com.drasavio.mobile.net.HubConnection;
import com.drasavio.mobile.net.PhoneApi;
import com.drasavio.stubs.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The live remote screen, started as MainActivity starts it, against the stand-in desktop. */
@RunWith(RobolectricTestRunner.class)
public class SessionActivityTest {

    private StandInServer server;
    private PhoneApi api;

    @Before
    public void standIn() throws Exception {
        server = StandIn.server();
        Prefs.setLanguage("en");
        api = new PhoneApi(server.url());
    }

    /** A session the stand-in desktop granted, opened the way MainActivity opens it. */
    static SessionActivity open(StandInServer server, String token) {
        Intent intent = new Intent().putExtra("server", server.url()).putExtra("token", token);
        return Robolectric.buildActivity(SessionActivity.class, intent).setup().get();
    }

    static String grantedToken(PhoneApi api, StandInServer server) throws Exception {
        api.ensureDevice();
        return api.connect(server.desktopId, server.desktopPassword).sessionToken;
    }

    private SessionActivity connected(String token) {
        SessionActivity activity = open(server, token);
        // The surface maps a touch onto the picture, so it takes input once the frame is decoded.
        until("the first picture", () -> activity.findViewById(R.id.waiting).getVisibility() == View.GONE
                && ReflectionHelpers.getField(activity.findViewById(R.id.surface), "bitmap") != null);
        return activity;
    }

    private static void touch(View view, int action, long downTime) {
        // A one-pointer event at the view's centre, which should be logged as 0.5,0.5; downTime is
        // passed in so a DOWN and its UP form one gesture.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The desktop's input lines after the given count, once it has at least {@code count} more. */
    private List<String> inputAfter(int from, int count) {
        // Waits for count lines past from, then copies every line from there on, which may be more
        // than count. The copy is taken under the list's lock because the server appends to it
        // from its socket threads.
        until(count + " input lines", () -> server.inputLog.size() >= from + count);
        synchronized (server.inputLog) {
            return new ArrayList<>(server.inputLog.subList(from, server.inputLog.size()));
        }
    }

    @Test
    public void theFirstFrameTurnsWaitingIntoConnected() throws Exception {
        SessionActivity activity = connected(grantedToken(api, server));
        TextView status = activity.findViewById(R.id.status_label);
        assertEquals(Strings.get("connected"), status.getText().toString());
    }

    @Test
    public void tapAndLongPressArriveAsClicks() throws Exception {
        View surface = connected(grantedToken(api, server)).findViewById(R.id.surface);
        int from = server.inputLog.size();
        long down = SystemClock.uptimeMillis();
        touch(surface, MotionEvent.ACTION_DOWN, down);
        touch(surface, MotionEvent.ACTION_UP, down);
        // Runs main-looper work due within 400 ms, so anything the surface schedules after the
        // touch has happened before the log is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        List<String> tap = inputAfter(from, 2);
        // A quick tap must arrive as button 0 at the centre, while the press held for 1,000 ms
        // below must arrive as button 1.
        assertTrue(tap.get(0), tap.get(0).startsWith("down 0.5,0.5 button 0"));
        assertTrue(tap.get(1), tap.get(1).startsWith("up 0.5,0.5 button 0"));

        down = SystemClock.uptimeMillis();
        touch(surface, MotionEvent.ACTION_DOWN, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(surface, MotionEvent.ACTION_UP, down);
        // Starts at from + 2 to skip the tap's down and up lines.
        List<String> press = inputAfter(from + 2, 2);
        assertTrue(press.get(0), press.get(0).startsWith("down 0.5,0.5 button 1"));
        assertTrue(press.get(1), press.get(1).startsWith("up 0.5,0.5 button 1"));
    }

    /** Two fingers on the surface, both moved {@code dy} from where they went down. */
    private static void twoFingers(View view, int action, long downTime, float dy) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            // The fingers sit 40 px left and right of the centre, 80 px apart, at the centre's
            // height plus dy; dy = -60 moves both 60 px up together.
            at[i].x = view.getWidth() / 2f + (i == 0 ? -40 : 40);
            at[i].y = view.getHeight() / 2f + dy;
        }
        // A two-pointer touchscreen event built from the arrays above, with no meta state, buttons
        // or edge flags.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, ids, at,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aHeldTwoFingerScrollSendsWheelAndNoClick() throws Exception {
        View surface = connected(grantedToken(api, server)).findViewById(R.id.surface);
        int from = server.inputLog.size();
        long down = SystemClock.uptimeMillis();
        // The first finger goes down alone at the spot pointer 0 uses in twoFingers, as a real
        // two-finger touch starts.
        MotionEvent first = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
                surface.getWidth() / 2f - 40, surface.getHeight() / 2f, 0);
        surface.dispatchTouchEvent(first);
        first.recycle();
        // Pointer index 1 shifted into the action marks the second finger as the one going down;
        // the later POINTER_UP does the same for it lifting.
        twoFingers(surface, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, 0);
        twoFingers(surface, MotionEvent.ACTION_MOVE, down, 0);
        twoFingers(surface, MotionEvent.ACTION_MOVE, down, -60);
        // Holding the fingers still for 1,000 ms, as long as the long press above, checks that a
        // held scroll does not turn into a press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        twoFingers(surface, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, -60);
        touch(surface, MotionEvent.ACTION_UP, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // A plain tap after it: once it arrives, so has everything the gesture sent.
        long tap = SystemClock.uptimeMillis();
        touch(surface, MotionEvent.ACTION_DOWN, tap);
        touch(surface, MotionEvent.ACTION_UP, tap);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        until("the tap", () -> server.inputLog.get(server.inputLog.size() - 1).startsWith("up 0.5,0.5 button 0"));
        List<String> lines = inputAfter(from, 3);
        // Exactly three lines: one wheel line for the whole scroll, then the tap's down and up, so
        // the gesture sent no click and no second wheel.
        assertEquals(lines.toString(), 3, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("wheel"));
        assertTrue(lines.get(1), lines.get(1).startsWith("down 0.5,0.5 button 0"));
    }

    @Test
    public void aNullPictureOrPacketArrivesEmpty() {
        // A JSON null at index 0 must decode to a zero-length array.
        assertEquals(0, HubConnection.bytes(new JSONArray().put(JSONObject.NULL), 0).length);
    }

    @Test
    public void typedTextGoesInChunksAndBackspaceAsAKey() throws Exception {
        EditText keys = connected(grantedToken(api, server)).findViewById(R.id.keys);
        int from = server.inputLog.size();
        // "hello" is expected as two text lines, "hell" then "o". Trimming to "hell" then sends
        // one Backspace, key code 8, as a keydown and a keyup.
        keys.setText("hello");
        keys.setText("hell");
        List<String> lines = inputAfter(from, 4);
        assertTrue(lines.get(0), lines.get(0).startsWith("text") && lines.get(0).endsWith("text hell"));
        assertTrue(lines.get(1), lines.get(1).endsWith("text o"));
        assertTrue(lines.get(2), lines.get(2).startsWith("keydown") && lines.get(2).contains("key 8 "));
        assertTrue(lines.get(3), lines.get(3).startsWith("keyup") && lines.get(3).contains("key 8 "));

        // A suggestion that swaps the word erases what was sent before sending the new word.
        keys.setText("help");
        // Nine lines: four Backspace presses, each a keydown and a keyup (8 lines), erase the
        // "hell" already sent, then "help" goes as one text line.
        lines = inputAfter(from + 4, 9);
        for (int i = 0; i < 8; i++) assertTrue(lines.get(i), lines.get(i).contains("key 8 "));
        assertTrue(lines.get(8), lines.get(8).endsWith("text help"));
    }

    @Test
    public void endTellsTheDesktopAndFinishes() throws Exception {
        String token = grantedToken(api, server);
        SessionActivity activity = connected(token);
        // The page is expected to be finishing right after the click. The end reaching the server
        // is checked by polling, where a failed inspect call counts as not yet ended.
        activity.findViewById(R.id.end_button).performClick();
        assertTrue(activity.isFinishing());
        until("the session to end", () -> {
            try {
                return !api.inspect(token).active;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void theDesktopEndingTheSessionClosesThePage() throws Exception {
        String token = grantedToken(api, server);
        SessionActivity activity = connected(token);
        assertFalse(activity.isFinishing());
        // StandInServer marks the session inactive and calls SessionEnded on the viewer, the host
        // and the target's device link; the page must close on that.
        server.end(token);
        until("the page to close", activity::isFinishing);
    }

    @Test
    public void aKeyboardPluggedInKeepsTheSessionGoing() throws Exception {
        String token = grantedToken(api, server);
        ActivityController<SessionActivity> controller = Robolectric.buildActivity(SessionActivity.class,
                new Intent().putExtra("server", server.url()).putExtra("token", token)).setup();
        SessionActivity page = controller.get();
        until("the first frame", () -> page.findViewById(R.id.waiting).getVisibility() == View.GONE);

        // A copy of the current configuration with a hardware QWERTY keyboard shown and D-pad
        // navigation, applied as a runtime change.
        Configuration keyboard = new Configuration(page.getResources().getConfiguration());
        keyboard.keyboard = Configuration.KEYBOARD_QWERTY;
        keyboard.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        keyboard.navigation = Configuration.NAVIGATION_DPAD;
        controller.configurationChange(keyboard);
        // The wait and the idle give any reaction to the change time to run. Only then does the
        // test check that the page was neither recreated nor finished and that the session is
        // still active.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(page, controller.get());
        assertFalse(page.isFinishing());
        assertTrue(api.inspect(token).active);
    }

    @Test
    public void aRefusedTokenShowsWhyAndCloses() {
        // The token is unknown to StandInServer, so its Join is refused with HubException:
        // notAllowed; the page must show the matching error text as a toast and close.
        SessionActivity activity = open(server, "not-a-session");
        until("the page to close", activity::isFinishing);
        assertEquals(Strings.error("notAllowed"), ShadowToast.getTextOfLatestToast());
    }
}
