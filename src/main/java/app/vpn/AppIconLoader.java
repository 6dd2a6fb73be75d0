/*
 * Loads a package's icon from the PackageManager and returns it as PNG bytes, or null, run as a
 * Kotlin Function0. The package name first goes through AppListUtil.filterPackages. The icon is
 * then drawn at a clamped size into a square ARGB_8888 bitmap, and that bitmap is compressed into
 * a byte stream. Any Exception along that path yields null.
 */
package app.vpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.welrirex.welrirex.MainActivity;

import java.io.ByteArrayOutputStream;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;

/** Renders an app's icon as PNG bytes, or returns null if it is unavailable. */
public final class AppIconLoader implements Function0 {
    public final MainActivity activity;
    public final String packageName;
    public final int iconSize;

    public AppIconLoader(MainActivity activity, String packageName, int iconSize) {
        this.activity = activity;
        this.packageName = packageName;
        this.iconSize = iconSize;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        String packageName = this.packageName;
        int size = this.iconSize;
        // Throws NullPointerException when activity is null; this runs before the try, so the
        // error propagates instead of becoming null.
        activity.getClass();

        // When the filter returns an empty list for this package, the icon is never looked up.
        if (AppListUtil.filterPackages(CollectionsKt.listOf(packageName)).isEmpty()) {
            return null;
        } else {
            try {
                Drawable icon = activity.getPackageManager().getApplicationIcon(packageName);
                icon.getClass();
                // Clamp the requested size to 24..256 pixels.
                if (size < 24) {
                    size = 24;
                } else if (size > 256) {
                    size = 256;
                }

                Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                bitmap.getClass();
                Canvas canvas = new Canvas(bitmap);
                icon.setBounds(0, 0, size, size);
                icon.draw(canvas);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                byte[] bytes;

                try {
                    // The bitmap is recycled only after compress has written its pixels into the
                    // stream.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    bitmap.recycle();
                    bytes = stream.toByteArray();
                } catch (Throwable failure) {
                    // On failure the stream is closed with the error attached and then the error
                    // is rethrown; an Exception then reaches the outer catch and becomes null.
                    CloseableKt.closeFinally(stream, failure);
                    throw failure;
                }
                stream.close();
                return bytes;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
