// Stands in for the app store's in-app update service, which the app binds to and which is not
// here. A plain stand-in: it keeps which packages have a downloaded update and which it completed,
// and answers each request through the caller's callback, as the bound service would.
package storeupdate;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The store's update service: completes a package's downloaded update. */
public class StoreUpdateService {
    /** The caller's callback; the answer's "error.code" is 0 when done. */
    public interface Callback {
        void onCompleteUpdate(Bundle result);
    }

    public final Set<String> downloaded = new HashSet<>();
    public final List<String> completed = new ArrayList<>();

    /** Installs the package's downloaded update, or answers -7 when none is downloaded. */
    public void completeUpdate(String packageName, Callback callback) {
        Bundle result = new Bundle();
        if (this.downloaded.remove(packageName)) {
            this.completed.add(packageName);
            result.putInt("error.code", 0);
        } else {
            result.putInt("error.code", -7);
        }
        callback.onCompleteUpdate(result);
    }
}
