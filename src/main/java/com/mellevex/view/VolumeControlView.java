/*
 * Expanded panel with vertical sliders for the system, music and ring streams. Each slider's max
 * is that stream's own maximum index, so progress goes straight to VolumeController as the volume;
 * icons are picked from the level rescaled to 0..255. onAttachedToWindow loads current volumes
 * into the sliders and icons, and onProgressChanged writes user changes back.
 */
package com.mellevex.view;

import android.content.Context;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mellevex.controlcenter.R;

import app.prironix.VolumeController;
import app.prironix.util.AppUtils;

public class VolumeControlView extends ExpandedPanelView implements VerticalSeekBar.SeekBarChangedListener {
    /**
     * Fallback maxima, replaced in initViews by the real stream maxima; they are the divisors for
     * the icon level.
     */
    public int musicMax = 10;
    public int systemMax = 10;
    public int ringtoneMax = 10;
    /**
     * Top of the icon level scale that volume indices are mapped onto.
     */
    public int scaleMax = 255;
    public ImageViewClickAnimation musicIcon;
    public ImageViewClickAnimation systemIcon;
    public ImageViewClickAnimation ringtoneIcon;

    public VerticalSeekBar systemSeekBar;
    public VerticalSeekBar musicSeekBar;
    public VerticalSeekBar ringtoneSeekBar;

    public VolumeController audioHelper;

    public VolumeControlView(Context context) {
        super(context);
        this.initViews();
    }

    private void initViews() {
        this.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutInflater.from(this.getContext()).inflate(R.layout.sound_expanded_layout, this, true);
        this.audioHelper = new VolumeController(this.getContext());
        this.musicMax = this.audioHelper.getMaxVolume(AudioManager.STREAM_MUSIC);
        this.systemMax = this.audioHelper.getMaxVolume(AudioManager.STREAM_SYSTEM);
        this.ringtoneMax = this.audioHelper.getMaxVolume(AudioManager.STREAM_RING);

        this.systemIcon = findViewById(R.id.icon_audio_system_expanded);
        this.musicIcon = findViewById(R.id.icon_audio_music_expanded);
        this.ringtoneIcon = findViewById(R.id.icon_audio_ringtone_expanded);
        this.systemSeekBar = findViewById(R.id.seekbar_audio_system_expanded);
        this.musicSeekBar = findViewById(R.id.seekbar_audio_music_expanded);
        this.ringtoneSeekBar = findViewById(R.id.seekbar_audio_ringtone_expanded);
        this.systemSeekBar.setSeekbarChangedListener(this);
        this.musicSeekBar.setSeekbarChangedListener(this);
        this.ringtoneSeekBar.setSeekbarChangedListener(this);
        this.systemSeekBar.setMax(this.systemMax);
        this.musicSeekBar.setMax(this.musicMax);
        this.ringtoneSeekBar.setMax(this.ringtoneMax);

    }

    /**
     * Bands on the 0..255 level: under 20 shows mute, under 60, 130 and 180 show the three steps,
     * and anything higher shows full. Example: progress 3 of max 15 gives 255 * 3 / 15 = 51, the
     * lowest step. Nothing changes while audioHelper is null.
     */
    public final void setVolumeIcon(ImageViewClickAnimation icon, int level) {
        if (this.audioHelper != null) {
            if (level < 20) {
                icon.setImageResource(R.drawable.ic_volume_mute);
            } else if (level < 60) {
                icon.setImageResource(R.drawable.ic_volume_0);
            } else if (level < 130) {
                icon.setImageResource(R.drawable.ic_volume_1);
            } else if (level < 180) {
                icon.setImageResource(R.drawable.ic_volume_2);
            } else {
                icon.setImageResource(R.drawable.ic_volume);
            }

        }
    }

