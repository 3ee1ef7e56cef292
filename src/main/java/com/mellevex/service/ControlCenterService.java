/*
 * Keeps a small edge handle (the ChatHeadView) on screen in an overlay window while the service
 * runs in the foreground, and adds a full-screen ControlCenterView overlay when the handle is
 * pressed. onCreate builds the gesture detector, measures the real display, prepares window
 * parameters for both views and registers a receiver that switches drag mode. onStartCommand then
 * attaches, rebuilds or restyles the handle depending on the intent action. Handle touches either
 * move the handle, while draggable is set, or go to the gesture detector, which adds the panel,
 * and are also forwarded to the panel itself. Screen size, window type, background mode and blur
 * state are shared fields, so panel parameters are rebuilt whenever the screen size changes.
 */
package com.mellevex.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import com.mellevex.controlcenter.EasyTouchApplication;
import com.mellevex.controlcenter.R;
import com.mellevex.controlcenter.SplashActivity;
import com.mellevex.view.ChatHeadView;
import com.mellevex.view.ControlCenterView;

import app.prironix.util.AppUtils;
import app.prironix.util.PrefUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ControlCenterService extends Service implements View.OnClickListener, View.OnTouchListener, ControlCenterView.ControlCenterListener {
    /**
     * Reflected public blurRatio field of WindowManager.LayoutParams; setupBlur caches it only
     * when backgroundType is 2, and setBlurAlpha writes through it.
     */
    Field blurField = null;
    private WindowManager windowManager;
    private ChatHeadView chatHead;
    private int statusBarHeight;
    private Bitmap notificationIcon;
    private ControlCenterView controlView;
    /**
     * Real display size in pixels from getRealMetrics, refreshed in onConfigurationChanged; it
     * sizes the panel window and bounds handle dragging.
     */
    private int screenHeight, screenWidth;
    private WindowManager.LayoutParams controlParams, chatHeadParams;
    private GestureDetector gestureDetector;
    /**
     * Time of the last accepted onDown; presses within 500 ms of it are ignored, so one press
     * cannot add or vibrate twice.
     */
    private long lastGestureTime;
    private Notification notification;
    /**
     * Last value applied by setBlurAlpha. It starts at -1 and setupBlur resets it to 0, so a
     * following setBlurAlpha(1f) is never skipped as a repeat.
     */
    private float lastAlpha = -1;
    /**
     * Snapshot of the "postion_chathead" preference (0 top, 1 left, 2 right, 3 bottom) taken in
     * onStartCommand; it chooses the drag axis and which saved coordinate is restored.
     */
    private int chatHeadPosition;
    Handler handler = new Handler();
    /**
     * Pending synthetic release for the panel; each touch event cancels the previous one and may
     * post a new one.
     */
    private Runnable forceRelease;
    /**
     * Drag state: PositionReceiver toggles draggable, and the start fields hold the window offset
     * and raw touch point from ACTION_DOWN so moves are applied as deltas.
     */
    public boolean draggable;
    public int startWindowY;
    public int startWindowX;
    public float touchStartRawY;
    public float touchStartRawX;
    /**
     * Decoded on an I/O thread in onCreate, so it can still be null when the first panel is built;
     * in that case no default background is set.
     */
    private Bitmap defaultBackground;
    /**
     * 0 means no blur, 1 means blur through setBlurFlag and dim amount, 2 means blur through the
     * blurRatio field; setupBlur assigns it.
     */
    private int backgroundType;
    private PositionReceiver positionReceiver;
    private Vibrator vibrator;
    private CameraManager.TorchCallback torchCallback;

    /**
     * Sets or clears bit 64 in a vendor extension of the window parameters through reflection. If
     * Build.VERSION.SEM_INT exists, the semAddExtensionFlags or semClearExtensionFlags method is
     * called. Otherwise the samsungFlags field is edited directly. Reflection failures are caught,
     * and params then stays unchanged.
     */
    private void setBlurFlag(WindowManager.LayoutParams params, boolean add) {
        try {
            if (params != null) {
                if (add) {
                    boolean samsung = true;
                    // getField throws when SEM_INT is absent, which routes the call to the
                    // samsungFlags path.
                    try {
                        Build.VERSION.class.getField("SEM_INT");
                    } catch (Throwable throwable) {
                        samsung = false;
                    }
                    if (samsung) {
                        try {
                            Method sem = WindowManager.LayoutParams.class.getDeclaredMethod("semAddExtensionFlags", int.class);
                            sem.invoke(params, 64);
                        } catch (Exception ignore) {
                        }
                    } else {
                        Field samsungFlags = WindowManager.LayoutParams.class.getDeclaredField("samsungFlags");
                        // OR keeps any other bits already in samsungFlags; the removal path masks
                        // out only this one bit.
                        samsungFlags.setInt(params, samsungFlags.getInt(params) | 64);
                    }
                } else {
                    boolean samsung = true;
                    try {
                        Build.VERSION.class.getField("SEM_INT");
                    } catch (Throwable throwable) {
                        samsung = false;
                    }
                    if (samsung) {
                        Method sem = WindowManager.LayoutParams.class.getDeclaredMethod("semClearExtensionFlags", int.class);
                        sem.invoke(params, 64);
                    } else {
                        Field samsungFlags = WindowManager.LayoutParams.class.getDeclaredField("samsungFlags");
                        samsungFlags.setInt(params, samsungFlags.getInt(params) & ~64);
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Builds a fresh handle and inflates one of four layouts into it from the stored position; any
     * value outside 0 to 2 gets the bottom layout. The service is the touch listener, so every
     * handle touch reaches onTouch.
     */
    private void initChatHead() {
        chatHead = new ChatHeadView(this);
        int typeLocation = PrefUtil.getInt("postion_chathead", 2, this);
        switch (typeLocation) {
            case 0:
                LayoutInflater.from(this).inflate(R.layout.action_view_top, chatHead);
                break;
            case 1:
                LayoutInflater.from(this).inflate(R.layout.action_view_left, chatHead);
                break;
            case 2:
                LayoutInflater.from(this).inflate(R.layout.action_view_right, chatHead);
                break;
            default:
                LayoutInflater.from(this).inflate(R.layout.action_view_bottom, chatHead);
                break;
        }
        chatHead.setOnTouchListener(this);
    }

    private int windowType, windowFlags;

    private void initChatHeadParams() {
        windowType = Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 && !isOppoDevice() ? WindowManager.LayoutParams.TYPE_TOAST : Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Both flag sets keep the handle non-focusable and not touch-modal, so touches outside it
        // reach the app below. Without a navigation bar, the window may also lay out over the
        // whole screen and split touches. hasNavigationBar needs windowManager, which onCreate
        // assigns before this runs.
        windowFlags = !hasNavigationBar() ? (WindowManager.LayoutParams.FLAG_SPLIT_TOUCH | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                : (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // Both sizes start as WRAP_CONTENT; updateChatHeadLayout then fixes the long side to the
        // stored length.
        chatHeadParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, windowType, windowFlags, PixelFormat.TRANSLUCENT);
        updateChatHeadLayout();
    }

    /**
     * Always builds a new panel, so listener, screen size, blur mode and background are applied
     * again on each creation. setupBlur runs first so backgroundType is current when
     * updateBackground reads it.
     */
    private void createControlView() {
        controlView = new ControlCenterView(this);
        controlView.listener = this;
        controlView.setScreenSize(screenWidth, screenHeight);
        setupBlur();
        updateBackground();
    }

    /**
     * Replaces controlParams with a new full-screen window anchored at the top-left corner. Any
     * dim, blur flag or blur ratio set on the previous object does not carry over.
     */
    private void initControlParams() {
        windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // the flag set for API 22+ additionally carries FLAG_LAYOUT_ATTACHED_IN_DECOR (0x40000000)
        controlParams = new WindowManager.LayoutParams(screenWidth, screenHeight, 0, 0, windowType, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? 0xCE490720 : 0x8E490720,
                PixelFormat.TRANSPARENT);
        controlParams.gravity = Gravity.TOP | Gravity.START;
        controlParams.windowAnimations = R.style.ControlPanelAnimationFade;
        // When a navigation bar is present, the panel asks for sticky immersive full screen, so
        // the bars stay hidden while it shows.
        if (hasNavigationBar())
            controlParams.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE;
    }

    /**
     * Recolours the handle bar's background in place. mutate() keeps the change out of drawable
     * state shared with other users of the same resource. A GradientDrawable also gets a 1 px
     * stroke built by AppUtils.colorWithAlpha from opaque black and the "_alpha" preference. Other
     * drawable types are left alone, and errors are swallowed.
     */
    private void tintDrawable(int color, Drawable bg) {
        try {
            if (bg instanceof ShapeDrawable) {
                ShapeDrawable shapeDrawable = (ShapeDrawable) bg.mutate();
                shapeDrawable.getPaint().setColor(color);
            } else if (bg instanceof GradientDrawable) {
                GradientDrawable gd = (GradientDrawable) bg.mutate();
                gd.setColor(color);
                gd.setStroke(1, AppUtils.colorWithAlpha(0xFF000000, PrefUtil.getInt("_alpha", 134, this)));
            } else if (bg instanceof ColorDrawable) {
                ((ColorDrawable) bg.mutate()).setColor(color);
            }
        } catch (Throwable thr) {
            thr.getMessage();
        }
    }

    /**
     * Pins the handle window to one screen edge through gravity and sets its long side to
     * "_width"; the other side stays as it was. There is no default case, so an unknown position
     * keeps the old gravity and gets the bottom animation, as position 3 does.
     */
    private void updateChatHeadLayout() {
        int position = PrefUtil.getInt("postion_chathead", 2, this);
        int length = PrefUtil.getSize("_width", getResources().getDimensionPixelOffset(R.dimen.tab_bar_width), this);
        int animation = R.style.ActionViewAnimationBottom;
        // 0 = top, 1 = left, 2 = right, 3 = bottom
        switch (position) {
            case 0:
                chatHeadParams.width = length;
                chatHeadParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                animation = R.style.ActionViewAnimationTop;
                break;
            case 1:
                chatHeadParams.height = length;
                chatHeadParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                animation = R.style.ActionViewAnimationLeft;
                break;
            case 2:
                chatHeadParams.height = length;
                chatHeadParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                animation = R.style.ActionViewAnimationRight;
                break;
            case 3:
                chatHeadParams.width = length;
                chatHeadParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
        }
        chatHeadParams.windowAnimations = animation;
    }

    /**
     * Styles the inflated handle. Its touch area is "_width" plus the fixed action_view_size
     * extension. The first child, the visible bar, is tinted with "_color", and its thickness from
     * "_height" goes on the axis across its edge. Window alpha is "_alpha"/255; the default 134
     * gives about 0.525. A saved position is restored only along the handle's edge axis.
     */
    private void applyChatHeadSettings() {
        int w = PrefUtil.getSize("_width", getResources().getDimensionPixelOffset(R.dimen.tab_bar_width), this);
        int actionViewExtend = getResources().getDimensionPixelOffset(R.dimen.action_view_size);
        chatHead.setActionViewSize(w + actionViewExtend);
        // Casts assume the inflated layout's first child uses MarginLayoutParams. The callers in
        // onStartCommand catch the exception thrown otherwise.
        View tabBar = chatHead.getChildAt(0);
        int color = PrefUtil.getInt("_color", 0xFFDBDBDB, this);
        tintDrawable(color, tabBar.getBackground());
        ViewGroup.MarginLayoutParams tabBarParams = (ViewGroup.MarginLayoutParams) tabBar.getLayoutParams();
        int h = PrefUtil.getSize("_height", getResources().getDimensionPixelOffset(R.dimen.tab_bar_height), this);
        int position = PrefUtil.getInt("postion_chathead", 2, this);
        switch (position) {
            case 0:
            case 3:
                tabBarParams.height = h;
                break;
            case 1:
            case 2:
                tabBarParams.width = h;
                break;
        }
        tabBar.setLayoutParams(tabBarParams);

        chatHeadParams.alpha = PrefUtil.getInt("_alpha", 134, this) * 1f / 255;
        // -99999 marks a coordinate never saved; onTouch writes real values on ACTION_UP.
        int x = PrefUtil.getInt("x_location", -99999, this);
        int y = PrefUtil.getInt("y_location", -99999, this);
        if (chatHeadPosition == 3 || chatHeadPosition == 0) {
            if (x != -99999) {
                chatHeadParams.x = x;
            }
        }
        if (chatHeadPosition == 1 || chatHeadPosition == 2) {
            if (y != -99999) {
                chatHeadParams.y = y;
            }
        }
    }

    /**
     * Registers an IMPORTANCE_NONE channel with private lock-screen visibility and returns its id.
     * Only the API 26+ branch of buildNotification calls it.
     */
    private String createNotificationChannel(String channelId, String channelName) {
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = getSystemService(NotificationManager.class);
        service.createNotificationChannel(chan);
        return channelId;
    }

    /**
     * Builds the ongoing notification that opens SplashActivity in a new, cleared task and
     * promotes the service with id 101. The id is fixed, so each call replaces the same
     * notification; onStartCommand and onCreate call it repeatedly.
     */
    private void startForegroundNotification() {
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
        NotificationCompat.Builder notificationBuilder = buildNotification("is running", R.string.touch_to_open);
        notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setShowWhen(true);
        notificationBuilder.setWhen(System.currentTimeMillis());

        notification = notificationBuilder.build();
        startForeground(101, notification);
    }

    /**
     * Below API 26 the channel id stays empty because channels do not exist there. Title and
     * ticker are the app name plus desc. The large icon is added only once onCreate's decode has
     * produced a live bitmap, so the first notification usually lacks it.
     */
    private NotificationCompat.Builder buildNotification(String desc, int resourceId) {
        String NOTIFICATION_CHANNEL_ID = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Easy Touch Service";

            NOTIFICATION_CHANNEL_ID = createNotificationChannel("easytouchservice", channelName);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle(getResources().getString(R.string.app_name) + " " + desc);
        builder.setTicker(getResources().getString(R.string.app_name) + " " + desc);
        builder.setContentText(getText(resourceId));
        builder.setSmallIcon(R.drawable.ic_small_noti_circle);
        if (notificationIcon != null && !notificationIcon.isRecycled()) {
            builder.setLargeIcon(notificationIcon);
        }
        return builder;
    }

    /**
     * Case-insensitive substring test on Build.MANUFACTURER; any throw yields false.
     */
    public final boolean isOppoDevice() {
        boolean oppo;
        try {
            oppo = Build.MANUFACTURER.toLowerCase().contains("oppo");
        } catch (Throwable ignore) {
            oppo = false;
        }
        return oppo;
    }

    /**
     * Reports a navigation bar when the real display is larger than the app-usable size in either
     * dimension. For example, real 1080x2400 against usable 1080x2274 returns true. Otherwise it
     * falls back to the framework boolean config_showNavigationBar, treating a missing resource
     * (id 0) as false. Any exception, including windowManager not yet being set, returns false.
     */
    public final boolean hasNavigationBar() {
        boolean ret = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Point realScreenSize = new Point();
                Point appUsableSize = new Point();
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getRealMetrics(metrics);
                realScreenSize.x = metrics.widthPixels;
                realScreenSize.y = metrics.heightPixels;

                windowManager.getDefaultDisplay().getSize(appUsableSize);
                if (realScreenSize.y > appUsableSize.y || realScreenSize.x > appUsableSize.x) {
                    ret = true;
                } else {
                    int resourceId = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
                    if (resourceId > 0) {
                        ret = getResources().getBoolean(resourceId);
                    }
                }
                return ret;
            } else {
                int id = getResources().getIdentifier("config_showNavigationBar",
                        "bool", "android");
                if (id > 0) {
                    ret = getResources().getBoolean(id);
                }
            }
        } catch (Throwable thr) {
        }
        return ret;
    }

    /**
     * Panel callback, also used by onDestroy. It clears the blur bit from the panel parameters,
     * then removes the panel at once. Removing a panel that is not attached throws, and that is
     * ignored.
     */
    @Override
    public void onHidden() {
        try {
            setBlurFlag(controlParams, false);
            windowManager.removeViewImmediate(controlView);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onAlphaChanged(int value) {
        // Maps the panel's 0 to 255 value to 0 to 1; for example, 128 becomes about 0.502.
        float alpha = value / (255f);
        setBlurAlpha(alpha);
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppUtils.log("ControlCenterService.onBind");
        // Used only in case of bound services.
        return null;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Rotation swaps width and height, so the real metrics are read again and the panel parameters
     * are rebuilt at the new size. If the panel is showing, it is replaced by a new panel sized
     * for the new screen, added with a fully opaque background and full blur, and its position is
     * reset. The handle window is not rebuilt here. A null controlView throws inside the try and
     * is ignored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        if (controlParams != null) {
            setBlurFlag(controlParams, false);
        }

        initControlParams();
        try {
            if (controlView.isAttachedToWindow()) {
                windowManager.removeViewImmediate(controlView);
                createControlView();
                controlView.backgroundPending = true;
                Drawable background = controlView.getBackground();
                if (background != null) {
                    // updateBackground sets backgrounds with alpha 0; the replacement panel is
                    // already open, so its background is shown at once.
                    background.setAlpha(255);
                }
                windowManager.addView(controlView, controlParams);
                setBlurAlpha(1f);
                controlView.resetPosition();
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate() {
        super.onCreate();

        // The default background and a 128x128 unfiltered copy of the launcher icon are decoded on
        // an I/O thread. The notification is started immediately without waiting for that, then
        // posted again on the main thread so the large icon appears.
        Single.fromCallable(() -> {
            defaultBackground = BitmapFactory.decodeResource(getResources(), R.drawable.default_background);
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            notificationIcon = Bitmap.createScaledBitmap(bm, 128, 128, false);
            return Boolean.TRUE;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(loaded -> startForegroundNotification());
        startForegroundNotification();

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Keeps the application's flashlightOn flag in step with torch state. With a null handler,
        // callbacks arrive on the calling thread's looper, here the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            torchCallback = new CameraManager.TorchCallback() {
                @Override
                public void onTorchModeChanged(String cameraId, boolean enabled) {
                    super.onTorchModeChanged(cameraId, enabled);
                    EasyTouchApplication app = (EasyTouchApplication) getApplicationContext();
                    app.flashlightOn = enabled;
                }
            };
            ((CameraManager) getSystemService(CAMERA_SERVICE)).registerTorchCallback(torchCallback, null);
        }
        // Status bar height comes from the framework dimen. Without it, 24 dp (25 dp before API
        // 23) is rounded up; at density 2.75, 24 dp gives 66 px. onTouch uses it to bound vertical
        // dragging.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        } else {
            statusBarHeight = (int) Math.ceil((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25) * getResources().getDisplayMetrics().density);
        }

        // On a press that is not within 500 ms of the last one, the detector vibrates and adds a
        // panel when none is attached. Scrolls only mark the existing panel as scrolling.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (System.currentTimeMillis() - lastGestureTime < 500) {
                    return true;
                }
                lastGestureTime = System.currentTimeMillis();
                vibrate();
                // A new panel is built only when none exists or the current one is detached, so a
                // press while it shows just vibrates.
                if (controlView == null || (controlView != null && !controlView.isAttachedToWindow())) {
                    createControlView();
                    if (controlView != null) {
                        try {
                            windowManager.addView(controlView, controlParams);
                            setBlurAlpha(1f);
                        } catch (Throwable ignore) {
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }


            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (controlView != null) {
                    controlView.setControlViewScrolling(true);
                }
                return true;
            }
        });

        // windowManager and screen size must be set before the init calls below, which read them
        // through hasNavigationBar and the panel size.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        initChatHead();
        initChatHeadParams();
        initControlParams();

        // Drag mode is switched on and off by these two broadcasts; onDestroy unregisters the
        // receiver.
        positionReceiver = new PositionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.truiton.foregroundservice.action.change.position.start");
        intentFilter.addAction("com.truiton.foregroundservice.action.change.position.stop");
        registerReceiver(positionReceiver, intentFilter);
    }

    /**
     * Tears down in this order: torch callback, handle window, pending force-release runnables,
     * panel window, then the position receiver. A handle that is not attached makes removeView
     * throw, and that is printed and passed over.
     */
    @Override
    public void onDestroy() {
        AppUtils.log("ControlCenterService.onDestroy");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((CameraManager) getSystemService(CAMERA_SERVICE)).unregisterTorchCallback(torchCallback);
        }
        super.onDestroy();
        try {
            if (chatHead != null) {
                windowManager.removeView(chatHead);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null token drops every pending runnable, including forceRelease, so no synthetic
        // release reaches a removed panel.
        handler.removeCallbacksAndMessages(null);
        onHidden();
        if (positionReceiver != null) {
            unregisterReceiver(positionReceiver);
        }
    }


    /**
     * A null intent, which the platform delivers when restarting a sticky service, a null action
     * or the start action fully rebuilds the handle. The stop action leaves the foreground and
     * stops the service without restart. Any other action refreshes the notification, and only the
     * changecolor action then restyles the handle in place.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUtils.log("ControlCenterService.onStartCommand : " + intent);
        if (intent == null || intent.getAction() == null
                || intent.getAction().equals("com.truiton.foregroundservice.action.startforeground")) {
            startForegroundNotification();

            chatHeadPosition = PrefUtil.getInt("postion_chathead", 2, this);
            AppUtils.log("ControlCenterService start service");
            synchronized (this) {
                initChatHeadParams();
                try {
                    // The old handle is removed before a new one is built; otherwise the next
                    // addView would put a second handle on screen.
                    if (chatHead != null && chatHead.isAttachedToWindow()) {
                        windowManager.removeViewImmediate(chatHead);
                    }
                    initChatHead();
                    applyChatHeadSettings();
                    windowManager.addView(chatHead, chatHeadParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (intent.getAction().equals("com.truiton.foregroundservice.action.stopforeground")) {
            AppUtils.log("ControlCenterService Stop service");
            stopForeground(true);
            stopSelf();
            return Service.START_NOT_STICKY;
        } else {


            // Unknown actions still refresh the notification but return START_NOT_STICKY without
            // touching the handle.
            boolean changeColorAction = intent.getAction().equals("com.truiton.foregroundservice.action.startforeground.changecolor");

            startForegroundNotification();

            if (!changeColorAction) {
                return START_NOT_STICKY;
            }
            chatHeadPosition = PrefUtil.getInt("postion_chathead", 2, this);
            synchronized (this) {
                try {
                    // Handle and parameters are created only if missing. An attached handle is
                    // updated with updateViewLayout rather than removed and re-added.
                    if (chatHead == null) {
                        initChatHead();
                    }
                    if (chatHeadParams == null) {
                        initChatHeadParams();
                    }

                    updateChatHeadLayout();
                    applyChatHeadSettings();
                    if (chatHead != null) {
                        if (!chatHead.isAttachedToWindow()) {
                            windowManager.addView(chatHead, chatHeadParams);
                        } else {
                            windowManager.updateViewLayout(chatHead, chatHeadParams);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        AppUtils.log("ControlCenterService.onTaskRemoved");
    }

    /**
     * In drag mode, the handle moves along its edge: side handles change y, top and bottom handles
     * change x, each as the start offset plus the raw finger delta. On release, side handles are
     * clamped to ±(screenHeight − statusBarHeight)/2 around the vertical centre; with 2400 and 66
     * that is ±1167. Outside drag mode, each event goes to both the gesture detector and the
     * panel. Any throw returns false.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event == null || v == null) {
            return false;
        }
        try {
            if (draggable) {
                // Reads back the parameters the window actually holds for this view, so moves edit
                // the live layout.
                chatHeadParams = (WindowManager.LayoutParams) v.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        startWindowY = chatHeadParams.y;
                        touchStartRawY = event.getRawY();
                        startWindowX = chatHeadParams.x;
                        touchStartRawX = event.getRawX();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Top handles (position 0) are neither clamped nor saved; other positions
                        // persist both coordinates for applyChatHeadSettings.
                        if (chatHeadPosition != 0) {
                            if (chatHeadPosition == 1 || chatHeadPosition == 2) {
                                if (chatHeadParams.y > ((screenHeight - statusBarHeight) / 2)) {
                                    chatHeadParams.y = ((screenHeight - statusBarHeight) / 2);
                                }
                                if (chatHeadParams.y < (-((screenHeight - statusBarHeight) / 2))) {
                                    chatHeadParams.y = (-((screenHeight - statusBarHeight) / 2));
                                }
                            }
                            PrefUtil.putInt("x_location", chatHeadParams.x, this);
                            PrefUtil.putInt("y_location", chatHeadParams.y, this);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (chatHeadPosition == 1 || chatHeadPosition == 2) {
                            chatHeadParams.y = startWindowY + (int) (event.getRawY() - touchStartRawY);
                            windowManager.updateViewLayout(chatHead, chatHeadParams);
                        } else {
                            chatHeadParams.x = startWindowX + (int) (event.getRawX() - touchStartRawX);
                        }
                        windowManager.updateViewLayout(chatHead, chatHeadParams);
                        break;
                    }
                }
                return true;
            }

            try {
                if (gestureDetector != null) {
                    gestureDetector.onTouchEvent(event);
                }
                if (controlView != null) {
                    controlView.onTouch(null, event);
                }

                // For bottom handles, when AppUtils.shouldForceRelease allows it, a copy of each
                // event is scheduled to reach the panel as ACTION_UP 50 ms later. Every newer
                // event cancels and replaces it, so the release fires only after 50 ms without
                // touch events. The copy is needed because the framework recycles the original
                // after dispatch.
                if (AppUtils.shouldForceRelease(this) && PrefUtil.getInt("postion_chathead", 2, this) == 3) {
                    handler.removeCallbacks(forceRelease);
                    final MotionEvent ev = MotionEvent.obtain(event);
                    forceRelease = new Runnable() {
                        @Override
                        public void run() {
                            // The synthetic release is skipped when the panel is gone or already
                            // closing; before delivery it sets scrolling and minDistance to 0.
                            if (controlView != null && !controlView.pendingClose) {
                                ev.setAction(MotionEvent.ACTION_UP);
                                controlView.setControlViewScrolling(true);
                                controlView.minDistance = 0;
                                controlView.onTouch(null, ev);
                                ev.recycle();
                            }
                        }
                    };
                    handler.postDelayed(forceRelease, 50);
                }
                return true;
            } catch (Throwable throwable) {
                throwable.getMessage();
                return false;
            }
        } catch (Throwable throwable) {
            throwable.getMessage();
        }
        return false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppUtils.log("ControlCenterService.onUnbind");
        // All clients have unbound with unbindService()
        return super.onUnbind(intent);
    }


    /**
     * Vibrates only when the "vibrate_check" preference is set, for 38 ms on a new thread. API 26+
     * uses a one-shot effect at default amplitude.
     */
    public void vibrate() {
        if (PrefUtil.getBoolean(this, "vibrate_check")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int duration = 38;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        //deprecated in API 26
                        vibrator.vibrate(duration);
                    }
                }
            }).start();
        }

    }

    /**
     * Applies the "_background" preference, default 3. Value 1 gives a transparent colour. Value 2
     * clears the background, then sets a blurred copy of the wallpaper. Value 3 uses the default
     * bitmap when no blur mode is active. Other values, including 4 for window blur, set nothing
     * here. Bitmap backgrounds start at alpha 0.
     */
    public void updateBackground() {
        int background = PrefUtil.getInt("_background", 3, this);
        switch (background) {
            case 2:
                controlView.setBackground(null);
                new AsyncTask<Object, Object, Object>() {
                    int radius = 4;
                    float scale = 0.02f;

                    @Override
                    protected Object doInBackground(Object[] objects) {
                        Drawable wallpaperDrawable = null;
                        try {
                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                            wallpaperDrawable = wallpaperManager.getDrawable();
                            if (wallpaperDrawable != null) {
                                Bitmap bm = ((BitmapDrawable) wallpaperDrawable).getBitmap();
                                if (bm != null) {
                                    bm = AppUtils.blurBitmap(bm, scale, radius);
                                    if (bm != null) {
                                        wallpaperDrawable = new BitmapDrawable(getResources(), bm);
                                    }
                                    return wallpaperDrawable;
                                }
                            }
                        } catch (Throwable thr) {
                            thr.getMessage();
                        }
                        if (defaultBackground != null)
                            return new BitmapDrawable(getResources(), defaultBackground);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        if (o != null) {
                            Drawable drawable = (Drawable) o;
                            if (drawable != null) {
                                drawable.setAlpha(0);
                                controlView.setBackground(drawable);
                            }
                        }
                        super.onPostExecute(o);
                    }
                }.execute();
                break;
            case 3:
                if (backgroundType == 0) {
                    if (defaultBackground != null) {
                        Drawable drawable = new BitmapDrawable(getResources(), defaultBackground);
                        drawable.setAlpha(0);
                        controlView.setBackground(drawable);
                    }
                }
                break;
            case 1:
                controlView.setBackgroundColor(0x00000000);
                break;
        }
    }

    /**
     * Ignores a value equal to the last one. Type 1 dims behind the panel by 0.55 × value, so 1
     * gives 0.55 and 0.5 gives 0.275. Type 2 writes value into blurRatio and sets
     * FLAG_BLUR_BEHIND. Type 0 changes nothing except lastAlpha.
     */
    public void setBlurAlpha(float value) {
        if (value == lastAlpha) {
            return;
        }
        boolean update = false;
        if (backgroundType == 1) {
            update = true;
            controlParams.dimAmount = 0.55f * value;
            controlParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        } else if (backgroundType == 2) {
            update = true;
            try {
                blurField.set(controlParams, value);
            } catch (Throwable thr) {
            }
            controlParams.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        }
        // The window is updated only for blur types. A failure, for example when the panel is not
        // attached, is ignored, yet lastAlpha is still recorded, so the same value is not retried.
        try {
            if (backgroundType == 1 || backgroundType == 2) {
                if (update) {
                    windowManager.updateViewLayout(controlView, controlParams);
                }
            }
        } catch (Throwable thr) {
        }

        lastAlpha = value;
    }

    /**
     * Blur is used only when "_background" is 4; detectBlurType then picks the mechanism. Type 1
     * adds the extension bit to the current controlParams, so it must run after initControlParams.
     * Type 2 caches blurRatio. Resetting lastAlpha to 0 means a later setBlurAlpha(0) is skipped
     * until another value is applied.
     */
    public void setupBlur() {
        backgroundType = 0;
        int background = PrefUtil.getInt("_background", 3, this);
        if (background == 4) {
            backgroundType = detectBlurType();
        }
        Log.d("BlurDebug", "getBlurField type:" + backgroundType);
        if (backgroundType == 1) {
            setBlurFlag(controlParams, true);
        } else if (backgroundType == 2) {
            try {
                Field field = WindowManager.LayoutParams.class.getField("blurRatio");
                field.setAccessible(true);
                blurField = field;
            } catch (Throwable thr) {
            }
        }
        lastAlpha = 0;
    }

    /**
     * Returns 1 when AppUtils.supportsSamsungBlur reports support. Otherwise it returns 2 when the
     * system property ro.miui.ui.version.name is non-empty and LayoutParams exposes a public
     * blurRatio field. In every other case it returns 0.
     */
    public int detectBlurType() {
        int blurType = 0;
        if (AppUtils.supportsSamsungBlur()) {
            blurType = 1;
        } else {
            final String versionName = AppUtils.getSystemProperty(this, "ro.miui.ui.version.name");
            if (!versionName.isEmpty()) {
                try {
                    Field field = WindowManager.LayoutParams.class.getField("blurRatio");
                    field.setAccessible(true);
                    blurType = 2;
                } catch (Throwable ignore) {
                }
            }
        }
        return blurType;
    }

    /**
     * Drag mode is only a flag read by onTouch; switching it off does not move or save the handle.
     * Intents with other or null actions are ignored.
     */
    public class PositionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals("com.truiton.foregroundservice.action.change.position.start")) {
                draggable = true;
            } else if (intent.getAction().equals("com.truiton.foregroundservice.action.change.position.stop")) {
                draggable = false;
            }
        }
    }
}
