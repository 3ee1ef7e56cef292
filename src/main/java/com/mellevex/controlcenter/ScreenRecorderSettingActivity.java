/*
 * Shows the screen-recording settings: resolution, bit rate and frame rate, each read from
 * preferences with defaults of 1080P, 8 Mbps and 25 FPS, plus the save folder. Tapping a
 * resolution, bit-rate or frame-rate row opens an OptionPickerDialog and hands it that row's value
 * label. A banner ad loads into the layout and becomes visible only once an ad arrives. Setup ends
 * with the capture-permission request inherited from BaseRecordActivity.
 */
package com.mellevex.controlcenter;

import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import lib.app.ads.AdsHelper;
import app.dialog.OptionPickerDialog;
import app.prironix.util.PrefUtil;

import java.io.File;

public class ScreenRecorderSettingActivity extends BaseRecordActivity implements View.OnClickListener {

    /**
     * Folder created directly under external storage. It is public and static, so other classes
     * can read the same name.
     */
    public static String folderName = "Screen Recorder";

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AdsHelper.showInterstitial(ScreenRecorderSettingActivity.this);
    }

    public void onClick(View view) {
        // The id of the tapped row picks the option type. Other ids, including the save-path row,
        // fall through and do nothing.
        switch (view.getId()) {
            case R.id.frame_rate: {
                // Here view is the tapped row, so the lookup finds that row's own value label.
                new OptionPickerDialog(this, OptionPickerDialog.OptionType.FRAME_RATE, view.findViewById(R.id.txtValue));
                break;
            }

            case R.id.resolution: {
                new OptionPickerDialog(this, OptionPickerDialog.OptionType.RESOLUTION, view.findViewById(R.id.txtValue));
                break;
            }

            case R.id.bit_rate: {
                new OptionPickerDialog(this, OptionPickerDialog.OptionType.BIT_RATE, view.findViewById(R.id.txtValue));
                break;
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_recorder_setting_activity_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        final AdView adView = findViewById(R.id.adsView2);
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The banner becomes visible only after an ad has loaded.
                adView.setVisibility(View.VISIBLE);
            }
        });
        View resolutionLayout = findViewById(R.id.resolution);
        TextView txtValue = resolutionLayout.findViewById(R.id.txtValue);
        // The values are shown with their units. With nothing stored, the rows read "1080P", "8
        // Mbps" and "25 FPS".
        txtValue.setText(PrefUtil.getInt(PrefUtil.KEY_RESOLUTION, 1080, this) + "P");
        View bitRateLayout = findViewById(R.id.bit_rate);
        txtValue = bitRateLayout.findViewById(R.id.txtValue);
        txtValue.setText(PrefUtil.getInt(PrefUtil.KEY_BIT_RATE, 8, this) + " Mbps");
        View frameRateLayout = findViewById(R.id.frame_rate);
        txtValue = frameRateLayout.findViewById(R.id.txtValue);
        txtValue.setText(PrefUtil.getInt(PrefUtil.KEY_FRAME_RATE, 25, this) + " FPS");
        View savePathLayout = findViewById(R.id.save_path);
        txtValue = savePathLayout.findViewById(R.id.txtValue);
        File folder = new File(Environment.getExternalStorageDirectory(), folderName);
        // Tries to create the folder first, so a fresh install can show the custom folder.
        if (!folder.exists())
            folder.mkdirs();
        // Shows "/Screen Recorder" only if the folder now exists and is writable. Otherwise it
        // shows the standard Movies directory name.
        txtValue.setText("/" + (folder.exists() && folder.canWrite() ? folderName : Environment.DIRECTORY_MOVIES));
        requestCapturePermissions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