    /**
     * In vibrate mode the vibrate icon wins and the slider is set to 0, whatever the level.
     * Otherwise the bands match setVolumeIcon but with no mute band, so every level under 60 shows
     * ic_volume_0.
     */
    public final void setStreamIcon(ImageViewClickAnimation icon, VerticalSeekBar seekBar, int level) {
        // Ringer mode 1 is vibrate
        if (this.audioHelper.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            icon.setImageResource(R.drawable.ic_vibrate);
            seekBar.setProgress(0);
        } else if (level < 60) {
            icon.setImageResource(R.drawable.ic_volume_0);
        } else if (level < 130) {
            icon.setImageResource(R.drawable.ic_volume_1);
        } else if (level < 180) {
            icon.setImageResource(R.drawable.ic_volume_2);
        } else {
            icon.setImageResource(R.drawable.ic_volume);
        }

    }

    @Override
    public void onProgressChanged(VerticalSeekBar seekBar, int progress) {
        // With AppUtils.hasDndAccess false, slider moves change no volume and no icon.
        if (!AppUtils.hasDndAccess(this.getContext())) {
            return;
        }

        switch (seekBar.getId()) {
            case R.id.seekbar_audio_music_expanded:
                if (audioHelper != null) {
                    // Integer division truncates: progress 7 of 15 gives 1785 / 15 = 119.
                    int musicLevel = this.scaleMax * progress / this.musicMax;
                    this.setVolumeIcon(this.musicIcon, musicLevel);
                    this.audioHelper.setVolume(AudioManager.STREAM_MUSIC, progress);
                }
                break;
            case R.id.seekbar_audio_ringtone_expanded:
                if (audioHelper != null) {
                    int ringtoneLevel = this.scaleMax * progress / this.ringtoneMax;
                    this.setStreamIcon(this.ringtoneIcon, this.ringtoneSeekBar, ringtoneLevel);

                    try {
                        // FLAG_ALLOW_RINGER_MODES lets the change move the ringer mode as well.
                        // Failures are swallowed, leaving the icon already updated.
                        this.audioHelper.setVolumeWithFlags(AudioManager.STREAM_RING, progress, AudioManager.FLAG_ALLOW_RINGER_MODES);
                    } catch (Throwable e) {
                        e.getMessage();
                    }
                }
                break;
            case R.id.seekbar_audio_system_expanded:
                if (audioHelper != null) {
                    int systemLevel = this.scaleMax * progress / this.systemMax;
                    this.setStreamIcon(this.systemIcon, this.systemSeekBar, systemLevel);

                    try {
                        this.audioHelper.setVolumeWithFlags(AudioManager.STREAM_SYSTEM, progress, AudioManager.FLAG_ALLOW_RINGER_MODES);
                    } catch (Throwable e) {
                        e.getMessage();
                    }
                }
                break;
        }

    }

    @Override
    public void onAttachedToWindow() {
        // Each stream's icon is set before its slider progress. An exception on one stream skips
        // the streams after it.
        super.onAttachedToWindow();

        try {
            // Multiplies before dividing, as onProgressChanged does. Example: volume 4 of 7 gives
            // level 145.
            int systemLevel = (int) ((float) this.audioHelper.getVolume(AudioManager.STREAM_SYSTEM) * this.scaleMax / this.systemMax);
            this.setStreamIcon(this.systemIcon, this.systemSeekBar, systemLevel);
            this.systemSeekBar.setProgress(this.audioHelper.getVolume(AudioManager.STREAM_SYSTEM));
            int musicLevel = (int) ((float) this.audioHelper.getVolume(AudioManager.STREAM_MUSIC) * this.scaleMax / this.musicMax);
            this.setVolumeIcon(this.musicIcon, musicLevel);
            this.musicSeekBar.setProgress(this.audioHelper.getVolume(AudioManager.STREAM_MUSIC));
            int ringtoneLevel = (int) ((float) this.audioHelper.getVolume(AudioManager.STREAM_RING) * this.scaleMax / this.ringtoneMax);
            this.setStreamIcon(this.ringtoneIcon, this.ringtoneSeekBar, ringtoneLevel);
            this.ringtoneSeekBar.setProgress(this.audioHelper.getVolume(AudioManager.STREAM_RING));
        } catch (Throwable e) {
            e.getMessage();
        }

    }
}
