/*
 * Hosts a control-center overlay whose main layout is dragged, flung or tapped into view and
 * slides away in one of four directions. init loads the action items from the application,
 * inflates the layout, fills up to eight stub slots with action views and wires the fixed toggles,
 * seek bars and music panel to this view's click, long-click and touch handlers. A click on the
 * root closes the topmost expanded panel, or the whole overlay when none is open. Drags move the
 * main layout through updatePosition, which also scales the background alpha, and on release the
 * panel either springs open or leaves through animateOut. The shared fields position, panelAlpha
 * and animating link these paths: animateOut does nothing while animating is set, so whatever sets
 * the flag blocks the next close. setScreenSize supplies the sizes that updatePosition divides by
 * and, in landscape, the side margin that open positions snap to.
 */
package com.mellevex.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import app.prironix.AccessibilityGuide;
import callbacks.Callback;
import app.model.AppItem;
import app.prironix.util.AnimationConfig;
import app.prironix.util.AppUtils;
import app.prironix.util.PrefUtil;
import com.mellevex.controlcenter.EasyTouchApplication;
import com.mellevex.controlcenter.R;

import java.util.ArrayList;

/**
 * Also acts as its own click, long-click and touch listener, and the listener for many child
 * views, so each handler switches on the source view's id.
 */
