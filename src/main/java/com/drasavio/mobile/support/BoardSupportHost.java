package com.drasavio.mobile.support;

import com.drasavio.mobile.net.PhoneApi;
import com.drasavio.mobile.net.Presence;

/** Hosts a support session on this device. */
public final class BoardSupportHost {

    public void attach(Presence presence, PhoneApi api) {
    }

    public void endSession() {
    }

    public static void requestCapture() {
    }
}
