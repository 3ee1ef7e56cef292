/*
 * Checks the media part of the control center against fake media sessions. The session helper
 * publishes a MediaSession and lists a shadow MediaController for it with the session manager.
 * That controller's binder is a proxy that logs each media key press and each seek into received
 * before forwarding the call, so assertions compare received with the expected entries. Tests
 * grant notification-listener access by writing a secure setting, open the panel by dragging the
 * service's handle, and open the detail view by clicking the media panel. idle advances the main
 * looper so that animations, time ticks and delayed launches run.
 */
package com.mellevex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.dialog.NotificationGuideDialog;
import com.mellevex.controlcenter.R;
import com.mellevex.service.ControlCenterService;
import com.mellevex.service.NotificationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The media panel of the control center and its detail view drive the playing app. */
@RunWith(RobolectricTestRunner.class)
public class MusicPanelTest {
    /**
     * The package used by every main test session and by the installed app; expected log entries
     * are built from it.
     */
    private static final String PLAYER = "com.example.player";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /** What reached the sessions: "package key code" for each key press, "package seek ms". */
    private final List<String> received = new ArrayList<>();

    @Test
    public void panelAndDetailControlThePlayingApp() {
        // Access is granted before the panel opens. Without it, the media panel shows the grant
        // prompt instead of the track, as the second test checks.
        grantAccess();
        // Installing the player gives it the label "Player", which the detail shows, and a
        // launcher activity, which the art tap opens.
        installPlayer();
        // The track is playing at 65 s of a 200 s duration; the state changes below move it to 70
        // s.
        MediaController player = session(PLAYER, "Song", PlaybackState.STATE_PLAYING, 65_000);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        ControlCenterView panel = openPanel();
        MusicPanelLayout music = panel.findViewById(R.id.music_control_panel);
        assertEquals("Song", text(music, R.id.player_name));
        assertEquals("Band", text(music, R.id.player_artist));
        // The session's 8x8 art bitmap appears as the player icon.
        assertTrue(((ImageView) music.findViewById(R.id.player_icon)).getDrawable() instanceof BitmapDrawable);
        assertEquals(R.drawable.ic_pause, icon(music, R.id.play_pause));
        // Calls the callback the panel registered on this controller; idle lets any posted UI
        // update run before the icon is read.
        shadowOf(player).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED, 70_000));
        idle(10);
        assertEquals(R.drawable.ic_play, icon(music, R.id.play_pause));
        shadowOf(player).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PLAYING, 70_000));
        idle(10);
        assertEquals(R.drawable.ic_pause, icon(music, R.id.play_pause));
        // Each button press reaches the proxy as sendMediaButton, and only its ACTION_DOWN event
        // is logged, so each press adds exactly one entry. idle(1000) runs whatever a press posts
        // before the next press.
        for (int id : new int[]{R.id.previous, R.id.play_pause, R.id.next}) {
            music.findViewById(id).performClick();
            idle(1000);
        }
        assertEquals(Arrays.asList(PLAYER + " key 88", PLAYER + " key 79", PLAYER + " key 87"), received);

        MusicControlView detail = openDetail(panel);
        assertEquals("Song", text(detail, R.id.music_title));
        assertEquals("Band", text(detail, R.id.music_artist));
        assertEquals("Player", text(detail, R.id.music_player));
        // The bar counts seconds, so the 200_000 ms duration gives a maximum of 200.
        assertEquals(200, detail.timeSeekBar.getMax());
        // The last state set the position to 70_000 ms while playing, which is shown as minutes
        // and seconds, 1:10.
        assertEquals("1:10", text(detail, R.id.music_current_time));
        idle(2000);
        // Two seconds of looper time while playing advance the time to 1:12 and the bar to 72. The
        // detail therefore moves the position forward from the state at speed 1.
        assertEquals("1:12", text(detail, R.id.music_current_time));
        assertEquals(72, detail.timeSeekBar.getProgress());
        // No stream maximum is set here, and the value matches a maximum of 15: 7 * 300 / 15 = 140
        // on the bar's 300 steps.
        assertEquals(140, detail.volumeSeekBar.getProgress());
        received.clear();
        // The detail's next button reaches the same session through the proxy.
        detail.findViewById(R.id.music_next).performClick();
        // Dragging to half the bar's width seeks. The logged position is the bar's progress in
        // seconds times 1000, i.e. milliseconds.
        drag(detail.timeSeekBar, 0.5f);
        assertEquals(Arrays.asList(PLAYER + " key 87", PLAYER + " seek " + detail.timeSeekBar.getProgress() * 1000L), received);
        // A drag past the bar's right end clamps at its maximum, which sets the stream to its top
        // volume of 15.
        drag(detail.volumeSeekBar, 1.2f);
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A touch at (5, 5) on the panel closes the detail and shows the main controls again.
        touch(panel, 5, 5);
        assertFalse(detail.isAttachedToWindow());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.main_layout_control).getVisibility());
        detail = openDetail(panel);
        // The art tap closes the panel first. It starts the player's launcher activity only after
        // the panel's hide animation time has passed.
        detail.findViewById(R.id.music_art).performClick();
        idle(100);
        assertFalse(panel.isAttachedToWindow());
        idle(app.getResources().getInteger(R.integer.animation_time_show_control_down));
        assertEquals(PLAYER, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void withoutNotificationAccessTheGuideLeadsToTheSetting() {
        // grantAccess is not called here, so the app lacks listener access even though a playing
        // session exists.
        session(PLAYER, "Song", PlaybackState.STATE_PLAYING, 0);
        ControlCenterView panel = openPanel();
        MusicPanelLayout music = panel.findViewById(R.id.music_control_panel);
        assertEquals(app.getString(R.string.grant_notification_permission), text(music, R.id.player_name));
        // Without access, a key tap sends nothing to the session and shows a
        // NotificationGuideDialog instead.
        music.findViewById(R.id.next).performClick();
        idle(1000);
        assertTrue(received.isEmpty());
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof NotificationGuideDialog && guide.isShowing());
        guide.dismiss();
        // Clicking the media panel again shows the dismissed guide rather than opening the detail,
        // so the main controls stay visible.
        music.performClick();
        assertTrue(guide.isShowing());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.main_layout_control).getVisibility());
        // OK closes the dialog at once but starts nothing until the hide animation time has run.
        // After that the panel is detached and the listener settings open.
        guide.findViewById(R.id.btnOk).performClick();
        assertFalse(guide.isShowing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        idle(app.getResources().getInteger(R.integer.animation_time_show_control_down));
        assertFalse(panel.isAttachedToWindow());
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // the setting offers the app's declared listener
        ServiceInfo listener = app.getPackageManager().queryIntentServices(new Intent(
                NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0).get(0).serviceInfo;
        // get(0) above throws if the app's package declares no service for the listener interface.
        assertEquals(NotificationListener.class.getName(), listener.name);
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, listener.permission);
    }

    @Test
    public void thePanelTakesAPlayingSessionWithTrackInfoAndTheDetailFollowsIt() {
        grantAccess();
        // A paused session has a title and a playing one has none. The panel shows the paused
        // "Old", so a playing session without track info is not taken.
        session("com.example.old", "Old", PlaybackState.STATE_PAUSED, 0);
        session("com.example.untitled", null, PlaybackState.STATE_PLAYING, 0);
        ControlCenterView panel = openPanel();
        MusicPanelLayout music = panel.findViewById(R.id.music_control_panel);
        assertEquals("Old", text(music, R.id.player_name));
        // Sessions added after the panel opened still reach it. The playing titled one replaces
        // "Old", and the paused one added after it does not displace it.
        session(PLAYER, "Song", PlaybackState.STATE_PLAYING, 0);
        session("com.example.later", "Later", PlaybackState.STATE_PAUSED, 0);
        assertEquals("Song", text(music, R.id.player_name));
        MusicControlView detail = openDetail(panel);
        assertEquals("Song", text(detail, R.id.music_title));
        // The detail sends to the session the panel took, which is PLAYER, and to no other.
        detail.findViewById(R.id.music_play_pause).performClick();
        assertEquals(Arrays.asList(PLAYER + " key 79"), received);
    }

    @Test
    public void elapsedTimeTicksOnlyWhilePlayingAndStopsAtTheEnd() {
        grantAccess();
        MediaController player = session(PLAYER, "Song", PlaybackState.STATE_PAUSED, 95_500);
        MusicControlView detail = openDetail(openPanel());
        idle(3000);
        // While paused, three seconds pass without any change. 95_500 ms shows as 1:35 and the bar
        // as 95, in whole seconds rounded down.
        assertEquals("1:35", text(detail, R.id.music_current_time));
        assertEquals(95, detail.timeSeekBar.getProgress());
        // Playing resumes from 198 s. Five seconds later the time stops at the 200 s duration,
        // 3:20, instead of 3:23, and the bar sits at its maximum.
        shadowOf(player).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PLAYING, 198_000));
        idle(10);
        assertEquals("3:18", text(detail, R.id.music_current_time));
        idle(5000);
        assertEquals("3:20", text(detail, R.id.music_current_time));
        assertEquals(200, detail.timeSeekBar.getProgress());
        // once the session's end is reported, a tap looks the player up again
        shadowOf(player).executeOnSessionDestroyed();
        idle(10);
        // The destroyed session is still listed by the session manager, so the new lookup finds
        // PLAYER again and the key reaches it.
        detail.findViewById(R.id.music_next).performClick();
        assertEquals(Arrays.asList(PLAYER + " key 87"), received);
        // a null state is ignored
        shadowOf(player).executeOnPlaybackStateChanged(null);
        // The test passes as long as the null state raises nothing.
        idle(10);
    }

    @Test
    public void withoutASessionTheKeysGoToTheSavedPlayersReceiver() {
        grantAccess();
        installPlayer();
        shadowOf(app.getPackageManager()).setApplicationIcon(PLAYER, new ColorDrawable(0));
        // The saved player is stored as JSON with the app label, the package and a receiver class
        // name. With no session listed, the next key goes out as a broadcast addressed to that
        // receiver component.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("music_player",
                "{\"app\":\"Player\",\"pkg\":\"" + PLAYER + "\",\"name\":\"" + PLAYER + ".Button\"}").apply();
        ControlCenterView panel = openPanel();
        MusicPanelLayout music = panel.findViewById(R.id.music_control_panel);
        music.findViewById(R.id.next).performClick();
        idle(1000);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(new ComponentName(PLAYER, PLAYER + ".Button"), sent.get(sent.size() - 1).getComponent());
        // the tap's session lookup leaves no listener behind once the panel has closed
        panel.hideWithAnimation();
        idle(1000);
        assertFalse(music.isAttachedToWindow());
        session(PLAYER, "Song", PlaybackState.STATE_PLAYING, 0);
        // The session added after closing does not update the detached panel, so the name is still
        // empty.
        assertEquals("", text(music, R.id.player_name));
    }

    @Test
    public void volumeBarSpansThreeHundredStepsOfTheMusicStream() {
        grantAccess();
        shadowOf(audio).setStreamMaxVolume(7);
        // With a maximum of 7 and a volume of 3, the bar shows 3 * 300 / 7 = 128.57, truncated to
        // 128.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        session(PLAYER, "Song", PlaybackState.STATE_PLAYING, 0);
        MusicControlView detail = openDetail(openPanel());
        assertEquals(128, detail.volumeSeekBar.getProgress());
        // Called directly with fromUser true, as a drag would call it. 250 of 300 gives 250 * 7 /
        // 300 = 5.83, written as 5.
        detail.onProgressChanged(detail.volumeSeekBar, 250, true);
        idle(10);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // without the write-settings permission the guide is shown and the volume stays
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // With the write-settings op ignored, the write is refused: the stream stays at 5 and a
        // dialog is shown.
        detail.onProgressChanged(detail.volumeSeekBar, 300, true);
        idle(10);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private void grantAccess() {
        // Listing the app's NotificationListener in this secure setting is what these tests mean
        // by granting access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
    }

    private void installPlayer() {
        // Registers PLAYER with the label "Player" and one activity that answers MAIN and
        // LAUNCHER, so a launch intent for the package resolves to PLAYER.Main.
        PackageInfo info = new PackageInfo();
        info.packageName = PLAYER;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PLAYER;
        info.applicationInfo.nonLocalizedLabel = "Player";
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(PLAYER, PLAYER + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /**
     * An app's active session, listed by the session manager. Robolectric has no system side behind
     * a session, so its controller's binder is wrapped to record what the session would receive, and
     * the shadow controller is given what the session published.
     */
    private MediaController session(String pkg, String title, int playbackState, long position) {
        MediaSession session = new MediaSession(app, pkg);
        MediaMetadata metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, title == null ? null : "Band")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 200_000)
                .putBitmap(MediaMetadata.METADATA_KEY_ART, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
                .build();
        session.setMetadata(metadata);
        session.setPlaybackState(state(playbackState, position));
        session.setActive(true);
        // A playing session also marks music as active in the shadow AudioManager; paused sessions
        // leave that flag unchanged.
        if (playbackState == PlaybackState.STATE_PLAYING) shadowOf(audio).setIsMusicActive(true);
        Object binder = session.getSessionToken().getBinder();
        ISessionController recorder = (ISessionController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ISessionController.class}, (proxy, method, args) -> {
                    // A button press arrives as a down event and an up event in args[1], and only
                    // the down is logged. For seekTo, args[1] is the position in milliseconds.
                    if (method.getName().equals("sendMediaButton") && ((KeyEvent) args[1]).getAction() == KeyEvent.ACTION_DOWN) {
                        received.add(pkg + " key " + ((KeyEvent) args[1]).getKeyCode());
                    } else if (method.getName().equals("seekTo")) {
                        received.add(pkg + " seek " + args[1]);
                    }
                    // Every call, logged or not, is forwarded to the real session's binder, so the
                    // session still receives it.
                    return method.invoke(binder, args);
                });
        // Built on the proxy token, so everything the app sends through this controller passes
        // through the recorder first.
        MediaController controller = new MediaController(app, new MediaSession.Token(Process.myUid(), recorder));
        shadowOf(controller).setPackageName(pkg);
        shadowOf(controller).setMetadata(metadata);
        shadowOf(controller).setPlaybackState(state(playbackState, position));
        // Lists the controller as an active session. A panel that is already open learns of it, as
        // the third test relies on.
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);
        return controller;
    }

    private static PlaybackState state(int state, long position) {
        // Speed 1 makes the position advance with the clock while playing. Measurement starts when
        // the state is built.
        return new PlaybackState.Builder().setState(state, position, 1f).build();
    }

    /** Starts the service and drags the handle from the right edge until the panel springs open. */
    private ControlCenterView openPanel() {
        Robolectric.buildService(ControlCenterService.class,
                new Intent("com.truiton.foregroundservice.action.startforeground")).create().startCommand(0, 1);
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        View handle = views.get(views.size() - 1);
        long t = SystemClock.uptimeMillis();
        // All events share the down time t and are 20 ms apart. x goes 310, 200, 100, with the
        // last move and the up at the same point.
        int[] xs = {310, 200, 100, 100};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], xs[i], 200, 0));
        }
        // One second of looper time lets the panel open fully before the window list is searched.
        idle(1000);
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof ControlCenterView) return (ControlCenterView) view;
        }
        throw new AssertionError("no panel");
    }

    private static MusicControlView openDetail(ControlCenterView panel) {
        panel.findViewById(R.id.music_control_panel).performClick();
        idle(100);
        // The detail is added as the panel's last child; the assertion below checks that the main
        // controls are hidden meanwhile.
        MusicControlView detail = (MusicControlView) panel.getChildAt(panel.getChildCount() - 1);
        assertEquals(View.GONE, panel.findViewById(R.id.main_layout_control).getVisibility());
        return detail;
    }

    /** A finger put down at the bar's left end, moved to fraction of its width and lifted. */
    private static void drag(SeekBar bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        // The finger starts at x 0 and y 1, inside the bar. A fraction above 1 moves it past the
        // right end.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * fraction, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() * fraction, 1, 0));
        idle(100);
    }

    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart count as a tap, not a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int icon(View parent, int id) {
        // Icons are compared by the resource id their drawable was created from.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due by then, so all delays in
        // these tests use simulated time.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
