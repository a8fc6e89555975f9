package com.t788.firstheadandroid.thermaltake

import android.inputmethodservice.KeyboardView

/**
 * Hands each key press to onKey; the other keyboard events are not used.
 */
class KeyboardActionListener(private val onKey: (primaryCode: Int, keyCodes: IntArray?) -> Unit) :
        KeyboardView.OnKeyboardActionListener {
    override fun onKey(primaryCode: Int, keyCodes: IntArray?) = onKey.invoke(primaryCode, keyCodes)

    override fun onPress(primaryCode: Int) {}

    override fun onRelease(primaryCode: Int) {}

    override fun onText(text: CharSequence?) {}

    override fun swipeLeft() {}

    override fun swipeRight() {}

    override fun swipeDown() {}

    override fun swipeUp() {}
}
