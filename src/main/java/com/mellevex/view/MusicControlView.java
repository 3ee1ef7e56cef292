/*
 * Shows and controls the media player behind the expanded music panel. On attach it registers with
 * MediaSessionManager through the app's notification listener. selectActiveController then picks
 * one session, hooks MediaCallback to it and pushes its metadata and playback state into the
 * title, artist, art, time view and seek bar. Button clicks become media key events sent to that
 * session; when no session is held, they become ordered broadcasts to the media-button receiver of
 * the last chosen player. A three-minute HideTimer, a stop or destroy event, or detaching runs
 * clearSessions, which drops the listener and callbacks until registerSessionListener runs again.
 */
package com.mellevex.view;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.mellevex.customui.MusicTimeView;
import com.mellevex.service.NotificationListener;
import com.mellevex.controlcenter.R;

import app.prironix.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class MusicControlView extends ExpandedPanelView implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, MusicTimeView.TimeListener {
    public AppCompatImageView artView;
    public AudioManager audioManager;
    /**
     * The one session the panel follows, with mediaCallback registered on it.
     * selectActiveController sets it; session destruction and detaching null it.
     */
    public MediaController activeController;
    public CountDownTimer hideTimer;
    public ControlCenterView panelListener;
    /**
     * When non-null, selectActiveController only accepts sessions whose package equals this.
     */
    public String preferredPackage = null;
    public Context context;
    /**
     * Track length in ms from metadata; the time seek bar works in whole seconds of it.
     */
    public long durationMs;

    /**
     * Sessions last reported by the session manager. clearSessions replaces it with an empty list,
     * and both selectActiveController and unregisterControllerCallbacks walk it.
     */
    public List<MediaController> sessions;
    public MediaController.Callback mediaCallback;
    public MediaSessionManager.OnActiveSessionsChangedListener sessionsListener;
    public AppCompatTextView playerNameView;
    public ImageViewClickAnimation playPauseButton;
    public long positionMs;
    public Resources resources;
    public MediaSessionManager sessionManager;
    /**
     * Maximum index of the music stream. Only VolumeSyncRunnable sets it, and VolumeRunnable
     * divides by the slider range to scale onto it.
     */
    public int maxVolume;
    /**
     * Package and media-button receiver class of the last chosen player. clearSessions and session
     * destruction leave both set, so sendMediaKey can still reach that player by broadcast.
     */
    public String packageName;
    public String receiverName;
    public AppCompatTextView titleView;

    public AppCompatTextView artistView;
    public MusicTimeView timeView;
    public SeekBar timeSeekBar;
    public SeekBar volumeSeekBar;

    /**
     * Built once by showPermissionDialog and shown again on later calls.
     */
    Dialog permissionDialog;

    /**
     * Counts three minutes, as set in initViews; onTick does nothing. When it finishes, the panel
     * drops its session listener and callbacks. MediaCallback restarts it on pause and cancels it
     * on play, so a player left paused for three minutes is let go.
     */
    public class HideTimer extends CountDownTimer {
        public HideTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            MusicControlView.this.clearSessions();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Sets album art on the UI thread. An embedded bitmap wins. With neither a bitmap nor an icon
     * URI, the generic music icon is shown. A description with only a URI leaves the current image
     * in place. Any exception also falls back to the music icon.
     */
    public class ArtRunnable implements Runnable {
        public final MediaDescription description;

        public ArtRunnable(MediaDescription description) {
            this.description = description;
        }

        @Override
        public void run() {
            MusicControlView.this.resources.getDimensionPixelSize(R.dimen.music_photo_art_size);

            try {
                if (description.getIconBitmap() != null) {
                    MusicControlView.this.artView.setImageBitmap(description.getIconBitmap());
                } else if (description.getIconUri() == null) {
                    MusicControlView.this.artView.setImageResource(R.drawable.ic_music);
                }

            } catch (Throwable e) {
                MusicControlView.this.artView.setImageResource(R.drawable.ic_music);
            }
        }
    }

    /**
     * Applies a user move of the volume slider. From Android 6 on it first checks the
     * write-settings permission; without it, it opens the guide dialog and changes nothing.
     * Example: progress 150 with maxVolume 15 gives 150 * 15 / 300 = 7. Flag 0 asks for no system
     * volume UI.
     */
    public class VolumeRunnable implements Runnable {
        public final int volumeLevel;

        public VolumeRunnable(int volumeLevel) {
            this.volumeLevel = volumeLevel;
        }

        @Override
        public void run() {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(getContext())) {
                    showPermissionDialog();
                    return;
                }

            }

            try {
                if (audioManager != null) {
                    // The volume seek bar spans 0..300, scaled to the music stream range
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel * maxVolume / 300, 0);
                }
            } catch (Throwable e) {

            }
        }
    }

    /**
     * Reads the music volume back into the slider, the reverse of VolumeRunnable: volume 7 of 15
     * gives 300 * 7 / 15 = 140. It also refreshes maxVolume, which VolumeRunnable relies on for
     * scaling.
     */
    public class VolumeSyncRunnable implements Runnable {
        @Override
        public void run() {
            if (audioManager != null) {
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                volumeSeekBar.setProgress(300 * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume);
            }
        }
    }

    /**
     * Registered only on activeController, so the views follow that one session.
     */
    public class MediaCallback extends MediaController.Callback {


        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            updateMetadata(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            if (state == null) return;
            // Playing cancels the hide countdown. Paused cancels and then starts it, so it always
            // counts the full three minutes from the latest pause.
            if (state.getState() == PlaybackState.STATE_PLAYING) {
                positionMs = state.getPosition();
                timeView.updateTime(positionMs, durationMs, true);
                playPauseButton.setImageResource(R.drawable.ic_playing);
                hideTimer.cancel();
            } else if (state.getState() == PlaybackState.STATE_PAUSED) {
                positionMs = state.getPosition();
                timeView.updateTime(positionMs, durationMs, false);
                playPauseButton.setImageResource(R.drawable.ic_play);
                hideTimer.cancel();
                hideTimer.start();
            }

            // Stopped or no state drops every session at once; other states, such as buffering, do
            // nothing here.
            if (state.getState() == PlaybackState.STATE_STOPPED || state.getState() == PlaybackState.STATE_NONE) {
                clearSessions();
            }

        }

        @Override
        public void onQueueChanged(List<MediaSession.QueueItem> queue) {
        }

        @Override
        public void onSessionDestroyed() {
            // activeController is nulled before clearSessions, so a later sendMediaKey
            // re-registers instead of sending to the destroyed session.
            activeController = null;
            clearSessions();
            super.onSessionDestroyed();
        }

        @Override
        public void onSessionEvent(String event, Bundle extras) {
            super.onSessionEvent(event, extras);
        }
    }

    public class SessionsListener implements MediaSessionManager.OnActiveSessionsChangedListener {
        @Override
        public void onActiveSessionsChanged(List<MediaController> controllers) {
            // The lock here is this listener object, not the view that registerSessionListener and
            // clearSessions lock on.
            synchronized (this) {
                sessions = controllers;
                selectActiveController();
            }
        }
    }

    public MusicControlView(Context context) {
        super(context);
        this.initViews();
    }

    /**
     * True when any of title, artist or album is set. Null metadata throws, and
     * selectActiveController's inner catch then skips that session.
     */
    private boolean hasTrackInfo(MediaMetadata metadata) {
        String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
        String album = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
        return title != null || artist != null || album != null;
    }

    /**
     * Returns the class of the first receiver in targetPackage that handles ACTION_MEDIA_BUTTON,
     * or null when there is none. sendMediaKey needs this class for its broadcast path.
     */
    public final String findReceiverClass(String targetPackage) {
        List<ResolveInfo> receivers = this.context.getPackageManager()
                .queryBroadcastReceivers(new Intent(Intent.ACTION_MEDIA_BUTTON), 0);

        for (int index = 0; index < receivers.size(); ++index) {
            ResolveInfo info = receivers.get(index);
            if (info.activityInfo.packageName.equals(targetPackage)) {
                return info.activityInfo.name;
            }
        }

        return null;
    }

    /**
     * Moves the slider to whole seconds (95,400 ms gives 95) and sets the time view and the
     * play/pause icon from the state. A null state changes nothing.
     */
    public final synchronized void updatePlaybackState(PlaybackState state) {
        if (state != null) {
            positionMs = state.getPosition();
            timeSeekBar.setProgress((int) (positionMs / 1000L));
            boolean playing = state.getState() == PlaybackState.STATE_PLAYING;
            timeView.updateTime(positionMs, durationMs, playing);
            playPauseButton.setImageResource(playing ? R.drawable.ic_playing : R.drawable.ic_play);
        }

    }

    /**
     * Sends a full press, key down then key up, each stamped with the current uptime. Without an
     * active controller it first re-registers, which may select one at once from
     * getActiveSessions. Only if that fails does it fall back to broadcasts, and it sends nothing
     * when no receiver class was found.
     */
    public final void sendMediaKey(int keyCode) {
        if (activeController == null) {
            this.registerSessionListener();
        }

        if (activeController != null) {
            long eventTime = SystemClock.uptimeMillis();
            activeController.dispatchMediaButtonEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0));
            eventTime = SystemClock.uptimeMillis();
            activeController.dispatchMediaButtonEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0));
        } else if (packageName != null && receiverName != null && !packageName.isEmpty() && !receiverName.isEmpty()) {
            // No session available: deliver the key directly to the player's media button receiver
            ComponentName receiver = new ComponentName(packageName, receiverName);
            long eventTime = SystemClock.uptimeMillis();
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0));
            intent.setComponent(receiver);
            // Ordered broadcast aimed at that one component, sent without requiring a permission
            // of receivers.
            context.sendOrderedBroadcast(intent, null);
            eventTime = SystemClock.uptimeMillis();
            intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0));
            intent.setComponent(receiver);
            context.sendOrderedBroadcast(intent, null);
        }

    }

    /**
     * Stops listening for session changes, removes mediaCallback from every listed session and
     * empties the list. activeController, packageName and receiverName keep their values. Any
     * exception is swallowed.
     */
    public void clearSessions() {
        try {
            if (sessionManager != null) {
                if (sessionsListener != null) {
                    sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
                }

                synchronized (this) {
                    unregisterControllerCallbacks();
                    sessions = new ArrayList<>();
                }
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Takes the first session that has a playback state and a package, matches preferredPackage if
     * that is set, is playing or arrives while no controller is held, and has a title, artist or
     * album. Example: with nothing held, a paused session listed before a playing one wins; once
     * one is held, only a playing session can replace it. On a match it moves the callback,
     * records the package and receiver, and refreshes the views.
     */
    public final void selectActiveController() {
        try {
            if (mediaCallback == null) {
                mediaCallback = new MediaCallback();
            }
            Log.d("music_panel", "expanded music listMedia:" + sessions.size());
            for (MediaController controller : sessions) {
                if (controller != null) {
                    try {
                        if (controller.getPlaybackState() != null && controller.getPackageName() != null
                                && (preferredPackage == null || preferredPackage != null && preferredPackage.equals(controller.getPackageName()))
                                && (controller.getPlaybackState() != null && controller.getPlaybackState().getState() == PlaybackState.STATE_PLAYING || activeController == null)
                                && this.hasTrackInfo(controller.getMetadata())) {
                            // The callback comes off the old controller before switching, so that
                            // controller stops reporting into the views.
                            unregisterActiveCallback();
                            activeController = controller;
                            controller.registerCallback(mediaCallback);
                            this.packageName = controller.getPackageName();
                            this.receiverName = this.findReceiverClass(this.packageName);
                            updateMetadata(controller.getMetadata());
                            return;
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Passing the app's NotificationListener component is what gives access to other apps'
     * sessions. If that listener is not enabled, the platform throws SecurityException and the
     * catch swallows it. Any earlier listener is removed first so that changes are not delivered
     * twice.
     */
    public void registerSessionListener() {
        try {
            sessionManager = (MediaSessionManager) this.getContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
            ComponentName listenerComponent = new ComponentName(this.getContext(), NotificationListener.class);
            if (sessionsListener != null) {
                sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
            }
            sessionsListener = new SessionsListener();
            sessionManager.addOnActiveSessionsChangedListener(sessionsListener, listenerComponent);
            synchronized (this) {
                sessions = sessionManager.getActiveSessions(listenerComponent);
                selectActiveController();
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Inflates the panel, finds its views, and makes this class the listener for both seek bars,
     * the three transport buttons, the time view and the four track-info views. An exception is
     * only logged, leaving the fields after it null.
     */
    public void initViews() {

        try {
            // Three minutes, in one-minute ticks.
            hideTimer = new MusicControlView.HideTimer(180000L, 60000L);
            context = this.getContext();
            resources = this.getResources();
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            LayoutInflater.from(this.getContext()).inflate(R.layout.music_expaned_view, this, true);
            artView = this.findViewById(R.id.music_art);
            playerNameView = this.findViewById(R.id.music_player);
            titleView = this.findViewById(R.id.music_title);
            artistView = this.findViewById(R.id.music_artist);
            timeView = findViewById(R.id.music_current_time);
            timeSeekBar = findViewById(R.id.music_seek_bar_time);
            timeSeekBar.setOnSeekBarChangeListener(this);
            volumeSeekBar = findViewById(R.id.music_seekbar_volume);
            volumeSeekBar.setOnSeekBarChangeListener(this);
            this.findViewById(R.id.music_next).setOnClickListener(this);
            this.findViewById(R.id.music_previous).setOnClickListener(this);
            playPauseButton = this.findViewById(R.id.music_play_pause);
            playPauseButton.setOnClickListener(this);
            timeView.setOnMusicTimeUpdate(this);
            // Selected state lets the title scroll when the layout gives it marquee ellipsizing.
            titleView.setSelected(true);
            this.active = false;
            // Returning true claims every touch on the content area, so touches that miss its
            // controls are not passed up to the enclosing views.
            this.findViewById(R.id.expand_music_content).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    return true;
                }
            });
            findViewById(R.id.music_art).setOnClickListener(this);
            findViewById(R.id.music_player).setOnClickListener(this);
            findViewById(R.id.music_title).setOnClickListener(this);
            findViewById(R.id.music_artist).setOnClickListener(this);
        } catch (Exception ex) {
            Log.d("music_panel", "ex expanded music:" + ex.toString());
        }

    }

    /**
     * Reports whether any app is playing music, whichever session is selected.
     */
    public boolean isMusicPlaying() {
        return audioManager != null && audioManager.isMusicActive();
    }

    /**
     * Removes mediaCallback from each listed session. A null list or a failing controller ends the
     * loop in the catch.
     */
    public final void unregisterControllerCallbacks() {
        if (mediaCallback != null) {
            try {
                for (MediaController controller : sessions) {
                    controller.unregisterCallback(mediaCallback);
                }
            } catch (Throwable e) {

            }
        }

    }

    /**
     * Before Android 6 it does nothing. The dialog window uses the system alert type before
     * Android 8 and the application overlay type after it; both draw over other apps.
     */
    public void showPermissionDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionDialog == null) {
                permissionDialog = new Dialog(this.getContext());
                permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                permissionDialog.setContentView(R.layout.write_system_setting_guide_layout);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    permissionDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                } else {
                    permissionDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                }

                permissionDialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        permissionDialog.dismiss();


                        Intent intent = new Intent();
                        getContext().sendBroadcast(intent);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // OK opens the system screen for granting write settings to this
                            // package, unless the permission was granted in the meantime.
                            if (!Settings.System.canWrite(getContext())) {
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS", Uri.parse("package:" + getContext().getPackageName()));
                                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity
                                // from a non-activity context.
                                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getContext().startActivity(settingsIntent);
                            }

                        }

                    }
                });
            }

            permissionDialog.show();
        }
    }

    public final void unregisterActiveCallback() {
        if (mediaCallback != null && activeController != null) {
            try {
                activeController.unregisterCallback(mediaCallback);
            } catch (Throwable e) {
            }
        }

    }

    /**
     * Duration is stored before updatePlaybackState runs, so the time view gets it. Example:
     * 215,000 ms sets the seek bar max to 215 and the time view to 0 of it, and then the real
     * position is applied. An empty title or artist keeps the previous text. Art is set later by
     * an ArtRunnable posted to the UI thread.
     */
    public final void updateMetadata(MediaMetadata metadata) {
        if (metadata != null) {
            try {
                String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
                String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);

                durationMs = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
                // A zero or missing duration keeps the previous slider max and time.
                if (durationMs > 0L) {
                    timeView.updateTime(0L, durationMs, activeController != null && activeController.getPlaybackState() != null && activeController.getPlaybackState().getState() == PlaybackState.STATE_PLAYING);
                    timeSeekBar.setMax((int) (durationMs / 1000L));
                }
                MediaDescription description = metadata.getDescription();

                if (activeController != null) {
                    playerNameView.setText(AppUtils.getAppLabel(context, activeController.getPackageName()));
                    updatePlaybackState(activeController.getPlaybackState());
                }

                if (title != null && !title.isEmpty()) {
                    titleView.setText(title);
                }

                if (artist != null && !artist.isEmpty()) {
                    artistView.setText(artist);
                }

                artView.post(new ArtRunnable(description));
            } catch (Throwable e) {
            }
        }

    }

    @Override
    public void onMusicTimeUpdate(long timeMs) {
        SeekBar bar = timeSeekBar;
        if (bar != null) {
            bar.setProgress((int) (timeMs / 1000L));
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        int padding = this.resources.getDimensionPixelSize(R.dimen.padding_item) * 2;
        View view = this.findViewById(R.id.expand_music_content);
        view.setPadding(padding, padding, padding, padding);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (params != null) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                params.leftMargin = params.rightMargin = (int) (padding * 1.5);
            } else {
                params.bottomMargin = params.topMargin = (int) (padding * 1.5);
            }

            view.setLayoutParams(params);
        }

        if (volumeSeekBar != null) {
            volumeSeekBar.post(new VolumeSyncRunnable());
        }

        this.registerSessionListener();
    }

    @Override
    public void onClick(View view) {

        if (view != null && (view.getId() == R.id.music_art || view.getId() == R.id.music_player || view.getId() == R.id.music_title || view.getId() == R.id.music_artist)) {
            if (activeController != null && activeController.getPackageName() != null) {
                final String playerPackage = activeController.getPackageName();
                if (panelListener != null) {
                    panelListener.dismissDetail();
                }

                int delay = this.getResources().getInteger(R.integer.animation_time_show_control_down);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(playerPackage);
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getContext().startActivity(launchIntent);
                        } catch (Exception e) {
                        }

                    }
                }, delay);
            }
        } else if (view != null) {
            // Key codes: media next, headset hook (play/pause), media previous
            int keyCode;
            // Any other id sends nothing.
            switch (view.getId()) {
                case R.id.music_next:
                    keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                    break;
                case R.id.music_play_pause:
                    keyCode = KeyEvent.KEYCODE_HEADSETHOOK;
                    break;
                case R.id.music_previous:
                    keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                    break;
                default:
                    return;
            }

            sendMediaKey(keyCode);
        }

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.unregisterActiveCallback();
        this.clearSessions();
        this.activeController = null;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser) {
            if (bar != null) {
                if (bar.getId() == R.id.music_seekbar_volume) {
                    volumeSeekBar.post(new VolumeRunnable(progress));
                }

            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        try {
            if (bar != null) {
                if (bar.getId() == R.id.music_seek_bar_time) {
                    if (activeController != null) {
                        activeController.getTransportControls().seekTo(bar.getProgress() * 1000);
                    }
                }
            }
        } catch (Throwable e) {
        }

    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        // Each time the panel becomes visible, the play/pause icon is set from global audio state
        // rather than from the selected session.
        if (visibility == View.VISIBLE) {
            playPauseButton.setImageResource(isMusicPlaying() ? R.drawable.ic_playing : R.drawable.ic_play);
        }
        super.onVisibilityChanged(changedView, visibility);
    }
}
