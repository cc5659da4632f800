package com.drasavio.mobile.support;

import static com.drasavio.mobile.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.drasavio.mobile.AppState;
import com.drasavio.mobile.R;
import com.drasavio.mobile.StandIn;
import com.drasavio.mobile.core.Prefs;
import com.drasavio.mobile.core.Strings;
import com.drasavio.mobile.net.PhoneApi;
import com.drasavio.mobile.ui.AskActivity;
import com.drasavio.mobile.ui.MainActivity;
import com.drasavio.stubs.StandInServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowAlertDialog;

/** Support on the box: enrolment, permissions, hosting a session for the desk, start after boot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SupportTest {

    private StandInServer server;
    private PhoneApi api;
    private ServiceController<SupportAccessibilityService> control;

    @Before
    public void notEnrolled() throws Exception {
        // Ends any session left from an earlier test, so it cannot stream frames into this one.
        AppState.get().support().endSession();
        server = StandIn.server();
        api = new PhoneApi(server.url());
        // The device must exist on the server before its support record can be reset to unenrolled
        // with an empty name.
        api.ensureDevice();
        api.setSupport("", false);
        Prefs.setLanguage("en");
        Prefs.setSupportEnabled(false);
        // With the prompt reset, the support invitation card shows again.
        Prefs.setSupportPromptDone(false);
        Prefs.setCustomerName("");
    }

    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String notice(Activity activity) {
        return text(activity, R.id.notice);
    }

    /** The question the app asks the person, as the app starts it. */
    private static AskActivity ask() {
        // Builds AskActivity from the exact intent the app started, so it carries the id and
        // request extras that its onCreate reads.
        return Robolectric.buildActivity(AskActivity.class, StandIn.started(AskActivity.class)).setup().get();
    }

    @After
    public void disconnectControl() {
        if (control != null) control.destroy();
    }

    private SupportAccessibilityService connectedControl() {
        // The test calls onServiceConnected itself after create, so the service is in its
        // connected state.
        control = Robolectric.buildService(SupportAccessibilityService.class).create();
        control.get().onServiceConnected();
        return control.get();
    }

    private static List<ShadowAccessibilityService.GestureDispatch> gestures(SupportAccessibilityService service) {
        return shadowOf(service).getGesturesDispatched();
    }

    private static GestureDescription.StrokeDescription stroke(SupportAccessibilityService service, int index) {
        // The first stroke of the gesture dispatched at that index.
        return gestures(service).get(index).description().getStroke(0);
    }

    private static RectF bounds(GestureDescription.StrokeDescription stroke) {
        RectF bounds = new RectF();
        stroke.getPath().computeBounds(bounds, true);
        return bounds;
    }

    @Test
    public void enablingSupportNeedsANameThenEnrolsAndAsksForTheScreen() throws Exception {
        MainActivity activity = open();
        EditText name = activity.findViewById(R.id.support_customer_box);
        // A one-letter name once trimmed is refused with the customerName error, and nothing
        // reaches the server.
        name.setText(" A ");
        activity.findViewById(R.id.support_enable_button).performClick();
        assertEquals(Strings.error("customerName"), notice(activity));
        assertFalse(api.getSupport().supportEnabled);

        name.setText("Rate Board Shop");
        activity.findViewById(R.id.support_enable_button).performClick();
        // Enrolment runs off the main thread, so the test waits on the pref it sets.
        until("the enrolment", Prefs::supportEnabled);
        assertEquals("Rate Board Shop", api.getSupport().customerName);
        assertTrue(api.getSupport().supportEnabled);
        assertEquals(Strings.get("support.on"), notice(activity));
        assertFalse(activity.findViewById(R.id.support_card).isShown());
        // After enrolling, the app explains the screen-capture request in a dialog.
        assertEquals(Strings.get("permit.screenDialog"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void notNowHidesTheInvitation() {
        MainActivity activity = open();
        assertTrue(activity.findViewById(R.id.support_card).isShown());
        activity.findViewById(R.id.support_later_button).performClick();
        assertTrue(Prefs.supportPromptDone());
        assertFalse(activity.findViewById(R.id.support_card).isShown());
    }

    @Test
    public void turningSupportOffUnenrols() throws Exception {
        api.setSupport("Shop", true);
        Prefs.setSupportEnabled(true);
        Prefs.setCustomerName("Shop");
        MainActivity activity = open();
        // Opens the support page, where the disable button lives.
        activity.findViewById(R.id.open_support_button).performClick();
        activity.findViewById(R.id.support_disable_button).performClick();
        until("support off", () -> !Prefs.supportEnabled());
        assertFalse(api.getSupport().supportEnabled);
        assertEquals(Strings.get("support.off"), notice(activity));
        assertTrue(text(activity, R.id.support_page_state).endsWith(Strings.get("support.off")));
    }

    @Test
    public void theEnrolmentIsReadBackOnResume() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The server changes after the activity was created, so only the pause and resume below
        // can bring the new enrolment into the prefs.
        api.setSupport("Desk Shop", true);
        controller.pause().resume();
        until("the enrolment", Prefs::supportEnabled);
        assertEquals("Desk Shop", Prefs.customerName());
        assertTrue(text(controller.get(), R.id.support_page_state).endsWith(Strings.get("support.on")));
    }

    @Test
    public void permissionsOpenTheirScreensAndShowTheirState() {
        MainActivity activity = open();
        assertTrue(text(activity, R.id.permissions_state).contains(Strings.get("support.controlOff")));

        activity.findViewById(R.id.settings_screen_button).performClick();
        // The positive button on the explanation dialog leads to the AskActivity consent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AskActivity consent = ask();
        // The consent screen was started for its result. Feeding RESULT_OK back goes through
        // AskActivity.answer to the waiting worker, which then starts the projection service.
        Intent capture = shadowOf(consent).getNextStartedActivityForResult().intent;
        shadowOf(consent).receiveResult(capture, Activity.RESULT_OK, new Intent());
        until("the projection service", () -> {
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
            return service != null && service.getComponent().getClassName().equals(SupportProjectionService.class.getName());
        });

        activity.findViewById(R.id.settings_access_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the settings screen is started. The loop then skips other activities started on
        // the way until it finds the accessibility settings one.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened;
        do {
            opened = shadowOf(activity).getNextStartedActivity();
        } while (opened != null && !Settings.ACTION_ACCESSIBILITY_SETTINGS.equals(opened.getAction()));
        assertTrue(opened != null);

        connectedControl();
        // A fresh activity reads the permission state again, now with the control service
        // connected.
        assertTrue(text(open(), R.id.permissions_state).contains(Strings.get("support.controlOn")));
    }

    /** Enrolled for support, with the app open and its device link online. */
    private void enrolledAndOnline() throws Exception {
        api.setSupport("Shop", true);
        Prefs.setSupportEnabled(true);
        open();
        // Waits for both online and this server's address, because an earlier test may have left
        // the link on another server.
        until("online", () -> AppState.get().presence().isOnline()
                && server.url().equals(AppState.get().presence().server()));
    }

    private static Bitmap solid(int color) {
        // 64 by 36, so lastDeskColor samples its centre at (32, 18).
        Bitmap picture = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        return picture;
    }

    private int lastDeskColor() {
        byte[] jpeg = server.deskFrames.get(server.deskFrames.size() - 1);
        int pixel = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(32, 18);
        // The 200 thresholds allow for JPEG loss; for example, red decoding as (254, 1, 0) still
        // counts as Color.RED. Any other colour is returned raw, so a failing assertion shows it.
        return Color.red(pixel) > 200 ? Color.RED : Color.green(pixel) > 200 ? Color.GREEN
                : Color.blue(pixel) > 200 ? Color.BLUE : pixel;
    }

    @Test
    public void theDeskSeesAStillScreenAtOnceThenTheNewestPicture() throws Exception {
        enrolledAndOnline();
        // Delivered before the session starts, so the desk gets this still screen as soon as the
        // session begins.
        SupportProjectionService.deliver(solid(Color.RED));
        int before = server.deskFrames.size();
        server.startSupport(Prefs.deviceId());
        until("the still screen at the desk", () -> server.deskFrames.size() > before);
        assertEquals(Color.RED, lastDeskColor());

        int still = server.deskFrames.size();
        // Two pictures in quick succession: only one more frame arrives, it is blue, and the pause
        // shows that green is never sent.
        SupportProjectionService.deliver(solid(Color.GREEN));
        SupportProjectionService.deliver(solid(Color.BLUE));
        until("the newest picture at the desk", () -> server.deskFrames.size() > still);
        Thread.sleep(400);
        assertEquals(still + 1, server.deskFrames.size());
        assertEquals(Color.BLUE, lastDeskColor());
        server.endSupport();
    }

    @Test
    public void aDeskSessionStreamsFramesTakesInputAndEnds() throws Exception {
        enrolledAndOnline();
        SupportAccessibilityService control = connectedControl();
        // A minimal window tree: one focused, editable field already holding "price ".
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo field = AccessibilityNodeInfo.obtain();
        field.setEditable(true);
        field.setFocused(true);
        field.setText("price ");
        shadowOf(root).addChild(field);
        shadowOf(control).setRootInActiveWindow(root);
        CharSequence[] typed = new CharSequence[1];
        // Records the text the service sets on the field.
        shadowOf(field).setOnPerformActionListener((action, arguments) -> {
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                typed[0] = arguments.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE);
            }
            return true;
        });

        int before = server.deskFrames.size();
        server.startSupport(Prefs.deviceId());
        Bitmap screen = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        until("frames at the desk", () -> {
            // Delivered on every poll, because the session starts on its own schedule and an early
            // frame would not be sent.
            SupportProjectionService.deliver(screen);
            return server.deskFrames.size() > before;
        });

        // Down and up at the centre, with no move between them, make one tap gesture.
        server.deskInput("down", 0.5, 0.5, 0, 0, null);
        server.deskInput("up", 0.5, 0.5, 0, 0, null);
        until("the tap", () -> gestures(control).size() == 1);
        server.deskInput("text", 0, 0, 0, 0, "42");
        until("the text", () -> typed[0] != null);
        // The typed text is appended to the field's existing text, giving "price 42".
        assertEquals("price 42", typed[0].toString());

        server.endSupport();
        // Once the session has ended, a delivered picture adds no frame at the desk.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        int frames = server.deskFrames.size();
        SupportProjectionService.deliver(screen);
        Thread.sleep(300);
        assertEquals(frames, server.deskFrames.size());
    }

    @Test
    public void remoteInputBecomesGestures() {
        SupportAccessibilityService control = connectedControl();
        // A move or up with no down before it makes no gesture.
        SupportAccessibilityService.perform("move", 0.1, 0.1, 0, 0, 0, "");
        SupportAccessibilityService.perform("up", 0.1, 0.1, 0, 0, 0, "");
        assertTrue(gestures(control).isEmpty());

        // A drag from (0, 0) to (1, 1): the stroke starts at the left edge and reaches positive
        // width and height.
        SupportAccessibilityService.perform("down", 0, 0, 0, 0, 0, "");
        SupportAccessibilityService.perform("move", 0.5, 0.5, 0, 0, 0, "");
        SupportAccessibilityService.perform("up", 1, 1, 0, 0, 0, "");
        RectF drag = bounds(stroke(control, 0));
        assertEquals(0f, drag.left, 0.5f);
        assertTrue(drag.right > 0 && drag.bottom > 0);

        // With the fourth argument set to 1, the press is held for at least the long-press
        // timeout.
        SupportAccessibilityService.perform("down", 0.5, 0.5, 1, 0, 0, "");
        SupportAccessibilityService.perform("up", 0.5, 0.5, 1, 0, 0, "");
        assertTrue(stroke(control, 1).getDuration() >= android.view.ViewConfiguration.getLongPressTimeout());

        // A wheel with 120 in the fifth argument becomes a vertical swipe with zero width.
        SupportAccessibilityService.perform("wheel", 0.5, 0.5, 0, 120, 0, "");
        RectF swipe = bounds(stroke(control, 2));
        assertTrue(swipe.height() > 0 && swipe.width() == 0);
        // Three gestures in all: the drag, the hold and the swipe, so the stray move and up added
        // none.
        assertEquals(3, gestures(control).size());
    }

    @Test
    public void bootOpensTheAppOnlyWhenSupportAndAutoStartAreOn() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Auto-start alone, without support enabled, opens nothing.
        Prefs.setAutoStart(true);
        new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), boot);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Prefs.setSupportEnabled(true);
        Prefs.setAutoStart(false);
        // Support alone, without auto-start, opens nothing either.
        new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), boot);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Prefs.setAutoStart(true);
        new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), boot);
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