public class ControlCenterView extends FrameLayout
        implements OnTouchListener, OnClickListener, OnLongClickListener {

    private ConstraintLayoutClickAnimation connectionsLayout;
    private AirplaneActionView airplaneAction;
    private SyncActionView syncAction;
    private WifiActionView wifiAction;
    private BluetoothActionView bluetoothAction;
    private RotateActionView rotateAction;
    private SilentActionView silentAction;
    private ConstraintLayoutClickAnimation timeOutAction;
    private VerticalSeekBar brightnessSeekBar, volumeSeekBar;
    private AppCompatImageView brightnessIcon, volumeIcon;
    private FlashActionView flashAction;
    private FlashExpandedLayout flashPanel;
    private BrightnessExpandedLayout brightnessPanel;
    /**
     * Arrow hint that fades out while a toast message shows and fades back in afterwards or after
     * a drag is released.
     */
    public AppCompatImageView arrowDown;
    private TextView toastText;
    private ScreenTimeOutLayout timeOutLayout;
    private MusicPanelLayout musicPanel;
    private MusicControlView musicDetailView;
    private VolumeControlView volumePanel;
    /**
     * The list order fixes the slots: item i fills stub slot i, and only the first eight have a
     * slot.
     */
    private ArrayList<AppItem> actionItems;

    /**
     * onHidden fires when a close animation ends, when the music detail is dismissed, or when a
     * null-view release ends without a drag. onAlphaChanged gets the fade values only when no
     * background drawable is set.
     */
    public interface ControlCenterListener {
        void onHidden();

        void onAlphaChanged(int alpha);
    }

    public ConstraintLayoutAnimation mainLayout;
    /**
     * Direction code used by updatePosition, the release logic and animateOut: 0 up, 1 left, 2
     * right, 3 down. init replaces this default with the stored preference.
     */
    public int position = 3;
    /**
     * Furthest raw coordinates reached during the current drag; the release logic compares the
     * final point with them, and both are set back to 0 after each release.
     */
    public float maxY = 0;
    public float maxX;
    /**
     * Back-off allowance in pixels: a release within this distance of the furthest point reached
     * still counts as opening. init loads it from a dimension resource.
     */
    public int minDistance = 100;
    public int screenWidth = 0;
    public int screenHeight = 0;

    public ControlCenterListener listener;

    /**
     * Measured height of the main layout. It is re-read in onLayout and setScreenSize and falls
     * back to two thirds of the screen height while still 0.
     */
    public int panelHeight = 0;
    /**
     * Added to the panel's y for position 0, so the panel's bottom edge sits this far below the
     * finger.
     */
    public int bottomPadding = 100;
    /**
     * Last alpha computed from the drag. It can go negative or exceed what the background needs,
     * so every use first checks that it lies in 0..255.
     */
    public int panelAlpha = 255;
    /**
     * Set when a release should have restored the background but could not; setBackground then
     * fades the new drawable in from 0.
     */
    public boolean backgroundPending = false;
    public Drawable backgroundDrawable;
    /**
     * Used only as the cap when the velocity tracker computes a velocity on release.
     */
    public int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    /**
     * Raw screen coordinates on the null-view drag path, but view-local coordinates on this view's
     * own touch path, where the DOWN point is stored.
     */
    public float currentX, currentY, minX, minY;
    /**
     * Raw DOWN point, used on release to test whether the touch began over the main layout.
     */
    public float downRawX, downRawY;
    /**
     * When true, a drag that ends in closing does not start its own background fade to 0.
     */
    public boolean suppressAlpha = false;
    public int horizontalPadding = 100;
    /**
     * Copies each animated value into panelAlpha. It is used only when no background drawable
     * exists, so later drags and animateOut start from the restored value.
     */
    private ValueAnimator.AnimatorUpdateListener alphaUpdater =
            new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int alpha = (int) animation.getAnimatedValue();
                    ControlCenterView.this.panelAlpha = alpha;
                }
            };

    /**
     * Fades the arrow back in after a drag is released; it is posted on the next animation frame.
     */
    public Runnable fadeInRunnable = new Runnable() {
        @Override
        public void run() {
            arrowDown.animate().alpha(1F).setDuration(800).start();
        }
    };

    /**
     * Left offset at which the open panel rests. It is 0 in portrait; setScreenSize centres the
     * narrower landscape panel with it.
     */
    private int sideMargin = 0;
    /**
     * Makes the position 3 spring retarget to the measured height only once; nothing in this class
     * clears it.
     */
    public boolean heightMeasured;


    public ControlCenterView(Context context) {
        super(context);
        init();
    }

    /**
     * Builds the view tree. actionItems must be read before isLandscapeFewItems and
     * inflateActionViews, since both depend on it.
     */
    public void init() {
        ((EasyTouchApplication) getContext().getApplicationContext()).initialize();
        actionItems = ((EasyTouchApplication) getContext().getApplicationContext()).getActionItems();
        // The stored value is read under this exact key, and 2 (right) is used when it is absent.
        position = PrefUtil.getInt("postion_chathead", 2, getContext());
        setId(R.id.control_root);
        View childView;
        // A landscape screen with at most five items gets the five-button layout; every other case
        // uses the standard one.
        if (isLandscapeFewItems()) {
            childView = LayoutInflater.from(getContext()).inflate(R.layout.control_center_layout_land_5_button, null, false);
        } else {
            childView = LayoutInflater.from(getContext()).inflate(R.layout.control_center_layout, null, false);
        }
        addView(childView);
        // The scaled maximum fling velocity depends on screen density.
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        minDistance = getResources().getDimensionPixelSize(R.dimen.min_distance);

        // Both paddings are sums of two dimension resources. The drag math subtracts them so the
        // panel edge lines up with the finger.
        horizontalPadding = getResources().getDimensionPixelOffset(R.dimen.margin_normal)
                + getResources().getDimensionPixelOffset(R.dimen.padding_parent_left_right);
        bottomPadding = getResources().getDimensionPixelOffset(R.dimen.margin_normal)
                + getResources().getDimensionPixelOffset(R.dimen.bottom_parent_padding);

        // The four slide animations are loaded once and reused. animateOut replaces their listener
        // each time it runs.
        slideUpAnim = AnimationUtils.loadAnimation(getContext(),
                R.anim.control_view_slide_up_top);

        slideLeftOutAnim = AnimationUtils.loadAnimation(getContext(),
                R.anim.control_view_slide_left_out);

        slideRightOutAnim = AnimationUtils.loadAnimation(getContext(),
                R.anim.control_view_slide_right_out);

        slideDownAnim = AnimationUtils.loadAnimation(getContext(),
                R.anim.control_view_slide_down);

        inflateActionViews();
        bindViews();

        toastText = childView.findViewById(R.id.toast_text);
    }

    /**
     * For each action item, picks a stub layout from the item's type and inflates it into the slot
     * matching the item's index. It then wires the view by its class and by the chosen layout.
     */
    public final void inflateActionViews() {
        View view;
        for (int i = 0; i < actionItems.size(); i++) {
            int type = actionItems.get(i).getType();
            int layoutId = 0;
            // 1010 selects the flash stub, 1020 the screenshot stub, 1035 camera, 1039 record,
            // 1050 clock, 1051 calculator, 1052 custom action, and 1053 settings.
            switch (type) {
                case 1010:
                    layoutId = R.layout.flash_action_view_stub;
                    break;
                case 1020:
                    layoutId = R.layout.screenshot_action_view_stub;
                    break;
                case 1035:
                    layoutId = R.layout.camera_action_view_stub;
                    break;
                case 1039:
                    layoutId = R.layout.record_action_view_stub;
                    break;
                case 1050:
                    layoutId = R.layout.clock_action_view_stub;
                    break;
                case 1051:
                    layoutId = R.layout.calculator_action_view_stub;
                    break;
                case 1052:
                    layoutId = R.layout.custom_action_1_stub;
                    break;
                case 1053:
                    layoutId = R.layout.settings_action_view_stub;
                    break;
                default:
                    // Home, Back, Recents and Notifications: the icon path holds the action string
                    layoutId = R.layout.global_action_view_stub;
                    break;
            }
            // Returns null for an index above 7, so items past the eighth are skipped.
            view = inflateControlStub(i, layoutId);
            if (view != null) {
                // Click-animation views keep a reference to this panel.
                if(view instanceof ImageViewClickAnimation){
                    ((ImageViewClickAnimation) view).panel = this;
                }
                if (view instanceof CustomActionView) {
                    ((CustomActionView) view).bindAction(actionItems.get(i).getIconPath(), i);
                }
                // The global-action stub's root is a TextView, so it shows the item's label. The
                // click only schedules the action; it does not run it at once.
                if (layoutId == R.layout.global_action_view_stub) {
                    final String action = actionItems.get(i).getIconPath();
                    ((TextView) view).setText(actionItems.get(i).getLabel());
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideWithAnimation();
                            // as the other slots, it acts once the panel has gone, so Back reaches the app below
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new AccessibilityGuide(getContext(), null, action);
                                }
                            }, AnimationConfig.launchDelayMs);
                        }
                    });
                }
                // onLongClick casts the view carrying this tag to FlashActionView, so the flash
                // stub must inflate that class.
                if (type == 1010) {
                    // the flash action is tagged with its type so a long click opens its panel
                    view.setTag(1010);
                    view.setOnLongClickListener(this);
                }
            }
        }
    }

    /**
     * True only in landscape with five or fewer action items. It decides both the layout that init
     * inflates and the landscape width ratio in setScreenSize.
     */
    private boolean isLandscapeFewItems() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && actionItems.size() <= 5;
    }

    /**
     * Looks up the fixed controls that every layout variant must contain. Any missing id gives a
     * null that fails right away on the listener setup below.
     */
    private void bindViews() {
        arrowDown = findViewById(R.id.arrow_down);
        mainLayout = findViewById(R.id.main_layout_control);
        musicPanel = findViewById(R.id.music_control_panel);
        airplaneAction = findViewById(R.id.airplane_action);
        syncAction = findViewById(R.id.sync_action);
        wifiAction = findViewById(R.id.wifi_action);
        bluetoothAction = findViewById(R.id.bluetooth_action);
        rotateAction = findViewById(R.id.action_rotate);
        silentAction = findViewById(R.id.action_silent);
        timeOutAction = findViewById(R.id.action_time_out);
        timeOutLayout = findViewById(R.id.screen_timeout_layout);
        connectionsLayout = findViewById(R.id.connections_control_layout);
        brightnessSeekBar = findViewById(R.id.seekbar_brightness);
        volumeSeekBar = findViewById(R.id.seekbar_volume);
        brightnessIcon = findViewById(R.id.icon_brightness);
        volumeIcon = findViewById(R.id.icon_volume);
        // Each seek bar is given its icon view.
        brightnessSeekBar.iconView = brightnessIcon;
        volumeSeekBar.iconView = volumeIcon;
        // The volume seek bar and the music panel both get this view as their callback target.
        volumeSeekBar.releaseListener = this;
        musicPanel.panelCallback = this;
        // A long press on either seek bar opens its expanded panel through onLongClick.
        brightnessSeekBar.setOnLongClickListener(this);
        volumeSeekBar.setOnLongClickListener(this);
        brightnessSeekBar.absoluteMode = false;
        volumeSeekBar.absoluteMode = false;

        airplaneAction.setOnClickListener(this);
        syncAction.setOnClickListener(this);
        wifiAction.setOnClickListener(this);
        bluetoothAction.setOnClickListener(this);
        rotateAction.setOnClickListener(this);
        silentAction.setOnClickListener(this);
        timeOutAction.setOnClickListener(this);
        musicPanel.setOnClickListener(this);
        // The root's own id is control_root, so a tap on empty space, and the Back key, reach the
        // closing branch of onClick.
        setOnClickListener(this);
        setOnTouchListener(this);
        // When the time-out chooser finishes, it hides itself and the main layout reappears with
        // animation type 4, the same type used whenever a sub-panel swaps with the main layout.
        timeOutLayout.setListener(new Callback() {
            @Override
            public void onComplete() {
                timeOutLayout.setVisibility(GONE);
                mainLayout.setAnimationType(4);
                mainLayout.setVisibility(VISIBLE);
            }
        });
        wifiAction.panel = this;
        // these close the panel before they open a system screen
        bluetoothAction.panel = this;
        rotateAction.panel = this;
        timeOutLayout.panel = this;
    }

    /**
     * Maps slot indexes 0..7 to the eight stub ids. A stub can be inflated only once because
     * inflating replaces it in the hierarchy, so this runs a single time per slot.
     */
    public final View inflateControlStub(int position, int layoutId) {
        ViewStub viewStub;
        switch (position) {
            case 0:
                viewStub = findViewById(R.id.view_control_1);
                break;
            case 1:
                viewStub = findViewById(R.id.view_control_2);
                break;
            case 2:
                viewStub = findViewById(R.id.view_control_3);
                break;
            case 3:
                viewStub = findViewById(R.id.view_control_4);
                break;
            case 4:
                viewStub = findViewById(R.id.view_control_5);
                break;
            case 5:
                viewStub = findViewById(R.id.view_control_6);
                break;
            case 6:
                viewStub = findViewById(R.id.view_control_7);
                break;
            case 7:
                viewStub = findViewById(R.id.view_control_8);
                break;
            default:
                return null;
        }
        viewStub.setLayoutResource(layoutId);
        return viewStub.inflate();
    }

    /**
     * On Back key release, does what a tap on the root does: closes an open sub-panel or the whole
     * overlay. Nothing happens while no listener is attached.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (listener != null && event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Cleared first, so an earlier animateOut call or a tap inside the panel cannot
                // block the close.
                animating = false;
                onClick(this);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Shows text briefly in place of the arrow: the arrow fades out, the text fades in, and both
     * switch back after 2500 ms.
     */
    private void showToast(String text) {
        if (arrowDown != null) {
            arrowDown.animate().alpha(0F).setDuration(300).start();
            // Removing any pending callback before posting restarts the 2500 ms timer, so quick
            // repeated toasts do not hide the newest one early.
            arrowDown.removeCallbacks(fadeInArrowRunnable);
            arrowDown.postOnAnimationDelayed(fadeInArrowRunnable, 2500);
        }
        if (toastText != null) {
            toastText.setText(text);
            toastText.animate().alpha(1F).setDuration(300).start();
            toastText.removeCallbacks(fadeOutToastRunnable);
            toastText.postOnAnimationDelayed(fadeOutToastRunnable, 2500);
        }
    }

    /**
     * Scheduled by showToast to bring the arrow back after a message.
     */
    private Runnable fadeInArrowRunnable = new Runnable() {
        @Override
        public void run() {
            arrowDown.animate().alpha(1f).setDuration(800).start();
        }
    };

    /**
     * Null-checked because it runs 2500 ms after being posted.
     */
    private Runnable fadeOutToastRunnable = new Runnable() {
        @Override
        public void run() {
            if (toastText != null) {
                toastText.animate().alpha(0f).setDuration(300).start();

            }

        }
    };

    /**
     * Removes the music detail view if it exists and reports the overlay as hidden.
     */
    public void dismissDetail() {
        if (musicDetailView != null) {
            removeView(musicDetailView);
        }
        if (listener != null) {
            listener.onHidden();
        }
    }

    /**
     * Clears the guard so animateOut always runs. Type 11 matches none of the four directions, so
     * the panel fades out with fade_out_0 instead of sliding.
     */
    public void hideWithAnimation() {
        animating = false;
        animateOut(11);
    }

    /**
     * True when the view is a direct child of this layout; null, or any exception from the lookup,
     * gives false.
     */
    private boolean isAttached(View view) {
        if (view == null) return false;
        boolean attached = false;
        try {
            attached = indexOfChild(view) != -1;
        } catch (Throwable e) {
        }
        return attached;
    }

    /**
     * Handles taps on the root and on the fixed toggles. Toggles that succeed pick a string, shown
     * once at the end as a toast. The silent and time-out cases return before that shared step.
     */
    @Override
    public void onClick(View v) {

        // While the music detail is showing, only the root takes taps; toggles hidden behind it
        // are ignored.
        if (isAttached(musicDetailView) && v.getId() != R.id.control_root) {
            return;
        }
        Resources resources = getResources();
        int displayMessageId = 0;
        switch (v.getId()) {
            case R.id.control_root:

                // The music detail is closed first. Volume and play state are refreshed because
                // they may have changed inside it.
                if (musicDetailView != null && isAttached(musicDetailView)) {

                    volumeSeekBar.loadCurrentVolume();
                    removeView(musicDetailView);
                    mainLayout.setAnimationType(4);
                    mainLayout.setVisibility(VISIBLE);

                    musicPanel.refreshPlayState();
                    break;
                }

                // Closes sub-panels in a fixed order: time-out chooser, brightness, volume, flash.
                // Brightness and volume re-read the current level into the seek bar before
                // closing, so the main controls show values set in the panel.
                if (timeOutLayout.getVisibility() == VISIBLE) {
                    timeOutLayout.setVisibility(GONE);
                } else {
                    if (isAttached(brightnessPanel)) {

                        brightnessSeekBar.loadCurrentBrightness();
                        removeView(brightnessPanel);
                    } else if (isAttached(volumePanel)) {

                        volumeSeekBar.loadCurrentVolume();
                        removeView(volumePanel);
                    } else if (isAttached(flashPanel)) {
                        if (flashAction != null) {
                            flashAction.updateState();
                        }
                        removeView(flashPanel);
                    } else { //default when no expanded panel included in root

                        // With no sub-panel open, the overlay leaves in its direction. For
                        // example, position 3 plays slideDownAnim, and onHidden follows when it
                        // ends.
                        animateOut(position);
                        return;
                    }
                }
                // Every sub-panel close path ends here and shows the main layout again.
                mainLayout.setAnimationType(4);
                mainLayout.setVisibility(VISIBLE);

                break;
            // The detail view is created only when a media controller is active. It stores the
            // current package and replaces the main layout until the root is tapped.
            case R.id.music_control_panel:
                musicPanel.showPermissionDialog();
                if (musicPanel.hasActiveController()) {
                    musicDetailView = new MusicControlView(getContext());
                    musicDetailView.panelListener = this;
                    musicDetailView.preferredPackage = musicPanel.getCurrentPkg();
                    addView(musicDetailView);
                    mainLayout.setAnimationType(4);
                    mainLayout.setVisibility(GONE);
                }
                break;
            case R.id.wifi_action:
                if (wifiAction.toggleWifi()) {
                    // After a successful toggle, str_wifi_on is chosen when isEnabled() returns
                    // false and str_wifi_off otherwise. The Bluetooth case below follows the same
                    // pattern.
                    displayMessageId = !wifiAction.isEnabled() ?
                            R.string.str_wifi_on : R.string.str_wifi_off;
                }
                break;
            case R.id.bluetooth_action:
                if (bluetoothAction.toggleBluetooth()) {
                    displayMessageId = !bluetoothAction.isBluetoothEnabled() ?
                            R.string.str_bluetooth_on : R.string.str_bluetooth_off;
                }
                break;
            case R.id.action_rotate:
                if (rotateAction.toggle()) {
                    // Here the choice goes the other way: str_orientation_off when
                    // isAutoRotateOn() is true.
                    displayMessageId = rotateAction.isAutoRotateOn() ?
                            R.string.str_orientation_off : R.string.str_orientation_on;
                }
                break;
            // The panel starts closing first. The airplane toggle runs only after the show-control
            // animation time from resources has passed.
            case R.id.airplane_action:
                animateOut(position);
                final int timeShow = getResources().getInteger(R.integer.animation_time_show_control_down);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        airplaneAction.toggleAirplaneMode();
                    }
                }, timeShow);

                break;
            // Shows its own toast, then returns, so the shared toast step below is not reached and
            // the message is not shown twice.
            case R.id.action_silent:
                if (silentAction.toggle()) {
                    displayMessageId = silentAction.isSilent() ? R.string.str_disturb_on : R.string.str__disturb_off;
                    String s = resources.getString(displayMessageId);
                    showToast(s);
                }
                // Without Do Not Disturb access the overlay closes anyway.
                if (!AppUtils.hasDndAccess(getContext())) {
                    animateOut(position);
                }
                return;
            case R.id.sync_action:
                if (syncAction.toggle()) {
                    displayMessageId = syncAction.isSyncEnabled() ? R.string.str_sync_on : R.string.str_sync_off;
                }
                break;
            // The time-out chooser replaces the main layout; its completion callback from
            // bindViews restores it.
            case R.id.action_time_out:
                timeOutLayout.setVisibility(VISIBLE);
                mainLayout.setAnimationType(4);
                mainLayout.setVisibility(GONE);
                return;
        }
        if (displayMessageId != 0) {
            String s = resources.getString(displayMessageId);
            showToast(s);
        }
    }


    /**
     * Always returns false, so clicks and long clicks still reach their handlers after a touch has
     * been observed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A null view marks events fed in by another caller that drives a drag with raw screen
        // coordinates. Calls from this view's own listener carry a view and take the else path.
        if (v == null) {
            int action = event.getAction();
            // The tracker is obtained once and kept for every later drag.
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }

            velocityTracker.addMovement(event);
            // The DOWN point seeds minX and minY so the MOVE step can track the extremes from
            // there.
            if (action == MotionEvent.ACTION_DOWN) {
                currentX = event.getRawX();
                currentY = event.getRawY();
                minX = currentX;
                minY = currentY;
            } else if (action == MotionEvent.ACTION_UP) {
                // Decides open or close only when a drag was flagged; otherwise the release just
                // reports the overlay hidden.
                if (controlScrolling) {
                    try {


                        if (velocityTracker != null) {
                            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                        }
                        if (arrowDown != null) {
                            arrowDown.postOnAnimation(fadeInRunnable);
                        }
                        currentX = event.getRawX();
                        currentY = event.getRawY();
                        ObjectAnimator alphaAnim = null;
                        int alphaDuration = 0;
                        // Position 0 opens when the finger ends at or below the lowest point
                        // reached, or backs off by no more than minDistance. For example, with
                        // maxY 900 and minDistance 100, a release at 850 opens (50 ≤ 100), while a
                        // release at 700 closes (200 > 100).
                        if (position == 0 && mainLayout != null) {
                            if (currentY >= maxY || (maxY - currentY <= minDistance)) {
                                // The spring settles the panel's top at screenHeight -
                                // panelHeight, with damping 0.6 and stiffness 200; the other
                                // branches use the same values.
                                SpringAnimation springAnim = new SpringAnimation(mainLayout, DynamicAnimation.Y, screenHeight - panelHeight);
                                final SpringForce config = new SpringForce(screenHeight - panelHeight);
                                config.setDampingRatio(0.6f);
                                config.setStiffness(200);
                                springAnim.setSpring(config);
                                springAnim.start();
                                // The background is restored from the drag alpha to 255 over 500 -
                                // panelAlpha ms, so a nearly opaque panel finishes sooner: alpha
                                // 200 gives 300 ms. Without a drawable or with an out-of-range
                                // alpha, backgroundPending is set instead.
                                if (panelAlpha >= 0 && panelAlpha <= 255 && backgroundDrawable != null) {
                                    ObjectAnimator.ofInt(backgroundDrawable, "alpha", panelAlpha, 255).setDuration(500 - panelAlpha).start();
                                    backgroundPending = false;
                                    panelAlpha = 255;
                                } else {
                                    backgroundPending = true;
                                }
                                // With no drawable, panelAlpha itself is animated back to 255
                                // through alphaUpdater.
                                if (backgroundDrawable == null) {
                                    ValueAnimator alphaReverse = ValueAnimator.ofInt(panelAlpha, 255).setDuration(500 - panelAlpha);
                                    alphaReverse.addUpdateListener(alphaUpdater);
                                    alphaReverse.start();
                                }

                            } else {
                                // Closing fades the background to 0 over 450 - panelAlpha ms. For
                                // example, alpha 150 gives 300 ms; the fade runs on Lollipop and
                                // later, when the drawable exists and suppressAlpha is off.
                                animateOut(0);
                                alphaDuration = 450 - panelAlpha;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && panelAlpha >= 0 && panelAlpha <= 255 && backgroundDrawable != null && !suppressAlpha) {
                                    alphaAnim = ObjectAnimator.ofInt(backgroundDrawable, "alpha", panelAlpha, 0);
                                }
                            }
                        } else if (position == 1 && mainLayout != null) {
                            // Position 1 uses the rightmost x reached; backing off by no more than
                            // minDistance still opens.
                            if (currentX >= maxX || (maxX - currentX <= minDistance)) {
                                SpringAnimation springAnim = new SpringAnimation(mainLayout, DynamicAnimation.X, sideMargin);
                                final SpringForce config = new SpringForce(sideMargin);
                                config.setDampingRatio(0.6f);
                                config.setStiffness(200);
                                springAnim.setSpring(config);
                                // The spring starts at the same x that updatePosition gave the
                                // panel for this finger position, so the panel does not jump on
                                // release.
                                springAnim.setStartValue(event.getRawX() - screenWidth + horizontalPadding);
                                springAnim.start();
                                if (panelAlpha >= 0 && panelAlpha <= 255 && backgroundDrawable != null) {
                                    ObjectAnimator.ofInt(backgroundDrawable, "alpha", panelAlpha, 255).setDuration(450 - panelAlpha).start();
                                    backgroundPending = false;
                                    panelAlpha = 255;
                                } else {
                                    backgroundPending = true;
                                }
                                if (backgroundDrawable == null) {
                                    ValueAnimator alphaReverse = ValueAnimator.ofInt(panelAlpha, 255).setDuration(450 - panelAlpha);
                                    alphaReverse.addUpdateListener(alphaUpdater);
                                    alphaReverse.start();
                                }

                            } else {
                                alphaDuration = 450 - panelAlpha;
                                animateOut(1);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && panelAlpha >= 0 && panelAlpha <= 255 && backgroundDrawable != null && !suppressAlpha) {
                                    alphaAnim = ObjectAnimator.ofInt(backgroundDrawable, "alpha", panelAlpha, 0);
                                }

                            }
                        } else if (position == 2 && mainLayout != null) {
                            // Position 2 mirrors position 1: it compares with the leftmost x
                            // reached, and the spring starts from currentX - horizontalPadding.
                            if (currentX <= minX || (currentX - minX <= minDistance)) {
                                SpringAnimation springAnim = new SpringAnimation(mainLayout, DynamicAnimation.X, sideMargin);
                                final SpringForce config = new SpringForce(sideMargin);
                                config.setDampingRatio(0.6f);
                                config.setStiffness(200);
                                springAnim.setSpring(config);
                                springAnim.setStartValue(currentX - horizontalPadding);
                                springAnim.start();
                                if (panelAlpha >= 0 && panelAlpha <= 255 && backgroundDrawable != null) {
                                    ObjectAnimator.ofInt(backgroundDrawable, "alpha", panelAlpha, 255).setDuration(450 - panelAlpha).start();
                                    backgroundPending = false;
                                    panelAlpha = 255;
                                } else {
                                    backgroundPending = true;
                                }
                                if (backgroundDrawable == null) {
                                    ValueAnimator alphaReverse = ValueAnimator.ofInt(panelAlpha, 255).setDuration(450 - panelAlpha);
                                    alphaReverse.addUpdateListener(alphaUpdater);
                                    alphaReverse.start();
                                }
                            } else {
                                alphaDuration = 450 - panelAlpha;
                                animateOut(2);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && panelAlpha >= 0 && panelAlpha <= 255 && backgroundDrawable != null && !suppressAlpha) {
                                    alphaAnim = ObjectAnimator.ofInt(backgroundDrawable, "alpha", panelAlpha, 0);
                                }
                            }
                        } else if (position == 3 && !pendingClose && mainLayout != null) {
                            if (currentY <= minY || (currentY - minY <= minDistance)) {
                                SpringAnimation springAnim = new SpringAnimation(mainLayout, DynamicAnimation.Y, screenHeight - panelHeight);
                                final SpringForce config = new SpringForce(screenHeight - panelHeight);
                                config.setDampingRatio(0.6f);
                                config.setStiffness(200);
                                springAnim.setSpring(config);
                                springAnim.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(DynamicAnimation spring, float value, float velocity) {
                                        // retarget the spring once the real panel height is known
                                        if (mainLayout.getHeight() > 0 && !heightMeasured) {
                                            // The first non-zero height seen during the spring
                                            // replaces the estimate from the drag.
                                            panelHeight = mainLayout.getHeight();
                                            config.setFinalPosition(screenHeight - panelHeight);
                                            heightMeasured = true;
                                        }
                                    }
                                });
                                springAnim.start();
                                if (panelAlpha >= 0 && panelAlpha <= 255 && backgroundDrawable != null) {
                                    ObjectAnimator.ofInt(backgroundDrawable, "alpha", panelAlpha, 255).setDuration(500 - panelAlpha).start();
                                    backgroundPending = false;
                                    panelAlpha = 255;
                                } else {
                                    backgroundPending = true;
                                }
                                if (backgroundDrawable == null) {
                                    ValueAnimator alphaReverse = ValueAnimator.ofInt(panelAlpha, 255).setDuration(500 - panelAlpha);
                                    alphaReverse.addUpdateListener(alphaUpdater);
                                    alphaReverse.start();
                                }
                                // Once set, pendingClose disables the position 3 release branch;
                                // nothing in this class clears it.
                                if (AppUtils.shouldLockAfterOpen(getContext())) {
                                    pendingClose = true;
                                }

                            } else {
                                animateOut(3);
                                alphaDuration = 450 - panelAlpha;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && panelAlpha >= 0 && panelAlpha <= 255 && backgroundDrawable != null && !suppressAlpha) {
                                    alphaAnim = ObjectAnimator.ofInt(backgroundDrawable, "alpha", panelAlpha, 0);
                                }
                            }
                        }

                        // The close fade starts last, after animateOut has chosen the slide.
                        if (alphaAnim != null) alphaAnim.setDuration(alphaDuration).start();
                    } catch (Throwable e) {
                        e.getMessage();
                    }
                } else {
                    notifyDismiss();
                }
                // The drag flag and the furthest points are cleared, so the next drag starts
                // fresh; minX and minY are reseeded on the next DOWN.
                setControlViewScrolling(false);
                maxX = maxY = 0;
            } else if (action == MotionEvent.ACTION_MOVE) {
                currentX = event.getRawX();
                currentY = event.getRawY();
                // The four extremes only widen during a drag; the release tests compare with them.
                if (maxX < currentX) maxX = currentX;
                if (minX > currentX) minX = currentX;
                if (maxY < currentY) maxY = currentY;
                if (minY > currentY) minY = currentY;
            }
            // Runs for every event on this path, including DOWN and UP, so the panel tracks the
            // finger's latest point.
            updatePosition();
        } else {
            // While a sub-panel has replaced the main layout, touches are ignored here.
            if (mainLayout.getVisibility() != VISIBLE) return false;
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                currentX = event.getX();
                currentY = event.getY();
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // A new touch clears the close guard so the click or swipe that follows can act.
                animating = false;
            } else if (action == MotionEvent.ACTION_UP) {
                float diffX = Math.abs(event.getX() - currentX);
                float diffY = Math.abs(event.getY() - currentY);
                final int[] locs = new int[2];
                mainLayout.getLocationOnScreen(locs);
                // The dominant axis decides. Beyond DISMISS_DISTANCE the panel leaves in the
                // swipe's direction: down gives 3, up gives 0, right gives 2, left gives 1.
                if (diffX < diffY) {
                    if (diffY > DISMISS_DISTANCE) {
                        if (event.getY() > currentY) {
                            animateOut(3);
                        } else
                            animateOut(0);
                    } else {
                        // A short touch that began below the panel's top edge and inside its
                        // horizontal span sets animating. The root click that follows then finds
                        // animateOut blocked, so a tap over the panel does not close it, while a
                        // tap elsewhere does.
                        if (downRawY > locs[1] && downRawX > locs[0] && downRawX < locs[0] + mainLayout.getWidth()) {
                            animating = true;
                        }
                    }
                } else {
                    if (diffX > DISMISS_DISTANCE) {
                        if (event.getX() > currentX) {
                            animateOut(2);
                        } else
                            animateOut(1);
                    } else {
                        if (downRawY > locs[1] && downRawX > locs[0] && downRawX < locs[0] + mainLayout.getWidth()) {
                            animating = true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Snaps the panel back to its resting x with no animation and shows the arrow at full alpha.
     */
    public void resetPosition() {
        mainLayout.animate().x(sideMargin).setDuration(0).start();
        arrowDown.setAlpha(1f);
    }

    /**
     * Reports the overlay hidden without any animation.
     */
    public final void notifyDismiss() {
        if (listener != null) {
            listener.onHidden();
        }
    }

    /**
     * Moves the main layout to follow the finger for the current direction and derives panelAlpha
     * from how far it has travelled. A negative alpha returns before the drawable is touched.
     * Exceptions are swallowed so a drag in progress never crashes the overlay.
     */
    public final void updatePosition() {

        try {

            int alpha;
            if (position == 0) {
                // The height is measured lazily; before the first layout it falls back to two
                // thirds of the screen height.
                if (panelHeight == 0) {
                    panelHeight = mainLayout.getHeight();
                    if (panelHeight <= 0) {
                        panelHeight = screenHeight * 2 / 3;
                    }
                }

                // Places the bottom edge bottomPadding below the finger.
                mainLayout.animate().x(0f).y(currentY - panelHeight + bottomPadding).setDuration(0).setStartDelay(0).start();

                // Alpha reaches 255 once the finger passes 1/1.8 of the screen height. For
                // example, screenHeight 2000 and currentY 800 give 800 × 459 / 2000 = 183.
                alpha = (int) (currentY * 255f * 1.8f / screenHeight);
                if (alpha > 255) alpha = 255;

                panelAlpha = alpha;

                if (panelAlpha < 0) return;
                if (backgroundDrawable != null) backgroundDrawable.setAlpha(panelAlpha);
            } else if (position == 1) {
                // Example: screenWidth 1080, sideMargin 0, horizontalPadding 60, currentX 540
                // gives x = -480 and alpha 127. At currentX 1020 the panel reaches x = 0, its
                // resting spot.
                float x = currentX - screenWidth + sideMargin + horizontalPadding;
                mainLayout.animate().x(x).translationY(0).setDuration(0).setStartDelay(0).start();
                alpha = (int) (currentX * 255f / screenWidth);
                if (alpha > 255) alpha = 255;

                panelAlpha = alpha;

                if (panelAlpha < 0) return;
                if (backgroundDrawable != null) backgroundDrawable.setAlpha(panelAlpha);

            } else if (position == 2) {
                float x = currentX - horizontalPadding;
                mainLayout.animate().x(x).translationY(0).setDuration(0).setStartDelay(0).start();
                // Alpha grows as the finger moves left. For example, with screenWidth 1080 and
                // currentX 540 it is 127.5, cut to 127.
                alpha = (int) ((screenWidth - currentX) * 255 / screenWidth);
                if (alpha > 255) alpha = 255;

                panelAlpha = alpha;

                if (panelAlpha < 0) return;
                if (backgroundDrawable != null) backgroundDrawable.setAlpha(panelAlpha);

            } else if (position == 3) {

                // The panel's top follows the finger. The height is re-read on every call because
                // the layout may not have been measured yet.
                mainLayout.animate().x(sideMargin).y(currentY).setDuration(0).start();
                panelHeight = mainLayout.getHeight();
                if (panelHeight <= 0) {
                    panelHeight = screenHeight * 2 / 3;
                }
                // Alpha is the visible share of the panel. For example, screenHeight 2000,
                // panelHeight 1000 and currentY 1500 give 127; at currentY 1000 or above it is
                // capped at 255.
                alpha = (int) ((screenHeight - currentY) * 255f * 1f / panelHeight);
                if (alpha > 255) alpha = 255;

                panelAlpha = alpha;
                if (panelAlpha < 0) return;
                if (backgroundDrawable != null) backgroundDrawable.setAlpha(panelAlpha);

            }

        } catch (Throwable e) {
            e.getMessage();
        }

    }

    /**
     * The panel height is refreshed after every layout pass, so the spring targets and alpha math
     * use the current size.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        panelHeight = mainLayout.getHeight();
    }

    /**
     * Must be called before any drag, because updatePosition divides by these sizes. In landscape
     * the panel takes 70% of the width with few items and 80% otherwise. For example, width 2000
     * at 80% gives a 1600 px panel and sideMargin 200.
     */
    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        if (mainLayout != null && mainLayout.getVisibility() == VISIBLE)
            panelHeight = mainLayout.getHeight();
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            double widthRatio = isLandscapeFewItems()? 0.7:0.8;
            int panelWidth = (int) (screenWidth * widthRatio);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mainLayout.getLayoutParams();
            layoutParams.width = panelWidth;
            sideMargin = (screenWidth - panelWidth) / 2;
            mainLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Opens the expanded panel for a seek bar, or for the view tagged 1010, in place of the main
     * layout. Panels are created on first use and reused after that.
     */
    @Override
    public boolean onLongClick(View view) {
        ExpandedPanelView panel;
        switch (view.getId()) {
            case R.id.seekbar_brightness:
                if (brightnessPanel == null) brightnessPanel = new BrightnessExpandedLayout(getContext());
                // Removing first keeps addView from failing when the panel is still attached from
                // an earlier open.
                removeView(brightnessPanel);
                panel = brightnessPanel;

                break;
            case R.id.seekbar_volume:
                if (volumePanel == null) volumePanel = new VolumeControlView(getContext());
                removeView(volumePanel);
                panel = volumePanel;
                break;
            default:
                // The long-pressed view is kept so that closing from the root can update its
                // state.
                if (view.getTag() != null && ((int) view.getTag() == 1010)) {
                    flashAction = (FlashActionView) view;
                    if (flashPanel == null) flashPanel = new FlashExpandedLayout(getContext());
                    removeView(flashPanel);
                    addView(flashPanel);
                    mainLayout.setAnimationType(4);
                    mainLayout.setVisibility(GONE);
                    return true;
                }
                return false;

        }
        addView(panel);
        mainLayout.setAnimationType(4);
        mainLayout.setVisibility(GONE);
        // The seek bar cases return false, while the flash case returns true.
        return false;
    }

    public Animation slideUpAnim;
    public Animation slideLeftOutAnim;
    public Animation slideRightOutAnim;
    public Animation slideDownAnim;
    public boolean controlScrolling;
    private boolean animating = false;
    public boolean pendingClose = false;
    /**
     * Minimum travel in pixels along the dominant axis for a swipe on this view to dismiss the
     * panel.
     */
    private static final float DISMISS_DISTANCE = 150.0F;

    /**
     * Plays the exit animation for a direction code and reports onHidden when it ends. The guard
     * lets only the first call through until something clears animating: a new touch, the Back key
     * or hideWithAnimation.
     */
    public void animateOut(int type) {
        if (animating) return;
        animating = true;
        if (mainLayout != null) {
            Animation anim;
            if (type == 0) {
                anim = slideUpAnim;
            } else if (type == 1) {
                anim = slideLeftOutAnim;
            } else if (type == 3) {
                anim = slideDownAnim;
            } else if (type == 2) {
                anim = slideRightOutAnim;
            } else {
                // Any other code gets a fade, loaded fresh each time rather than shared.
                anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_0);
            }
            // Replaces any listener left by an earlier run on the shared animation object.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listener != null) {
                        listener.onHidden();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // With a drawable, the background fades from 255 to 0 over 400 ms whatever the current
            // alpha. Without one, the values from panelAlpha down to 0 are reported through
            // onAlphaChanged over the slide's duration.
            if (backgroundDrawable != null) {
                ObjectAnimator.ofInt(backgroundDrawable, "alpha", 255, 0).setDuration(400).start();
            } else {
                ValueAnimator valueAnimator = ValueAnimator.ofInt(panelAlpha, 0).setDuration(anim.getDuration());
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                if (listener != null)
                                    listener.onAlphaChanged((int) animation.getAnimatedValue());
                            }
                        });
                valueAnimator.start();
            }
            mainLayout.startAnimation(anim);

        }

    }

    /**
     * Set by the caller driving a drag and read when that drag is released; each release sets it
     * back to false.
     */
    public void setControlViewScrolling(boolean controlScrolling) {
        this.controlScrolling = controlScrolling;
    }

    /**
     * Drops the background and any pending fade-in so a later attach starts without the old
     * drawable. If clearing the resource throws, a transparent color is set instead.
     */
    @Override
    public void onDetachedFromWindow() {
        try {
            backgroundPending = false;
            setBackgroundResource(0);
            backgroundDrawable = null;
        } catch (Throwable throwable) {
            throwable.getMessage();
            setBackgroundColor(Color.TRANSPARENT);
            backgroundDrawable = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void setBackground(Drawable background) {
        // Below Lollipop the call is ignored entirely, so no background is set and
        // backgroundDrawable stays unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.setBackground(background);
            backgroundDrawable = background;
            // A background that arrives after a release could not restore alpha fades in from 0 to
            // 255 over 300 ms.
            if (background != null && backgroundPending) {
                ObjectAnimator.ofInt(backgroundDrawable, "alpha", 0, 255).setDuration(300).start();
            }
        }

    }
}
