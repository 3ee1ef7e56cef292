/*
 * Switches the camera flash torch on and off and keeps the believed state in torchOn. torchOn is
 * seeded from the application-wide flashlightOn flag and can be reloaded from it with
 * refreshState. From M on, setTorch calls CameraManager.setTorchMode on the first listed camera
 * id. Older devices use the legacy Camera API: FlashOnTask opens the camera in the background,
 * then sets torch mode on the UI thread. FlashOffTask sets flash mode off and releases the camera.
 * Both tasks share the camera and parameters fields, so the legacy off path only acts on a camera
 * that an earlier on request opened.
 */
package app.prironix;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.mellevex.controlcenter.EasyTouchApplication;

public class FlashlightController {
    Context context;

    private Camera camera;
    private Camera.Parameters parameters;
    private boolean torchOn;

    public FlashlightController(Context c) {
        context = c;
        torchOn = ((EasyTouchApplication) c.getApplicationContext()).flashlightOn;
    }

    /**
     * Returns early if a camera is already held, so repeated on requests reuse one camera. If
     * Camera.open throws, camera stays null and torchOn keeps its value.
     */
    public void openCamera() {
        if (camera != null) {
            return;
        }

        try {
            camera = Camera.open();
            parameters = camera.getParameters();
            // Flash mode ON or TORCH both count as lit. Any other mode records the torch as off.
            if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON) || parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                torchOn = true;
            } else {
                torchOn = false;
            }
            camera.startPreview();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void refreshState() {
        torchOn = ((EasyTouchApplication) context.getApplicationContext()).flashlightOn;
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    /**
     * Errors from stopPreview are ignored so that release still runs. Clearing the field lets a
     * later openCamera open the camera again.
     */
    public void releaseCamera() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
            }
            camera.release();
            camera = null;
        }
    }

    public void setTorchOn(boolean on) {
        torchOn = on;
    }

    public void setTorch(boolean setOn) {
        if (setOn) {
            // The state is recorded before the hardware call, so isTorchOn reports true even if
            // the call below fails.
            setTorchOn(true);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                    // The first id in the list is taken to be the camera with the flash.
                    String cameraId = cameraManager.getCameraIdList()[0];
                    cameraManager.setTorchMode(cameraId, true);
                } else {
                    new FlashOnTask().execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            setTorchOn(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                    String cameraId = cameraManager.getCameraIdList()[0];
                    cameraManager.setTorchMode(cameraId, false);
                } catch (CameraAccessException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    new FlashOffTask().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing unless openCamera succeeded earlier and left camera and parameters set.
     */
    public void setTorchModeOff() {
        if (camera != null && parameters != null) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    public void setTorchModeOn() {
        if (camera != null && parameters != null) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
        }
    }

    private class FlashOnTask extends AsyncTask<Void, Void, Void> {
        private FlashOnTask() {
        }

        /**
         * Runs on the UI thread after doInBackground has tried to open the camera. If that failed,
         * setTorchModeOn does nothing.
         */
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            setTorchModeOn();
        }

        protected Void doInBackground(Void... voids) {
            Log.d("TEST", "Task ON Flashlight");
            openCamera();
            return null;
        }
    }

    private class FlashOffTask extends AsyncTask<Void, Void, Void> {
        private FlashOffTask() {
        }

        /**
         * FlashOffTask does no background work. Its onPostExecute turns the flash off and then
         * releases the camera, in that order, because setTorchModeOff needs the camera still open.
         */
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            setTorchModeOff();
            releaseCamera();
        }

        protected Void doInBackground(Void... voids) {
            Log.d("TEST", "Task OFF Flashlight");
            return null;
        }
    }
}
