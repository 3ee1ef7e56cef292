/*
 * Drives the screen recorder through Robolectric. It covers the settings screen reached from Main,
 * TransparentScreenRecordActivity asking for permissions and capture consent, and
 * ScreenRecorderService recording with the stored resolution, bit rate and frame rate and handling
 * pause, resume, query and stop intents. It also covers TransparentActivity saving a screenshot as
 * PNG. Capture goes through ShadowMediaProjectionManager and its projection and frame shadows from
 * @Config. record() keeps the service controller in a field, so notification(), text() and later
 * startCommand calls act on the service started last.
 */
package com.mellevex.controlcenter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.mellevex.service.ScreenRecorderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.dialog.OptionPickerDialog;
import app.prironix.util.PrefUtil;

/**
 * The recorder settings from Main, the record slot's TransparentScreenRecordActivity
 * with ScreenRecorderService, and the screenshot slot's TransparentActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMediaProjectionManager.class, ShadowMediaProjectionManager.ShadowProjection.class,
        ShadowMediaProjectionManager.ShadowFrame.class})
public class ScreenRecordingTest {
    // Prefix shared by the service's action and extra names; tests append ACTION_START,
    // ACTION_STOP, EXTRA_RESULT_CODE and so on.
    private static final String SERVICE = "com.serenegiant.service.ScreenRecorderService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    // Both must be granted before the record slot goes on to the consent request.
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    // The intent that a tap on the record slot sends.
    private final Intent slot = new Intent(app, TransparentScreenRecordActivity.class);
    // Null until record() runs, so notification() and text() must come after it.
    private ServiceController<ScreenRecorderService> service;

    @Before
    public void freshFileProviderRoots() {
        // FileProvider keeps the storage roots that it read first, and each test has its own storage
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // setup() runs the activity through resume, so whatever it decides at start (a request, a
    // dialog or finishing) is visible on return.
    private static TransparentScreenRecordActivity open(Intent intent) {
        return Robolectric.buildActivity(TransparentScreenRecordActivity.class, intent).setup().get();
    }

    // Reads the MediaRecorder that the service built, by field name, so its configuration and
    // state can be checked.
    private ShadowMediaRecorder record(Intent start) {
        service = Robolectric.buildService(ScreenRecorderService.class, start).create().startCommand(0, 1);
        return shadowOf(ReflectionHelpers.<MediaRecorder>getField(service.get(), "mediaRecorder"));
    }

    // A start intent as if consent had been given: ACTION_START with RESULT_OK as the result code,
    // without going through the activity.
    private static Intent consent() {
        return new Intent(SERVICE + "ACTION_START").putExtra(SERVICE + "EXTRA_RESULT_CODE", Activity.RESULT_OK);
    }

    private View notification() {
        // Inflates the last foreground notification's RemoteViews into a throwaway parent so its
        // texts and buttons can be read and clicked; each call reflects the latest posted
        // notification.
        return shadowOf(service.get()).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    private String text(int id) {
        return ((TextView) notification().findViewById(id)).getText().toString();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static String value(ScreenRecorderSettingActivity screen, int row) {
        // Each settings row shows its current value in a txtValue child.
        return ((TextView) screen.findViewById(row).findViewById(R.id.txtValue)).getText().toString();
    }

    // Opens the settings screen the way a user does, through Main's entry and the intent it
    // started.
    private static ScreenRecorderSettingActivity settings() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.main_recorder_setting).performClick();
        return Robolectric.buildActivity(ScreenRecorderSettingActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    /** Labels of the rows that the list shows checked; each label stays on one line. */
    private static String checked(ListView list) {
        // Idles first so the list has laid out rows for the current selection.
        idle();
        String checked = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckedTextView row = (CheckedTextView) list.getChildAt(i);
            if (row.isChecked()) checked += row.getText();
            // A wrapped label would fail here.
            assertEquals(1, row.getLineCount());
        }
        return checked;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void settingsShowStoredValuesAndStoreAPick() {
        ScreenRecorderSettingActivity screen = settings();
        idle();
        // With nothing stored, the rows show 1080P, 8 Mbps, 25 FPS and a Screen Recorder folder.
        assertEquals("1080P 8 Mbps 25 FPS /Screen Recorder", value(screen, R.id.resolution) + " "
                + value(screen, R.id.bit_rate) + " " + value(screen, R.id.frame_rate) + " " + value(screen, R.id.save_path));
        // the ad stand-in answers no fill, so the banner stays hidden
        assertEquals(View.GONE, screen.findViewById(R.id.adsView2).getVisibility());
        screen.findViewById(R.id.resolution).performClick();
        OptionPickerDialog dialog = (OptionPickerDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listView);
        assertEquals("1080P", checked(list));
        // Position 4 of the resolution list is 720P; the click moves the check at once.
        list.performItemClick(null, 4, 4);
        assertEquals("720P", checked(list));
        // Cancel still keeps the pick: the row and a freshly built screen both show 720P, so the
        // choice is stored on click.
        dialog.findViewById(R.id.btnCancel).performClick();
        idle();
        assertEquals("720P", value(screen, R.id.resolution));
        // settings() builds a new Main and screen, so this value comes from storage.
        assertEquals("720P", value(settings(), R.id.resolution));
    }

    @Test
    public void recordSlotCountsDownRecordsWithStoredSettingsAndStopsFromTheNotification() throws Exception {
        // These stored values must reach the recorder: the bit rate scales the frame size by 4 and
        // the frame rate is 30.
        PrefUtil.putInt(PrefUtil.KEY_BIT_RATE, 4, app);
        PrefUtil.putInt(PrefUtil.KEY_FRAME_RATE, 30, app);
        shadowOf(app).grantPermissions(PERMISSIONS);
        TransparentScreenRecordActivity screen = open(slot);
        // The activity asked for capture consent; answering RESULT_OK with a token extra starts
        // the countdown.
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("token", 7));
        TextView counter = screen.findViewById(R.id.txtCounter);
        Set<String> shown = new LinkedHashSet<>();
        // Polls in real time for up to 8 s, idling the main looper on each pass and collecting
        // every distinct counter text until the activity finishes.
        for (long end = System.currentTimeMillis() + 8000; !screen.isFinishing() && System.currentTimeMillis() < end; idle()) {
            shown.add(counter.getText().toString());
            Thread.sleep(20);
        }
        // at the end of the countdown the counter hides and the service gets the consent
        assertEquals("[3, 2, 1] " + View.GONE, shown + " " + counter.getVisibility());
        Intent start = shadowOf(app).getNextStartedService();
        // RESULT_OK is -1, and the token from the consent result reaches the service unchanged.
        assertEquals(SERVICE + "ACTION_START -1 7", start.getAction() + " "
                + start.getIntExtra(SERVICE + "EXTRA_RESULT_CODE", 0) + " " + start.getIntExtra("token", 0));

        // Recorded service starts are not run by Robolectric, so the intent is fed to a service
        // built by hand.
        ShadowMediaRecorder recorder = record(start);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        File video = new File(recorder.getOutputPath());
        // The file goes into the Screen Recorder folder under external storage, named
        // video_<digits>.mp4.
        assertEquals(Environment.getExternalStorageDirectory() + "/Screen Recorder", video.getParent());
        assertTrue(video.getName().matches("video_\\d+\\.mp4"));
        assertEquals(recorder.getVideoWidth() * recorder.getVideoHeight() * 4, recorder.getVideoEncodingBitRate());
        assertEquals(30, recorder.getVideoFrameRate());

        // The first notification shows the status with zero elapsed time.
        assertEquals("Recording screen 00:00:00", text(R.id.txtStatus) + " " + text(R.id.time));
        // Waits in real time, up to 3 s, for the timer to show one second.
        long end = System.currentTimeMillis() + 3000;
        while (!text(R.id.time).equals("00:00:01") && System.currentTimeMillis() < end) Thread.sleep(20);
        // just after a tick of the timer, so that its next redraw comes after the taps
        notification().findViewById(R.id.btnPlay).performClick();
        idle();
        // After pause the play button reads Resume.
        assertEquals("Resume Stop", text(R.id.txtPlay) + " " + text(R.id.txtStop));
        notification().findViewById(R.id.btnPlay).performClick();
        idle();
        assertEquals("Pause", text(R.id.txtPlay));

        // Stop in the notification starts an activity that finishes at once and sends ACTION_STOP
        // to the service.
        notification().findViewById(R.id.btnStop).performClick();
        idle();
        assertTrue(open(shadowOf(app).getNextStartedActivity()).isFinishing());
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(SERVICE + "ACTION_STOP", stop.getAction());
        // The callback is registered on the service's own projection before stopping, so its
        // onStop call shows that the projection was ended.
        MediaProjection projection = ReflectionHelpers.getField(service.get(), "mediaProjection");
        boolean[] ended = {false};
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                ended[0] = true;
            }
        }, new Handler(Looper.getMainLooper()));
        // Runs the stop intent on the same controller, with start id 3.
        service.withIntent(stop).startCommand(0, 3);
        idle();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertTrue(ended[0]);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast carries the recorded file's URI.
        assertEquals(Uri.fromFile(video), sent.get(sent.size() - 1).getData());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(video.getPath()));
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The video is opened as video/mp4 through the app's FileProvider authority, after which
        // the service stops itself.
        assertEquals("video/mp4 " + app.getPackageName() + ".provider", opened.getType() + " " + opened.getData().getAuthority());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void recordingSizeFollowsStoredResolutionInPortraitAndLandscape() {
        // Stored resolution 720 sets the short side; the long side follows the screen's aspect
        // ratio.
        PrefUtil.putInt(PrefUtil.KEY_RESOLUTION, 720, app);
        // a 320x470 screen: 720 wide and 470 * 720 / 320 = 1057 high, rounded up to even
        ShadowMediaRecorder portrait = record(consent());
        assertEquals("720x1058", portrait.getVideoWidth() + "x" + portrait.getVideoHeight());
        // a status query keeps a paused recording, and the end of the service stops it
        service.withIntent(new Intent(SERVICE + "ACTION_PAUSE")).startCommand(0, 2);
        service.withIntent(new Intent(SERVICE + "ACTION_QUERY_STATUS")).startCommand(0, 3);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // Destroying the service releases the recorder even while it is paused.
        service.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, portrait.getState());
        // +land turns the 320x470 screen to 470x320, so the same numbers come out transposed.
        RuntimeEnvironment.setQualifiers("+land");
        ShadowMediaRecorder landscape = record(consent());
        assertEquals("1058x720", landscape.getVideoWidth() + "x" + landscape.getVideoHeight());
        service.destroy();
    }

    @Test
    public void aSecondTapWhileRecordingStops() {
        // Makes ActivityManager report ScreenRecorderService as running, which the slot takes as a
        // recording in progress.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ScreenRecorderService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        // A tap then finishes at once and sends ACTION_STOP instead of asking for consent.
        assertTrue(open(slot).isFinishing());
        assertEquals(SERVICE + "ACTION_STOP", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void permissionsAreRequestedThenConsentOrTheSettingsDialogOnceDeniedForGood() {
        TransparentScreenRecordActivity first = open(slot);
        // With nothing granted, the first launch requests both permissions in PERMISSIONS order.
        assertEquals(List.of(PERMISSIONS), List.of(shadowOf(first).getLastRequestedPermission().requestedPermissions));
        // Drains any pending consent request so the next read sees only the one made after the
        // grant.
        shadowOf(first).getNextStartedActivityForResult();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Both results are 0 (PERMISSION_GRANTED), which leads on to the consent request with
        // request code 10054.
        first.onRequestPermissionsResult(123, PERMISSIONS, new int[]{0, 0});
        assertEquals(10054, shadowOf(first).getNextStartedActivityForResult().requestCode);

        // asked before and no rationale: denied for good, so the settings dialog
        shadowOf(app).denyPermissions(PERMISSIONS);
        TransparentScreenRecordActivity later = open(slot);
        assertNull(shadowOf(later).getLastRequestedPermission());
        assertEquals(app.getString(R.string.grant_write_storage_and_record_audio), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(later.isFinishing());

        // no screen takes the consent request: the activity ends all the same
        shadowOf(app).checkActivities(true);
        TransparentScreenRecordActivity refused = open(slot);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The consent launch fails here, and the activity still finishes.
        refused.onRequestPermissionsResult(123, PERMISSIONS, new int[]{0, 0});
        assertTrue(refused.isFinishing());
        // A fresh launch with the permissions held also finishes.
        assertTrue(open(slot).isFinishing());
    }

    // Creates TransparentActivity, answers its capture request with result, then advances the
    // looper 200 ms and idles again so posted and delayed work for the capture and save runs.
    private static TransparentActivity screenshot(int result) {
        TransparentActivity activity = Robolectric.buildActivity(TransparentActivity.class).setup().get();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(ask, result, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        idle();
        return activity;
    }

    @Test
    public void eachScreenshotIsSavedAsPngAnnouncedAndEndsItsScreen() throws Exception {
        // as on a device, Pictures lies in the external storage root
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf(app).grantPermissions(STORAGE);
        // a navigation bar: the screen is taller than the app's area
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(520);
        // Two screenshots in a row must each end their screen.
        assertTrue(screenshot(Activity.RESULT_OK).isFinishing());
        assertTrue(screenshot(Activity.RESULT_OK).isFinishing());
        PendingIntent tap = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(105).contentIntent;
        // The notification's content intent must be immutable.
        assertTrue(shadowOf(tap).isImmutable());
        Intent view = shadowOf(tap).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.getPackageName() + ".provider", view.getData().getAuthority());
        File png = new File(Environment.getExternalStorageDirectory(), view.getData().getPath().substring(16));
        // The file lies under Pictures/Screenshots.
        assertTrue(png.getPath().endsWith("/Pictures/Screenshots/" + png.getName()));
        byte[] bytes = Files.readAllBytes(png.toPath());
        // Bytes 1 to 3 of the PNG signature spell PNG, and the IHDR height sits at offset 20, here
        // the 520 set on the display.
        assertEquals("PNG 520", new String(bytes, 1, 3) + " " + ByteBuffer.wrap(bytes).getInt(20));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(png.getPath()));
    }

    @Test
    public void storageIsAskedForOrLeadsToSettingsAndRefusedConsentEndsTheScreen() throws Exception {
        TransparentActivity first = Robolectric.buildActivity(TransparentActivity.class).setup().get();
        // The first launch requests storage under request code 105.
        assertEquals(105, shadowOf(first).getLastRequestedPermission().requestCode);
        shadowOf(first).getNextStartedActivityForResult();
        // A result of 0 (granted) leads on to the capture request.
        first.onRequestPermissionsResult(105, new String[]{STORAGE}, new int[]{0});
        assertEquals(10054, shadowOf(first).getNextStartedActivityForResult().requestCode);

        // asked before and no rationale: denied for good, so the settings dialog
        TransparentActivity later = Robolectric.buildActivity(TransparentActivity.class).setup().get();
        // The second launch does not ask again and shows the storage dialog instead.
        assertNull(shadowOf(later).getLastRequestedPermission());
        assertEquals(app.getString(R.string.grant_write_storage_screenshot), message());

        shadowOf(app).grantPermissions(STORAGE);
        // A refused capture ends the screen and posts no notification 105.
        assertTrue(screenshot(Activity.RESULT_CANCELED).isFinishing());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(105));

        // the folder can't be made: nothing is announced as saved
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A plain file named Screenshots stops the folder of that name from being made.
        assertTrue(new File(pictures, "Screenshots").createNewFile());
        assertTrue(screenshot(Activity.RESULT_OK).isFinishing());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(105));
        // No toast is shown either.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
