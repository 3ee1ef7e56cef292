/*
 * Reads and writes the system auto-rotate setting, ACCELEROMETER_ROTATION. From Android M, writing
 * needs the write-settings permission. If it is missing, setRotationMode opens the grant screen
 * instead of writing, so the caller has to retry once the user grants it.
 */
package app.prironix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.prironix.util.AppUtils;

public class AutoRotateController {
	private Context context;
	
	public AutoRotateController(Context c){
		this.context = c;
	}

	public void requestWriteSettings(){
		try {
			// Below M no request is needed, so nothing happens. Any failure to open the grant
			// screen is swallowed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!Settings.System.canWrite(context)) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} else {
					AppUtils.log("We already have permission for it.");
				}
			}
		}catch(Exception e){

		}
	}

	/**
	 * If the setting is missing, the result is 0, the same value as rotation locked.
	 */
	public int getRotationMode(){
		int autoRotate =0;
		try {
			autoRotate = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return autoRotate;
	}
	
	
	public void setRotationMode(int rotateMode){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(context)) {
				requestWriteSettings();
				return;
			}
		}
		// For this setting, 1 turns auto-rotate on and 0 locks rotation.
		Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, rotateMode);
	}
	

}
