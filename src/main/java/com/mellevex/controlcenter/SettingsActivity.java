/*
 * Edits the floating panel's look: its screen side, width, height, colour and transparency. Each
 * change is written to preferences on one background thread and then sent to ControlCenterService.
 * A side change uses the start-foreground action, while size, colour and alpha changes use the
 * change-colour action. On resume it broadcasts a position-start action, and on pause and destroy
 * a position-stop action. The executor is created in onCreate and shut down in onDestroy, so it
 * serves only this screen's lifetime.
 */
package com.mellevex.controlcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mellevex.service.ControlCenterService;
import com.mellevex.view.ColorSeekBar;

import lib.app.ads.AdsHelper;
import app.prironix.util.NativeAdUtils;
import app.prironix.util.PrefUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingsActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, ColorSeekBar.ColorChangeListener {

    private ColorSeekBar colorSeekBar;
    private ColorSeekBar alphaSeekBar;

    /**
     * A single thread keeps preference writes and service restarts in the order they were
     * submitted, and off the UI thread.
     */
    private ExecutorService executor;

    /**
     * Sent after the side changes, with the plain start-foreground action.
     */
    public void startControlService() {
        Intent startIntent = new Intent(SettingsActivity.this, ControlCenterService.class);
        startIntent.setAction("com.truiton.foregroundservice.action.startforeground");
        startService(startIntent);
    }

    /**
     * Sent after a size, colour or alpha change, with the change-colour action.
     */
    public void startChangeColorService() {
        Intent startIntent = new Intent(SettingsActivity.this, ControlCenterService.class);
        startIntent.setAction("com.truiton.foregroundservice.action.startforeground.changecolor");
        startService(startIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AdsHelper.showInterstitial(SettingsActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_setting_activity_layout);
        executor = Executors.newSingleThreadExecutor();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        NativeAdUtils.loadNativeAds(this, findViewById(R.id.cardview_main_native_ads_1),
                findViewById(R.id.adView_container));
        RadioGroup positionRadioGroup = findViewById(R.id.choose_position);
        // Stored as 1 = left, 2 = right and 3 = bottom. The default is 2 (right), and any other
        // value leaves no button checked.
        int position = PrefUtil.getInt("postion_chathead", 2, this);
        switch (position) {
            case 1:
                positionRadioGroup.check(R.id.left);
                break;

            case 2:
                positionRadioGroup.check(R.id.right);
                break;

            case 3:
                positionRadioGroup.check(R.id.bottom);
        }

        positionRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, final int checkedId) {
                // An unknown id writes nothing, but the service is still restarted.
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        switch (checkedId) {
                            case R.id.left:
                                PrefUtil.putInt("postion_chathead", 1, SettingsActivity.this);
                                break;

                            case R.id.right:
                                PrefUtil.putInt("postion_chathead", 2, SettingsActivity.this);
                                break;

                            case R.id.bottom:
                                PrefUtil.putInt("postion_chathead", 3, SettingsActivity.this);
                                break;
                        }
                        startControlService();
                    }
                });
            }
        });

        colorSeekBar = findViewById(R.id.seekbar_color);
        alphaSeekBar = findViewById(R.id.seekbar_alpha);

        SeekBar seekBar = findViewById(R.id.seekbar_width);
        // The listener is attached before setProgress. Programmatic changes report fromUser as
        // false, so onProgressChanged ignores them.
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(getResources().getDimensionPixelOffset(R.dimen.tab_bar_width_max));
        int oldSize = PrefUtil.getSize("_width", getResources().getDimensionPixelOffset(R.dimen.tab_bar_width), this);
        // Progress is stored as an offset above the minimum size. For example, with a stored width
        // of 40 px and a 10 px minimum, the bar sits at 30.
        seekBar.setProgress(oldSize - getResources().getDimensionPixelOffset(R.dimen.tab_bar_width_min));

        seekBar = findViewById(R.id.seekbar_height);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(getResources().getDimensionPixelOffset(R.dimen.tab_bar_height_max));
        oldSize = PrefUtil.getSize("_height", getResources().getDimensionPixelOffset(R.dimen.tab_bar_height), this);
        seekBar.setProgress(oldSize - getResources().getDimensionPixelOffset(R.dimen.tab_bar_height_min));

        colorSeekBar.setOnColorChangeListener(this);
        alphaSeekBar.setOnColorChangeListener(this);
        // Posting delays the colour load until after onCreate, once the bar is attached.
        colorSeekBar.post(new Runnable() {
            @Override
            public void run() {
                colorSeekBar.setColor(PrefUtil.getInt("_color", -2368549, getApplicationContext()));
            }
        });

        alphaSeekBar.post(new Runnable() {
            @Override
            public void run() {
                alphaSeekBar.setColor(PrefUtil.getInt("_color", -2368549, getApplicationContext()));
                // Alpha is stored inverted against the bar. With the default alpha of 134, the bar
                // position is 255 − 134 = 121.
                alphaSeekBar.setAlphaBarPosition(255 - PrefUtil.getInt("_alpha", 134, getApplicationContext()));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets queued writes finish but refuses new ones, so late callbacks after this
        // would be rejected.
        executor.shutdown();
        Intent intent = new Intent();
        intent.setAction("com.truiton.foregroundservice.action.change.position.stop");
        // Sends the same stop action as onPause.
        sendBroadcast(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // app icon in action bar clicked; go home
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Intent intent = new Intent();
        intent.setAction("com.truiton.foregroundservice.action.change.position.stop");
        sendBroadcast(intent);
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Only user drags are saved, which skips the initial setProgress calls in
                // onCreate.
                if (fromUser) {
                    int size;
                    switch (seekBar.getId()) {
                        case R.id.seekbar_width:
                            // Turns the offset back into pixels. For example, progress 30 plus a
                            // 10 px minimum stores 40.
                            size = progress + getResources().getDimensionPixelOffset(R.dimen.tab_bar_width_min);
                            PrefUtil.putSize("_width", size, getApplicationContext());
                            break;

                        case R.id.seekbar_height:
                            size = progress + getResources().getDimensionPixelOffset(R.dimen.tab_bar_height_min);
                            PrefUtil.putSize("_height", size, getApplicationContext());
                            break;

                        default:
                            // Unknown bars return before the service restart.
                            return;
                    }
                    startChangeColorService();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent();
        intent.setAction("com.truiton.foregroundservice.action.change.position.start");
        sendBroadcast(intent);
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {

    }

    @Override
    public void onColorChanged(final ColorSeekBar bar, final int colorBarPosition, final int alphaBarPosition, final int color) {
        switch (bar.getId()) {
            case R.id.seekbar_color:
                // Dragging the colour bar only recolours the alpha bar and keeps the stored alpha.
                // Nothing is saved until a colour is picked.
                alphaSeekBar.setColor(color);
                alphaSeekBar.setAlphaBarPosition(255 - PrefUtil.getInt("_alpha", 134, getApplicationContext()));
                break;
        }

    }

    @Override
    public void onColorPicked(final ColorSeekBar bar, final int colorBarPosition, final int alphaBarPosition, final int color) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                switch (bar.getId()) {
                    case R.id.seekbar_alpha:
                        // Saves the inverse of the bar position. For example, position 121 saves
                        // alpha 134, matching the inversion used when loading.
                        PrefUtil.putInt("_alpha", 255 - alphaBarPosition, getApplicationContext());
                        break;

                    // Any bar other than alpha saves its color.
                    default:
                        PrefUtil.putInt("_color", color, getApplicationContext());
                        break;
                }
                // Sends the new size or colour to the service after the write, on the same thread.
                startChangeColorService();
            }
        });
    }
}
