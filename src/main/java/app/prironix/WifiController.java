/*
 * Reads and sets Wi-Fi state through WifiManager and opens the system internet connectivity panel.
 * If that panel cannot be sent, it falls back to the Wi-Fi settings screen.
 */
package app.prironix;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

public class WifiController {
	private Context context;
	private WifiManager wifiManager;
	
	public WifiController(Context c){
		this.context=c;
		this.wifiManager=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * The panel is launched through PendingIntent.send rather than startActivity. NEW_TASK lets a
	 * non-activity context start it, and combined with CLEAR_TASK it clears any existing task
	 * first.
	 */
	public void openInternetPanel(){
		Intent intent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {

			// Both pending intents use request code 0 and FLAG_IMMUTABLE. Their actions differ, so
			// the framework treats them as separate pending intents.
			PendingIntent.getActivity(
					context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
					.send();

		} catch (PendingIntent.CanceledException e) {
			Log.d("quinn", "PendingIntent.CanceledException");
			// Fall back to the regular Wi-Fi settings screen
			Intent settingPanel = new Intent(Settings.ACTION_WIFI_SETTINGS);
			settingPanel.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			settingPanel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				PendingIntent.getActivity(
						context, 0, settingPanel, PendingIntent.FLAG_IMMUTABLE)
						.send();

			} catch (PendingIntent.CanceledException ex) {
				Log.d("quinn", "PendingIntent.CanceledException");
				ex.printStackTrace();
			}
			e.printStackTrace();
		}


	}

	/**
	 * Returns true if Wifi is enabled.
	 */
	public boolean isWifiEnabled() {
		return this.wifiManager.isWifiEnabled();
	}

	/**
	 * Enables Wifi if {@code enabled} is non-zero. Disables wifi otherwise.
	 *
	 * @param enabled
	 *            non-zero to enable Wifi, {@code 0} to disable Wifi.
	 * @see {@link #isWifiEnabled}
	 */
	public void setWifiEnabled(int enabled) {
		// Any non-zero value enables Wi-Fi. For example, 1, 2 or -1 all mean on, and only 0 means
		// off.
		wifiManager.setWifiEnabled(enabled == 0 ? false : true);
	}
}
