/*
 * Supplies macro icon URIs for two screens: a main list and a dialog, nine entries each. Each
 * entry is a MacroIcon built from two "res" URI strings whose paths are drawable ids; the main
 * list pairs a normal and a selected drawable, and the dialog pairs a normal and a touched
 * drawable. Everything is built once in the static initializer, and the getters hand out the same
 * shared arrays and ranges. Two Kotlin IntRange values give callers the index spans to iterate:
 * one covers all nine main icons, the other only the first four dialog icons.
 */
package com.t788.firstheadandroid.thermaltake;

import android.net.Uri;

import com.t788.firstheadandroid.R;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class MacroIcons {
    /**
     * URI of the single add icon, kept apart from the macro arrays and not counted in either index
     * range.
     */
    private static final String addIconUri;
    /**
     * Nine entries in a fixed order (act, fps, rpg, avg, arpg, rts, spg, slg, other); the dialog
     * array uses the same order, so one index picks matching icons on both screens.
     */
    private static final MacroIcon[] macroIcons;
    /**
     * Same length and order as macroIcons, but built from the dialog_ drawables and their _touch
     * variants.
     */
    private static final MacroIcon[] dialogMacroIcons;
    /**
     * Matches macroIcons exactly, so iterating it never goes past the array.
     */
    private static final IntRange macroIndices;
    /**
     * Spans only indexes 0 to 3, so loops over it reach act, fps, rpg and avg and skip the last
     * five dialog entries.
     */
    private static final IntRange dialogIndices;

    static {
        // The path is the decimal resource id, for example "res:" followed by that number, so the
        // string depends on the build's generated R ids.
        addIconUri = new Uri.Builder().scheme("res")
                .path(String.valueOf(R.drawable.marco_add))
                .build().toString();

        // each entry: normal icon, selected icon
        macroIcons = new MacroIcon[]{
                new MacroIcon(
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.macro_act))
                                .build().toString(),
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.macro_act1))
                                .build().toString()
                ),
                new MacroIcon(
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.macro_fps))
                                .build().toString(),
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.macro_fps1))
                                .build().toString()

                ),
                new MacroIcon(
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.macro_rpg))
                                .build().toString(),
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.macro_rpg1))
                                .build().toString()

                ),
                new MacroIcon(
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.macro_avg))
                                .build().toString(),
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.macro_avg1))
                                .build().toString()

                ),
                new MacroIcon(
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.macro_arpg))
                                .build().toString(),
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.macro_arpg1))
                                .build().toString()

                ),
                new MacroIcon(
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.macro_rts))
                                .build().toString(),
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.macro_rts1))
                                .build().toString()

                ),
                new MacroIcon(
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.macro_spg))
                                .build().toString(),
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.macro_spg1))
                                .build().toString()

                ),
                new MacroIcon(
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.macro_slg))
                                .build().toString(),
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.macro_slg1))
                                .build().toString()

                ),
                new MacroIcon(
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.macro_other))
                                .build().toString(),
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.macro_other1))
                                .build().toString()

                )
        };
        // each entry: normal icon, touched icon
        dialogMacroIcons = new MacroIcon[]{
                new MacroIcon(
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.dialog_macro_act))
                                .build().toString(),
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.dialog_macro_act_touch))
                                .build().toString()
                ),
                new MacroIcon(
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.dialog_macro_fps))
                                .build().toString(),
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.dialog_macro_fps_touch))
                                .build().toString()

                ),
                new MacroIcon(
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.dialog_macro_rpg))
                                .build().toString(),
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.dialog_macro_rpg_touch))
                                .build().toString()

                ),
                new MacroIcon(
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.dialog_macro_avg))
                                .build().toString(),
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.dialog_macro_avg_touch))
                                .build().toString()

                ),
                new MacroIcon(
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.dialog_macro_arpg))
                                .build().toString(),
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.dialog_macro_arpg_touch))
                                .build().toString()

                ),
                new MacroIcon(

                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.dialog_macro_rts))
                                .build().toString(),
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.dialog_macro_rts_touch))
                                .build().toString()
                ),
                new MacroIcon(

                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.dialog_macro_spg))
                                .build().toString(),
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.dialog_macro_spg_touch))
                                .build().toString()
                ),
                new MacroIcon(
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.dialog_macro_slg))
                                .build().toString(),
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.dialog_macro_slg_touch))
                                .build().toString()
                ),
                new MacroIcon(

                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.dialog_macro_other))
                                .build().toString(),
                        new Uri.Builder().scheme("res")
                                .path(String.valueOf(R.drawable.dialog_macro_other_touch))
                                .build().toString()
                )
        };
        // half-open ranges: 0..8 and 0..3
        macroIndices = RangesKt.until(0, 9);
        // until excludes its end bound, so until(0, 4) yields 0, 1, 2, 3, four indexes against
        // nine dialog icons.
        dialogIndices = RangesKt.until(0, 4);

    }

    /**
     * Returns the same range object on every call; an IntRange is read-only, so sharing it cannot
     * alter it.
     */
    public static final IntRange getDialogIndices() {
        return dialogIndices;
    }

    public static final IntRange getMacroIndices() {
        return macroIndices;
    }

    public static final String getAddIconUri() {
        return addIconUri;
    }

    /**
     * The array is returned directly, so writing into an element slot replaces that icon for every
     * later caller; getDialogMacroIcons shares its array the same way.
     */
    public static final MacroIcon[] getMacroIcons() {
        return macroIcons;
    }

    /**
     * Index i here pairs with index i of getMacroIcons.
     */
    public static final MacroIcon[] getDialogMacroIcons() {
        return dialogMacroIcons;
    }

}
