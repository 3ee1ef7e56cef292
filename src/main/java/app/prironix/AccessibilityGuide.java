/*
 * Sends a requested action to the accessibility service when accessibility is enabled, and
 * otherwise leads the user to the system accessibility settings. All the work runs in the
 * constructor. When accessibility is on, the caller's dialog is dismissed and the action goes to
 * the live service instance. If no instance exists yet, the service is started with the action
 * carried as the intent action. When it is off, some manufacturers and Android O or older first
 * get an overlay guide dialog; other devices go straight to settings and see a toast.
 */
package app.prironix;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.mellevex.controlcenter.R;
import com.mellevex.service.MyAccessServices;

import app.prironix.util.AppUtils;

public class AccessibilityGuide {
	
	public AccessibilityGuide(final Context c, final Dialog dialog, final String action){
		if (AppUtils.isAccessibilityEnabled(c)) {
			dismissDialog(dialog, action);
			// A live instance handles the action at once. startService covers the case where
			// accessibility is enabled but no instance has been created, passing the action
			// through the intent.
			if(MyAccessServices.getInstance() != null){
				AppUtils.log("Accessibility MyAccessServices.getSharedInstance() != null ");
				MyAccessServices.getInstance().performAction(action);
			}
			else{
				Intent intent=new Intent(c, MyAccessServices.class);
				intent.setAction(action);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
				c.startService(intent);
			}
		}else {
			// Manufacturer names are lowercased before the substring checks, so any case of
			// "samsung", "xiaomi" or "oppo" qualifies, and so does any device at or below O.
			if(Build.MANUFACTURER.toLowerCase().contains("samsung") || Build.MANUFACTURER.toLowerCase().contains("xiaomi") || Build.MANUFACTURER.toLowerCase().contains("oppo") || Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
				final Dialog dg = new Dialog(c);
				dg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dg.setContentView(useNewLayout() ? R.layout.accessiblity_guild_layout : R.layout.accessiblity_guild_old_version_layout);
				// The guide uses an overlay window type so it can show even when c is not an
				// activity: TYPE_SYSTEM_ALERT before O, and TYPE_APPLICATION_OVERLAY from O on.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					dg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				} else {
					dg.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
				}
				dg.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dg.dismiss();
						// The caller's dialog closes only when the user accepts the guide; Cancel
						// closes the guide alone and leaves the caller's dialog open.
						dismissDialog(dialog, action);
						Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
						c.startActivity(intent);
					}
				});


				dg.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dg.dismiss();
					}
				});

				dg.show();
			}else{
				dismissDialog(dialog, action);
				Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
				c.startActivity(intent);
				Toast.makeText(c, R.string.enable_accessibility, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * A null dialog is accepted, so callers without a dialog can pass null.
	 */
	private void dismissDialog(Dialog dialog, String action){
		if(dialog != null){
			dialog.dismiss();
		}
	}

	/**
	 * Any oppo device gets the old layout, a samsung on P or later gets the new one, and any other
	 * maker gets the new one only above P. For example, a samsung on P (API 28) gets the new
	 * layout, while another maker on P falls through to false.
	 */
	private boolean useNewLayout(){
		if(Build.MANUFACTURER.toLowerCase().contains("oppo")){
			return false;
		}

		if(Build.MANUFACTURER.toLowerCase().contains("samsung") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
			return true;
		}

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
			return true;
		}
		return false;
	}
}
