// Stand-in for Android-PickerView (com.bigkoo.pickerview), written from the app's callers.
package com.bigkoo.pickerview.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Linked option columns (one NumberPicker per level) placed in the custom layout's ViewGroup with
 * id "optionspicker". The whole layout sits in a FrameLayout that show() lays over the Activity.
 */
public class OptionsPickerView<T> {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private final int textSizeSp;
    private final FrameLayout container;
    private final ViewGroup columnHost;
    private final NumberPicker[] columns = new NumberPicker[3];
    private List<T> options1 = Collections.emptyList();
    private List<List<T>> options2;
    private List<List<List<T>>> options3;

    /** Used by OptionsPickerBuilder.build(). */
    public OptionsPickerView(Context context, OnOptionsSelectListener listener, int layoutRes,
                             CustomListener customListener, int textSizeSp) {
        this.context = context;
        this.listener = listener;
        this.textSizeSp = textSizeSp;
        container = new FrameLayout(context);
        View root = null;
        if (layoutRes != 0) {
            root = LayoutInflater.from(context).inflate(layoutRes, container, false);
            container.addView(root);
        }
        int hostId = context.getResources().getIdentifier("optionspicker", "id", context.getPackageName());
        View host = root != null && hostId != 0 ? root.findViewById(hostId) : null;
        if (host instanceof ViewGroup) {
            columnHost = (ViewGroup) host;
        } else {
            columnHost = new LinearLayout(context);
            container.addView(columnHost, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        if (root != null && customListener != null) {
            customListener.customLayout(root);
        }
    }

    public void setPicker(List<T> options1, List<List<T>> options2) {
        setPicker(options1, options2, null);
    }

    public void setPicker(List<T> options1, List<List<T>> options2, List<List<List<T>>> options3) {
        this.options1 = options1 != null ? options1 : Collections.<T>emptyList();
        this.options2 = options2;
        this.options3 = options3;
        int levels = options3 != null ? 3 : options2 != null ? 2 : 1;
        for (int level = 0; level < 3; level++) {
            if (columns[level] != null) {
                columnHost.removeView(columns[level]);
                columns[level] = null;
            }
            if (level < levels) {
                columns[level] = newColumn(level);
            }
        }
        fill(columns[0], this.options1);
        relink(1);
    }

    public void show() {
        if (container.getParent() != null) {
            return;
        }
        Context c = context;
        while (!(c instanceof Activity) && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        // This stub walks context wrappers to the Activity and adds the picker straight to its
        // content view. The library instead animates the picker in and out, so this stub has no
        // slide animation on show or dismiss.
        ViewGroup content = ((Activity) c).findViewById(android.R.id.content);
        content.addView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void dismiss() {
        if (container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
    }

    /** Reports the current column indices (0 for absent or empty levels) with a null View. */
    public void returnData() {
        if (listener != null) {
            // The library passes the View whose click triggered the callback, while this stub
            // always passes null as the View.
            listener.onOptionsSelect(index(0), index(1), index(2), null);
        }
    }

    private NumberPicker newColumn(int level) {
        // Each column is a platform NumberPicker rather than the library's own wheel view, so
        // wheel styling has no effect here.
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // NumberPicker.setTextSize exists only from API 29, so below that this stub ignores the
        // configured text size, unlike the library.
        if (textSizeSp > 0 && Build.VERSION.SDK_INT >= 29) {
            picker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
                    context.getResources().getDisplayMetrics()));
        }
        picker.setOnValueChangedListener((p, oldValue, newValue) -> relink(level + 1));
        columnHost.addView(picker, columnHost instanceof LinearLayout
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return picker;
    }

    /** Refills every column from {@code level} down to match the selections above it. */
    private void relink(int level) {
        if (level <= 1 && columns[1] != null) {
            fill(columns[1], at(options2, index(0)));
        }
        if (level <= 2 && columns[2] != null) {
            fill(columns[2], at(at(options3, index(0)), index(1)));
        }
    }

    private int index(int level) {
        return columns[level] != null ? columns[level].getValue() : 0;
    }

    private static <E> List<E> at(List<List<E>> lists, int i) {
        List<E> list = lists != null && i < lists.size() ? lists.get(i) : null;
        return list != null ? list : Collections.<E>emptyList();
    }

    /** Shows the items (or one blank row when empty) and selects the first. */
    private static void fill(NumberPicker picker, List<?> items) {
        String[] shown = new String[Math.max(1, items.size())];
        Arrays.fill(shown, "");
        for (int i = 0; i < items.size(); i++) {
            shown[i] = String.valueOf(items.get(i));
        }
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(shown.length - 1);
        picker.setDisplayedValues(shown);
        picker.setValue(0);
        picker.setWrapSelectorWheel(false);
    }
}
