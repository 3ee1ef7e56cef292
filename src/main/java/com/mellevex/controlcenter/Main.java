/*
 * Shows the service state and the vibration setting in two switches, then reacts to user changes.
 * The vibrate switch only stores its preference. The control switch sends a start or stop action
 * to ControlCenterService, going first through the overlay permission screen when drawing over
 * other apps is not yet allowed. The rows open other screens and dialogs, and the language dialog
 * recreates this activity after a change.
 */
package com.mellevex.controlcenter;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.mellevex.service.ControlCenterService;

import app.dialog.BackgroundDialog;
import app.dialog.LanguageDialog;
import app.prironix.util.AppUtils;
import app.prironix.util.PrefUtil;

/**
 * Main screen: switches the control center and the touch vibration on and off, and opens the
 * settings screens and dialogs.
 */
public class Main extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Request codes for the overlay screen and the storage permission request; onActivityResult
     * acts only on REQUEST_OVERLAY.
     */
    private static final int REQUEST_OVERLAY = 1;
    private static final int REQUEST_STORAGE = 2;
    private SwitchCompat controlSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored language is applied before setContentView, so the layout inflates with the
        // chosen strings.
        AppUtils.applyLanguage(this);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        controlSwitch = findViewById(R.id.main_switch_control);
        SwitchCompat vibrateSwitch = findViewById(R.id.main_switch_vibrate);
        // The stored state is shown before the listeners are set, so nothing starts from it here.
        controlSwitch.setChecked(AppUtils.isServiceRunning(ControlCenterService.class, this));
        vibrateSwitch.setChecked(PrefUtil.getBoolean(this, "vibrate_check"));
        controlSwitch.setOnCheckedChangeListener(this);
        vibrateSwitch.setOnCheckedChangeListener(this);
        int[] rows = {R.id.main_display_setting, R.id.main_panel_setting, R.id.main_background,
                R.id.main_recorder_setting, R.id.main_language, R.id.main_policy};
        for (int id : rows) {
            findViewById(id).setOnClickListener(this);
        }
    }

    private boolean canDrawOverlays() {
        // Before API 23 this permission is granted at install, so it always counts as allowed
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both switches share this listener; the vibrate switch is told apart by its id and never
        // touches the service.
        if (buttonView.getId() == R.id.main_switch_vibrate) {
            PrefUtil.putBoolean(this, "vibrate_check", isChecked);
            return;
        }
        if (isChecked && !canDrawOverlays()) {
            // The switch turns on once the permission comes back granted.
            controlSwitch.setOnCheckedChangeListener(null);
            // Removing the listener first keeps this reset from calling back here and sending a
            // stop action.
            controlSwitch.setChecked(false);
            controlSwitch.setOnCheckedChangeListener(this);
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), REQUEST_OVERLAY);
            return;
        }
        Intent intent = new Intent(this, ControlCenterService.class);
        // Both directions go through startService, and the service tells them apart by the action
        // string.
        intent.setAction(isChecked ? "com.truiton.foregroundservice.action.startforeground"
                : "com.truiton.foregroundservice.action.stopforeground");
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked; the permission is read again, and if it is now granted,
        // setChecked fires onCheckedChanged, which starts the service.
        if (requestCode == REQUEST_OVERLAY && canDrawOverlays()) {
            controlSwitch.setChecked(true);
        }
    }

    /**
     * Public so that code holding this activity can start the request; the result comes back under
     * REQUEST_STORAGE.
     */
    public void requestStoragePermission() {
        // BackgroundDialog stores option 2 once this permission is granted
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_display_setting:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.main_panel_setting:
                startActivity(new Intent(this, PanelSettingActivity.class));
                break;
            case R.id.main_background:
                // BackgroundDialog gets no show call here, unlike LanguageDialog below.
                new BackgroundDialog(this);
                break;
            case R.id.main_recorder_setting:
                startActivity(new Intent(this, ScreenRecorderSettingActivity.class));
                break;
            case R.id.main_language:
                LanguageDialog languageDialog = new LanguageDialog(this);
                // the new language shows once the screen is rebuilt
                languageDialog.setListener(new LanguageDialog.OnLanguageChangedListener() {
                    @Override
                    public void onLanguageChanged() {
                        recreate();
                    }
                });
                languageDialog.show();
                break;
            case R.id.main_policy:
                startActivity(new Intent(this, PolicyActivity.class));
                break;
        }
    }
}
