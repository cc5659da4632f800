package com.drasavio.mobile.support;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/** Performs a support session's remote input on this device. */
public final class SupportAccessibilityService extends AccessibilityService {

    public static boolean isEnabled() {
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
