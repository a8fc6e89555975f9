/*
 * Shows the lighting effects of the device that MainActivity reports, lets the user pick a side,
 * an effect and a pattern, and forwards every setting change to the device as a Command through
 * MainActivity. onCreate builds one effect list per side and opens the preferences. onViewCreated
 * wires the controls and builds the picker, onResume restores the saved side and effect and
 * resends its settings, and onPause writes them back. Two fields are shared by nearly every
 * method: side indexes the outer list and current indexes the effect within it, so a caller must
 * set both before calling showEffect or setOption. Saved options use preference keys of the form
 * "<device name>, <side>, <effect tag>".
 */
package com.t788.firstheadandroid.thermaltake;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.t788.firstheadandroid.BaseFragment;
import com.t788.firstheadandroid.MainActivity;
import com.t788.firstheadandroid.R;
import com.t788.firstheadandroid.ViewIds;
import com.t788.firstheadandroid.d.Command;
import com.t788.firstheadandroid.d.Command.CommandBuilder;

import idv.zijun.liao.zjlibrary.widget.CircleColorButton;
import idv.zijun.liao.zjlibrary.widget.GradientSeekBar;
import idv.zijun.liao.zjlibrary.widget.PaletteView;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment which interact with a device.
 */
public final class LightEffectFragment extends BaseFragment {

    /**
     * The shared factory; its create method makes a new fragment, and its private constructor
     * leaves this field as its only instance.
     */
    public static final Factory factory = new Factory();
    /**
     * Each icon field holds a "res" scheme URI whose path is a drawable id, in the string form
     * that SimpleDraweeView.setImageURI takes.
     */
    private final String randomIcon;
    private final String randomIconAlt;
    private final String rotateIcon;
    private final String modeIconFirst;
    private final String modeIconSecond;
    // Effects of the device, one list per lighting side.
    private final ArrayList<ArrayList<Effect>> effects = new ArrayList<>();
    /**
     * Ten slots filled in onViewCreated from the layout; a slot stays null when the layout lacks
     * that id, so every loop over the array skips nulls.
     */
    private CircleColorButton[] colorButtons = new CircleColorButton[10];
    /**
     * Indexed by updateDirection: from the direction value for type 1 and 2 settings, and directly
     * for the four-value default branch.
     */
    private final int[] directionLabels = {R.string.str_d1, R.string.str_d2, R.string.str_d3, R.string.str_d4};
    /**
     * Two labels picked by the value (0 or 1) of a type 4 or type 8 direction setting.
     */
    private final int[] modeLabels = {R.string.str_d5, R.string.str_d6};
    /**
     * Maps a four-way direction value to the mode index sent to the device: 0 sends 1, 1 sends 2,
     * 2 sends 0 and 3 sends 3.
     */
    private final int[] directionOrder = {1, 2, 0, 3};
    private final int[] sideLabels = {R.string.str_si1, R.string.str_si2, R.string.str_si3};
    /**
     * Filled with three labels in onCreate; it is the option list for effects of pattern kind 3
     * and the label source for a type 3 pattern setting.
     */
    private final ArrayList<String> patternLabels = new ArrayList<>();
    /**
     * Lazily created by findCachedView, keyed by view id; cleared in onDestroyView so views of a
     * destroyed hierarchy are not returned.
     */
    private HashMap viewCache;
    /**
     * Built in onViewCreated, either the two-level or the three-level picker depending on the
     * device variant; the trigger view shows it.
     */
    private OptionsPickerView<String> effectPicker;
    /**
     * Index into effects; restored from and saved to preferences, and changed by the side picker.
     */
    private int side = 0;
    /**
     * Index into effects.get(side); the pickers set it from the user's choice before showing the
     * effect.
     */
    private int current = 0;
    /**
     * Set in onCreate from MainActivity; while null, loading, saving, showing and sending do
     * nothing.
     */
    private EffectKind device;
    /**
     * Opened in onCreate with the app name as file name; also holds the picker height and bottom
     * margin.
     */
    private SharedPreferences preferences;

