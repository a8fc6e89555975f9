/*
 * Checks runtime permissions and requests only those a context lacks; requestPermissions calls
 * hasPermissions one permission at a time to build the array it passes to ActivityCompat.
 */
package framework.android.app.support.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public final class ContextUtils {
    private ContextUtils() {
    }

    /**
     * True only if every permission is granted; an empty list gives true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the activity for those of the permissions that the context does not hold yet.
     */
    public static void requestPermissions(Context context, Activity activity, String[] permissions, int requestCode) {
        // Each permission is checked on its own, so missing keeps the caller's order.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermissions(context, permission)) {
                missing.add(permission);
            }
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }
}
