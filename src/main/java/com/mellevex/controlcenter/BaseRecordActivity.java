/*
 * Gathers microphone and external-storage write permission for the screen recording activities
 * that extend this class. requestCapturePermissions sorts each missing permission into one of two
 * kinds. A permission that may still be requested is marked in PrefUtil as asked and then
 * requested with code 123. A permission treated as denied for good brings up showPermissionDialog,
 * which can send the user to the app's page in system settings. Subclasses receive the outcome of
 * the request in onRequestPermissionsResult under that same code.
 */
package com.mellevex.controlcenter;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.prironix.util.PrefUtil;

import java.util.ArrayList;
import java.util.List;

public class BaseRecordActivity extends AppCompatActivity {
    /**
     * Built on the first showPermissionDialog call and reused afterwards; subclasses read it to
     * check whether the settings dialog is on screen.
     */
    Dialog permissionDialog;

    public void requestCapturePermissions() {
        // Below API 23 permissions are granted at install, so nothing is asked; on newer systems
        // the body runs only when at least one of the two permissions is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                        .PERMISSION_GRANTED)) {

            List<String> permissionList = new ArrayList<>();
            boolean audioDenied = false;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager
                    .PERMISSION_GRANTED) {
                // A permission counts as still requestable when the system would show a rationale,
                // or when the stored flag says it was never asked. Once it has been asked and no
                // rationale is offered, the system no longer shows its prompt, so it is counted as
                // denied for good instead.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) ||
                        !PrefUtil.getBoolean(this, PrefUtil.AUDIO_PERMISSION_KEY)) {
                    permissionList.add(Manifest.permission.RECORD_AUDIO);

                    // Set when the request is made, so the next call can tell a first refusal from
                    // a permanent one.
                    PrefUtil.putBoolean(this, PrefUtil.AUDIO_PERMISSION_KEY, true);
                } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager
                        .PERMISSION_GRANTED) {
                    audioDenied = true;//denied for good, cannot be requested any more.
                }
            }

            boolean storageDenied = false;

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                    .PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        !PrefUtil.getBoolean(this, PrefUtil.STORAGE_PERMISSION_KEY)) {
                    permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    PrefUtil.putBoolean(this, PrefUtil.STORAGE_PERMISSION_KEY, true);
                } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                        .PERMISSION_GRANTED) {
                    storageDenied = true;//denied for good, cannot be requested any more.
                }
            }

            String[] permissions = new String[permissionList.size()];
            permissionList.toArray(permissions);
            // Example: audio never asked and storage denied for good give a list holding only
            // RECORD_AUDIO, which is requested; the dialog then still opens with the storage
            // message because storageDenied is true.
            if (permissionList.size() > 0) {
                ActivityCompat.requestPermissions(this, permissions, 123);
                //not denied permission yet, so call request dialog first.
                if (!audioDenied && !storageDenied) return;

            }
            showPermissionDialog(storageDenied, audioDenied);


        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void showPermissionDialog(boolean storageDenied, boolean audioDenied) {
        if (permissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Both denied picks the combined text, storage alone picks the storage text, and every
            // other case picks the audio text. The message is set only when the dialog is first
            // built, so later calls show that first message whatever flags they pass.
            builder.setMessage((storageDenied && audioDenied) ? R.string.grant_write_storage_and_record_audio :
                    (storageDenied ? R.string.grant_write_storage : R.string.grant_record_audio_storage));
            builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Opens this app's details page in system settings if any activity resolves
                    // the intent, otherwise shows a toast; the activity finishes in both cases.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    List<ResolveInfo> list = getPackageManager().
                            queryIntentActivities(intent, 0);
                    if (list.size() > 0) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), "Target Activity Not Found", Toast.LENGTH_SHORT).show();
                    }
                    finish();

                }
            });
            // Back presses and outside taps do not dismiss the dialog; only the two buttons close
            // it, and both finish the activity.
            builder.setCancelable(false);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            permissionDialog = builder.create();
        }
        permissionDialog.show();
    }

}
