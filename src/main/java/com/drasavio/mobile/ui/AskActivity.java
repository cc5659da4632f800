/*
 * Lets a worker thread get an answer from the person through an activity. result, confirm and
 * permit each build an intent and pass it to ask. ask tags the intent with a fresh id and parks a
 * Waiter under that id in the shared WAITING map. It then starts this activity in a new task and
 * blocks for up to five minutes. onCreate picks its path by which extra is present: a permission
 * request, another screen started for its result, or otherwise a yes-or-no dialog. Every path ends
 * in answer, which finds the waiter by id, hands it the result and finishes.
 */
package com.drasavio.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.drasavio.mobile.DrasaVioApp;
import com.drasavio.mobile.core.Waiter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks the person on behalf of a worker thread: starts a system screen for its result (the file
 * picker, the screen-capture consent), requests a runtime permission or asks a yes-or-no question,
 * and hands the answer back through a {@link Waiter}. Never call it on the main thread.
 */
public final class AskActivity extends Activity {

    /**
     * Keys for the intent extras; EXTRA_ID is the key that links the started activity back to its
     * entry in WAITING.
     */
    private static final String EXTRA_ID = "ask.id";
    private static final String EXTRA_REQUEST = "ask.request";
    private static final String EXTRA_PERMISSION = "ask.permission";
    private static final String EXTRA_TITLE = "ask.title";
    private static final String EXTRA_MESSAGE = "ask.message";
    private static final String EXTRA_YES = "ask.yes";
    private static final String EXTRA_NO = "ask.no";

    /** How long a worker waits on the person before taking no for an answer. */
    private static final long ANSWER_MILLIS = 5 * 60_000;

    /**
     * incrementAndGet makes the first id 1, so the default 0 that answer reads from an intent
     * without an id never matches a parked waiter.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    /**
     * Concurrent because worker threads put and remove entries while the main thread reads them in
     * answer.
     */
    private static final Map<Integer, Waiter<Instrumentation.ActivityResult>> WAITING =
            new ConcurrentHashMap<>();

    /** Starts the screen for its result and waits; null when no answer comes. */
    public static Instrumentation.ActivityResult result(Intent request) throws InterruptedException {
        return ask(new Intent().putExtra(EXTRA_REQUEST, request));
    }

    /** Asks a question; true when the person chooses yes. */
    public static boolean confirm(String title, String message, String yes, String no)
            throws InterruptedException {
        // Only the positive button answers RESULT_OK, so the negative button, back, or no answer
        // in time all give false.
        return yes(ask(new Intent()
                .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_YES, yes).putExtra(EXTRA_NO, no)));
    }

    /** Requests a runtime permission unless it is granted already; true when it is granted. */
    public static boolean permit(String permission) throws InterruptedException {
        // The || short-circuits: when the permission is already held, no activity is started and
        // the call returns at once.
        return DrasaVioApp.context().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                || yes(ask(new Intent().putExtra(EXTRA_PERMISSION, permission)));
    }

    private static boolean yes(Instrumentation.ActivityResult answer) {
        // A null answer means no answer came in time, and it counts as no.
        return answer != null && answer.getResultCode() == RESULT_OK;
    }

    private static Instrumentation.ActivityResult ask(Intent intent) throws InterruptedException {
        int id = NEXT_ID.incrementAndGet();
        Waiter<Instrumentation.ActivityResult> waiter = new Waiter<>();
        WAITING.put(id, waiter);
        try {
            Context context = DrasaVioApp.context();
            // The context comes from DrasaVioApp.context() rather than from an activity, so
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from it.
            context.startActivity(intent.setClass(context, AskActivity.class)
                    .putExtra(EXTRA_ID, id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return waiter.await(ANSWER_MILLIS, null);
        } finally {
            // Runs on answer, timeout or interruption alike, so a later answer finds no waiter,
            // and answer only finishes the activity.
            WAITING.remove(id);
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Recreated while a screen started for its result is open: that screen still answers here.
        if (state != null) return;
        String permission = getIntent().getStringExtra(EXTRA_PERMISSION);
        if (permission != null) {
            // The request code is not checked in onRequestPermissionsResult; only the first grant
            // is read.
            requestPermissions(new String[]{permission}, 1);
            return;
        }
        Intent request = getIntent().getParcelableExtra(EXTRA_REQUEST);
        if (request != null) {
            try {
                startActivityForResult(request, 1);
            } catch (ActivityNotFoundException none) {
                // When no app handles the request, the worker gets RESULT_CANCELED now instead of
                // waiting out the full five minutes.
                answer(RESULT_CANCELED, null);
            }
            return;
        }
        // Reached only when neither a permission nor a request extra is present, which is the
        // confirm case.
        new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra(EXTRA_TITLE))
                .setMessage(getIntent().getStringExtra(EXTRA_MESSAGE))
                .setPositiveButton(getIntent().getStringExtra(EXTRA_YES), (d, w) -> answer(RESULT_OK, null))
                .setNegativeButton(getIntent().getStringExtra(EXTRA_NO), (d, w) -> answer(RESULT_CANCELED, null))
                .setOnCancelListener(d -> answer(RESULT_CANCELED, null))
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code and data are passed on unchanged; for example, the data of a
        // screen-capture consent reaches the worker that asked.
        answer(resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        // An empty grants array, as on an interrupted request, counts as denied.
        boolean granted = grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
        answer(granted ? RESULT_OK : RESULT_CANCELED, null);
    }

    private void answer(int resultCode, Intent data) {
        Waiter<Instrumentation.ActivityResult> waiter = WAITING.get(getIntent().getIntExtra(EXTRA_ID, 0));
        if (waiter != null) waiter.trySet(new Instrumentation.ActivityResult(resultCode, data));
        // Every path finishes, including when the waiter is already gone.
        finish();
    }
}
