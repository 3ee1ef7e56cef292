/*
 * Takes a screenshot after checking that external-storage write permission is granted, then asks
 * the system for screen-capture consent with request code 10054. A missing permission is handled
 * in one of two ways. If the system will still prompt, it is requested with code 105, and a grant
 * leads on to the capture prompt. Otherwise a dialog points the user to the app's settings page.
 * An approved capture result is handed to ScreenshotController after a short delay, and a refusal
 * at any step finishes the activity.
 */
package com.mellevex.controlcenter;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import app.prironix.ScreenshotController;
import app.prironix.util.AppUtils;
import app.prironix.util.PrefUtil;

public class TransparentActivity extends AppCompatActivity {

    /**
     * Created on the first showStoragePermissionDialog call and reused afterwards.
     */
    private Dialog permissionDialog;

    @TargetApi(Build.VERSION_CODES.M)
    public void showStoragePermissionDialog() {
        if (permissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.grant_write_storage_screenshot);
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
            // Only the buttons can close the dialog, and both of them end the activity.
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


    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 10054 is the code of the screen-capture consent prompt started from onCreate and
        // onRequestPermissionsResult.
        if (requestCode == 10054) {
            if (resultCode == RESULT_OK) {
                AppUtils.log("TransparentActivity Got media projection");
                Handler handler = new Handler(getMainLooper());
                // After 200 ms on the main thread, the capture result is given to the
                // ScreenshotController obtained with this activity, and the screenshot is taken
                // right after.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ScreenshotController.getInstance(TransparentActivity.this).setProjectionIntent(data);
                        ScreenshotController.getInstance(TransparentActivity.this).takeScreenshot();

                    }
                }, 200);

            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transparent);
        // Gives the window a transparent background, so only the layout's own views cover the
        // screen beneath.
        getWindow().setBackgroundDrawableResource(R.color.transparent);

        boolean requestStoragePermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                // If the permission was asked before and no rationale is offered, the system
                // prompt will not appear again, so the settings dialog is shown. Otherwise the
                // system prompt is requested and the flag records that it has been asked.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                        PrefUtil.getBoolean(this, PrefUtil.STORAGE_PERMISSION_KEY)) {

                    showStoragePermissionDialog();
                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 105);
                    PrefUtil.putBoolean(this, PrefUtil.STORAGE_PERMISSION_KEY, true);
                }
                // Set in both branches, so the capture prompt waits for the permission result or
                // the dialog.
                requestStoragePermission = true;
            }
        }
        if (!requestStoragePermission) {
            try {
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context
                        .MEDIA_PROJECTION_SERVICE);
                // With no activity to handle the capture intent the screenshot cannot go ahead, so
                // the activity closes.
                startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 10054);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
                finish();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[]
            grantResults) {
        if (requestCode == 105) {
            // Only one permission was requested, so the first result decides; an empty result
            // array, as for an interrupted request, counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppUtils.log("storage permission is granted");
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context
                        .MEDIA_PROJECTION_SERVICE);
                startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 10054);
            } else {
                finish();
            }
        }
    }
}
