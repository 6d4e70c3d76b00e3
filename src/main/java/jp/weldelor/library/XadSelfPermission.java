/*
 * Static helpers over the AndroidX compat permission calls. They check one permission, or several,
 * against PERMISSION_GRANTED, and they start a runtime permission request.
 */
package jp.weldelor.library;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class XadSelfPermission {

    public static boolean checkPermission(Activity act, String name) {
        boolean f = false;

        int res = ContextCompat.checkSelfPermission(act, name);

        if (res == PackageManager.PERMISSION_GRANTED) {
            f = true;
        }

        return f;
    }

    /**
     * The result array matches names index for index. An empty names array gives an empty result.
     */
    public static boolean[] checkPermission(Activity act, String[] names) {
        boolean[] fs = new boolean[names.length];

        for (int i = 0; i < names.length; i++) {
            int res = ContextCompat.checkSelfPermission(act, names[i]);

            if (res == PackageManager.PERMISSION_GRANTED) {
                fs[i] = true;
            } else {
                fs[i] = false;
            }
        }

        return fs;
    }

    /**
     * The request is asynchronous. The answer comes back to the activity's permission-result
     * callback under requestCode.
     */
    public static void requestPermission(Activity act, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(
                act,
                permissions,
                requestCode
        );
    }
}
