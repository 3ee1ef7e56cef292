/*
 * Picks one system screen from the ISENABLE extra, starts it, and finishes at once without setting
 * any layout, so only the started screen is seen.
 */
package com.mellevex.controlcenter;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by BluetoothController where apps may no longer switch Bluetooth: asks the system to turn
 * it on when ISENABLE is false, opens the Bluetooth settings when it is true, then closes.
 */
public class BluetoothActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as false, so the enable request is sent.
        boolean enabled = getIntent().getBooleanExtra("ISENABLE", false);
        try {
            startActivity(new Intent(enabled ? Settings.ACTION_BLUETOOTH_SETTINGS : BluetoothAdapter.ACTION_REQUEST_ENABLE));
        } catch (SecurityException e) {
            // the enable request needs BLUETOOTH_CONNECT from Android 12; the settings page does not
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        }
        finish();
    }
}
