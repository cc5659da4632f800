package com.drasavio.mobile.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.drasavio.mobile.core.Device;

/**
 * Draws the host's screen and watches the person's fingers.
 *
 * <p>Drawing is <b>double-buffered and decoded off the UI thread</b>: encoded
 * frame bytes are handed over, a background thread decodes them into reusable
 * bitmaps, and only then is the view invalidated. The UI thread never does
 * image work.
 */
public final class RemoteSurfaceView extends View implements ScaleGestureDetector.OnScaleGestureListener {

    /** What the owner receives, already normalised to 0..1 of the frame. */
    public interface PointerListener {
        void onPointer(String kind, double x, double y, int button, int delta);
    }

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final GestureDetector gestures;
    private final ScaleGestureDetector scale;
    /**
     * Display priority keeps decoding close to frame rate without running on the UI thread.
     */
    private final HandlerThread decoderThread = new HandlerThread("drasavio-frames", Process.THREAD_PRIORITY_DISPLAY);
    private final Handler decoder;
    private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    private PointerListener listener;

    /** Mutated and only ever touched from the main thread. */
    private Bitmap bitmap;
    /** The frame before the current one: reused as the next decode buffer. */
    private Bitmap retired;
    /** Set on the main thread, taken by the decoder thread as its next buffer. */
    private volatile Bitmap reusable;
    private volatile boolean decoding;
    private final RectF fit = new RectF();
    private float userScale = 1f;

    /** True while the drag is real: suppresses the tap that would follow it. */
    private boolean dragging;
    private boolean suppressTap;
    private int mouseButton;
    private float pointerX = -1f;
    private float pointerY = -1f;

    // Pinch and two-finger scroll state.
    private boolean zooming;
    private boolean hasScroll;
    private float lastScrollY;
    private float downX;
    private float downY;
    private static final float SCROLL_STEP_PX = 28f;

    private final class Listener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true keeps the detector receiving the rest of the gesture, which taps and long
         * presses depend on.
         */
        @Override public boolean onDown(MotionEvent event) { return true; }

        @Override public boolean onSingleTapConfirmed(MotionEvent event) {
            if (!suppressTap && !dragging) emit("tap", event.getX(), event.getY(), 0, 0);
            return true;
        }

        @Override public boolean onDoubleTap(MotionEvent event) {
            suppressTap = true;
            emit("double", event.getX(), event.getY(), 0, 0);
            return true;
        }

