package com.drasavio.mobile.support;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.drasavio.mobile.core.Async;
import com.drasavio.mobile.core.Device;

/**
 * Performs a support session's remote input on this box, at the 0..1 point of the real screen:
 * down, move and up become one gesture (a tap when it did not move, a long press for the right
 * button), the wheel a scroll swipe, and text goes into the focused field.
 */
public final class SupportAccessibilityService extends AccessibilityService {

    private static final long TAP_MILLIS = 60;
    private static final long SWIPE_MILLIS = 250;
    private static final long LONG_PRESS_EXTRA_MILLIS = 300;

    private static volatile SupportAccessibilityService connected;

    /** The gesture being drawn between a down and its up. */
    private Path stroke;
    private boolean moved;
    private long downAt;
    private int strokeButton;

    public static boolean isEnabled() {
        return connected != null;
    }

    /** Performs one input on the main thread, where the service keeps its state. */
    static void perform(String kind, double x, double y, int button, int wheelDelta, int wheelDeltaX,
                        String text) {
        Async.main(() -> {
            SupportAccessibilityService service = connected;
            if (service != null) service.apply(kind, x, y, button, wheelDelta, wheelDeltaX, text);
        });
    }

    @Override
    protected void onServiceConnected() {
        connected = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        connected = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        connected = null;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    private void apply(String kind, double x, double y, int button, int wheelDelta,
                       int wheelDeltaX, String text) {
        DisplayMetrics screen = Device.realMetrics(this);
        float px = (float) (x * (screen.widthPixels - 1));
        float py = (float) (y * (screen.heightPixels - 1));
        switch (kind) {
            case "down":
                stroke = new Path();
                stroke.moveTo(px, py);
                moved = false;
                downAt = SystemClock.uptimeMillis();
                strokeButton = button;
                break;
            case "move":
                if (stroke == null) break;
                stroke.lineTo(px, py);
                moved = true;
                break;
            case "up":
                if (stroke == null) break;
                long duration = TAP_MILLIS;
                if (strokeButton == 1) {
                    duration = ViewConfiguration.getLongPressTimeout() + LONG_PRESS_EXTRA_MILLIS;
                } else if (moved) {
                    duration = Math.min(GestureDescription.getMaxGestureDuration(),
                            Math.max(TAP_MILLIS, SystemClock.uptimeMillis() - downAt));
                }
                dispatch(stroke, duration);
                stroke = null;
                break;
            case "wheel": {
                // One notch (120) swipes a tenth of the screen; wheel up moves the finger down.
                Path swipe = new Path();
                swipe.moveTo(px, py);
                swipe.lineTo(clamp(px - wheelDeltaX / 1200f * screen.widthPixels, screen.widthPixels),
                        clamp(py + wheelDelta / 1200f * screen.heightPixels, screen.heightPixels));
                dispatch(swipe, SWIPE_MILLIS);
                break;
            }
            case "text":
                type(text);
                break;
            default:
                break;
        }
    }

    private static float clamp(float value, int size) {
        return Math.max(0, Math.min(size - 1, value));
    }

    private void dispatch(Path path, long duration) {
        dispatchGesture(new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, duration))
                .build(), null, null);
    }

    private void type(String text) {
        AccessibilityNodeInfo field = focusedField(getRootInActiveWindow());
        if (field == null || text == null || text.isEmpty()) return;
        CharSequence current = field.isShowingHintText() || field.getText() == null ? "" : field.getText();
        Bundle arguments = new Bundle();
        arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, current + text);
        field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
    }

    private static AccessibilityNodeInfo focusedField(AccessibilityNodeInfo node) {
        if (node == null) return null;
        if (node.isFocused() && node.isEditable()) return node;
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = focusedField(node.getChild(i));
            if (found != null) return found;
        }
        return null;
    }
}
