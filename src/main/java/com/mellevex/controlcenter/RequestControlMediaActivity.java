/*
 * A transparent, screenless activity that checks the MEDIA_CONTENT_CONTROL permission on API 23
 * and above. If the permission is missing, it either asks the system directly or shows a dialog
 * that sends the user to this app's settings page. The activity closes itself once it has its
 * answer: after the permission result, after either dialog button, or at once if the permission is
 * already held or the device is older.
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
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.prironix.util.PrefUtil;

import java.util.List;

public class RequestControlMediaActivity extends AppCompatActivity {

    /**
     * Built once on first use and reused by later calls.
     */
    private Dialog permissionDialog;

    @TargetApi(Build.VERSION_CODES.M)
    public void showGrantDialog() {
        if (permissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.grant_write_storage_screenshot)
                    .setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Checks that some activity can handle the settings intent before
                            // starting it. If none can, it shows a toast instead of crashing.
                            List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, 0);
                            if (resolveInfos.size() > 0) {
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), "Target Activity Not Found", Toast.LENGTH_SHORT).show();
                            }
                            // Closes this activity whether or not the settings page opened.
                            finish();
                        }
                    });
            // Without cancel, only the two buttons can dismiss the dialog, and both of them call
            // finish().
            builder.setCancelable(false);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            permissionDialog = builder.create();
        }
        permissionDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
        // Clears the window background so the app underneath stays visible behind the dialog.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.MEDIA_CONTENT_CONTROL)
                    != PackageManager.PERMISSION_GRANTED) {
                // The system prompt is used when a rationale should be shown, or when the
                // KEY_PERMISSION flag is not yet set. The flag is set right after the first
                // request. After that, a plain denial with no rationale goes to the settings
                // dialog instead.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.MEDIA_CONTENT_CONTROL) || !PrefUtil.getBoolean(this, PrefUtil.KEY_PERMISSION)) {
                    // 105 is the request code. onRequestPermissionsResult only closes this activity,
                    // whatever the outcome.
                    requestPermissions(new String[]{Manifest.permission.MEDIA_CONTENT_CONTROL}, 105);
                    PrefUtil.putBoolean(this, PrefUtil.KEY_PERMISSION, true);
                } else {
                    showGrantDialog();
                }
                // Returns early so the activity stays open until the request result or a dialog
                // button closes it.
                return;
            }
        }
        // Reached when the permission is already granted or the device is below API 23. Nothing
        // needs doing, so it closes at once.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        finish();
    }
}
