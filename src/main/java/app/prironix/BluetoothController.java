package app.prironix;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.mellevex.controlcenter.BluetoothActivity;

import app.prironix.util.AppUtils;

/**
 * Bluetooth toggle. The adapter is null on devices without Bluetooth, and isBluetoothEnabled
 * reports that as off.
 */
public class BluetoothController {

    private Context context;
    private BluetoothAdapter adapter;

    public BluetoothController(final Context c) {
        this.context = c;
        adapter = BluetoothAdapter.getDefaultAdapter();
        AppUtils.log("BlueToothController() mBluetoothAdapter = " + adapter);
    }


    public void disableBluetooth() {
        if (AppUtils.isBluetoothAllowed(this.context)) {
            adapter.disable();
        }
    }

    public void openBluetoothPage() {
        Intent intent = new Intent(context, BluetoothActivity.class);
        // The page receives the state at open time under ISENABLE.
        intent.putExtra("ISENABLE", isBluetoothEnabled());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public boolean isBluetoothEnabled() {
        if (adapter != null) {
            return (adapter.isEnabled());
        } else {
            return false;
        }
    }

    public void toggleBluetooth() {
        boolean enabled;
        AppUtils.log("BlueToothController.setBluetooth i = ");
        // Apps can no longer toggle Bluetooth directly from Android 12 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            openBluetoothPage();
            return;
        }

        // Below Android 12 the state is flipped in place. Turning off goes through the permission
        // check in disableBluetooth; turning on calls the adapter directly, if there is one.
        enabled = isBluetoothEnabled();
        if (enabled) {
            disableBluetooth();
        } else if (adapter != null) {
            adapter.enable();
        }
    }

}
