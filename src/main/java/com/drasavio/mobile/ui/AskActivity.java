package com.drasavio.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.drasavio.mobile.DrasaVioApp;
import com.drasavio.mobile.core.Waiter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks the person on behalf of a worker thread: starts a system screen for its result (the file
 * picker, the screen-capture consent) or asks a yes-or-no question, and hands the answer back
 * through a {@link Waiter}. Never call it on the main thread.
 */
public final class AskActivity extends Activity {

    private static final String EXTRA_ID = "ask.id";
    private static final String EXTRA_REQUEST = "ask.request";
    private static final String EXTRA_TITLE = "ask.title";
    private static final String EXTRA_MESSAGE = "ask.message";
    private static final String EXTRA_YES = "ask.yes";
    private static final String EXTRA_NO = "ask.no";

    /** How long a worker waits on the person before taking no for an answer. */
    private static final long ANSWER_MILLIS = 5 * 60_000;

    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final Map<Integer, Waiter<Instrumentation.ActivityResult>> WAITING =
            new ConcurrentHashMap<>();

    /** Starts the screen for its result and waits; null when no answer comes. */
    public static Instrumentation.ActivityResult result(Intent request) throws InterruptedException {
        return ask(new Intent().putExtra(EXTRA_REQUEST, request));
    }

    /** Asks a question; true when the person chooses yes. */
    public static boolean confirm(String title, String message, String yes, String no)
            throws InterruptedException {
        Instrumentation.ActivityResult answer = ask(new Intent()
                .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_YES, yes).putExtra(EXTRA_NO, no));
        return answer != null && answer.getResultCode() == RESULT_OK;
    }

    private static Instrumentation.ActivityResult ask(Intent intent) throws InterruptedException {
        int id = NEXT_ID.incrementAndGet();
        Waiter<Instrumentation.ActivityResult> waiter = new Waiter<>();
        WAITING.put(id, waiter);
        try {
            Context context = DrasaVioApp.context();
            context.startActivity(intent.setClass(context, AskActivity.class)
                    .putExtra(EXTRA_ID, id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return waiter.await(ANSWER_MILLIS, null);
        } finally {
            WAITING.remove(id);
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Recreated while the question is open: the question is already on screen.
        if (state != null) return;
        Intent request = getIntent().getParcelableExtra(EXTRA_REQUEST);
        if (request != null) {
            try {
                startActivityForResult(request, 1);
            } catch (ActivityNotFoundException none) {
                answer(RESULT_CANCELED, null);
            }
            return;
        }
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
        answer(resultCode, data);
    }

    private void answer(int resultCode, Intent data) {
        Waiter<Instrumentation.ActivityResult> waiter = WAITING.get(getIntent().getIntExtra(EXTRA_ID, 0));
        if (waiter != null) waiter.trySet(new Instrumentation.ActivityResult(resultCode, data));
        finish();
    }
}