        @Override public void onLongPress(MotionEvent event) {
            suppressTap = true;
            dragging = false;
            emit("right", event.getX(), event.getY(), 0, 0);
        }
    }

    public RemoteSurfaceView(Context context) { this(context, null); }

    public RemoteSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new Listener());
        scale = new ScaleGestureDetector(context, this);
        decoderThread.start();
        decoder = new Handler(decoderThread.getLooper());
        // Decoded bitmaps must be mutable so they can later be passed back as inBitmap.
        decodeOptions.inMutable = true;
        // Low-end devices decode at half the colour depth to save memory.
        decodeOptions.inPreferredConfig = Device.isLowEnd(context)
                ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        setBackgroundColor(0xFF10241C);
    }

    public void setPointerListener(PointerListener value) { listener = value; }

    /**
     * Decodes a frame off the UI thread. Frames arriving while a decode is
     * already in flight are dropped, which keeps the backlog and memory
     * bounded. Null or too-short data clears the picture.
     */
    public void setFrame(byte[] jpeg) {
        // Dropping all three references releases every buffer; the next frame then decodes into a
        // fresh bitmap.
        if (jpeg == null || jpeg.length < 4) {
            bitmap = null;
            retired = null;
            reusable = null;
            invalidate();
            return;
        }
        // At most one decode is queued at a time.
        if (decoding || !decoderThread.isAlive()) return;
        decoding = true;
        decoder.post(() -> {
            Bitmap decoded = decode(jpeg);
            post(() -> {
                decoding = false;
                // A failed decode keeps the current picture. The spare that decode() took is not
                // returned, so the next decode allocates.
                if (decoded == null) return;
                // Last-but-one buffer goes back to the decoder; the previous
                // current frame becomes the retired one.
                Bitmap spare = retired;
                retired = bitmap;
                bitmap = decoded;
                reusable = spare;
                invalidate();
            });
        });
    }

    /** Decoder thread: decodes a frame, never touches views. */
    private Bitmap decode(byte[] jpeg) {
        // Take-and-clear so one buffer is never handed to two decodes.
        Bitmap spare = reusable;
        reusable = null;
        decodeOptions.inBitmap = spare;  // decode in place, no per-frame alloc
        try {
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, decodeOptions);
        } catch (IllegalArgumentException e) {
            // The spare did not fit this frame; decode fresh rather than drop
            // the picture.
            decodeOptions.inBitmap = null;
            try {
                return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, decodeOptions);
            } catch (RuntimeException ignored) {
                return null;
            }
        } catch (RuntimeException | OutOfMemoryError ignored) {
            // A corrupt frame is skipped, never fatal.
            return null;
        } finally {
            // The options never keep a spare between frames.
            decodeOptions.inBitmap = null;
        }
    }

    /** Stops the decoder thread; call from the host's onDestroy. */
    public void release() {
        decoderThread.quitSafely();
        // Runs after the quit, so the buffers are dropped and any later frame is ignored because
        // the thread is no longer alive.
        setFrame(null);
    }

    /**
     * Sends a right click at the last known mouse pointer position.
     * Returns false if no pointer position is known yet.
     */
    public boolean rightClickAtPointer() {
        // A negative coordinate is the "no position yet" marker set at construction.
        if (pointerX < 0 || pointerY < 0) return false;
        emit("down", pointerX, pointerY, 1, 0);
        emit("up", pointerX, pointerY, 1, 0);
        return true;
    }

    private static boolean isMouse(MotionEvent event) {
        return event.isFromSource(InputDevice.SOURCE_MOUSE)
                || event.isFromSource(InputDevice.SOURCE_TOUCHPAD);
    }

    /**
     * Hover and wheel events from a pointer device: hovering moves the remote
     * pointer, the wheel scrolls.
     */
    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        if (!event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) {
            return super.onGenericMotionEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_HOVER_ENTER:
                pointerX = event.getX();
                pointerY = event.getY();
                emit("move", pointerX, pointerY, 0, 0);
                return true;
            case MotionEvent.ACTION_SCROLL: {
                float scroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                if (scroll != 0) {
                    // Clamp to whole detents and send in 120ths of a detent.
                    int detents = Math.max(-8, Math.min(8, Math.round(scroll)));
                    if (detents == 0) detents = scroll > 0 ? 1 : -1;
                    emit("wheel", event.getX(), event.getY(), 0, detents * 120);
                }
                return true;
            }
            // Button edges are handled through the touch events; swallow them here.
            case MotionEvent.ACTION_BUTTON_PRESS:
            case MotionEvent.ACTION_BUTTON_RELEASE:
                return true;
            default:
                return super.onGenericMotionEvent(event);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (isMouse(event)) {
            pointerX = event.getX();
            pointerY = event.getY();
            if (action == MotionEvent.ACTION_DOWN) {
                // 1 means the secondary button and 0 the primary. It is kept so the matching "up"
                // reports the same button.
                mouseButton = (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0 ? 1 : 0;
                emit("down", pointerX, pointerY, mouseButton, 0);
            } else if (action == MotionEvent.ACTION_MOVE) {
                emit("move", pointerX, pointerY, 0, 0);
            } else if (action == MotionEvent.ACTION_UP) {
                emit("up", pointerX, pointerY, mouseButton, 0);
            }
            return true;
        }
        scale.onTouchEvent(event);
        // The tap/long-press detector sees every event: a second finger cancels its pending tap
        // and long press, so two-finger scrolls and pinches never register as clicks.
        gestures.onTouchEvent(event);
        if (event.getPointerCount() == 1) {
            if (action == MotionEvent.ACTION_DOWN) {
                dragging = false;
                suppressTap = false;
                hasScroll = false;
                downX = event.getX();
                downY = event.getY();
            } else if (action == MotionEvent.ACTION_MOVE && !zooming) {
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // Past a small slop a press becomes a drag, not a tap.
                if (dragging || dx * dx + dy * dy >= 18f * 18f) {
                    dragging = true;
                    suppressTap = true;
                    emit("move", event.getX(), event.getY(), 0, 0);
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE && !zooming) {
            // The scroll follows the midpoint of the first two fingers.
            float y = (event.getY(0) + event.getY(1)) / 2f;
            if (!hasScroll) {
                hasScroll = true;
                lastScrollY = y;
            } else {
                float delta = y - lastScrollY;
                if (Math.abs(delta) >= SCROLL_STEP_PX) {
                    // A 60px upward move gives delta -60, which is 60/28 ≈ 2.14, so 2 detents and
                    // 240 are sent. lastScrollY only moves when a step is sent, so smaller
                    // movements accumulate.
                    int detents = Math.max(-8, Math.min(8, Math.round(-delta / SCROLL_STEP_PX)));
                    if (detents != 0) {
                        emit("wheel", event.getX(), event.getY(), 0, detents * 120);
                    }
                    lastScrollY = y;
                }
            }
        }
        // Scroll and zoom state must not leak into the next gesture.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            hasScroll = false;
            zooming = false;
        }
        return true;
    }

    @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
        zooming = true;
        suppressTap = true;
        return true;
    }

    @Override public boolean onScale(ScaleGestureDetector detector) {
        // Ignore tiny span changes so two still fingers do not count as a zoom.
        if (Math.abs(detector.getScaleFactor() - 1f) > 0.02f) {
            zooming = true;
            suppressTap = true;
            // Zoom stays between 1x (the fitted picture) and 4x.
            userScale = Math.max(1f, Math.min(4f, userScale * detector.getScaleFactor()));
            invalidate();
        }
        return true;
    }

    @Override public void onScaleEnd(ScaleGestureDetector detector) { zooming = false; }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap frame = bitmap;
        // Zero view or bitmap size would make computeFit divide by zero.
        if (frame == null || frame.isRecycled() || getWidth() == 0 || getHeight() == 0) return;
        computeFit(frame);
        if (userScale != 1f) {
            canvas.save();
            // Zooming about the view centre is what emit() inverts.
            canvas.scale(userScale, userScale, getWidth() / 2f, getHeight() / 2f);
            canvas.drawBitmap(frame, null, fit, paint);
            canvas.restore();
        } else {
            canvas.drawBitmap(frame, null, fit, paint);
        }
    }

    /** Maps a view-space point to the host desktop's 0..1 and sends it. */
    private void emit(String kind, float px, float py, int button, int delta) {
        Bitmap frame = bitmap;
        if (listener == null || frame == null || frame.isRecycled()
                || getWidth() == 0 || getHeight() == 0) return;
        computeFit(frame);
        // Invert any zoom first so coordinates stay right while magnified.
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // In a view 1000px wide (cx 500) at userScale 2, a touch at 700 maps to 600 in the
        // unzoomed picture.
        float fx = cx + (px - cx) / userScale;
        float fy = cy + (py - cy) / userScale;
        // With fit.left 0 and width 1000, fx 600 becomes 0.6.
        double x = (fx - fit.left) / fit.width();
        double y = (fy - fit.top) / fit.height();
        if (x < 0 || x > 1 || y < 0 || y > 1) return;  // in the letterbox bars
        listener.onPointer(kind, x, y, button, delta);
    }

    /**
     * Aspect-preserving fit, centred in the view. The picture is never
     * stretched, so pointer mapping stays exact.
     */
    private void computeFit(Bitmap frame) {
        // A 1920x1080 frame in a 1080x1920 view scales by min(0.5625, 1.78) = 0.5625. That gives
        // 1080x607.5 with top = 656.25.
        float scaleFactor = Math.min(getWidth() / (float) frame.getWidth(),
                getHeight() / (float) frame.getHeight());
        float w = frame.getWidth() * scaleFactor;
        float h = frame.getHeight() * scaleFactor;
        float left = (getWidth() - w) / 2f;
        float top = (getHeight() - h) / 2f;
        fit.set(left, top, left + w, top + h);
    }
}
