/*
 * Captures one screenshot through MediaProjection, saves it as a PNG in the public
 * Pictures/Screenshots folder and posts a notification that opens it. The caller first stores the
 * projection permission result with setProjectionIntent, then calls takeScreenshot. getInstance
 * returns a shared controller and replaces it whenever a different context is passed. The screen
 * is mirrored through a virtual display into an ImageReader, and the first frame is turned into a
 * bitmap. That bitmap is saved, announced to the media scanner and shown in a notification. Every
 * path then finishes the context, which is cast to Activity and so must be one.
 */
package app.prironix;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.mellevex.controlcenter.R;

import app.prironix.util.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

public class ScreenshotController {
	
	Context context;
	private MediaProjectionManager projectionManager;
	private MediaProjection mediaProjection;
	private WindowManager windowManager;
	private Intent projectionIntent;
	
	public ScreenshotController(Context context){
		this.context =context;
        projectionManager =(MediaProjectionManager) context.getSystemService(
	                Context.MEDIA_PROJECTION_SERVICE);
		windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
	}
	
	
    /**
     * Called before each notification on O and later. It returns the id so the builder posts into
     * this channel.
     */
    private String createChannel(String channelId, String channelName){
		NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
		chan.setLightColor(Color.BLUE);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager service = context.getSystemService(NotificationManager.class);
		service.createNotificationChannel(chan);
		return channelId;
	}
	static ScreenshotController instance;
	
	/**
	 * A new context gets a new controller, so each capture finishes the activity that asked for it.
	 */
	public static ScreenshotController getInstance(Context c){
		// Contexts are compared by reference, so a different Activity object always gets a fresh
		// controller.
		if(instance == null || instance.context != c){
			instance=new ScreenshotController(c); 
		}
		return instance;
	}
	
	private void showNotification(String path,Bitmap bitmap){
		String channelID = "";
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelID = createChannel("screenshots", "My Background Service");
		}
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);


				// The content URI uses the authority package name plus ".provider". The read grant
				// flag lets the viewing app open the file through that URI.
				intent.setDataAndType(FileProvider.getUriForFile(context,
						context.getApplicationContext().getPackageName() + ".provider",
						new File(path)), "image/*");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		
		PendingIntent pendingIntent =
				PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context, channelID);
		mBuilder.setSmallIcon(R.drawable.ic_filter_center_focus_white_36dp);
		mBuilder.setLargeIcon(bitmap);
		mBuilder.setContentTitle("Screenshot captured");
		mBuilder.setContentText("Tap to view screenshoot");
		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(pendingIntent);
		NotificationCompat.BigPictureStyle bigPictureStyle =
				new  NotificationCompat.BigPictureStyle();
		bigPictureStyle.bigPicture(bitmap);
		bigPictureStyle.bigLargeIcon(bitmap);
		mBuilder.setStyle(bigPictureStyle);
		mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		Notification notification =  mBuilder.build();
		NotificationManagerCompat notificationManagerCompat=NotificationManagerCompat.from(context);
		// The fixed id means each new screenshot notification replaces the previous one.
		notificationManagerCompat.notify(105, notification);
	}
	
	/**
	 * Writes PNG. A missing directory only logs, leaves no file and returns false. The stream is
	 * closed even if compress fails.
	 */
	private boolean  saveBitmap(Bitmap bitmap, String path)
	{
		AppUtils.log("Saving debug screenshot to "+path);
		File file = new File(path);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file.getAbsolutePath());
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	public void setProjectionIntent(Intent intent){
		// A copy is stored, and takeScreenshot passes a further copy to getMediaProjection. The
		// stored intent is therefore never handed to the framework itself.
		projectionIntent = (Intent) intent.clone();
	}
	
	public void takeScreenshot(){
		final Date now=new Date();
		DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);
		try{
			File imageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			final File folder = new File(imageDir,"Screenshots");
			if(!folder.exists()){
				folder.mkdir();
			}
			AppUtils.log("screenshot folder = "+folder.getAbsolutePath());
			// The file name is the default toString of now plus ".png".
			final String ssPath=folder.toString()+"/"+now+".png";
			
			Display display = windowManager.getDefaultDisplay();
			final DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			Point p = new Point();
			display.getRealSize(p);
			// Width comes from the resource display metrics and height from the display's real
			// size. The bitmap code below uses the same width and height.
			int width=context.getResources().getDisplayMetrics().widthPixels;
			int height=p.y;
			final int density = displayMetrics.densityDpi;
			// RGBA_8888 holds 4 bytes per pixel, and at most 2 images can be held at once.
			final ImageReader imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
			final Handler handler = new Handler();
			mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, (Intent)projectionIntent.clone());
			// From Android 14 a callback must be registered before the virtual display is made.
			mediaProjection.registerCallback(new MediaProjection.Callback() {}, handler);
			mediaProjection.createVirtualDisplay("screen-mirror",width,height, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY, imageReader.getSurface(), null, handler);
			// Stop capturing if no frame arrived in time
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					imageReader.setOnImageAvailableListener(null, handler);
					imageReader.close();
					mediaProjection.stop();
				}
			}, 5000);
			imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
				@Override
				public void onImageAvailable(ImageReader reader) {
					// The listener is removed first, so only the first frame delivered is
					// processed.
					reader.setOnImageAvailableListener(null, handler);
					Image image = reader.acquireLatestImage();
					Image.Plane[] planes = image.getPlanes();
					ByteBuffer buffer = planes[0].getBuffer();

					AppUtils.log(" ScreenShootController onImageAvailable image = "+image.getHeight()+" planes = "+planes.length+" thread = "+Thread.currentThread());

					int pixelStride = planes[0].getPixelStride();
					int rowStride = planes[0].getRowStride();
					// Rows may carry padding bytes. With widthPixels 1080, pixelStride 4 and
					// rowStride 4352, rowPadding is 4352 - 4320 = 32, which adds 32 / 4 = 8
					// pixels, so the bitmap is 1088 wide. The crop below trims it back to 1080.
					int rowPadding = rowStride - pixelStride * displayMetrics.widthPixels;
					Bitmap bitmap = Bitmap.createBitmap(displayMetrics.widthPixels + (int) ((float) rowPadding / pixelStride), height, Bitmap.Config.ARGB_8888);
					bitmap.copyPixelsFromBuffer(buffer);
					image.close();
					// The reader is closed once the bitmap holds the pixels. The projection is
					// left for the delayed runnable to stop.
					reader.close();
					// Crop away the row padding
					Bitmap realBitmap = Bitmap.createBitmap(bitmap, 0, 0, displayMetrics.widthPixels, bitmap.getHeight());
					bitmap.recycle();

					try {
						// If the save fails, the method returns early with no toast or
						// notification, but the finally block still finishes the activity.
						if (!saveBitmap(realBitmap,ssPath)) return;
						File file =new File(ssPath);
						Uri uri = Uri.fromFile(file);
						Intent intent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
						// The media scanner broadcast lets gallery apps list the new file.
						context.sendBroadcast(intent);
						Toast.makeText(context, "Screenshot is saved to :"+ssPath, Toast.LENGTH_LONG).show();
						showNotification(ssPath,realBitmap);
					} finally {
						((Activity)context).finish();
					}

				}
			}, handler);
		}catch(Throwable e){
			// Any setup failure, such as a projection intent that was never set, is caught here.
			// The requesting activity still finishes.
			e.printStackTrace();
			((Activity)context).finish();
		}
	}
	
}
