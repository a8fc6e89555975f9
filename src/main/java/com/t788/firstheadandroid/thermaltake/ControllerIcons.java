/*
 * Holds the drawable ids, labels and resource URIs used to draw controller buttons and
 * backgrounds, all built once in a static initializer. Each URI string uses the "res" scheme with
 * the drawable's numeric id as its path. The two arrays are parallel: buttonLabels[i] names the
 * button drawn by buttonIcons[i], 18 entries each.
 */
package com.t788.firstheadandroid.thermaltake;

import android.net.Uri;

import com.t788.firstheadandroid.R;

public final class ControllerIcons {
    private static final String rightIconUri;
    private static final String leftIconUri;
    private static final String backgroundUri;
    private static final String backgroundAltUri;
    private static final int[] buttonIcons;
    private static final String[] buttonLabels;

    static {
        rightIconUri = new Uri.Builder().scheme("res")
            .path(String.valueOf(R.drawable.vc_wr))
            .build().toString();
        leftIconUri = new Uri.Builder().scheme("res")
            .path(String.valueOf(R.drawable.vc_wl))
            .build().toString();
        backgroundUri = new Uri.Builder().scheme("res")
            .path(String.valueOf(R.drawable.vc_wbg))
            .build().toString();
        // Built from the same vc_wbg drawable as backgroundUri, so both getters return equal
        // strings.
        backgroundAltUri = new Uri.Builder().scheme("res")
            .path(String.valueOf(R.drawable.vc_wbg))
            .build().toString();

        buttonIcons = new int[]{R.drawable.vc_joy, R.drawable.vc_dir, R.drawable.vc_y,
                R.drawable.vc_x, R.drawable.vc_a, R.drawable.vc_b, R.drawable.vc_c,
                R.drawable.vc_d, R.drawable.vc_e, R.drawable.vc_f, R.drawable.vc_g, R.drawable.vc_h,
                R.drawable.vc_i, R.drawable.vc_tt, R.drawable.vc_l1, R.drawable.vc_l2,
                R.drawable.vc_r1, R.drawable.vc_r2};

        // labels matching buttonIcons by index
        buttonLabels = new String[]{"↑,→,↓,←", "↑,→,↓,←", "Y", "X", "A", "B", "C", "D", "E", "F", "G",
                "H", "I", "Enter", "L", "L", "R", "R"};
    }

    /**
     * Returns the shared array itself, so a caller that writes into it changes what every other
     * caller sees; the same holds for getButtonLabels.
     */
    public static final int[] getButtonIcons() {
        return buttonIcons;
    }

    public static final String getBackgroundUri() {
        return backgroundUri;
    }

    public static final String getBackgroundAltUri() {
        return backgroundAltUri;
    }

    public static final String getLeftIconUri() {
        return leftIconUri;
    }

    public static final String getRightIconUri() {
        return rightIconUri;
    }

    public static final String[] getButtonLabels() {
        return buttonLabels;
    }
}
