package share;

import android.app.Activity;
import android.content.Context;

/** Shares content from the activity when there is one, else from the context. */
public final class ShareHelper {
    public final Context context;
    public final Activity activity;

    public ShareHelper(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }
}
