/*
 * Wraps AudioManager to read the ringer mode and stream volumes and to set volumes. Setting a
 * volume is gated on do-not-disturb access as reported by AppUtils.hasDndAccess.
 * openVolumePolicySettings sends the user to the notification policy access screen where that
 * access is granted.
 */
package app.prironix;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.widget.Toast;

import com.mellevex.controlcenter.R;

import app.prironix.util.AppUtils;

public class VolumeController {
	private Context context;
	private AudioManager audioManager;
	
	public VolumeController(Context c){
		context=c;
		audioManager=(AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
		audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
		audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	public int getRingerMode(){
		return audioManager.getRingerMode();
	}

	public int getMaxVolume(int streamType){
		return audioManager.getStreamMaxVolume(streamType);
	}

	public int getVolume(int streamType){
		return audioManager.getStreamVolume(streamType);
	}

	public void openVolumePolicySettings(){
		try{
			// Failures are swallowed. The toast shows only if startActivity returned normally.
			Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			Toast.makeText(context, R.string.str_actived_volume_key,Toast.LENGTH_LONG).show();
		}catch(Exception e){

		}

	}

	/**
	 * Flags 0 changes the volume without showing UI or playing a sound. When hasDndAccess is
	 * false, nothing happens.
	 */
	public void setVolume(int streamType, int vol){
		if (AppUtils.hasDndAccess(context)){
			audioManager.setStreamVolume(streamType,vol,0);
		}

	}

	/**
	 * Uses the same access gate as setVolume, but the caller picks the flags. For example,
	 * AudioManager.FLAG_SHOW_UI shows the system volume panel.
	 */
	public void setVolumeWithFlags(int streamType, int vol, int flags){
		if (AppUtils.hasDndAccess(context)){
			audioManager.setStreamVolume(streamType,vol,flags);
		}

	}

}
