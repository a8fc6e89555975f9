/*
 * Turns taps on an on-screen KeyboardView into key commands sent through the fragment, and mirrors
 * typed characters into an EditText. The init block attaches the listener, shows the lowercase
 * layout and fills keyCodes by pairing the strings of three string-array resources, in order, with
 * the codes from buildKeyCodeList. Negative codes switch layouts or send fixed keys and update the
 * uppercase and numberMode flags. Other codes are appended to the editor, mapped to a lookup name
 * and sent either as one key command or as a shift combo.
 */
package com.t788.firstheadandroid.thermaltake

import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.widget.EditText
import com.t788.firstheadandroid.BaseFragment
import com.t788.firstheadandroid.R
import com.t788.firstheadandroid.d.Command.CommandBuilder
import java.util.Locale
import kotlin.math.abs

class KeyboardInputHandler(val view: KeyboardView,
                           editor: EditText,
                           private val fragment: BaseFragment,
                           ) {

    /**
     * Read by -2 so that key 57 is sent again when leaving the uppercase layout.
     */
    private var uppercase = false
    /**
     * Cleared at the start of each typed character and set when that character must go out through
     * sendComboCommand.
     */
    private var oneShot = false
    private var numberMode = false

    private val alphabet = "abcdefghijklmnopqrstuvwxyz"
    private val keyCodes: HashMap<String, Int> = hashMapOf()
    private val listener = KeyboardActionListener { primaryCode, keyCodes ->
        val editable = editor.text

        when {
            // Codes below -10 carry a raw key code as their absolute value, so -44 sends key 44.
            primaryCode < -10 -> sendKeyCommand(abs(primaryCode))
            primaryCode == -10 -> {
                view.keyboard = Keyboard(fragment.context, R.xml.keyboard_number1)
                numberMode = true
            }
            primaryCode == -9 -> {
                view.keyboard = Keyboard(fragment.context, R.xml.keyboard_number2)
                numberMode = true
            }
            primaryCode == -8 -> {
                view.keyboard = Keyboard(fragment.context, R.xml.keyboard_alphabet_lowercase)
                // Key 57 is sent on every switch to a lowercase or uppercase alphabet layout, but
                // by -2 only when uppercase was on.
                sendKeyCommand(57)
                uppercase = false
                numberMode = false
            }
            primaryCode == -6 -> {
                view.keyboard = Keyboard(fragment.context, R.xml.keyboard_alphabet_uppercase)
                sendKeyCommand(57)
                uppercase = true
                numberMode = false
            }
            primaryCode == -5 -> {
                // This returns from the listener lambda only, so no key is sent when the editor
                // has no text.
                if (editable == null) return@KeyboardActionListener
                if (editable.isNotEmpty()) {
                    editable.delete(editable.length - 1, editable.length)
                }
                // Key 42 is sent even when the editor is already empty.
                sendKeyCommand(42)
            }
            primaryCode == -4 -> {
                sendKeyCommand(40)
                editor.setText("")
            }
            primaryCode == -2 -> {
                // numberMode is read here before it is flipped below, so -2 alternates between the
                // lowercase alphabet and number1 layouts.
                view.keyboard = when (numberMode) {
                    true -> Keyboard(fragment.context, R.xml.keyboard_alphabet_lowercase)
                    false -> Keyboard(fragment.context, R.xml.keyboard_number1)
                }
                if (uppercase) {
                    sendKeyCommand(57)
                }
                uppercase = false
                numberMode = !numberMode
            }
            else -> {
                oneShot = false

                var char = primaryCode.toChar().toString()
                editable.append(char)

                // Maps the character to the name it is stored under in keyCodes. For '!',
                // numberize gives "1" and sets oneShot, so a combo is sent for the code of "1".
                // For ',', specialize gives "<", which is sent as a plain key. For '+', needsShift
                // keeps "+" and sets oneShot. For 'a', the name is "A".
                char = when (primaryCode) {
                    21 -> "\u2191"
                    22 -> "\u2193"
                    23 -> "\u2190"
                    24 -> "\u2192"
                    32 -> "Space"
                    42 -> "Num_star"
                    47 -> "Num_div"
                    else -> {
                        val shifted = char.numberize()
                        val unshifted = char.specialize()
                        when {
                            shifted != null -> shifted.also { oneShot = true }
                            char.needsShift() -> char.also { oneShot = true }
                            unshifted != null -> unshifted
                            char.isLetter() -> char.toUpperCase(Locale.getDefault())
                            else -> char
                        }
                    }
                }

                // A name missing from the resource arrays looks up as key 0.
                if (oneShot) sendComboCommand(lookupKeyCode(char))
                else sendKeyCommand(lookupKeyCode(char))
            }
        }
    }

    init {
        view.setOnKeyboardActionListener(listener)
        view.keyboard = Keyboard(fragment.context, R.xml.keyboard_alphabet_lowercase)
        view.isEnabled = true

        // If the fragment has no context, keyCodes stays empty and every lookup gives 0. One index
        // runs across all three arrays, so their combined length must not exceed the 91 codes
        // built, or the lookup into keysList fails. A repeated name keeps the code of its last
        // position.
        fragment.context?.let { context ->
            val keysList = buildKeyCodeList()
            var index = 0

            context.resources.getStringArray(R.array.options_1).forEach {
                keyCodes[it] = keysList[index]
                index++
            }

            context.resources.getStringArray(R.array.options_2).forEach {
                keyCodes[it] = keysList[index]
                index++
            }

            context.resources.getStringArray(R.array.options_3).forEach {
                keyCodes[it] = keysList[index]
                index++
            }
        }
    }

    // Shifted symbols that are sent as shift plus the key they share
    private fun String.numberize(): String? {
        // Only the first character is examined, which is the whole string for the single
        // characters the listener passes.
        val code = when (this[0]) {
            '!' -> '1'
            '@' -> '2'
            '#' -> '3'
            '$' -> '4'
            '%' -> '5'
            '^' -> '6'
            '&' -> '7'
            '(' -> '9'
            ')' -> '0'
            '\"' -> '\''
            '_' -> '-'
            else -> null
        }
        return code?.toString()
    }

    // Symbols looked up under another name of the same key, sent without shift
    private fun String.specialize(): String? {
        val code = when (this[0]) {
            ',' -> '<'
            '.' -> '>'
            ';' -> ':'
            '=' -> '+'
            '[' -> '{'
            '\\' -> '|'
            ']' -> '}'
            else -> null
        }
        return code?.toString()
    }

    // Symbols looked up as they are but sent with shift
    private fun String.needsShift() = this[0] in "+:<>?{|}~"

    /**
     * The lowercased string must occur within alphabet, which for the one-character strings passed
     * here means it is a letter a to z.
     */
    private fun String.isLetter() = alphabet.contains(this.toLowerCase(Locale.getDefault()))

    private fun lookupKeyCode(input: String) = keyCodes[input] ?: 0

    /**
     * Builds 91 codes whose order must line up with the strings of options_1, options_2 and
     * options_3 read one after another.
     */
    private fun buildKeyCodeList(): ArrayList<Int> {
        val list = arrayListOf<Int>()
        list.apply { for (i in 0x4..0x1D) { add(i) } }
                .apply { for (i in 0x59..0x62) { add(i) } }
                .apply { for (i in 0x1E..0x27) { add(i) } }
                .apply { for (i in 0x2D..0x31) { add(i) } }
                .apply { for (i in 0x33..0x38) { add(i) } }
                .apply { for (i in 0x54..0x58) { add(i) } }
                .apply { add(99); add(82); add(81); add(80); add(79) }
                .apply { for (i in 0x28..0x2C) { add(i) } }
                .apply { add(57) }
                .apply { for (i in 224..226) { add(i) } }
                .apply { for (i in 228..230) { add(i) } }
                .apply { for (i in 58..69) { add(i) } }
        return list
    }

    private fun sendKeyCommand(key: Int) = fragment.dispatchCommand(
            CommandBuilder().apply {
                setCommand(0x42)
                setKey(key)
            }.build()
    )

    /**
     * Sends two 0x4D commands, for 225 and then the key, followed by two 0x58 commands in reverse
     * order, so the key's pair of commands sits inside those for 225.
     */
    private fun sendComboCommand(key: Int) {
        fragment.dispatchCommand(CommandBuilder().apply {
            setCommand(0x4D)
            setKey(225)
        }.build())

        fragment.dispatchCommand(CommandBuilder().apply {
            setCommand(0x4D)
            setKey(key)
        }.build())

        fragment.dispatchCommand(CommandBuilder().apply {
            setCommand(0x58)
            setKey(key)
        }.build())

        fragment.dispatchCommand(CommandBuilder().apply {
            setCommand(0x58)
            setKey(225)
        }.build())
    }
}