    /**
     * Builds the five icon URIs once, so the direction and random handlers can switch icons
     * without rebuilding them.
     */
    public LightEffectFragment() {
        this.randomIcon = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.light_random)).build().toString();
        this.randomIconAlt = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.light_random2)).build().toString();
        this.rotateIcon = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.light_speed)).build().toString();
        this.modeIconFirst = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.light_d5)).build().toString();
        this.modeIconSecond = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.light_d6)).build().toString();
    }

    /**
     * Handles a colour chosen on the palette or a colour button: recolours the brightness bar only
     * when the current effect's Light reports isBright, stores the colour in the current effect's
     * "color" setting, then sends command 2 with the RGB value.
     */
    private final void applyColor(int color) {
        if (this.effects.get(this.side).get(this.current).getLight().isBright()) {
            ((GradientSeekBar) this.findCachedView(ViewIds.brSeekBar)).setColors(color);
        }

        this.setOption("color", color);
        CommandBuilder builder = new CommandBuilder();
        builder.setCommand(2);
        builder.setRgbColor(color);
        this.dispatchCommand(builder.build());
    }

    /**
     * Renders a direction setting and sends it as command 9. The Params type picks the branch:
     * types 1 and 2 are two-way rotations, types 4 and 8 are two modes with their own icons, and
     * any other type is a four-way direction whose icon turns 90 degrees per step. Each branch
     * sets the label text, icon and rotation, then derives the mode index from the value.
     */
    private final void updateDirection(Params direction) {
        TextView label;
        SimpleDraweeView icon;
        int modeIndex;
        switch (direction.getType()) {
        case 1:
            label = (TextView) this.findCachedView(ViewIds.drLabel);
            // Value 0 gives label index 3 and value 1 gives index 1, so this type uses the odd
            // entries of directionLabels.
            label.setText(this.getString(this.directionLabels[direction.getValue() * -2 + 3]));
            ((SimpleDraweeView) this.findCachedView(ViewIds.drIcon)).setImageURI(this.rotateIcon);
            icon = (SimpleDraweeView) this.findCachedView(ViewIds.drIcon);
            // Value 0 turns the icon to -90 degrees and value 1 to 90 degrees.
            icon.setRotation(direction.getValue() * 180.0F - 90.0F);
            // Value 0 sends mode index 11 and value 1 sends 10, the reverse of the type 2 branch
            // below.
            modeIndex = 11 - direction.getValue();
            break;
        case 2:
            label = (TextView) this.findCachedView(ViewIds.drLabel);
            // Value 0 uses label index 0 and value 1 uses index 2, the even entries of
            // directionLabels.
            label.setText(this.getString(this.directionLabels[direction.getValue() * 2]));
            ((SimpleDraweeView) this.findCachedView(ViewIds.drIcon)).setImageURI(this.rotateIcon);
            icon = (SimpleDraweeView) this.findCachedView(ViewIds.drIcon);
            icon.setRotation(direction.getValue() * 180.0F);
            // Value 0 sends mode index 10 and value 1 sends 11.
            modeIndex = direction.getValue() + 10;
            break;
        case 4:
            label = (TextView) this.findCachedView(ViewIds.drLabel);
            label.setText(this.getString(this.modeLabels[direction.getValue()]));
            ((SimpleDraweeView) this.findCachedView(ViewIds.drIcon)).setImageURI(direction.getValue() == 0 ? this.modeIconFirst : this.modeIconSecond);
            icon = (SimpleDraweeView) this.findCachedView(ViewIds.drIcon);
            icon.setRotation(0.0F);
            // Type 4 sends the value itself, 0 or 1, as the mode index.
            modeIndex = direction.getValue();
            break;
        case 8:
            label = (TextView) this.findCachedView(ViewIds.drLabel);
            label.setText(this.getString(this.modeLabels[direction.getValue()]));
            ((SimpleDraweeView) this.findCachedView(ViewIds.drIcon)).setImageURI(direction.getValue() == 0 ? this.modeIconFirst : this.modeIconSecond);
            icon = (SimpleDraweeView) this.findCachedView(ViewIds.drIcon);
            icon.setRotation(0.0F);
            // Like type 1, value 0 sends 11 and value 1 sends 10, but with the mode labels and
            // icons of type 4.
            modeIndex = 11 - direction.getValue();
            break;
        default:
            label = (TextView) this.findCachedView(ViewIds.drLabel);
            label.setText(this.getString(this.directionLabels[direction.getValue()]));
            icon = (SimpleDraweeView) this.findCachedView(ViewIds.drIcon);
            icon.setRotation(direction.getValue() * 90.0F);
            ((SimpleDraweeView) this.findCachedView(ViewIds.drIcon)).setImageURI(this.rotateIcon);
            // For example value 2 shows directionLabels[2], rotates the icon 180 degrees and sends
            // mode index 0 through directionOrder.
            modeIndex = this.directionOrder[direction.getValue()];
        }

        CommandBuilder builder = new CommandBuilder();
        builder.setCommand(9);
        builder.setModeIndex(modeIndex);
        this.dispatchCommand(builder.build());
    }

    /**
     * Restores the side from "<device name>, side", loads that side's saved options, and restores
     * the effect index from "<device name>, <side>, last", both defaulting to 0. A negative saved
     * index also falls back to 0. Showing the effect resends all its settings to the device.
     */
    private final void restoreState() {
        EffectKind device = this.device;
        if (device != null) {
            String sideKey = device.getName() + ", side";
            int restored = 0;
            this.side = this.preferences.getInt(sideKey, 0);
            // The saved options of the restored side, which need not be the one loaded at creation.
            this.loadSavedOptions();
            String lastKey = device.getName() + ", " + this.side + ", last";
            // A stored value that cannot be read falls to the -1 default, which the check below
            // treats like a missing key.
            if (this.preferences.contains(lastKey)) {
                int saved = this.preferences.getInt(lastKey, -1);
                if (saved > -1) {
                    restored = saved;
                }
            }

            this.current = restored;
            // The restored side must index one of the lists built in onCreate and the index must
            // lie within that side's effects, since get throws IndexOutOfBoundsException
            // otherwise.
            Effect effect = this.effects.get(this.side).get(this.current);
            this.showEffect(effect);
        }

    }

    /**
     * Reads each effect of the current side from its preference key as a JSON object and copies
     * every LightKeys value into the matching Params. A missing key, null or empty string leaves
     * that effect unchanged.
     */
    private final void loadSavedOptions() {
        EffectKind device = this.device;
        if (device != null) {
            for (Effect effect : this.effects.get(this.side)) {
                String key = device.getName() + ", " + this.side + ", " + effect.getTag();
                if (this.preferences.contains(key)) {
                    String json = this.preferences.getString(key, null);
                    if (json != null) {
                        if (json.length() > 0) {
                            try {
                                JSONObject object = new JSONObject(json);
                                Light light = effect.getLight();
                                for (String name : LightKeys.getKeys()) {
                                    Params params = light.getSettings().get(name);
                                    // Settings absent from the effect or with type 0 or less are
                                    // skipped, so their stored values, if any, are ignored.
                                    if (params != null && params.getType() > 0) {
                                        // getInt throws JSONException when the name is missing or
                                        // not a number; the catch then ends the loop for this
                                        // effect, keeping values already copied and leaving the
                                        // rest at their current values.
                                        params.setValue(object.getInt(name));
                                    }
                                }
                            } catch (JSONException e) {
                                // The preference key serves as the log tag so a failing entry can
                                // be traced to its device, side and effect.
                                Log.d(key, e.toString());
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Builds the two-level picker used for single-side devices: the first wheel lists effect names
     * of the current side and the second lists the pattern options of the chosen effect, picked by
     * its Light pattern kind.
     */
    private final void buildSinglePicker() {
        ArrayList names = new ArrayList();
        ArrayList options = new ArrayList();
        ArrayList numbers = new ArrayList();
        ArrayList defaultAndNumbers = new ArrayList();
        ArrayList defaultOnly = new ArrayList();
        FragmentActivity host = this.getActivity();
        MainActivity activity = host instanceof MainActivity ? (MainActivity) host : null;
        int patternCount;
        if (activity != null) {
            patternCount = activity.getPatternCount();
        } else {
            // Without a MainActivity host the pattern count falls back to 5.
            patternCount = 5;
        }

        defaultOnly.add(this.getString(R.string.str_p1));
        defaultAndNumbers.add(this.getString(R.string.str_p1));
        // Fills numbers with "1" to patternCount inclusive, and defaultAndNumbers with the same
        // after the default label. For example a count of 3 gives ["1","2","3"] and
        // [default,"1","2","3"]; a count below 1 leaves both lists with no numbers.
        if (1 <= patternCount) {
            int number = 1;
            while (true) {
                numbers.add(String.valueOf(number));
                defaultAndNumbers.add(String.valueOf(number));
                if (number == patternCount) {
                    break;
                }

                ++number;
            }
        }

        // The same list instances are added for every effect of a kind, so one effect's entry is
        // not a separate copy.
        for (Effect effect : this.effects.get(this.side)) {
            names.add(effect.getName());
            switch (effect.getLight().getPattern()) {
            case 1:
                options.add(numbers);
                break;
            case 2:
                options.add(defaultAndNumbers);
                break;
            case 3:
                options.add(this.patternLabels);
                break;
            default:
                options.add(defaultOnly);
            }
        }

        Context context = this.getContext();
        if (context != null) {
            OptionsPickerBuilder builder = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
                @Override
                public final void onOptionsSelect(int option1, int option2, int option3, View v) {
                    // The wheel positions are stored as indexes: option1 becomes current and
                    // option2 becomes the pattern value. With the defaultAndNumbers list, position
                    // 0 is the default and position n is number n; with numbers, position 0 is
                    // "1"; with patternLabels, it indexes that list. showEffect reads the value
                    // back in those terms.
                    LightEffectFragment.this.current = option1;
                    Effect effect = LightEffectFragment.this.effects.get(LightEffectFragment.this.side).get(option1);
                    Params pattern = effect.getLight().getSettings().get("pattern");
                    if (pattern != null) {
                        pattern.setValue(option2);
                    }

                    LightEffectFragment.this.showEffect(LightEffectFragment.this.effects.get(LightEffectFragment.this.side).get(option1));
                }
            });
            // Text sizes are in the library's units; isDialog(false) shows the picker in the
            // activity's own window rather than as a dialog.
            builder.setSubCalSize(18);
            builder.setTitleSize(20);
            builder.isDialog(false);
            builder.setContentTextSize(18);
            builder.setLayoutRes(R.layout.layout_opv_light2, new CustomListener() {
                @Override
                public final void customLayout(View v) {
                    // The height and bottom margin, in pixels, come from preferences "opv_height"
                    // (300 if unset) and "nav" (0 if unset).
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, LightEffectFragment.this.preferences.getInt("opv_height", 300));
                    params.setMargins(0, 0, 0, LightEffectFragment.this.preferences.getInt("nav", 0));
                    LinearLayout panel = v.findViewById(R.id.panel_opv);
                    panel.setLayoutParams(params);
                    v.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            // OK passes the current wheel positions to the select listener above
                            // and then closes; cancel closes without applying them.
                            LightEffectFragment.this.effectPicker.returnData();
                            LightEffectFragment.this.effectPicker.dismiss();
                        }
                    });
                    v.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            LightEffectFragment.this.effectPicker.dismiss();
                        }
                    });
                }
            });
            this.effectPicker = builder.build();
        }

        this.effectPicker.setPicker(names, options);
    }

    /**
     * Builds the three-level picker used for multi-side devices: side names, then the effect names
     * of that side, then the pattern options of that effect, chosen by pattern kind as in
     * buildSinglePicker. The side list always holds three names, while the inner lists come from
     * effects, one per side built in onCreate.
     */
    private final void buildSidePicker() {
        ArrayList sideNames = new ArrayList();
        ArrayList names = new ArrayList();
        ArrayList options = new ArrayList();
        sideNames.add(this.getString(R.string.str_si1));
        sideNames.add(this.getString(R.string.str_si2));
        sideNames.add(this.getString(R.string.str_si3));
        ArrayList numbers = new ArrayList();
        ArrayList defaultAndNumbers = new ArrayList();
        ArrayList defaultOnly = new ArrayList();
        defaultOnly.add(this.getString(R.string.str_p1));
        defaultAndNumbers.add(this.getString(R.string.str_p1));
        FragmentActivity host = this.getActivity();
        MainActivity activity = host instanceof MainActivity ? (MainActivity) host : null;
        int patternCount;
        if (activity != null) {
            patternCount = activity.getPatternCount();
        } else {
            patternCount = 5;
        }

        // Same numbering as in buildSinglePicker: "1" to patternCount inclusive, with the default
        // label first in defaultAndNumbers.
        if (1 <= patternCount) {
            int number = 1;
            while (true) {
                numbers.add(String.valueOf(number));
                defaultAndNumbers.add(String.valueOf(number));
                if (number == patternCount) {
                    break;
                }

                ++number;
            }
        }

        // One name list and one option list per side, added in the same order, so the picker's
        // second and third wheels line up with the sides in effects.
        for (ArrayList<Effect> sideEffects : this.effects) {
            ArrayList sideEffectNames = new ArrayList();
            ArrayList sideOptions = new ArrayList();
            for (Effect effect : sideEffects) {
                sideEffectNames.add(effect.getName());
                switch (effect.getLight().getPattern()) {
                case 1:
                    sideOptions.add(numbers);
                    break;
                case 2:
                    sideOptions.add(defaultAndNumbers);
                    break;
                case 3:
                    sideOptions.add(this.patternLabels);
                    break;
                default:
                    sideOptions.add(defaultOnly);
                }
            }

            options.add(sideOptions);
            names.add(sideEffectNames);
        }

        Context context = this.getContext();
        if (context != null) {
            OptionsPickerBuilder builder = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
                @Override
                public final void onOptionsSelect(int option1, int option2, int option3, View v) {
                    // The side being left is saved and the chosen side's saved options are loaded,
                    // so onPause, which saves only the current side, loses no edits.
                    LightEffectFragment.this.saveState();
                    LightEffectFragment.this.side = option1;
                    LightEffectFragment.this.loadSavedOptions();
                    // option2 indexes the newly loaded side's effects and option3 becomes the
                    // pattern value, read as in buildSinglePicker.
                    LightEffectFragment.this.current = option2;
                    Params pattern = LightEffectFragment.this.effects.get(LightEffectFragment.this.side).get(LightEffectFragment.this.current).getLight().getSettings().get("pattern");
                    if (pattern != null) {
                        pattern.setValue(option3);
                    }

                    LightEffectFragment.this.showEffect(LightEffectFragment.this.effects.get(LightEffectFragment.this.side).get(LightEffectFragment.this.current));
                }
            });
            builder.setSubCalSize(18);
            builder.setTitleSize(20);
            builder.isDialog(false);
            builder.setContentTextSize(18);
            builder.setLayoutRes(R.layout.layout_opv_light3, new CustomListener() {
                @Override
                public final void customLayout(View v) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, LightEffectFragment.this.preferences.getInt("opv_height", 300));
                    params.setMargins(0, 0, 0, LightEffectFragment.this.preferences.getInt("nav", 0));
                    LinearLayout panel = v.findViewById(R.id.panel_opv);
                    panel.setLayoutParams(params);
                    v.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            LightEffectFragment.this.effectPicker.returnData();
                            LightEffectFragment.this.effectPicker.dismiss();
                        }
                    });
                    v.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            LightEffectFragment.this.effectPicker.dismiss();
                        }
                    });
                }
            });
            this.effectPicker = builder.build();
        }

        // The three lists are passed together, so the wheels cascade: the effect wheel follows the
        // chosen side and the pattern wheel follows the chosen effect.
        this.effectPicker.setPicker(sideNames, names, options);
    }

    /**
     * Applies a random setting: a nonzero value disables the palette and colour buttons, then
     * command 9 is sent and the random icon is switched. Returns whether random is on, which
     * showEffect uses to keep the colour controls disabled.
     */
    private final boolean applyRandom(int main, Params randomParams) {
        boolean random = randomParams.getValue() != 0;
        PaletteView palette = (PaletteView) this.findCachedView(ViewIds.palette);
        palette.setEnabled(!random);
        for (CircleColorButton button : this.colorButtons) {
            if (button != null) {
                button.setEnabled(!random);
            }
        }

        // For main mode 6 or 19 the value is doubled, so random value 1 sends mode index 2; any
        // other main mode sends the value as it is.
        int modeIndex = main != 6 && main != 19 ? randomParams.getValue() : randomParams.getValue() * 2;
        CommandBuilder builder = new CommandBuilder();
        builder.setCommand(9);
        builder.setModeIndex(modeIndex);
        this.dispatchCommand(builder.build());
        ((SimpleDraweeView) this.findCachedView(ViewIds.raIcon)).setImageURI(random ? this.randomIcon : this.randomIconAlt);
        return random;
    }

    /**
     * Writes every effect of the current side only, then the current effect index and the side;
     * other sides keep what they last stored, which is why the side picker saves before switching.
     */
    private final void saveState() {
        EffectKind device = this.device;
        if (device != null) {
            for (Effect effect : this.effects.get(this.side)) {
                this.saveEffect(effect);
            }

            this.preferences.edit().putInt(device.getName() + ", " + this.side + ", last", this.current).apply();
            this.preferences.edit().putInt(device.getName() + ", side", this.side).apply();
        }

    }

    /**
     * Stores one effect under "<device name>, <side>, <tag>" using the current side, so saving
     * while side points elsewhere would file it under the wrong side.
     */
    private final void saveEffect(Effect eff) {
        EffectKind device = this.device;
        if (device != null) {
            String key = device.getName() + ", " + this.side + ", " + eff.getTag();
            // loadSavedOptions parses this string back as a JSON object keyed by the LightKeys
            // names.
            this.preferences.edit().putString(key, eff.toString()).apply();
        }

    }

    /**
     * Resends every setting of an effect to the device and refreshes the controls. The listener is
     * told first with code 1 and the tag, even without a device. The order matters: random and
     * pattern are handled before colour because either of them keeps colour disabled, and colour
     * comes before brightness because its value tints the brightness bar.
     */
    private final void showEffect(final Effect eff) {
        this.getListener().onInteraction(1, eff.getTag());
        EffectKind device = this.device;
        if (device != null) {
            Light light = eff.getLight();
            // Tell the device which mode the effect uses; the first side of a multi-side device sends main and vice modes.
            sendMode: {
                MainActivity activity;
                CommandBuilder modeBuilder;
                int mode;
                // The first branch is for multi-side devices on side 0: main and vice each go out
                // as command 99 unless -1. Otherwise sides 0 and 1 send main and side 2 sends
                // vice, with no -1 check.
                if (device.getVariant() != 1 && this.side == 0) {
                    // This reads the effect at side and current, which every caller sets to match
                    // eff before calling.
                    if (this.effects.get(this.side).get(this.current).getCommand().getMain() != -1) {
                        FragmentActivity host = this.getActivity();
                        MainActivity mainActivity = host instanceof MainActivity ? (MainActivity) host : null;
                        if (mainActivity != null) {
                            CommandBuilder mainBuilder = new CommandBuilder();
                            mainBuilder.setCommand(99);
                            mainBuilder.setMode(this.effects.get(this.side).get(this.current).getCommand().getMain());
                            mainActivity.dispatchCommand(mainBuilder.build());
                        }
                    }

                    if (this.effects.get(this.side).get(this.current).getCommand().getVice() == -1) {
                        break sendMode;
                    }

                    FragmentActivity host = this.getActivity();
                    activity = host instanceof MainActivity ? (MainActivity) host : null;
                    if (activity == null) {
                        break sendMode;
                    }

                    modeBuilder = new CommandBuilder();
                    modeBuilder.setCommand(99);
                    mode = this.effects.get(this.side).get(this.current).getCommand().getVice();
                } else {
                    FragmentActivity host = this.getActivity();
                    activity = host instanceof MainActivity ? (MainActivity) host : null;
                    if (activity == null) {
                        break sendMode;
                    }

                    modeBuilder = new CommandBuilder();
                    modeBuilder.setCommand(99);
                    if (this.side < 2) {
                        mode = eff.getCommand().getMain();
                    } else {
                        mode = eff.getCommand().getVice();
                    }
                }

                modeBuilder.setMode(mode);
                activity.dispatchCommand(modeBuilder.build());
            }

            Params random = light.getSettings().get("random");
            boolean randomOn;
            if (random != null) {
                // The random button is shown only when its setting has a type; otherwise it is
                // hidden and random counts as off.
                if (random.isTypeSet()) {
                    LinearLayout raButton = (LinearLayout) this.findCachedView(ViewIds.raButton);
                    raButton.setVisibility(View.VISIBLE);
                    randomOn = this.applyRandom(eff.getCommand().getMain(), random);
                } else {
                    LinearLayout raButton = (LinearLayout) this.findCachedView(ViewIds.raButton);
                    raButton.setVisibility(View.GONE);
                    randomOn = false;
                }
            } else {
                randomOn = false;
            }

            Params pattern = light.getSettings().get("pattern");
            boolean numberedPattern;
            if (pattern != null) {
                if (pattern.isTypeSet()) {
                    // Type 2 value 0 is the default: label str_p1, mode index 0, no pattern
                    // command. Value n above 0 shows "n", sends mode index 1 and then pattern n-1;
                    // for example 3 shows "3" and sends pattern 2. Only the numbered case disables
                    // colour.
                    if (pattern.getType() == 2) {
                        if (pattern.getValue() > 0) {
                            TextView paLabel = (TextView) this.findCachedView(ViewIds.paLabel);
                            paLabel.setText(String.valueOf(pattern.getValue()));
                            CommandBuilder modeBuilder = new CommandBuilder();
                            modeBuilder.setCommand(9);
                            modeBuilder.setModeIndex(1);
                            this.dispatchCommand(modeBuilder.build());
                            CommandBuilder patternBuilder = new CommandBuilder();
                            patternBuilder.setCommand(3);
                            patternBuilder.setPattern(pattern.getValue() - 1);
                            this.dispatchCommand(patternBuilder.build());
                            numberedPattern = true;
                        } else {
                            TextView paLabel = (TextView) this.findCachedView(ViewIds.paLabel);
                            paLabel.setText(this.getString(R.string.str_p1));
                            CommandBuilder modeBuilder = new CommandBuilder();
                            modeBuilder.setCommand(9);
                            modeBuilder.setModeIndex(0);
                            this.dispatchCommand(modeBuilder.build());
                            numberedPattern = false;
                        }
                    } else {
                        CommandBuilder builder;
                        // Type 3 shows patternLabels[value] and sends the value as mode index; any
                        // other type shows value+1 and sends value as the pattern, so value 0
                        // shows "1" and sends pattern 0.
                        if (pattern.getType() == 3) {
                            TextView paLabel = (TextView) this.findCachedView(ViewIds.paLabel);
                            paLabel.setText(this.patternLabels.get(pattern.getValue()));
                            builder = new CommandBuilder();
                            builder.setCommand(9);
                            builder.setModeIndex(pattern.getValue());
                        } else {
                            TextView paLabel = (TextView) this.findCachedView(ViewIds.paLabel);
                            paLabel.setText(String.valueOf(pattern.getValue() + 1));
                            builder = new CommandBuilder();
                            builder.setCommand(3);
                            builder.setPattern(pattern.getValue());
                        }

                        this.dispatchCommand(builder.build());
                        numberedPattern = false;
                    }
                } else {
                    // A pattern setting without a type shows the default label and sends nothing.
                    TextView paLabel = (TextView) this.findCachedView(ViewIds.paLabel);
                    paLabel.setText(this.getString(R.string.str_p1));
                    numberedPattern = false;
                }
            } else {
                numberedPattern = false;
            }

            Params color = light.getSettings().get("color");
            // Red unless the effect supplies its own colour.
            int selectedColor = Color.RED;
            if (color != null) {
                // Colour is enabled and sent as command 2 only when it has a type and neither
                // random nor a numbered pattern is active; otherwise the palette and buttons are
                // disabled and selectedColor stays red.
                if (color.isTypeSet() && !randomOn && !numberedPattern) {
                    PaletteView palette = (PaletteView) this.findCachedView(ViewIds.palette);
                    palette.setEnabled(true);
                    for (CircleColorButton button : this.colorButtons) {
                        if (button != null) {
                            button.setEnabled(true);
                        }
                    }

                    CommandBuilder builder = new CommandBuilder();
                    builder.setCommand(2);
                    builder.setRgbColor(color.getValue());
                    this.dispatchCommand(builder.build());
                    selectedColor = color.getValue();
                } else {
                    PaletteView palette = (PaletteView) this.findCachedView(ViewIds.palette);
                    palette.setEnabled(false);
                    for (CircleColorButton button : this.colorButtons) {
                        if (button != null) {
                            button.setEnabled(false);
                        }
                    }
                }
            }

            final Params bright = light.getSettings().get("bright");
            // Brightness goes out as command 8 at once, but the bar's update is posted to its own
            // queue and runs later on the UI thread; barColor captures selectedColor, so the
            // gradient runs from black to the chosen colour.
            if (bright != null) {
                if (bright.isTypeSet()) {
                    CommandBuilder builder = new CommandBuilder();
                    builder.setCommand(8);
                    builder.setBrightness(bright.getValue());
                    this.dispatchCommand(builder.build());
                    final int barColor = selectedColor;
                    ((GradientSeekBar) this.findCachedView(ViewIds.brSeekBar)).post(new Runnable() {
                        @Override
                        public final void run() {
                            GradientSeekBar bar = (GradientSeekBar) LightEffectFragment.this.findCachedView(ViewIds.brSeekBar);
                            bar.setEnabled(true);
                            ((GradientSeekBar) LightEffectFragment.this.findCachedView(ViewIds.brSeekBar)).setGradient(Color.BLACK, barColor);
                            ((GradientSeekBar) LightEffectFragment.this.findCachedView(ViewIds.brSeekBar)).setValue(bright.getValue());
                        }
                    });
                } else {
                    ((GradientSeekBar) this.findCachedView(ViewIds.brSeekBar)).post(new Runnable() {
                        @Override
                        public final void run() {
                            GradientSeekBar bar = (GradientSeekBar) LightEffectFragment.this.findCachedView(ViewIds.brSeekBar);
                            bar.setEnabled(false);
                            ((GradientSeekBar) LightEffectFragment.this.findCachedView(ViewIds.brSeekBar)).setGradient(Color.GRAY, Color.GRAY);
                        }
                    });
                }
            }

            final Params speed = light.getSettings().get("speed");
            if (speed != null) {
                // Speed goes out as command 7; as with brightness, the bar is set in a posted
                // Runnable, here with a plain black gradient.
                if (speed.isTypeSet()) {
                    CommandBuilder builder = new CommandBuilder();
                    builder.setCommand(7);
                    builder.setSpeed(speed.getValue());
                    this.dispatchCommand(builder.build());
                    ((GradientSeekBar) this.findCachedView(ViewIds.spSeekBar)).post(new Runnable() {
                        @Override
                        public final void run() {
                            GradientSeekBar bar = (GradientSeekBar) LightEffectFragment.this.findCachedView(ViewIds.spSeekBar);
                            bar.setEnabled(true);
                            ((GradientSeekBar) LightEffectFragment.this.findCachedView(ViewIds.spSeekBar)).setGradient(Color.BLACK, Color.BLACK);
                            ((GradientSeekBar) LightEffectFragment.this.findCachedView(ViewIds.spSeekBar)).setValue(speed.getValue());
                        }
                    });
                } else {
                    ((GradientSeekBar) this.findCachedView(ViewIds.spSeekBar)).post(new Runnable() {
                        @Override
                        public final void run() {
                            GradientSeekBar bar = (GradientSeekBar) LightEffectFragment.this.findCachedView(ViewIds.spSeekBar);
                            bar.setEnabled(false);
                            ((GradientSeekBar) LightEffectFragment.this.findCachedView(ViewIds.spSeekBar)).setGradient(Color.GRAY, Color.GRAY);
                        }
                    });
                }
            }

            Params direction = light.getSettings().get("direction");
            if (direction != null) {
                // When the direction setting has a type, its button is shown and updateDirection
                // sends another command 9, after any sent for random or pattern.
                if (direction.isTypeSet()) {
                    LinearLayout drButton = (LinearLayout) this.findCachedView(ViewIds.drButton);
                    drButton.setVisibility(View.VISIBLE);
                    this.updateDirection(direction);
                } else {
                    LinearLayout drButton = (LinearLayout) this.findCachedView(ViewIds.drButton);
                    drButton.setVisibility(View.GONE);
                }
            }

            // The effect and side labels and the palette's selected colour are refreshed last; the
            // palette shows red when colour was not applied.
            TextView liLabel = (TextView) this.findCachedView(ViewIds.liLabel);
            liLabel.setText(eff.getName());
            TextView siLabel = (TextView) this.findCachedView(ViewIds.siLabel);
            siLabel.setText(this.getString(this.sideLabels[this.side]));
            ((PaletteView) this.findCachedView(ViewIds.palette)).setSelectedColor(selectedColor);
        }

    }

    /**
     * Updates one named setting of the current effect in memory; a name the effect lacks is
     * ignored. The change reaches preferences only when saveState runs.
     */
    private final void setOption(String name, int value) {
        Params params = this.effects.get(this.side).get(this.current).getLight().getSettings().get(name);
        if (params != null) {
            params.setValue(value);
        }

    }

    /**
     * Only clears the map; findCachedView creates it again on its next call.
     */
    @Override
    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Restoring here means every return to the fragment resends the saved effect's full
        // settings to the device.
        this.restoreState();
    }

    /**
     * Forwards a command to MainActivity only when a device is set and the host is a MainActivity;
     * otherwise the command is dropped.
     */
    @Override
    public void dispatchCommand(Command command) {
        if (this.device != null) {
            FragmentActivity host = this.getActivity();
            MainActivity activity = host instanceof MainActivity ? (MainActivity) host : null;
            if (activity != null) {
                activity.dispatchCommand(command);
            }
        }

    }

    /**
     * Looks up a view by id in the cache and falls back to findViewById on the fragment's root.
     * Returns null before the view exists or after it is destroyed. A null lookup is stored too,
     * but get then returns null again, so the lookup is repeated on the next call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            View root = this.getView();
            if (root == null) {
                return null;
            }

            view = root.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    /**
     * Wires all controls: the ten colour buttons, the picker trigger, palette, direction and
     * random buttons and both seek bars, then sets the static icons. It builds the picker that
     * matches the device variant and loads the saved options for the current side.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Ten ids in the order of colorButtons, the last being ccbx.
        Integer[] buttonIds = new Integer[]{R.id.ccb1, R.id.ccb2, R.id.ccb3, R.id.ccb4, R.id.ccb5, R.id.ccb6, R.id.ccb7, R.id.ccb8, R.id.ccb9, R.id.ccbx};
        int index = 0;

        while (index < 10) {
            this.colorButtons[index] = view.findViewById(buttonIds[index]);
            View button = this.colorButtons[index];
            if (button != null) {
                final int position = index;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // The button is read from the array at click time, using the captured
                        // position, not the view passed in.
                        CircleColorButton colorButton = LightEffectFragment.this.colorButtons[position];
                        if (colorButton != null) {
                            ((PaletteView) LightEffectFragment.this.findCachedView(ViewIds.palette)).setSelectedColor(colorButton.getPrimaryColor());
                            LightEffectFragment.this.applyColor(colorButton.getPrimaryColor());
                        }

                    }
                });
            }

            ++index;
        }

        ((LinearLayout) this.findCachedView(ViewIds.trigger)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                LightEffectFragment.this.effectPicker.show();
            }
        });
        ((PaletteView) this.findCachedView(ViewIds.palette)).setOnSelectListener(new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer color) {
                LightEffectFragment.this.applyColor(color);
                return Unit.INSTANCE;
            }
        });
        ((LinearLayout) this.findCachedView(ViewIds.drButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Params direction = LightEffectFragment.this.effects.get(LightEffectFragment.this.side).get(LightEffectFragment.this.current).getLight().getSettings().get("direction");
                if (direction != null) {
                    // Type 3 cycles the value 0, 1, 2, 3, 0; every other type cycles 0, 1, 0. For
                    // example type 3 at value 3 becomes 0.
                    direction.setValue((direction.getValue() + 1) % (direction.getType() == 3 ? 4 : 2));
                    LightEffectFragment.this.updateDirection(direction);
                }

            }
        });
        ((LinearLayout) this.findCachedView(ViewIds.raButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Params random = LightEffectFragment.this.effects.get(LightEffectFragment.this.side).get(LightEffectFragment.this.current).getLight().getSettings().get("random");
                if (random != null) {
                    // Random toggles between 0 and 1; applyRandom then sends it using the current
                    // effect's main mode.
                    random.setValue((random.getValue() + 1) % 2);
                    int main = LightEffectFragment.this.effects.get(LightEffectFragment.this.side).get(LightEffectFragment.this.current).getCommand().getMain();
                    LightEffectFragment.this.applyRandom(main, random);
                }

            }
        });
        ((GradientSeekBar) this.findCachedView(ViewIds.brSeekBar)).setOnProgressChangeListener(new Function1<GradientSeekBar, Unit>() {
            @Override
            public Unit invoke(GradientSeekBar bar) {
                // Progress changes are stored in the current effect and sent as command 8 right
                // away, with no throttling.
                LightEffectFragment.this.setOption("bright", bar.getProgress());
                CommandBuilder builder = new CommandBuilder();
                builder.setCommand(8);
                builder.setBrightness(bar.getProgress());
                LightEffectFragment.this.dispatchCommand(builder.build());
                return Unit.INSTANCE;
            }
        });
        ((GradientSeekBar) this.findCachedView(ViewIds.spSeekBar)).setOnProgressChangeListener(new Function1<GradientSeekBar, Unit>() {
            @Override
            public Unit invoke(GradientSeekBar bar) {
                // Same pattern for speed: stored under "speed" and sent as command 7.
                LightEffectFragment.this.setOption("speed", bar.getProgress());
                CommandBuilder builder = new CommandBuilder();
                builder.setCommand(7);
                builder.setSpeed(bar.getProgress());
                LightEffectFragment.this.dispatchCommand(builder.build());
                return Unit.INSTANCE;
            }
        });
        ((SimpleDraweeView) this.findCachedView(ViewIds.bgIcon)).setImageURI(new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.bg2)).build().toString());
        ((SimpleDraweeView) this.findCachedView(ViewIds.liIcon)).setImageURI(new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.light_mode)).build().toString());
        ((SimpleDraweeView) this.findCachedView(ViewIds.paIcon)).setImageURI(new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.light_pattern)).build().toString());
        ((SimpleDraweeView) this.findCachedView(ViewIds.drIcon)).setImageURI(this.rotateIcon);
        ((SimpleDraweeView) this.findCachedView(ViewIds.raIcon)).setImageURI(this.randomIcon);
        EffectKind device = this.device;
        if (device != null) {
            // Variants above 1 get the side picker and show the side row; variant 1 or lower gets
            // the single picker. No picker is built without a device.
            if (device.getVariant() > 1) {
                this.buildSidePicker();
                LinearLayout sides = (LinearLayout) this.findCachedView(ViewIds.sides);
                sides.setVisibility(View.VISIBLE);
                ((SimpleDraweeView) this.findCachedView(ViewIds.siIcon)).setImageURI(new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.light_side)).build().toString());
            } else {
                this.buildSinglePicker();
            }
        }

        // Loads the saved options of the current side, which is still its initial value until
        // onResume restores the saved side.
        this.loadSavedOptions();
    }

    /**
     * Builds effects with one list per side, up to the device variant, from the names the device
     * lists for that side. Names the repository does not know are skipped, and each finished list
     * is passed to validateEffects. It then opens the preferences and fills the three pattern
     * labels.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity host = this.getActivity();
        MainActivity activity = host instanceof MainActivity ? (MainActivity) host : null;
        if (activity != null) {
            EffectKind device = activity.getCurrentDevice();
            this.device = device;
            if (device != null) {
                int variant = device.getVariant();
                for (int index = 0; index < variant; ++index) {
                    this.effects.add(new ArrayList<>());
                    for (String name : device.effectNames(index)) {
                        Effect effect = activity.getEffectRepository().getEffect(name);
                        if (effect != null) {
                            this.effects.get(index).add(effect);
                        }
                    }

                    device.validateEffects(this.effects.get(index));
                }
            }
        }

        Activity owner = this.getActivity();
        if (owner != null) {
            // The preference file is named by the app name, so the effect settings and the picker
            // sizes share one file.
            this.preferences = owner.getSharedPreferences(owner.getString(R.string.app_name), Context.MODE_PRIVATE);
        }

        this.patternLabels.add(this.getString(R.string.str_p2));
        this.patternLabels.add(this.getString(R.string.str_p3));
        this.patternLabels.add(this.getString(R.string.str_p4));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout without attaching it to the container, leaving that to the fragment
        // manager.
        this.setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_palette, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the cached views keeps findCachedView from returning views of the destroyed
        // hierarchy after the view is recreated.
        this.clearViewCache();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the current side's edits and selection for the next
        // restoreState.
        this.saveState();
    }

    /**
     * Creates fragments through the static factory field; the private constructor leaves that
     * field as the only instance.
     */
    public static final class Factory {
        private Factory() {
        }

        public final LightEffectFragment create() {
            return new LightEffectFragment();
        }
    }

}
