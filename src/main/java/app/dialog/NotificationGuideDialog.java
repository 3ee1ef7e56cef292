/*
 * Shows a guide as a system overlay window. When the user taps OK, it reports index 0 to the
 * listener, closes, and after the delay in R.integer.animation_time_show_control_down opens the
 * system notification listener settings.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mellevex.controlcenter.R;

import app.model.SelectionListener;

public class NotificationGuideDialog extends Dialog {

    private SelectionListener listener;

    public NotificationGuideDialog(Context context) {
        super(context);
        try {
            this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The overlay window type depends on the platform level, because
            // TYPE_APPLICATION_OVERLAY is required from Android O onward.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                this.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            } else {
                this.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
            setContentView(R.layout.notification_setting_guide_layout);
            // Touches outside the dialog do not close it.
            setCanceledOnTouchOutside(false);
            findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onSelected(0);
                    dismiss();
                    int delay = getContext().getResources().getInteger(R.integer.animation_time_show_control_down);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                            // FLAG_ACTIVITY_NEW_TASK is needed because the dialog's context may
                            // not be an activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            getContext().startActivity(intent);

                        }

                    }, delay);

                }
            });
        } catch (Exception w) {
            // Any failure during setup is only logged, so the dialog may be left partly built.
            Log.d("debuglog", "ex:" + w.toString());
        }
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }
}
