// Stand-in for Android-PickerView (com.bigkoo.pickerview), written from the app's callers.
package com.bigkoo.pickerview.builder;

import android.content.Context;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

public class OptionsPickerBuilder {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private int contentTextSize;
    private int layoutRes;
    private CustomListener customListener;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Column text size in sp (0 keeps NumberPicker's default). */
    public OptionsPickerBuilder setContentTextSize(int size) {
        contentTextSize = size;
        return this;
    }

    /** Accepted for compatibility; this stand-in draws no title. */
    public OptionsPickerBuilder setTitleSize(int size) {
        return this;
    }

    /** Accepted for compatibility; dialog mode behaves like the default overlay mode. */
    public OptionsPickerBuilder isDialog(boolean dialog) {
        return this;
    }

    /** Accepted for compatibility; this stand-in has no built-in submit/cancel bar. */
    public OptionsPickerBuilder setSubCalSize(int size) {
        return this;
    }

    public OptionsPickerBuilder setLayoutRes(int res, CustomListener listener) {
        layoutRes = res;
        customListener = listener;
        return this;
    }

    public <T> OptionsPickerView<T> build() {
        return new OptionsPickerView<>(context, listener, layoutRes, customListener, contentTextSize);
    }
}
