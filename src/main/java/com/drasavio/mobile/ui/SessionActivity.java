package com.drasavio.mobile.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavio.mobile.R;
import com.drasavio.mobile.core.Async;
import com.drasavio.mobile.core.Strings;
import com.drasavio.mobile.files.FileAgent;
import com.drasavio.mobile.net.ApiException;
import com.drasavio.mobile.session.ViewerSession;

/**
 * The live desktop: the remote picture plus buttons for the keyboard, file
 * transfer and ending the session.
 */
public final class SessionActivity extends BaseActivity implements ViewerSession.Listener, FileAgent.Listener {

    public static final String EXTRA_SERVER = "server";
    public static final String EXTRA_TOKEN = "token";

    private RemoteSurfaceView surface;
    private TextView status;
    private TextView waiting;
    private TextView filesProgress;
    private EditText keys;
    private ViewerSession session;

    /**
     * Text sent so far for the current field. Each new value is diffed
     * against this to find exactly what to ship — removed characters become
     * Backspace keys, appended ones become text.
     */
    private String typed = "";
    private String server;
    private String token;

    /** Guards teardown so two exit paths cannot double-close and double-free. */
    private boolean closing;
    /** Whether we hold a file-transfer lease that must be released once. */
    private boolean fileLease;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);
        // Keep the screen on during a session.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View root = findViewById(R.id.session_root);
        applyDirection(root);
        if (isTv()) root.setPadding(dp(16), dp(8), dp(16), dp(8));

        server = getIntent().getStringExtra(EXTRA_SERVER);
        token = getIntent().getStringExtra(EXTRA_TOKEN);
        // Without both extras the session cannot start. session stays null, which onDestroy
        // checks.
        if (server == null || token == null) {
            finish();
            return;
        }

        surface = findViewById(R.id.surface);
        status = findViewById(R.id.status_label);
        waiting = findViewById(R.id.waiting);
        filesProgress = findViewById(R.id.files_progress);

        ((TextView) findViewById(R.id.files_button)).setText(Strings.get("files.open"));
        ((TextView) findViewById(R.id.keyboard_button)).setText(Strings.get("keyboard"));
        ((TextView) findViewById(R.id.end_button)).setText(Strings.get("end"));
        waiting.setText(Strings.get("waiting"));
        status.setText(Strings.get("waiting"));

        keys = findViewById(R.id.keys);

        surface.setPointerListener(this::onPointer);
        findViewById(R.id.end_button).setOnClickListener(view -> closePage(true));
        findViewById(R.id.keyboard_button).setOnClickListener(view -> showKeyboard());
        findViewById(R.id.files_button).setOnClickListener(view -> showFiles());
        wireKeyboard();

        // The listeners are registered before start runs on the IO thread, so no early callback is
        // missed.
        session = new ViewerSession(this);
        FileAgent.current().addListener(this);
        Async.io(this::start);
    }

    private void start() {
        try {
            session.start(server, token);
        } catch (ApiException exc) {
            // The code is read here, on the IO thread, before the UI work is posted to the main
            // thread.
            String code = exc.errorCode();
            Async.main(() -> {
                Toast.makeText(SessionActivity.this, Strings.error(code), Toast.LENGTH_LONG).show();
                closePage(false);
            });
            return;
        }
        // File transfer is acquired only once the session has started.
        try {
            FileAgent.current().acquire(server, token);
            // Locks together with closePage so exactly one side releases the lease, whichever
            // finishes first.
            synchronized (this) {
                if (closing) {
                    // The teardown won the race; give the lease back.
                    FileAgent.current().release();
                } else {
                    fileLease = true;
                }
            }
        } catch (ApiException ignored) {
            // File transfer is optional; the session goes on without it.
        }
    }

    // --- Right click from a mouse ---

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // A mouse's BACK key is turned into a right click at the pointer.
        // Only mice get this treatment, so a phone's own BACK-to-exit survives.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.isFromSource(InputDevice.SOURCE_MOUSE)) {
            // Both key edges are consumed, but only the release clicks, giving one right click per
            // press.
            if (event.getAction() == KeyEvent.ACTION_UP) surface.rightClickAtPointer();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public void onBackPressed() { closePage(true); }

    @Override protected void onDestroy() {
        FileAgent.current().removeListener(this);
        if (session != null) {
            // This is a no-op when an earlier exit already closed the page.
            closePage(true);
            surface.release();
        }
        super.onDestroy();
    }

    /** Single teardown point, reachable from the button, BACK and errors alike. */
    private void closePage(boolean notifyDesktop) {
        boolean release;
        synchronized (this) {
            // Later calls return here, so the session is closed and the lease released at most
            // once.
            if (closing) return;
            closing = true;
            release = fileLease;
            fileLease = false;
        }
        surface.setFrame(null);
        ViewerSession toClose = session;
        // The lease is released before the session closes, both off the main thread. The session
        // is captured in a local for that thread.
        Async.io(() -> {
            if (release) FileAgent.current().release();
            toClose.close(notifyDesktop);
        });
        // The page may already be finishing, for example when reached from onDestroy.
        if (!isFinishing()) finish();
    }

    // --- ViewerSession.Listener ---

    @Override public void onFrame(byte[] jpeg) {
        Async.main(() -> {
            // Frames that arrive after teardown must not refill the cleared surface.
            if (closing) return;
            surface.setFrame(jpeg);
            waiting.setVisibility(View.GONE);
            // The first frame flips the status from "waiting" to "connected";
            // any other status is left as it is.
            if (Strings.get("waiting").contentEquals(status.getText())) {
                status.setText(Strings.get("connected"));
            }
        });
    }

    @Override public void onEnded() {
        Async.main(() -> closePage(false));
    }

    @Override public void onControlAllowed(boolean allowed) {
        Async.main(() -> status.setText(Strings.get(allowed ? "connected" : "controlOff")));
    }

    @Override public void onProgress(String what) {
        // Null or empty text hides the progress label.
        filesProgress.setText(what == null ? "" : what);
        filesProgress.setVisibility(what == null || what.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void onPointer(String kind, double x, double y, int button, int delta) {
        switch (kind) {
            case "tap":
                session.send("down", x, y, 0, 0, 0, "");
                session.send("up", x, y, 0, 0, 0, "");
                break;
            case "double":
                // A double tap is sent as two full primary clicks at the same point.
                for (int i = 0; i < 2; i++) {
                    session.send("down", x, y, 0, 0, 0, "");
                    session.send("up", x, y, 0, 0, 0, "");
                }
                break;
            case "right":
                session.send("down", x, y, 1, 0, 0, "");
                session.send("up", x, y, 1, 0, 0, "");
                break;
            case "up":
            case "down":
                session.send(kind, x, y, button, 0, 0, "");
                break;
            case "move":
                session.send("move", x, y, 0, 0, 0, "");
                break;
            case "wheel":
                session.send("wheel", x, y, 0, delta, 0, "");
                break;
        }
    }

    // --- On-screen keyboard ---

    private void showKeyboard() {
        keys.setFocusable(true);
        keys.setFocusableInTouchMode(true);
        keys.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(keys, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Wires the return key and the diff-based streaming of whatever a soft
     * keyboard types. Input is synthesized, so typing lands wherever the
     * remote cursor already sits.
     */
    private void wireKeyboard() {
        // Diff whatever lands in the field and ship just the change.
        keys.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { onKeysChanged(s.toString()); }
        });
        // The "done" key of a soft keyboard. Not all keyboards emit a KeyEvent
        // for it, so accept the editor action too.
        keys.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN)) {
                sendKey(0x0D);  // Return
                return true;
            }
            return false;
        });
        keys.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            // Backspace in an empty field still has to reach the remote side.
            if (keyCode == KeyEvent.KEYCODE_DEL && keys.getText().length() == 0) {
                sendKey(0x08);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                sendKey(0x0D);
                return true;
            }
            return false;
        });
    }

    private void onKeysChanged(String current) {
        // typed "hel" to "hello" sends "lo". typed "hello" to "he" sends 3 Backspaces. typed "cat"
        // to "car" matches neither prefix: 3 Backspaces erase "cat", then "car" is sent.
        if (current.startsWith(typed)) {
            sendText(current.substring(typed.length()));
        } else if (typed.startsWith(current)) {
            // Deleted characters are sent as Backspace keys.
            for (int i = 0; i < typed.length() - current.length(); i++) sendKey(0x08);
        } else {
            // Completely different (a suggestion replaced the buffer): erase it all, then resend.
            for (int i = 0; i < typed.length(); i++) sendKey(0x08);
            sendText(current);
        }
        typed = current;
    }

    /** Sends text as `text` events of up to four characters each. */
    private void sendText(String chunk) {
        // "abcdefghij" is sent as "abcd", "efgh", "ij".
        for (int i = 0; i < chunk.length(); i += 4) {
            session.send("text", 0, 0, 0, 0, 0,
                    chunk.substring(i, Math.min(chunk.length(), i + 4)));
        }
    }

    private void sendKey(int virtualKey) {
        // Every key is a full press: keydown followed by keyup.
        session.send("keydown", 0, 0, 0, 0, virtualKey, "");
        session.send("keyup", 0, 0, 0, 0, virtualKey, "");
    }

    // --- Files ---

    private void showFiles() {
        FileAgent agent = FileAgent.current();
        if (!agent.isReady()) {
            new AlertDialog.Builder(this)
                    .setTitle(Strings.get("files.open"))
                    .setMessage(Strings.get("files.needSession"))
                    .setPositiveButton(Strings.get("files.close"), null)
                    .show();
            return;
        }
        String[] items = {
                Strings.get("files.send"), Strings.get("files.receive"),
                Strings.get("files.pause"), Strings.get("files.resume"),
                Strings.get("files.cancel"),
        };
        new AlertDialog.Builder(this)
                .setTitle(Strings.get("files.open"))
                .setItems(items, (dialog, which) -> {
                    switch (which) {
                        // Only sending runs on the IO thread; the other actions are called
                        // directly.
                        case 0: Async.io(agent::sendPicked); break;
                        case 1: agent.requestIncoming(); break;
                        case 2: agent.pause(); break;
                        case 3: agent.resume(); break;
                        // Index 4 (cancel) lands here.
                        default: agent.cancel(); break;
                    }
                })
                .setNegativeButton(Strings.get("files.close"), null)
                .show();
    }
}
