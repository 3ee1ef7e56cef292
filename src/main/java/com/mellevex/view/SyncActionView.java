/*
 * Shows and flips auto-sync through ContentResolver's static master-sync calls; activated means
 * sync is on.
 */
package com.mellevex.view;

import android.content.ContentResolver;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

/**
 * Flips the master auto-sync switch, which holds for all accounts.
 */
public class SyncActionView extends ImageViewClickAnimation {
    public SyncActionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setActivated(isSyncEnabled());
    }

    public boolean isSyncEnabled() {
        return ContentResolver.getMasterSyncAutomatically();
    }

    public boolean toggle() {
        ContentResolver.setMasterSyncAutomatically(!isSyncEnabled());
        // Read back after the write, so the icon shows what the system holds; true is returned in
        // every case.
        setActivated(isSyncEnabled());
        return true;
    }
}
