/*
 * Tags the image view with this task on the main thread before starting, fetches the icon in the
 * background, and sets it on completion only if the tag still points to this task. A later loader
 * for the same view replaces the tag, so this check decides which result is shown.
 */
package app.util;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Loads, off the main thread, the launcher icon of the package whose name is passed to execute and
 * shows it in the image view. A package that is not installed leaves the image as it was; a view
 * reused for another package meanwhile keeps the newer one.
 */
public class IconLoader extends AsyncTask<String, Void, Drawable> {
    private final ImageView imageView;
    private final PackageManager packageManager;
    private String packageName;

    public IconLoader(ImageView imageView) {
        this.imageView = imageView;
        this.packageManager = imageView.getContext().getPackageManager();
    }

    @Override
    protected void onPreExecute() {
        imageView.setTag(this);
    }

    @Override
    protected Drawable doInBackground(String... packageNames) {
        // Only the first argument is used, so execute must be given at least one package name.
        packageName = packageNames[0];
        try {
            return packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Drawable icon) {
        if (icon != null && imageView.getTag() == this) {
            imageView.setImageDrawable(icon);
        }
    }
}
