/*
 * Turns intent action strings into Android global actions. onStartCommand passes an intent's
 * action to performAction, which maps each known string to back, home, recents, the notification
 * shade, a screenshot or the power dialog. The static instance field holds the running service so
 * other code can call performAction directly. It is set on creation, on connection, on each start
 * command and on every accessibility event, and cleared on unbind or interrupt. Events are not
 * inspected.
 */
package com.mellevex.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;

import app.prironix.util.AppUtils;

public class MyAccessServices extends AccessibilityService {
    /**
     * Null until a lifecycle callback runs, and null again after onUnbind or onInterrupt, so
     * callers of getInstance must handle null.
     */
    public static MyAccessServices instance;

    public static MyAccessServices getInstance() {
        return instance;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUtils.log("Accessibility onStartCommand");
        // The null checks matter because performAction calls equals on the action and would throw
        // on null.
        if (intent != null && intent.getAction() != null) {
            performAction(intent.getAction());
        }
        // Assigned after performAction, so the first start command acts before instance is
        // published.
        instance = this;
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppUtils.log("Accessibility onUnbind");
        instance = null;
        return super.onUnbind(intent);
    }

    /**
     * An action that matches none of the full strings below does nothing.
     */
    public void performAction(String action) {
        AppUtils.log("Accessibility performAction :" + action);
        if (action.equals("com.mellevex.assistivetouch_ACTION_BACK")) {
            // Back and screenshot are posted with a delay (150 ms here, 180 ms below) to the
            // calling thread's Looper, so new Handler() needs a thread that has a Looper, such as
            // the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    performGlobalAction(GLOBAL_ACTION_BACK);
                }
            }, 150);
        } else if (action.equals("com.mellevex.assistivetouch_ACTION_HOME")) {
            performGlobalAction(GLOBAL_ACTION_HOME);
        } else if (action.equals("com.mellevex.assistivetouch_ACTION_RECENT_APP")) {
            performGlobalAction(GLOBAL_ACTION_RECENTS);
        } else if (action.equals("com.mellevex.assistivetouch_ACTION_NOTIFICATION")) {
            performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
        } else if (action.equals("com.mellevex.assistivetouch_ACTION_TAKE_SCREENSHOT")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
                }
            }, 180);
        } else if (action.equals("com.mellevex.assistivetouch_ACTION_POWER")) {
            performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AppUtils.log("Accessibility connected");
        instance = this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Refreshing instance on every event restores it after onInterrupt cleared it while the
        // service is still bound.
        instance = this;
    }

    @Override
    public void onInterrupt() {
        AppUtils.log("Accessibility onInterrupt");
        instance = null;
    }

    @Override
    public void onCreate() {
        AppUtils.log("Accessibility oncreate");
        super.onCreate();
        instance = this;
    }
}
