/*
 * Static helpers that check IPv4 text, code text to and from Base64 in UTF-8, and read screen, bar
 * and dp measurements from a Context or View.
 */
package framework.app.android.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public final class CommonUtils {
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    /**
     * Whole groups of four, the last one padded with '='; the empty string is valid too.
     */
    private static final Pattern BASE64 = Pattern.compile(
            "([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?");

    private CommonUtils() {
    }

    public static boolean isValidIp(String ip, IpVersion version) {
        // matches() needs the whole string to be an address, so surrounding spaces fail; null
        // gives false.
        return ip != null && IPV4.matcher(ip).matches();
    }

    public static String encode(String text, EncodingType type) {
        // NO_WRAP keeps the output on one line, as the BASE64 pattern expects.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String text, EncodingType type) {
        // Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
        return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    public static boolean isEncoded(String text, EncodingType type) {
        return BASE64.matcher(text).matches();
    }

    public static void showToast(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static float dpToPx(View view, int dp) {
        // At density 2.0, 16 dp gives 32.0 px.
        return dp * view.getResources().getDisplayMetrics().density;
    }

    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        // Gives 0 when the theme defines no action bar size.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static int getStatusBarHeight(Context context) {
        return systemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return systemDimension(context, "navigation_bar_height");
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    private static int systemDimension(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, which gives 0 here.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
