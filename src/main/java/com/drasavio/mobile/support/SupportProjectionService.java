package com.drasavio.mobile.support;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.drasavio.mobile.R;
import com.drasavio.mobile.core.Device;
import com.drasavio.mobile.core.Strings;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The foreground media-projection service of support: mirrors the screen into an
 * {@link ImageReader} and turns it into JPEG frames at a modest size and rate, for the session
 * that {@link BoardSupportHost} hosts.
 */
public final class SupportProjectionService extends Service {

    /** Where frames go while a session is hosted. */
    interface FrameSink {
        void onFrame(byte[] jpeg);
    }

    private static final String CHANNEL = "support";
    private static final String EXTRA_CONSENT = "consent";
    private static final int NOTIFICATION = 1;
    /** The longer side of a frame, in pixels, and the time between frames. */
    private static final int MAX_SIDE = 960;
    private static final long FRAME_MILLIS = 250;
    private static final int JPEG_QUALITY = 60;

    private static volatile SupportProjectionService running;
    private static volatile FrameSink sink;
    /** Sends frames, the newest picture waiting out the gap since the last one. */
    private static final ScheduledExecutorService FRAMES = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "drasavio-frames");
        thread.setDaemon(true);
        return thread;
    });

    /** The newest picture of the screen, when the last frame went, and whether the next is due. */
    private static Bitmap latest;
    private static long lastFrame;
    private static boolean due;

    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private HandlerThread thread;

    public static boolean isRunning() {
        return running != null;
    }

    /** Starts capturing with the person's consent (the capture screen's result). */
    static void start(Context context, Intent consent) {
        context.startForegroundService(new Intent(context, SupportProjectionService.class)
                .putExtra(EXTRA_CONSENT, consent));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, SupportProjectionService.class));
    }

    /** A new session has had no frame yet: it gets the newest picture at once, so a still screen shows. */
    static synchronized void setSink(FrameSink value) {
        sink = value;
        lastFrame = 0;
        if (value != null) FRAMES.execute(SupportProjectionService::send);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL,
                Strings.get("support.notification"), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(Strings.get("support.notification"))
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION, notification);
        }
        Intent consent = intent == null ? null : intent.getParcelableExtra(EXTRA_CONSENT);
        MediaProjectionManager projections = getSystemService(MediaProjectionManager.class);
        projection = consent == null ? null : projections.getMediaProjection(Activity.RESULT_OK, consent);
        if (projection == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        capture();
        running = this;
        return START_NOT_STICKY;
    }

    private void capture() {
        thread = new HandlerThread("drasavio-capture");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stopSelf();
            }
        }, handler);
        DisplayMetrics screen = Device.realMetrics(this);
        float scale = Math.min(1f, MAX_SIDE / (float) Math.max(screen.widthPixels, screen.heightPixels));
        int width = Math.round(screen.widthPixels * scale);
        int height = Math.round(screen.heightPixels * scale);
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::onImage, handler);
        display = projection.createVirtualDisplay("drasavio-support", width, height, screen.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
    }

    private void onImage(ImageReader source) {
        try (Image image = source.acquireLatestImage()) {
            if (image == null) return;
            // Rows may be padded past the picture's width; the padding is cut off.
            Image.Plane plane = image.getPlanes()[0];
            Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(),
                    image.getHeight(), Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(plane.getBuffer());
            deliver(Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight()));
        }
    }

    /**
     * The image path: keeps the newest picture of the screen and, while a session is hosted, sends
     * it as a JPEG frame, at most one per {@link #FRAME_MILLIS}; within that gap the newest goes
     * once the gap has passed.
     */
    static synchronized void deliver(Bitmap picture) {
        latest = picture;
        if (due || sink == null) return;
        due = true;
        FRAMES.schedule(() -> {
            synchronized (SupportProjectionService.class) {
                due = false;
            }
            send();
        }, Math.max(0, lastFrame + FRAME_MILLIS - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
    }

    /** Sends the newest picture to the sink, if both are there. */
    private static void send() {
        Bitmap picture;
        FrameSink target;
        synchronized (SupportProjectionService.class) {
            picture = latest;
            target = sink;
            if (picture == null || target == null) return;
            lastFrame = SystemClock.uptimeMillis();
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
        target.onFrame(jpeg.toByteArray());
    }

    @Override
    public void onDestroy() {
        running = null;
        // The kept picture is no longer the screen once capture stops.
        synchronized (SupportProjectionService.class) {
            latest = null;
        }
        if (display != null) display.release();
        if (reader != null) reader.close();
        if (projection != null) projection.stop();
        if (thread != null) thread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
