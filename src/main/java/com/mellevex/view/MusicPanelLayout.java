/*
 * Shows the current track's title, artist and artwork in a control-center panel and sends
 * previous, next and play/pause keys to the playing app. With notification access it attaches to
 * media sessions through MediaSessionManager, adopts one controller and mirrors its metadata and
 * playback state through a shared controller callback. Without access, or when no session is
 * active, it listens to many player-specific broadcasts handled by MediaInfoReceiver. Artwork
 * comes from metadata first, else from AlbumArtLoader, which searches the media store and the
 * track's folder off the main thread. Receivers and callbacks are registered on attach and
 * released on detach.
 */
package com.mellevex.view;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.mellevex.controlcenter.R;
import com.mellevex.service.NotificationListener;

import app.prironix.anim.SmoothInterpolator;
import app.dialog.NotificationGuideDialog;
import app.model.LabeledOption;
import app.model.SelectionListener;
import app.prironix.util.AnimationConfig;
import app.prironix.util.AppUtils;
import app.prironix.util.PrefUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MusicPanelLayout extends ConstraintLayout implements View.OnTouchListener {
    public AppCompatImageView playerIcon;
    public TextView playerNameView;
    public TextView playerArtistView;
    /**
     * Static, so every panel instance and the static MusicHandler share it. It is written by
     * button clicks, session callbacks and audio-manager checks, and whichever runs last decides
     * the play/pause icon.
     */
    public static boolean isPlaying;
    public ImageViewClickAnimation playPauseButton;
    public BroadcastReceiver mediaReceiver = new MediaInfoReceiver();
    public MediaController activeController;
    public Context context;
    public AudioManager audioManager;
    private NotificationGuideDialog permissionDialog;
    /**
     * Filled by loadPlayerInfo from saved preferences: value holds the app name, label the package
     * and key the component class that sendMediaKey targets when no media session is available.
     */
    public LabeledOption playerInfo;

    public MediaController.Callback controllerCallback;
    public MediaSessionManager sessionManager;
    public MediaSessionManager.OnActiveSessionsChangedListener sessionsListener;
    public List<MediaController> activeControllers;
    public ControlCenterView panelCallback;
    /**
     * Package that fallback media-button broadcasts are sent to. It is seeded from the saved
     * preference and overwritten by the package of each adopted session.
     */
    public String currentPkg;
    /**
     * Holds a MusicHandler created in initView; message 1 re-reads the audio manager's state and
     * resets the play/pause icon.
     */
    public Handler updateHandler;
    public ControlClickListener clickListener = new ControlClickListener();
    public Handler delayHandler = new Handler();
    /**
     * Set on each accepted click and cleared 500 ms after the key is sent, so taps in between are
     * dropped.
     */
    public boolean clickLocked = false;

    /**
     * Holds only weak references, so a delayed message still queued does not keep the audio
     * manager or the button alive after the panel is gone.
     */
    public static class MusicHandler extends Handler {
        public WeakReference<AudioManager> audioManagerRef;
        public WeakReference<ImageViewClickAnimation> animationRef;

        public MusicHandler(AudioManager audioManager, ImageViewClickAnimation animation) {
            audioManagerRef = new WeakReference<>(audioManager);
            animationRef = new WeakReference<>(animation);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // A collected or missing audio manager counts as not playing, so the icon falls
                // back to the play symbol.
                isPlaying = audioManagerRef != null && audioManagerRef.get() != null && audioManagerRef.get().isMusicActive();
                if (animationRef != null && animationRef.get() != null) {
                    animationRef.get().setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
                }
            }
        }
    }

    /**
     * Takes artist, album and track in that order and returns the first artwork URI it finds, or
     * Uri.EMPTY. Three lookups are tried in turn: the album row's art path, the per-track albumart
     * content URI, and image files beside the audio file.
     */
    public static class AlbumArtLoader extends AsyncTask<String, Void, Uri> {
        public WeakReference<Context> contextRef;
        public WeakReference<AppCompatImageView> iconRef;

        public AlbumArtLoader(Context ctx, AppCompatImageView iconView) {
            this.contextRef = new WeakReference<Context>(ctx);
            this.iconRef = new WeakReference<AppCompatImageView>(iconView);
        }

        @Override
        public Uri doInBackground(String... args) {
            try {
                String artist = args[0];
                String album = args[1];
                String track = args[2];

                // All three values must be present, although only artist and album are used in the
                // queries; an album reported as "<unknown>" is skipped because it cannot identify
                // a real album.
                if (artist == null || album == null || track == null || album.equals("<unknown>")) {
                    return Uri.EMPTY;
                }

                // ── Phương pháp 1: MediaStore.Audio.Albums ──────────────────────────
                String[] projectionAlbum = new String[]{
                        MediaStore.Audio.Albums._ID,
                        MediaStore.Audio.Albums.ARTIST,
                        MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ALBUM_ART
                };
                // Single quotes are doubled so the value stays inside the SQL string literal; for
                // example the album Rock 'n' Roll becomes 'Rock ''n'' Roll' in the selection.
                String selectionAlbum = "album ='" + album.replaceAll("'", "''") + "' AND artist ='" + artist.replaceAll("'", "''") + "'";
                Cursor cursor = contextRef.get().getContentResolver().query(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projectionAlbum, selectionAlbum, null, null);
                // Only the first matching row is used, even when several albums share the same
                // name and artist.
                if (cursor != null && cursor.moveToFirst()) {
                    String artPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                    if (artPath != null) {
                        File f = new File(artPath);
                        // The stored path may point to a file that no longer exists, so it is
                        // returned only if present; otherwise the next method runs.
                        if (f.exists()) {
                            Uri uri = Uri.fromFile(f);
                            cursor.close();
                            return uri;
                        }
                    }
                }
                // Closes the cursor on every path that did not already return, including no match
                // and a missing art path.
                if (cursor != null) cursor.close();

                // ── Phương pháp 2: MediaStore.Audio.Media + albumart URI ────────────
                String mediaFilePath = null;
                String[] projectionMedia = new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM
                };
                String selectionMedia = "album ='" + album.replaceAll("'", "''") + "' AND artist ='" + artist.replaceAll("'", "''") + "'";
                cursor = contextRef.get().getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projectionMedia, selectionMedia, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // The first matching track's id builds the per-track albumart URI; its file
                    // path is kept for the folder search even if that URI yields nothing.
                    int trackId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    mediaFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                    Uri artUri = Uri.parse("content://media/external/audio/media/" + trackId + "/albumart");
                    try {
                        // Opening a descriptor only probes that artwork exists; it is closed at
                        // once and the URI, not the data, is returned. Any failure falls through
                        // to the folder search.
                        ParcelFileDescriptor pfd = contextRef.get().getContentResolver().openFileDescriptor(artUri, "r");
                        if (pfd != null) {
                            pfd.close();
                            cursor.close();
                            return artUri;
                        }
                    } catch (Throwable ignored) {
                        // Không tìm được — tiếp tục xuống phương pháp 3
                    }
                }
                if (cursor != null) cursor.close();

                // ── Phương pháp 3: Dò tìm file ảnh cạnh file nhạc ──────────────────
                if (mediaFilePath != null) {
                    // The directory keeps its trailing slash; for example /sdcard/Music/a.mp3
                    // gives /sdcard/Music/. A path without a directory part (lastSlash 0 or -1)
                    // skips this search.
                    int lastSlash = mediaFilePath.lastIndexOf('/');
                    if (lastSlash > 0) {
                        String dir = mediaFilePath.substring(0, lastSlash + 1);
                        // Thử các tên file phổ biến
                        List<String> candidates = new ArrayList<>();
                        candidates.add(dir + "AlbumArt.jpg");
                        candidates.add(dir + "albumart.jpg");
                        candidates.add(dir + "AlbumArt.png");
                        candidates.add(dir + "albumart.png");
                        candidates.add(dir + "Folder.jpg");
                        candidates.add(dir + "folder.jpg");
                        candidates.add(dir + "Folder.png");
                        candidates.add(dir + "folder.png");
                        candidates.add(dir + "Cover.jpg");
                        candidates.add(dir + "cover.jpg");
                        candidates.add(dir + "Cover.png");
                        candidates.add(dir + "cover.png");
                        candidates.add(dir + "Album.jpg");
                        candidates.add(dir + "album.jpg");
                        candidates.add(dir + "Album.png");
                        candidates.add(dir + "album.png");
                        // The first existing file in list order wins, so capitalised names are
                        // checked before lower-case ones and jpg before png for each base name.
                        for (String path : candidates) {
                            File coverFile = new File(path);
                            if (coverFile.exists()) {
                                return Uri.fromFile(coverFile);
                            }
                        }
                    }
                }

                return Uri.EMPTY;
            } catch (Throwable t) {
                t.getMessage();
                return Uri.EMPTY;
            }
        }

        @Override
        public void onPostExecute(Uri uri) {
            try {
                // Uri.EMPTY is compared by reference, which matches because doInBackground returns
                // that same constant when nothing is found.
                if (iconRef != null && uri != null && uri != Uri.EMPTY) {
                    // Decoding runs on the main thread and the result is scaled to the art
                    // dimension. A failed decode or a collected view or context is swallowed and
                    // leaves the icon as it was.
                    Bitmap rawBitmap = MediaStore.Images.Media.getBitmap(
                            contextRef.get().getContentResolver(), uri);
                    int artSize = contextRef.get().getResources().getDimensionPixelSize(R.dimen.music_photo_art_size);
                    iconRef.get().setImageBitmap(AppUtils.scaleBitmap(rawBitmap, artSize));
                }
            } catch (Throwable th) {
                th.getMessage();
            }
        }
    }

    /**
     * Inner class so it can write straight into this panel's views. Each field tries a lower-case
     * extra key first and then an upper-case alternative.
     */
    public class MediaInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String artist = bundle.getString("artist");
                    String album = bundle.getString("album");
                    String track = bundle.getString("track");

                    if (playerNameView != null) {
                        // When neither track key gives a value, the name line keeps its previous
                        // text.
                        if (track == null || track.isEmpty()) {
                            track = bundle.getString("TRACK_NAME");
                        }
                        if (track != null) {
                            playerNameView.setText(track);
                        }
                    }
                    if (playerArtistView != null) {
                        // When neither artist key gives a non-empty value, the artist line is
                        // cleared instead of keeping the previous artist.
                        if (artist == null || artist.isEmpty()) {
                            artist = bundle.getString("ARTIST_NAME");
                            if (artist == null || artist.isEmpty()) {
                                playerArtistView.setText("");
                            }
                        }
                        if (artist != null) {
                            playerArtistView.setText(artist);
                        }
                    }

                    // ── Cập nhật album art ───────────────────────────────────────────
                    // 1. Thử TRACK_URI (một số player gửi kèm)
                    String trackUri = bundle.getString("TRACK_URI");

                    // A TRACK_URI extra takes priority over the asynchronous search. It is used
                    // only when it does not resolve into this app's own provider or data
                    // directory.
                    if (trackUri != null && !trackUri.isEmpty()) {
                        Uri uri = Uri.parse(trackUri);
                        if (pointsOutsideOwnApp(uri)) {
                            Bitmap bitmap = MediaStore.Images.Media
                                    .getBitmap(getContext().getContentResolver(), uri);
                            // The bitmap is decoded only to confirm that the URI gives an image.
                            // The view then loads the URI itself, and the probe bitmap is
                            // recycled.
                            if (bitmap != null) {
                                if (uri != null && uri != Uri.EMPTY) {
                                    playerIcon.setImageURI(uri);
                                }
                                bitmap.recycle();
                            }
                        }
                    } else if (hasStoragePermission()) {
                        // 2. Nếu không có URI → dò theo artist + album + track (async)
                        new AlbumArtLoader(getContext(), playerIcon).execute(artist, album, track);
                    } else {
                        notifyStorageDenied("EXTRA_STORAGE_PERMISSION");
                    }

                    bundle.toString();
                }
            } catch (Throwable ignored) {
                ignored.getMessage();
            }
        }
    }

    /**
     * One instance serves all three buttons. Without notification access a tap only shows the
     * guide dialog and sends nothing.
     */
    public final class ControlClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (!AppUtils.hasNotificationAccess(getContext())) {
                permissionDialog.show();
                return;
            }
            // While locked, taps return before changing any state, so the icon cannot flip twice
            // for a single key.
            if (v == null || MusicPanelLayout.this.clickLocked) {
                return;
            }

            MusicPanelLayout.this.clickLocked = true;
            // Play/pause is the default, so a view id other than previous or next still sends a
            // play/pause key.
            int keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
            switch (v.getId()) {
                case R.id.previous:
                    keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                    break;
                case R.id.next:
                    keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                    break;
                case R.id.play_pause:
                    // The icon is flipped at once, before the key is sent. MusicHandler corrects
                    // it 3 seconds later from the audio manager if the player did not follow.
                    keyCode = KeyEvent.KEYCODE_HEADSETHOOK;
                    if (MusicPanelLayout.isPlaying) {
                        MusicPanelLayout.this.playPauseButton.setImageResource(R.drawable.ic_play);
                        MusicPanelLayout.isPlaying = false;
                    } else {
                        MusicPanelLayout.this.playPauseButton.setImageResource(R.drawable.ic_pause);
                        MusicPanelLayout.isPlaying = true;
                    }
                    break;
            }
            int finalKeyCode = keyCode;
            // The key is sent 368 ms after the tap, so it goes out after the 350 ms press
            // animation started in onTouch.
            MusicPanelLayout.this.postOnAnimationDelayed(new Runnable() {
                @Override
                public void run() {
                    sendMediaKey(MusicPanelLayout.this, finalKeyCode);
                    // Any pending state check is dropped, so after rapid clicks only one check
                    // runs, 3000 ms after the latest key.
                    MusicPanelLayout.this.updateHandler.removeMessages(1);
                    MusicPanelLayout.this.updateHandler.sendMessageDelayed(MusicPanelLayout.this.updateHandler.obtainMessage(1), 3000L);
                    // Clearing an earlier unlock makes the 500 ms lock count from this send.
                    MusicPanelLayout.this.delayHandler.removeCallbacksAndMessages(null);
                    MusicPanelLayout.this.delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MusicPanelLayout.this.clickLocked = false;
                        }
                    }, 500L);
                }
            }, 368L);
        }
    }

    /**
     * Returns true when the URI does not lead into this app itself. A content URI counts as
     * outside unless its authority resolves to a provider of this package; an unknown authority
     * counts as outside. A file URI counts as outside unless its canonical path is the data
     * directory or below it. Any other scheme returns true. A null URI, missing authority, missing
     * path or failed canonicalisation returns false.
     */
    private boolean pointsOutsideOwnApp(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String authority = uri.getAuthority();
            if (authority == null) {
                return false;
            }
            ProviderInfo info = getContext().getPackageManager().resolveContentProvider(authority, 0);
            return info == null || !getContext().getPackageName().equals(info.packageName);
        }
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            String path = uri.getPath();
            if (path == null) {
                return false;
            }
            try {
                // Canonical paths resolve ".." and symbolic links before comparing. For example,
                // with data directory /data/user/0/pkg, the path /data/user/0/pkg/../pkg/a.png
                // becomes /data/user/0/pkg/a.png and is treated as inside.
                String target = new File(path).getCanonicalPath();
                String dataDir = new File(getContext().getApplicationInfo().dataDir).getCanonicalPath();
                // The separator is appended so that a sibling such as /data/user/0/pkgX is not
                // mistaken for a path inside /data/user/0/pkg.
                return !target.equals(dataDir) && !target.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    private void addActions(IntentFilter filter, String... actions) {
        for (String action : actions) {
            filter.addAction(action);
        }
    }

    /**
     * Builds one filter holding the metadata, play-state and completion actions of many music
     * players, so that MediaInfoReceiver gets track extras when no media session is used.
     */
    private void registerMediaReceiver() {
        IntentFilter iF = new IntentFilter();
        iF.addAction("com.android.music.metachanged");
        iF.addAction("com.android.music.playstatechanged");
        iF.addAction("com.android.music.playbackcomplete");
        iF.addAction("com.android.music.queuechanged");
        iF.addAction("com.htc.music.playstatechanged");

        addActions(iF, "com.htc.music.playbackcomplete", "com.htc.music.metachanged", "com.miui.player.playstatechanged", "com.miui.player.playbackcomplete");
        addActions(iF, "com.miui.player.metachanged", "com.rdio.android.metachanged", "com.rdio.android.playstatechanged", "com.rhapsody.playstatechanged");
        addActions(iF, "com.rhapsody.metachanged", "com.tbig.playerpro.metachanged", "com.tbig.playerpro.playstatechanged", "com.tbig.playerprotrial.metachanged");
        addActions(iF, "com.tbig.playerprotrial.playstatechanged", "com.samsung.sec.android.MusicPlayer.playstatechanged", "com.samsung.sec.android.MusicPlayer.playbackcomplete", "com.samsung.sec.android.MusicPlayer.metachanged");
        addActions(iF, "com.sec.android.app.music.playstatechanged", "com.sec.android.app.music.playbackcomplete", "com.sec.android.app.music.metachanged", "com.samsung.music.metachanged");
        addActions(iF, "com.samsung.music.playbackcomplete", "com.samsung.music.playstatechanged", "com.samsung.sec.metachanged", "com.samsung.sec.playbackcomplete");
        addActions(iF, "com.samsung.sec.playstatechanged", "com.samsung.sec.android.metachanged", "com.samsung.sec.android.playbackcomplete", "com.samsung.sec.android.playstatechanged");
        addActions(iF, "com.samsung.MusicPlayer.metachanged", "com.samsung.MusicPlayer.playstatechanged", "com.samsung.MusicPlayer.playbackcomplete", "com.jrtstudio.AnotherMusicPlayer.metachanged");
        addActions(iF, "com.jrtstudio.AnotherMusicPlayer.playstatechanged", "com.jrtstudio.music.metachanged", "com.jrtstudio.music.playstatechanged", "com.doubleTwist.androidPlayer.metachanged");
        addActions(iF, "com.doubleTwist.androidPlayer.playstatechanged", "com.pandora.android.metachanged", "com.pandora.android.playstatechanged", "com.nullsoft.winamp.playstatechanged");
        addActions(iF, "com.nullsoft.winamp.metachanged", "com.e8tracks.playstatechanged", "com.e8tracks.metachanged", "com.jetappfactory.jetaudio.playstatechanged");
        addActions(iF, "com.jetappfactory.jetaudio.metachanged", "com.jetappfactory.jetaudioplus.playstatechanged", "com.jetappfactory.jetaudioplus.metachanged", "com.soundcloud.android.playstatechanged");
        addActions(iF, "com.soundcloud.android.metachanged", "com.apple.android.music.playstatechanged", "com.apple.android.music.metachanged", "com.spotify.music.playbackstatechanged");
        addActions(iF, "com.spotify.music.metachanged", "fm.last.android.metachanged", "com.amazon.mp3.metachanged", "com.andrew.apollo.metachanged");

        addActions(iF, "com.real.IMP.playstatechanged", "com.real.IMP.playbackcomplete", "com.real.IMP.metachanged", "com.sonyericsson.music.metachanged");
        addActions(iF, "com.sonyericsson.music.playbackcontrol.ACTION_PLAYBACK_PLAY", "com.sonyericsson.music.TRACK_COMPLETED", "com.sonyericsson.music.playbackcomplete", "com.sonyericsson.music.playstatechanged");
        addActions(iF, "com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED", "com.sonyericsson.music.playbackcontrol.ACTION_PAUSED", "com.amazon.mp3.playstatechanged", "com.maxmpz.audioplayer.playstatechanged");
        addActions(iF, "fm.last.android.metachanged", "fm.last.android.playbackpaused", "fm.last.android.playbackcomplete", "com.adam.aslfms.notify.playstatechanged");

        iF.addAction("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");

        // The receiver is unregistered in onDetachedFromWindow.
        getContext().registerReceiver(mediaReceiver, iF);
    }

    /**
     * True when any of title, artist or album is set. updateActiveSession still requires a title
     * before it adopts a controller.
     */
    private boolean hasTrackInfo(MediaMetadata data) {
        String title = data.getString(MediaMetadata.METADATA_KEY_TITLE);
        String artist = data.getString(MediaMetadata.METADATA_KEY_ARTIST);
        String album = data.getString(MediaMetadata.METADATA_KEY_ALBUM);
        return title != null || artist != null || album != null;
    }

    /**
     * The XML inflation constructor; all setup happens in initView.
     */
    public MusicPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Removes the sessions listener, detaches the shared callback from every controller in the
     * last list, resets the list to empty and drops the manager. Because everything is guarded by
     * sessionManager, a second call does nothing. activeController is not cleared here, so callers
     * clear it themselves.
     */
    public final void releaseSessions() {
        synchronized (MusicPanelLayout.this) {
            try {
                if (sessionManager != null) {

                    if (sessionsListener != null) {
                        sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
                    }
                    synchronized (MusicPanelLayout.this) {
                        if (controllerCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            try {

                                for (MediaController controller : activeControllers) {
                                    controller.unregisterCallback(controllerCallback);
                                }
                                controllerCallback = null;
                            } catch (Throwable t) {
                                t.getMessage();
                            }
                        }
                        // A fresh empty list means later loops over activeControllers find nothing
                        // instead of reusing stale controllers.
                        activeControllers = new ArrayList<>();
                    }
                    sessionManager = null;

                }
            } catch (Throwable th) {
                th.getMessage();
            }

        }

    }

    /**
     * Reads the saved "music_player" JSON and fills playerInfo from its keys: app into value, pkg
     * into label, name into key. The package becomes currentPkg and its icon is shown.
     */
    public final void loadPlayerInfo() {
        playerInfo = new LabeledOption();
        String json = PrefUtil.getString("music_player", getContext());
        // Without notification access, the name line shows the grant prompt over several lines;
        // otherwise it is cleared to a single line.
        if (!AppUtils.hasNotificationAccess(getContext())) {
            playerNameView.setText(R.string.grant_notification_permission);
            playerNameView.setSingleLine(false);
        } else {
            playerNameView.setSingleLine(true);
            playerNameView.setText("");
        }
        // Keys are read in order and getString throws on a missing key. For example, JSON with app
        // and pkg but no name leaves playerInfo.key null, so the fallback in sendMediaKey returns
        // without sending.
        if (json != null && !"".equals(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                playerInfo.value = jsonObject.getString("app");
                if (playerArtistView != null) {
                    playerArtistView.setText(playerInfo.value);
                }
                playerInfo.label = jsonObject.getString("pkg");
                currentPkg = playerInfo.label;
                if (playerIcon != null) {
                    // getApplicationIcon throws when the package is not installed, which also
                    // leaves playerInfo.key unset.
                    playerIcon.setImageDrawable(context.getPackageManager().getApplicationIcon(playerInfo.label));
                }
                playerInfo.key = jsonObject.getString("name");

            } catch (Throwable t) {
                t.getMessage();
            }

        }


    }

    /**
     * Inflates the panel and connects the buttons to the click and touch listeners. All setup sits
     * in one try block, so an exception stops the rest of the wiring without notice. The steps run
     * in a set order: MusicHandler is built after playPauseButton is found so it refers to the
     * real button, and loadPlayerInfo runs after the text views and icon exist because it writes
     * to them.
     */
    public void initView(final Context context) {
        try {
            this.context = context;
            LayoutInflater.from(context).inflate(R.layout.music_panel, this, true);
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // Previous
            final ImageView previousButton = findViewById(R.id.previous);
            previousButton.setOnClickListener(clickListener);
            previousButton.setOnTouchListener(this);

            // Next
            final ImageView nextButton = findViewById(R.id.next);
            nextButton.setOnClickListener(clickListener);
            nextButton.setOnTouchListener(this);

            // Play/Pause
            playPauseButton = findViewById(R.id.play_pause);
            playPauseButton.setOnClickListener(clickListener);

            isMusicActive();
            if (playPauseButton != null) {
                playPauseButton.setOnTouchListener(this);
                // The first icon reflects whether any audio is playing on the device, not which
                // app is playing.
                isPlaying = isMusicActive();
                playPauseButton.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
            }

            // Player Info
            playerNameView = findViewById(R.id.player_name);
            playerNameView.setHorizontallyScrolling(true);
            playerNameView.setSelected(true);

            playerArtistView = findViewById(R.id.player_artist);
            playerArtistView.setHorizontallyScrolling(true);
            playerArtistView.setSelected(true);

            playerIcon = findViewById(R.id.player_icon);

            // Handler
            updateHandler = new MusicHandler(audioManager, playPauseButton);
            loadPlayerInfo();


            permissionDialog = new NotificationGuideDialog(getContext());
            // Any selection in the guide dialog hides the whole control center.
            permissionDialog.setListener(new SelectionListener() {
                @Override
                public void onSelected(int value) {
                    ControlCenterView panel = MusicPanelLayout.this.panelCallback;
                    if (!(panel == null)) {
                        panel.hideWithAnimation();
                    }
                }
            });

            // A long press hides the panel and then opens the active session's app after
            // AnimationConfig.launchDelayMs. It returns true, so the long press is consumed even
            // when no controller exists and nothing opens.
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!(activeController == null) && !(activeController.getPackageName() == null)) {
                        ControlCenterView panel = MusicPanelLayout.this.panelCallback;
                        if (!(panel == null)) {
                            panel.hideWithAnimation();
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    // getLaunchIntentForPackage returns null for an app with no
                                    // launcher activity; the resulting exception is caught and
                                    // nothing is launched.
                                    Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(activeController.getPackageName());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getContext().startActivity(intent);
                                } catch (Exception ignored) {
                                }

                            }
                        }, AnimationConfig.launchDelayMs);
                    }
                    return true;
                }
            });


        } catch (Exception ignored) {

        }

    }

    public boolean isMusicActive() {
        return audioManager != null && audioManager.isMusicActive();
    }

    public boolean hasActiveController() {
        return activeController != null && activeController.getPackageName() != null;
    }

    /**
     * Before Android M the permission is granted at install, so only later versions need a runtime
     * check.
     */
    public final boolean hasStoragePermission() {
        // API < 23: storage permission được grant khi install, không cần runtime check
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return getContext().checkSelfPermission(
                android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    public void showPermissionDialog() {
        if (!AppUtils.hasNotificationAccess(getContext())) {
            permissionDialog.show();
        }
    }

    public final void notifyStorageDenied(String extraAction) {
    }

    /**
     * Without a controller it first tries to attach to sessions, which can set activeController
     * through updateActiveSession. If there is still no controller, it falls back to an explicit
     * ordered MEDIA_BUTTON broadcast to the saved component. Otherwise the key goes straight to
     * the controller.
     */
    public void sendMediaKey(MusicPanelLayout musicPanelLayout, int keyCode) {
        if (AppUtils.hasNotificationAccess(getContext()) && activeController == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            musicPanelLayout.registerSessionListener();
        }
        if (activeController == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (currentPkg == null) {
                // currentPkg is seeded from the saved player only when no session has set it.
                currentPkg = playerInfo.label;
            }
            // Without both a package and a component class, no explicit broadcast can be
            // addressed, so the key is dropped.
            if (currentPkg == null || "".equals(currentPkg)) {
                return;
            }
            if (playerInfo.key == null || "".equals(playerInfo.key)) {
                return;
            }
            ComponentName cn = new ComponentName(currentPkg, playerInfo.key);
            long eventTime = SystemClock.uptimeMillis();

            Intent keyIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            // Each event gets its own uptime timestamp, and a down followed by an up forms one
            // complete key press for the receiver.
            KeyEvent keyEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0);
            keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            keyIntent.setComponent(cn);
            getContext().sendOrderedBroadcast(keyIntent, null);

            eventTime = SystemClock.uptimeMillis();
            keyIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            keyEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0);
            keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            keyIntent.setComponent(cn);
            getContext().sendOrderedBroadcast(keyIntent, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            long eventTime = SystemClock.uptimeMillis();
            // The session path sends the same down and up pair directly to the adopted controller.
            activeController.dispatchMediaButtonEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0));
            eventTime = SystemClock.uptimeMillis();
            activeController.dispatchMediaButtonEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0));
        }
    }

    /**
     * Active sessions can only be read through this app's NotificationListener component, so
     * callers check notification access first. Any previous listener is removed before the new one
     * is added, so repeated calls do not stack listeners.
     */
    public final void registerSessionListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sessionManager = (MediaSessionManager) getContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
            ComponentName componentName = new ComponentName(getContext(), NotificationListener.class);
            if (sessionsListener != null) {
                sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
            }
            this.sessionsListener = new SessionsChangedListener();
            sessionManager.addOnActiveSessionsChangedListener(sessionsListener, componentName);

            synchronized (MusicPanelLayout.this) {
                this.activeControllers = sessionManager.getActiveSessions(componentName);
                updateActiveSession();
                // An empty session list means no player exposes a session, so the broadcast
                // receiver is registered as a fallback.
                if (activeControllers.size() == 0) {
                    registerMediaReceiver();
                }
            }
        }
    }

    /**
     * Walks the controllers and adopts each one that is playing, or any one at all while nothing
     * is adopted, as long as it has a title. For [A paused, B playing], A is adopted first and
     * then replaced by B. For [B playing, A paused], B is adopted and A is skipped. So the last
     * qualifying controller in list order is kept.
     */
    public final void updateActiveSession() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (controllerCallback == null) {
                    // A single callback instance is reused; it is moved from controller to
                    // controller instead of recreated.
                    controllerCallback = new SessionCallback();
                }
                Log.d("alex", "mListMedia:" + activeControllers.size());
                for (MediaController controller : activeControllers) {
                    if (controller == null) continue;
                    String pkg = controller.getPackageName();
                    boolean playing = (controller.getPlaybackState() != null && controller.getPlaybackState().getState() == PlaybackState.STATE_PLAYING) || activeController == null;

                    if (playing) {
                        MediaMetadata metadata = controller.getMetadata();
                        if (metadata != null && hasTrackInfo(metadata)) {
                            if (controller.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE) == null) {
                                continue;
                            }
                            // The callback is detached from the previous controller before
                            // switching, so the old player can no longer overwrite the panel.
                            unregisterControllerCallback();
                            activeController = controller;
                            currentPkg = pkg;
                            setMediaMetadataToView(controller.getMetadata());
                            // Only an explicit paused state shows the play icon; every other
                            // state, including buffering, shows pause.
                            if (controller.getPlaybackState().getState() == PlaybackState.STATE_PAUSED) {
                                playPauseButton.setImageResource(R.drawable.ic_play);
                                isPlaying = false;
                            } else {
                                playPauseButton.setImageResource(R.drawable.ic_pause);
                                isPlaying = true;
                            }
                            controller.registerCallback(controllerCallback);
                        }
                    }
                }
            } catch (Throwable th) {
                Log.d("alex", "ex:" + th.getMessage());

                th.getMessage();
            }
        }
    }

    /**
     * Called by MediaSessionManager whenever the set of sessions changes. It swaps in the new list
     * and runs the selection again, keeping the current controller unless a playing one with a
     * title comes later.
     */
    public class SessionsChangedListener implements MediaSessionManager.OnActiveSessionsChangedListener {
        @Override
        public void onActiveSessionsChanged(final List<MediaController> controllers) {
            synchronized (this) {
                MusicPanelLayout.this.activeControllers = controllers;
                updateActiveSession();
            }
        }
    }

    /**
     * Unregistering a receiver that was never registered throws, and the exception is swallowed,
     * so this can be called whether or not registration happened.
     */
    public final void unregisterMediaReceiver() {
        try {
            if (getContext() != null && mediaReceiver != null) {
                getContext().unregisterReceiver(mediaReceiver);
            }
        } catch (Throwable th) {
            th.getMessage();
        }
    }

    /**
     * Detaches the callback only from the adopted controller; activeController itself is kept.
     */
    public final void unregisterControllerCallback() {
        if (!(controllerCallback == null || activeController == null) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                synchronized (MusicPanelLayout.this) {
                    activeController.unregisterCallback(controllerCallback);
                }
            } catch (Throwable th) {
                th.getMessage();
            }
        }
    }

    /**
     * Uses the device-wide music-active flag, not the adopted session's state.
     */
    public void refreshPlayState() {
        isPlaying = isMusicActive();
        playPauseButton.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    /**
     * Reports only the adopted session's package, not the saved currentPkg.
     */
    public String getCurrentPkg() {
        if (activeController != null) {
            return activeController.getPackageName();
        }
        return null;
    }

    /**
     * The update source is chosen each time the panel is attached: player broadcasts without
     * notification access, media sessions with it.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!AppUtils.hasNotificationAccess(getContext())) {
            registerMediaReceiver();
        } else {
            registerSessionListener();
        }
    }

    /**
     * Pending state checks are stopped first. The callback is detached from the adopted controller
     * before releaseSessions drops the list, and clearing activeController makes the next attach
     * or key press select a controller again.
     */
    @Override
    public void onDetachedFromWindow() {
        Log.d("alex", "musicpanel onDetachedFromWindow");
        if (updateHandler != null) {
            updateHandler.removeCallbacksAndMessages(null);
        }
        unregisterMediaReceiver();
        unregisterControllerCallback();
        releaseSessions();
        activeController = null;
        super.onDetachedFromWindow();
    }

    /**
     * The whole panel scales to 1.1 on press and back on release or cancel. The super call still
     * runs, so click and long-press handling keep working.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev != null) {
            ViewPropertyAnimator animate = null;
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                animate = animate().scaleX(1.1f).scaleY(1.1f);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                animate = animate().scaleX(1.0f).scaleY(1.0f);
            }
            if (animate != null) {
                animate.setDuration(AnimationConfig.animationDuration).setInterpolator(new SmoothInterpolator());
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Buttons scale to 1.2 while pressed. It always returns false, so the button's click listener
     * still receives the tap.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event == null) {
            return false;
        }
        ViewPropertyAnimator animate = null;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            animate = v.animate().scaleX(1.2f).scaleY(1.2f);
        } else if (action == MotionEvent.ACTION_UP) {
            animate = v.animate().scaleX(1.0f).scaleY(1.0f);
        }
        if (animate != null) {
            animate.setDuration(350).setInterpolator(new SmoothInterpolator());
            return false;
        }
        return false;
    }

    /**
     * The icon is refreshed from the audio manager each time the panel becomes visible, since it
     * may be stale from before.
     */
    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        if (visibility == View.VISIBLE) {
            refreshPlayState();
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * One shared instance is registered on the adopted controller. Playback changes update the
     * icon, metadata changes update the text and art, and an ended session releases everything.
     */
    public class SessionCallback extends MediaController.Callback {
        @Override
        public void onPlaybackStateChanged(PlaybackState state) {

            try {
                // A null state throws and is caught, leaving the icon unchanged.
                if (state.getState() == PlaybackState.STATE_PAUSED) {
                    playPauseButton.setImageResource(R.drawable.ic_play);
                    isPlaying = false;
                } else {
                    playPauseButton.setImageResource(R.drawable.ic_pause);
                    isPlaying = true;
                }
                // A stopped or empty state detaches from all sessions and the session listener;
                // activeController is left as it is.
                if (state.getState() == PlaybackState.STATE_STOPPED || state.getState() == PlaybackState.STATE_NONE) {


                    releaseSessions();


                }
            } catch (Throwable th) {
                th.getMessage();
            }

        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            setMediaMetadataToView(metadata);
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            releaseSessions();
            activeController = null;

        }
    }

    /**
     * Title and artist are replaced only when non-empty, so missing values keep the previous text.
     * Artwork is taken in order from the art URI, the art bitmap, the album-art bitmap, and
     * finally AlbumArtLoader, or a placeholder when storage cannot be read.
     */
    public void setMediaMetadataToView(MediaMetadata mediaMetadata) {
        try {
            if (mediaMetadata == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
            String title = mediaMetadata.getString(MediaMetadata.METADATA_KEY_TITLE);
            String artist = mediaMetadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
            String album = mediaMetadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
            String artUriStr = mediaMetadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI);

            Log.d("alex", "setMediaMetadataToView:title:" + title + " artist:" + artist);
            if (title != null && !title.isEmpty()) {
                playerNameView.setText(title);
            }
            if (artist != null && !artist.isEmpty()) {
                playerArtistView.setText(artist);
            }
            // Ưu tiên 1: dùng artUri từ metadata (chạy nhanh, không cần scan file)
            if (artUriStr != null && !artUriStr.isEmpty()) {
                Uri artUri = Uri.parse(artUriStr);
                // A URI that leads into this app leaves the icon unchanged, and no other artwork
                // source is tried for it.
                if (pointsOutsideOwnApp(artUri)) {
                    playerIcon.setImageURI(artUri);
                }
            } else {
                // Ưu tiên 2: decode bitmap từ metadata
                Bitmap art = mediaMetadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
                if (art != null) {
                    int artSize = getResources().getDimensionPixelSize(R.dimen.music_photo_art_size);
                    playerIcon.setImageBitmap(AppUtils.scaleBitmap(art, artSize));
                } else {
                    Bitmap albumart = mediaMetadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
                    if (albumart != null) {
                        int artSize = getResources().getDimensionPixelSize(R.dimen.music_photo_art_size);
                        playerIcon.setImageBitmap(AppUtils.scaleBitmap(albumart, artSize));
                    } else {
                        // ── Ưu tiên 3: dò file ảnh đa phương pháp (async) ──────
                        if (hasStoragePermission()) {
                            // Artist, album or title may be null here; AlbumArtLoader then returns
                            // no artwork and the icon stays as it was.
                            new AlbumArtLoader(getContext(), playerIcon)
                                    .execute(artist, album, title);
                        } else {
                            playerIcon.setImageResource(R.drawable.ic_music); // placeholder
                        }
                    }
                }
            }
        } catch (Throwable th) {
            Log.d("alex", "th:" + th.getMessage());

            th.getMessage();
        }

    }
}
