/*
 * Records the screen and microphone to an MP4 file as a foreground service driven by intent
 * actions. A start intent carrying a projection result yields a MediaProjection; prepareRecord
 * sizes the video, configures a MediaRecorder and feeds it through a virtual display, while
 * startTimer's thread advances elapsedTime and refreshes the notification each second. Pause and
 * resume arrive as start commands or as broadcasts from the notification button, which the inner
 * receiver handles while swapping the button between pause and resume. stopRecording finalizes the
 * file, has the media scanner index it, optionally opens it, releases the recorder, display and
 * projection, and stops the service. A static lock keeps starting and stopping apart.
 */
package com.mellevex.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.mellevex.controlcenter.R;
import com.mellevex.controlcenter.ScreenRecorderSettingActivity;
import com.mellevex.controlcenter.TransparentScreenRecordActivity;

import app.prironix.util.AppUtils;
import app.prironix.util.PrefUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ScreenRecorderService extends Service {
    /**
     * Static, so it is shared by every instance of the service; startRecording and stopRecording
     * both hold it.
     */
    private static final Object lock = new Object();
    /**
     * Set to null by stopRecording after it cancels notification 1231.
     */
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Set only by a start command whose action is the stop action; when true, stopRecording
     * launches a viewer for the saved file.
     */
    public boolean openOnStop;
    /**
     * Refers to this object from onCreate until onDestroy; the projection callback compares
     * against it so that stops reported after destruction are ignored.
     */
    private ScreenRecorderService instance;
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private String outputPath;
    /**
     * Milliseconds of unpaused recording, advanced in 1000 ms steps by the timer thread and shown
     * as HH:mm:ss in the notification.
     */
    private long elapsedTime = 0l;
    /**
     * Set only after prepareRecord returns, so a stop reported while recording is being prepared
     * is ignored by the callback.
     */
    private boolean projectionActive;
    private NotificationActionReceiver receiver;
    /**
     * Fires when the capture is ended from outside; the recording is then stopped and saved, and
     * it is opened only if openOnStop was already set.
     */
    private MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            super.onStop();
            if (instance != null && instance == ScreenRecorderService.this && projectionActive) {
                Log.d("thanh", "mCallback stop");
                stopRecording();
            }
        }
    };
    /**
     * Needs API 26, which callers check first. Creating a channel with an id that already exists
     * updates it rather than adding a second one, so this can run on every notification refresh.
     */
    public static String createNotificationChannel(Context context) {
        NotificationChannel chan = new NotificationChannel("screen_recording", "Screen Recorder Service", NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = context.getSystemService(NotificationManager.class);
        service.createNotificationChannel(chan);
        return "screen_recording";
    }

    private RemoteViews notificationViews;
    /**
     * whether the recorder is running and not paused
     */
    private boolean recording = false;

    /**
     * Start-only service: returning null refuses binding.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.applyLanguage(ScreenRecorderService.this);

        instance = this;
        projectionManager = (MediaProjectionManager) getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The service enters the foreground at once, before any start command is handled.
        showNotification(getResources().getText(R.string.txt_screen_recording_notification_title), true);

        // The receiver handles the pause and resume broadcasts sent by the notification button;
        // from API 33 registration must state whether the receiver is exported, and
        // RECEIVER_NOT_EXPORTED is chosen.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.serenegiant.service.ScreenRecorderService.ACTION_RESUME");
        filter.addAction("com.serenegiant.service.ScreenRecorderService.ACTION_PAUSE");
        receiver = new NotificationActionReceiver(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A recorder still running is stopped and saved.
        if (mediaRecorder != null) stopRecording();
        unregisterReceiver(receiver);
        instance = null;
        if (mediaProjection != null && projectionCallback != null)
            mediaProjection.unregisterCallback(projectionCallback);
        // Clearing the recorder also ends the timer thread, whose loop runs only while
        // mediaRecorder is non-null.
        mediaRecorder = null;
        mediaProjection = null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        AppUtils.applyLanguage(ScreenRecorderService.this);
        CharSequence title = getResources().getText(R.string.txt_screen_recording_notification_title);
        // Each start command re-posts the notification with the current timer value, and the
        // button again shows the pause action.
        showNotification(title, true);

        // A null intent, or one with no action, counts as an empty action and falls through to the
        // stop branch below.
        final String action = (intent != null) ? intent.getAction() : "";
        if ("com.serenegiant.service.ScreenRecorderService.ACTION_START".equals(action)) {
            // Only the start that makes the recorder starts its timer.
            boolean idle = mediaRecorder == null;
            startRecording(intent);
            if (idle) startTimer();
            return START_STICKY;
        } else if (!TextUtils.isEmpty(action)
                && !"com.serenegiant.service.ScreenRecorderService.ACTION_STOP".equals(action)) {
            if ("com.serenegiant.service.ScreenRecorderService.ACTION_QUERY_STATUS".equals(action)) {
                if (isRecording() || mediaRecorder != null) {
                    return START_STICKY;
                } else {
                    // Here the service ends and returns START_NOT_STICKY. A paused recorder keeps
                    // it running.
                    stopSelf();
                }
            } else if ("com.serenegiant.service.ScreenRecorderService.ACTION_PAUSE".equals(action)) {
                pauseRecord();
                return START_STICKY;
            } else if ("com.serenegiant.service.ScreenRecorderService.ACTION_RESUME".equals(action)) {
                resumeRecord();
                return START_STICKY;
            } else {
                // Unrecognized non-empty actions are ignored and keep the service sticky.
                return START_STICKY;
            }
        } else {
            // 終了要求
            if ("com.serenegiant.service.ScreenRecorderService.ACTION_STOP".equals(action)) {
                // A stop reached through an empty or null action ends the recording without
                // opening the video.
                openOnStop = true;
            }
            stopRecording();
        }
        return START_NOT_STICKY;
    }

    /**
     * MediaRecorder.pause needs API 24; below that nothing happens and recording stays true, so
     * the timer keeps counting.
     */
    private void pauseRecord() {
        try {
            if (mediaRecorder != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mediaRecorder.pause();
                    recording = false;
                }
            }
        } catch (Exception e) {
            Log.d("thanh", "pauseScreenRecord exception");
            // A failed pause ends the session and saves whatever was recorded.
            stopRecording();
        }
    }

    /**
     * Expects a projection that already has projectionCallback registered; any failure ends the
     * whole session through stopRecording.
     */
    private void prepareRecord(MediaProjection mediaProjection) {
        try {
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            int videoWidth;
            int videoHeight;
            // The configured resolution (default 1080) is scaled to the screen's aspect ratio: a
            // 1080x2400 portrait screen with setting 720 gives 720 * 2400 / 1080 = 1600, so
            // 720x1600; landscape applies the same rule to the height.
            if (screenWidth > screenHeight) {
                // in landscape the configured resolution is the height
                videoHeight = PrefUtil.getInt(PrefUtil.KEY_RESOLUTION, 1080, this);
                videoWidth = screenWidth * videoHeight / metrics.heightPixels;
                if (videoHeight > videoWidth) {
                    videoWidth = metrics.widthPixels;
                    videoHeight = metrics.heightPixels;
                }
            } else {
                videoWidth = PrefUtil.getInt(PrefUtil.KEY_RESOLUTION, 1080, this);
                videoHeight = screenHeight * videoWidth / metrics.widthPixels;
                if (videoHeight < videoWidth) {
                    videoWidth = metrics.widthPixels;
                    videoHeight = metrics.heightPixels;
                }
            }
            // Odd sizes are rounded up to even, as H.264 encoders usually require, so 1081 becomes
            // 1082.
            int width = videoWidth % 2 != 0 ? videoWidth + 1 : videoWidth;
            int height = videoHeight % 2 != 0 ? videoHeight + 1 : videoHeight;

            // If the configured folder can't be created or written, the public Movies directory is
            // used; a failure there surfaces at prepare and ends the session.
            File captureDir = new File(Environment.getExternalStorageDirectory(), ScreenRecorderSettingActivity.folderName);
            if (!captureDir.exists()) captureDir.mkdirs();
            if (!captureDir.canWrite())
                captureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            // The name embeds the start time in epoch milliseconds, so two recordings collide only
            // if they start in the same millisecond.
            outputPath = new File(captureDir, "video_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
            mediaRecorder = new MediaRecorder();
            // MediaRecorder requires this order: sources, then output format, then file, size and
            // encoders, then prepare; a different order throws IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.setVideoSize(width, height);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioEncodingBitRate(128000);
            mediaRecorder.setAudioSamplingRate(44100);
            // Bit rate is pixel count times the per-pixel setting (default 8): 1080x2400 gives
            // 2,592,000 * 8 = 20,736,000 bit/s.
            mediaRecorder.setVideoEncodingBitRate(width * height * PrefUtil.getInt(PrefUtil.KEY_BIT_RATE, 8, this));
            mediaRecorder.setVideoFrameRate(PrefUtil.getInt(PrefUtil.KEY_FRAME_RATE, 25, this));
            mediaRecorder.prepare();

            // The recorder's input surface is valid only after prepare, so the mirroring display
            // is created here, between prepare and start.
            virtualDisplay = mediaProjection.createVirtualDisplay("MainActivity",
                    width,
                    height,
                    metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mediaRecorder.getSurface(), null, null);
            mediaRecorder.start();
            recording = true;
        } catch (Exception ex) {
            Log.d("thanh", "prepareRecord :" + ex.toString());
            ex.printStackTrace();
            // Nothing was recorded, so no file is announced.
            outputPath = null;
            stopRecording();
        }
    }

    /**
     * The callback is unregistered before the projection is stopped, so stopping it here does not
     * re-enter stopRecording through onStop.
     */
    private void releaseResources() {
        try {
            recording = false;
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } catch (Exception ex) {
        }
        if (mediaProjection != null && projectionCallback != null)
            mediaProjection.unregisterCallback(projectionCallback);
        if (virtualDisplay != null) virtualDisplay.release();
        if (mediaProjection != null) mediaProjection.stop();
    }

    /**
     * Mirrors pauseRecord: below API 24 nothing happens, and a failure stops and saves the
     * session.
     */
    private void resumeRecord() {
        try {
            if (mediaRecorder != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mediaRecorder.resume();
                    recording = true;
                }
            }
        } catch (Exception ex) {
            stopRecording();
            Log.d("thanh", "resumeScreenRecord exception");
        }
    }

    /**
     * Only the first start builds a recorder; later start commands while one exists do nothing.
     * The projection comes from the result-code extra (default 0) together with the intent's own
     * data.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startRecording(final Intent intent) {
        synchronized (lock) {
            try {
                if (mediaRecorder == null) {
                    final int resultCode = intent.getIntExtra("com.serenegiant.service.ScreenRecorderService.EXTRA_RESULT_CODE", 0);
                    mediaProjection = projectionManager.getMediaProjection(
                            resultCode, intent);
                    if (mediaProjection != null) {
                        // From Android 14 a callback must be registered before the virtual display
                        // is made; it also hears the system stop the capture.
                        mediaProjection.registerCallback(projectionCallback, null);
                        prepareRecord(mediaProjection);
                        projectionActive = true;
                    }
                }
            } catch (final Throwable e) {
                stopForeground(true /* removeNotification */);
                stopSelf();
            }
        }
    }

    /**
     * Shares the file through this app's FileProvider authority (package name plus ".provider")
     * with read permission so an external viewer can play it; if no viewer opens it, the failure
     * is ignored.
     */
    private void openVideo(String video) {
        try {
            File moviePath = new File(video);
            Uri movieUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", moviePath);
            Intent movieIntent = new Intent(Intent.ACTION_VIEW, movieUri);
            movieIntent.setDataAndType(movieUri, "video/mp4");
            movieIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(movieIntent);
        } catch (Exception ex) {
        }
    }

    /**
     * Runs even when no recorder exists: then no file is announced, but resources are still
     * released and the service stops. If MediaRecorder.stop throws, the error is logged and the
     * path is still scanned and shown.
     */
    private void stopRecording() {
        synchronized (lock) {
            String path = null;
            if (mediaRecorder != null) {
                path = outputPath;
                try {
                    mediaRecorder.stop();
                } catch (Exception ex) {
                    Log.d("thanh", "stopScreenRecord ex:" + ex.toString());
                }
            }
            if (path != null) {
                // 動画は正常終了した時はメディアストアに登録する
                final Uri uri = Uri.fromFile(new File(path));
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                Toast.makeText(this, "Screen Recorder is saved : " + path, Toast.LENGTH_SHORT).show();
                if (openOnStop) openVideo(path);
            }
            releaseResources();
        }
        // Outside the lock: the notification and the service itself are removed whatever state the
        // recorder was in.
        stopForeground(true /* removeNotification */);
        if (notificationManager != null) {
            notificationManager.cancel(1231);
            notificationManager = null;
        }
        stopSelf();
    }

    /**
     * Checks once a second on a plain thread while a recorder exists, and ends once stopRecording
     * or onDestroy clears mediaRecorder.
     */
    private void startTimer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (mediaRecorder != null) {
                        try {
                            Thread.sleep(1000);
                            if (mediaRecorder == null)
                                return;
                            else {
                                // Paused time is not counted.
                                if (recording) {
                                    elapsedTime = elapsedTime + 1000;
                                    // Each tick rebuilds the notification, which brings back the
                                    // pause button; ticks happen only while recording is true, so
                                    // a paused notification keeps the layout the receiver set.
                                    CharSequence title = getResources().getText(R.string.txt_screen_recording_notification_title);
                                    showNotification(title, false);
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    private boolean isRecording() {
        return recording;
    }

    /**
     * Rebuilds the whole custom view and posts it again as foreground notification 1231.
     */
    public void showNotification(CharSequence text, boolean addHelp) {
        String CHANNEL_ID = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CHANNEL_ID = createNotificationChannel(this);
        }
        notificationViews = new RemoteViews(this.getPackageName(), R.layout.noti_screen_recording_layout);
        Intent intentCancel = new Intent(this, TransparentScreenRecordActivity.class);
        // Stop goes through an activity, not straight to the service, and carries the stop action
        // in an extra named "action".
        intentCancel.putExtra("action", "com.serenegiant.service.ScreenRecorderService.ACTION_STOP");
        PendingIntent resultPendingIntentCancel = PendingIntent.getActivity(this,
                0, intentCancel, PendingIntent.FLAG_IMMUTABLE);

        Intent pauseIntent = new Intent();
        pauseIntent.setPackage(getPackageName());
        pauseIntent.setAction("com.serenegiant.service.ScreenRecorderService.ACTION_PAUSE");
        notificationViews.setTextViewText(R.id.txtStatus, text);

        // elapsedTime is formatted as a UTC clock time, so 3,725,000 ms shows as 01:02:05; after
        // 24 hours the hours wrap back to 00.
        Date date = new Date(elapsedTime);
        DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateFormatted = formatter.format(date);
        notificationViews.setTextViewText(R.id.time, dateFormatted);
        // The broadcast is limited to this package, so it reaches the receiver registered in
        // onCreate.
        PendingIntent pause = PendingIntent.getBroadcast(this, 0, pauseIntent, PendingIntent.FLAG_IMMUTABLE);
        notificationViews.setTextViewText(R.id.txtPlay, getResources().getText(R.string.txt_screen_recording_notification_action_pause));
        notificationViews.setTextViewText(R.id.txtStop, getResources().getText(R.string.txt_stop));
        notificationViews.setOnClickPendingIntent(R.id.btnPlay, pause);
        notificationViews.setOnClickPendingIntent(R.id.btnStop, resultPendingIntentCancel);

        // The builder is kept and reused, so settings made earlier, including those from the
        // receiver, stay unless they are set again here.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.ic_recording);
        notificationBuilder.setTicker(text);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentTitle(getText(R.string.app_name));
        notificationBuilder.setCustomContentView(notificationViews);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        Notification notification = notificationBuilder.build();

        // Posting again with id 1231 replaces the notification in place; stopRecording cancels the
        // same id.
        startForeground(1231, notification);
    }

    /**
     * A non-static inner class: besides its service field, it uses the outer service's builder and
     * startForeground directly.
     */
    public class NotificationActionReceiver extends BroadcastReceiver {

        private ScreenRecorderService service;

        public NotificationActionReceiver(ScreenRecorderService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds the notification for the new state: after pause the button offers resume
            // with a play icon, and after resume it offers pause again.
            AppUtils.applyLanguage(context);
            if (intent != null && intent.getAction() != null) {

                String CHANNEL_ID = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CHANNEL_ID = createNotificationChannel(context);
                }
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.noti_screen_recording_layout);
                Intent intentCancel = new Intent(context, TransparentScreenRecordActivity.class);
                intentCancel.putExtra("action", "com.serenegiant.service.ScreenRecorderService.ACTION_STOP");
                PendingIntent resultPendingIntentCancel = PendingIntent.getActivity(context,
                        0, intentCancel, PendingIntent.FLAG_IMMUTABLE);

                Intent toggleIntent = new Intent();
                toggleIntent.setPackage(context.getPackageName());
                if (intent.getAction().equals("com.serenegiant.service.ScreenRecorderService.ACTION_PAUSE")) {
                    Log.d("thanh", "intent.getAction():" + intent.getAction());
                    if (service != null)
                        service.pauseRecord();
                    toggleIntent.setAction("com.serenegiant.service.ScreenRecorderService.ACTION_RESUME");
                    views.setImageViewResource(R.id.imgPlay, R.drawable.ic_media_play_light);
                    views.setTextViewText(R.id.txtPlay, context.getResources().getText(R.string.resume));
                    CharSequence title = context.getResources().getText(R.string.txt_screen_recording_notification_action_pause);
                    views.setTextViewText(R.id.txtStatus, title);
                } else if (intent.getAction().equals("com.serenegiant.service.ScreenRecorderService.ACTION_RESUME")) {
                    Log.d("thanh", "intent.getAction():" + intent.getAction());
                    if (service != null)
                        service.resumeRecord();
                    toggleIntent.setAction("com.serenegiant.service.ScreenRecorderService.ACTION_PAUSE");
                    views.setImageViewResource(R.id.imgPlay, R.drawable.ic_media_pause_light);
                    views.setTextViewText(R.id.txtPlay, context.getResources().getText(R.string.txt_screen_recording_notification_action_pause));
                    CharSequence title = context.getResources().getText(R.string.txt_screen_recording_notification_title);
                    views.setTextViewText(R.id.txtStatus, title);
                }
                PendingIntent pause;
                pause = PendingIntent.getBroadcast(context, 0, toggleIntent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.btnPlay, pause);
                views.setOnClickPendingIntent(R.id.btnStop, resultPendingIntentCancel);

                // Ticker and content title are not set here, so the values from the last
                // showNotification call stay on the shared builder.
                if (notificationBuilder == null)
                    notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
                notificationBuilder.setSmallIcon(R.drawable.ic_recording);
                notificationBuilder.setWhen(System.currentTimeMillis());
                notificationBuilder.setCustomContentView(views);
                notificationBuilder.setAutoCancel(false);
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                Notification notification = notificationBuilder.build();

                // Uses the same id as showNotification, so it replaces that notification; the next
                // timer tick, which comes only while recording, puts the pause layout back.
                startForeground(1231, notification);
            }
        }
    }

}
