/*
 * Shows an on-screen game controller on two FrameLayouts and turns touches on its buttons into
 * key-down and key-up commands sent through dispatchCommand. Each spinner profile has its own set
 * of buttons. The preference profile<n> tells whether that set was built, ControllerDbHelper rows
 * keep each button's names, shape, icon, position and scale, and the buttons list pairs each row
 * with its views at the index its listeners captured. Edit mode, toggled from the menu, makes the
 * same listeners drag, pinch-scale, delete and re-key buttons, and its changes are written back
 * when edit mode ends. onCreate must fill keyCodes before any button loads.
 */
package com.t788.firstheadandroid.thermaltake

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.Spinner
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.t788.firstheadandroid.BaseFragment
import com.t788.firstheadandroid.R
import com.t788.firstheadandroid.ViewIds.addButton
import com.t788.firstheadandroid.ViewIds.bgIcon
import com.t788.firstheadandroid.ViewIds.layer1
import com.t788.firstheadandroid.ViewIds.layer2
import com.t788.firstheadandroid.d.Command
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import framework.app.android.common.util.CommonUtils
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.sqrt

/**
 * Fragment whose mutable fields are shared by every touch listener it creates; while an edit drag
 * is running, the dragging flag lets only one button's listener own currentIndex.
 */
@SuppressLint("ClickableViewAccessibility")
class ControllerPage : BaseFragment() {
    /**
     * Static bridges that let listener classes outside the page reach its private members; each
     * one only forwards to the given page.
     */
    companion object {
        fun create(): ControllerPage {
            return ControllerPage()
        }

        // Reached by the popup listeners, which live outside this class.
        fun getItems(page: ControllerPage): ArrayList<VirtualButton> = page.buttons

        /**
         * index is passed on as addDpadButton's icon index; shape 3 gives a joystick and any other
         * shape a pad.
         */
        fun addItem(page: ControllerPage, index: Int, shape: Int) = page.addDpadButton(index, shape)

        /**
         * index is passed on as the icon index of a new square key whose key name is name.
         */
        fun addPresetItem(page: ControllerPage, index: Int, name: String) = page.addKeyButton(index, name)

        /**
         * index is passed on as the icon index of a new rectangular button with the given name and
         * stored shape.
         */
        fun addNamedItem(page: ControllerPage, index: Int, name: String, shape: Int) = page.addWideButton(index, name, shape)

        fun isVibrateEnabled(page: ControllerPage): Boolean = page.vibrateEnabled

        /**
         * Changes only the in-memory flag; vibrate() reads it on every press.
         */
        fun setVibrateEnabled(page: ControllerPage, enabled: Boolean) {
            page.vibrateEnabled = enabled
        }

        fun vibrate(page: ControllerPage) = page.vibrate()

        /**
         * The same preferences file that onCreate opened, whose "vibrate" key seeds
         * vibrateEnabled.
         */
        fun getPreferences(page: ControllerPage): SharedPreferences = page.preferences
    }

    /**
     * Adds four hidden labels to layer1 over a pad or joystick whose box starts at (l, t), has
     * side max and is drawn at scale sc, and returns them in slot order.
     */
    private fun addArrowLabels(
            ctx: Context,
            l: Int,
            t: Int,
            max: Int,
            sc: Float,
            texts: Array<String>
    ): Array<TextView> {
        val labels = ArrayList<TextView>()
        // Each label fills one cell of a 3 by 3 grid laid over the scaled pad; for max 300 and sc
        // 1 a cell is 100 px square.
        val margin = (sc * max / 3).toInt()
        // Scaling keeps the view's centre, so the scaled pad reaches (sc*max - max)/2 beyond its
        // margins on each side; max 300 at sc 2 gives 150, and every label moves 150 px up and
        // left.
        val offset = ((sc * max - max) / 2).toInt()
        // Slots 0 to 3 take the top, right, bottom and left middle cells, the same order
        // quadrantAt returns and comm uses; with a 100 px cell and no offset they sit at (l+100,
        // t), (l+200, t+100), (l+100, t+200) and (l, t+100).
        val ls = intArrayOf(l + margin - offset, l + margin * 2 - offset, l + margin - offset, l - offset)
        val ts = intArrayOf(t - offset, t + margin - offset, t + margin * 2 - offset, t + margin - offset)

        for (i in 0..3) {
            val params = FrameLayout.LayoutParams(margin, margin)
            params.setMargins(ls[i], ts[i], 0, 0)

            val tv = TextView(ctx)
            tv.setTextColor(Color.BLACK)
            tv.layoutParams = params
            tv.gravity = Gravity.CENTER
            tv.text = texts[i]
            tv.visibility = View.GONE

            requireView().findViewById<FrameLayout>(layer1).addView(tv)

            labels.add(tv)
        }

        return labels.toTypedArray()
    }

    /**
     * Screen metrics are filled from CommonUtils in onResume.
     */
    private var navigationBarHeight = 0
    /**
     * screenHeight can be lowered by the action and status bar heights in the runnable posted from
     * onViewCreated.
     */
    private var screenHeight = 0
    private var screenWidth = 0
    /**
     * Spinner position of the current profile; it selects the database rows and names the
     * preference key profile<n>.
     */
    private var profile = 0
    /**
     * Read from the "vibrate" preference in onCreate, default true.
     */
    private var vibrateEnabled = false
    /**
     * Switches every touch listener between sending keys and editing the layout.
     */
    private var editMode = false
    /**
     * Set when a second finger goes down and cleared only on ACTION_UP, so once a pinch starts the
     * rest of that gesture resizes the button instead of moving it.
     */
    private var scaling = false
    /**
     * Set on an edit-mode ACTION_DOWN and cleared on ACTION_UP; while set, no other listener can
     * take currentIndex, so their events are consumed and ignored.
     */
    private var dragging = false
    /**
     * Time of the last edit-mode ACTION_DOWN, checked against the 200 ms tap window.
     */
    private var touchTime : Long = 0
    /**
     * Last raw screen coordinates of the finger, written by whichever listener owns the event.
     */
    private var rawX = 0f
    private var rawY = 0f
    /**
     * Finger-to-margin offsets taken at ACTION_DOWN for the button and its delete icon, so a drag
     * keeps the grab point under the finger.
     */
    private var viewOffsetX = 0f
    private var viewOffsetY = 0f
    private var iconOffsetX = 0f
    private var iconOffsetY = 0f
    /**
     * Pixel sizes set in onViewCreated and scaled by scaleRatio: rWidth and rHeight for
     * rectangles, bSize for square keys, jSize for pads and joysticks. dSize is the delete icon's
     * size and is not scaled.
     */
    private var rWidth = 0
    private var rHeight = 0
    private var bSize = 0
    private var jSize = 0
    private var dSize = 0
    /**
     * Slot the picker will edit (0 to 3); in play mode it holds the pad cell pressed (-1 for none)
     * or the joystick sector pressed (0 to 7).
     */
    private var selectedDirection = 0
    /**
     * List index of the button whose listener owns the current event.
     */
    private var currentIndex = 0
    /**
     * Set in onViewCreated as the smaller of the two screen-to-background ratios; every default
     * position is multiplied by it.
     */
    private var scaleRatio = 1.0f
    private var actionBarHeight = 0
    private var statusBarHeight = 0

    /**
     * Splits a square view of side size into thirds with integer division and returns the middle
     * cell of the top, right, bottom or left edge as 0, 1, 2 or 3, and -1 for the centre, the
     * corners and the exact borders. For size 300 the bounds are 100 and 200, so (150, 50) gives
     * 0, (250, 150) gives 1, (150, 150) gives -1 and (50, 50) gives -1.
     */
    private fun quadrantAt(x: Float, y: Float, size: Int): Int {
        return if (x > size / 3 && x < 2 * (size / 3)) {
            if (y < size / 3) 0 else if (y > 2 * (size / 3)) 2 else -1
        } else if (y > size / 3 && y < 2 * (size / 3)) {
            if (x < size / 3) 3 else if (x > 2 * (size / 3)) 1 else -1
        } else {
            -1
        }
    }

    /**
     * An 80 ms one-shot buzz, only when vibrateEnabled is set. API 26 and later use
     * VibrationEffect, older releases the millisecond overload. vibrator is first assigned in
     * onResume, so this must not run before the first resume.
     */
    @Suppress("DEPRECATION")
    private fun vibrate() {
        if (vibrateEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
            else vibrator.vibrate(80)
        }
    }

    // Sent when a key is touched down
    private fun sendKey(code: Int) {
        // Command value 77 plus the key goes to dispatchCommand from the base fragment; a name
        // that keyCodeOf does not know arrives here as key 0 and is sent as is.
        dispatchCommand(Command.CommandBuilder().apply {
            setCommand(77)
            setKey(code)
        }.build())
    }

    // Sent when a key is released
    private fun sendKeyUp(code: Int) {
        // Same build as sendKey with command value 88; each press sent by sendKey needs a call
        // here with the same code to end it.
        dispatchCommand(Command.CommandBuilder().apply {
            setCommand(88)
            setKey(code)
        }.build())
    }

    // Sent once when the controller view is created
    private fun sendInit() {
        // Carries only command value 76 and no key.
        dispatchCommand(Command.CommandBuilder().apply {
            setCommand(76)
        }.build())
    }

    /**
     * vibrator is set in onResume; valuePicker, scaleDetector, db and preferences in onCreate;
     * profileSpinner in onCreateOptionsMenu; the two popups in onCreateView. Reading any of them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var vibrator: Vibrator
    private lateinit var scaleDetector: ScaleGestureDetector
    private lateinit var valuePicker: OptionsPickerView<String>
    private lateinit var profileSpinner: Spinner
    private lateinit var settingWindow: PopupWindow
    private lateinit var customsWindow: PopupWindow
    private lateinit var db: ControllerDbHelper
    private lateinit var preferences: SharedPreferences

    /**
     * One entry per button of the current profile, at the index its listeners and delete icon
     * captured. Entries are only appended or cleared all at once, and a deleted button keeps its
     * slot with exist false, so those indices stay valid.
     */
    private val buttons = ArrayList<VirtualButton>()

    /**
     * Builds both popups from their own inflated layouts, so it works in onCreateView before the
     * fragment view exists. Each block does nothing without a context, and the popups then stay
     * unset.
     */
    private fun setupPopups() {
        context?.let { ctx ->
            val view = View.inflate(ctx, R.layout.layout_pop_setting, null)

            val tv1 = view.findViewById<TextView>(R.id.tv_vibrate)
            // The label starts from vibrateEnabled as read in onCreate; the toggle listener gets
            // the label and the page so it can change both.
            tv1.text = ctx.getString(if (vibrateEnabled) R.string.str_c1 else R.string.str_c2)
            tv1.setOnClickListener(VibrateToggleListener(ctx, tv1, this))

            view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
                settingWindow.dismiss()
            }

            settingWindow = PopupWindow(ctx)
            settingWindow.contentView = view
            settingWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
            settingWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // A transparent background drawable together with outside-touchable lets a tap outside
            // the popup close it.
            settingWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            settingWindow.isFocusable = true
            settingWindow.isTouchable = true
            settingWindow.isOutsideTouchable = true
            settingWindow.update()
        }

        context?.let { ctx ->
            val view = View.inflate(ctx, R.layout.layout_pop_custom, null)

            // Eighteen slots, matched by position to ControllerIcons.getButtonIcons(), which
            // therefore needs at least 18 entries.
            val ids = intArrayOf(R.id.a1, R.id.a2, R.id.a3, R.id.a4, R.id.a5, R.id.a6,
                    R.id.a7, R.id.a8, R.id.a9, R.id.a10, R.id.a11, R.id.a12,
                    R.id.a13, R.id.a14, R.id.a15, R.id.a16, R.id.a17, R.id.a18)

            // Slots 0 and 1 get AddItemClickListener, 2 to 13 AddPresetClickListener and 14 to 17
            // AddNamedClickListener, each given its slot number.
            for (i in 0..1) {
                val button = view.findViewById<SimpleDraweeView>(ids[i])
                // A res: URI whose path is a drawable resource id, the form Fresco's
                // SimpleDraweeView loads from app resources.
                button.setImageURI(Uri.Builder().scheme("res")
                        .path(ControllerIcons.getButtonIcons()[i].toString())
                        .build().toString())
                button.setOnClickListener(AddItemClickListener(ctx, i, this))
            }

            for (i in 2..13) {
                val button = view.findViewById<SimpleDraweeView>(ids[i])
                button.setImageURI(Uri.Builder().scheme("res")
                        .path(ControllerIcons.getButtonIcons()[i].toString())
                        .build().toString())
                button.setOnClickListener(AddPresetClickListener(ctx, i, this))
            }

            for (i in 14..17) {
                val button = view.findViewById<SimpleDraweeView>(ids[i])
                button.setImageURI(Uri.Builder().scheme("res")
                        .path(ControllerIcons.getButtonIcons()[i].toString())
                        .build().toString())
                button.setOnClickListener(AddNamedClickListener(ctx, i, this))
            }

            view.findViewById<Button>(R.id.cancelButton).setOnClickListener {
                customsWindow.dismiss()
            }

            // Reset rebuilds the current profile from nothing: views and list are cleared, its
            // rows deleted, profile<n> set to -1, and addDefaultButtons inserts fresh rows and
            // stores the new count.
            view.findViewById<Button>(R.id.resetButton).setOnClickListener {
                requireView().findViewById<FrameLayout>(layer1).removeAllViews()
                requireView().findViewById<FrameLayout>(layer2).removeAllViews()
                buttons.clear()
                db.deleteByProfile(profile)
                preferences.edit().putInt("profile$profile", -1).apply()
                addDefaultButtons()
                // addDefaultButtons does not set the buttons' state itself, so it is matched to
                // editMode here.
                buttons.forEach {
                    it.updateState(editMode)
                }
            }

            customsWindow = PopupWindow(ctx)
            customsWindow.contentView = view
            customsWindow.width = ViewGroup.LayoutParams.MATCH_PARENT
            customsWindow.height = ViewGroup.LayoutParams.MATCH_PARENT
            customsWindow.isFocusable = true
            customsWindow.isTouchable = true
            customsWindow.isOutsideTouchable = true
            customsWindow.update()
        }
    }

    /**
     * Returns the clockwise angle in degrees from straight up of (x, y) around (ox, oy), with y
     * growing downward. acos only spans 0 to 180, so points left of the centre become 360 minus
     * it: above is 0, right 90, below 180, left 270. A point exactly at the centre makes hyp 0 and
     * the result NaN.
     */
    private fun angleOf(x: Float, y: Float, ox: Float, oy: Float): Float {
        val hyp = sqrt(((ox - x) * (ox - x)) + ((oy - y) * (oy - y)))
        val angle = Math.toDegrees(acos((oy - y) / hyp).toDouble()).toFloat()
        return if (ox > x) 360 - angle else angle
    }

    /**
     * True for 200 ms after time; edit listeners use it both to ignore early moves and to treat a
     * quick release as a tap.
     */
    private fun isWithinTapWindow(time: Long): Boolean {
        return System.currentTimeMillis() - time < 200
    }

    /**
     * Name-to-code map filled by setupValuePicker from the picker's string arrays.
     */
    private val keyCodes = HashMap<String, Int>()
    /**
     * One res: URI shared by every delete icon.
     */
    private val deleteIconUri = Uri.Builder().scheme("res")
            .path(R.drawable.vc_delete.toString())
            .build().toString()

    /**
     * A name missing from the map, such as a label that is in no picker array, gives 0.
     */
    private fun keyCodeOf(key: String): Int {
        return keyCodes[key] ?: 0
    }

    /**
     * Returns 91 codes in the fixed order that setupValuePicker pairs with the picker names: 26,
     * 10, 10, 5, 6 and 5 from the first six ranges, five single values, then 5, 1, 3, 3 and 12.
     * The position of each code ties it to a name, so inserting, removing or moving a range shifts
     * every later name.
     */
    private fun buildKeyCodes(): ArrayList<Int> {
        val keyCodes = ArrayList<Int>()

        for (keyCode in 4..29) {
            keyCodes.add(keyCode)
        }

        for (keyCode in 89..98) {
            keyCodes.add(keyCode)
        }

        for (keyCode in 30..39) {
            keyCodes.add(keyCode)
        }

        for (keyCode in 45..49) {
            keyCodes.add(keyCode)
        }

        for (keyCode in 51..56) {
            keyCodes.add(keyCode)
        }

        for (keyCode in 84..88) {
            keyCodes.add(keyCode)
        }

        // These five single codes take the next five names, in this order.
        keyCodes.add(99)
        keyCodes.add(82)
        keyCodes.add(81)
        keyCodes.add(80)
        keyCodes.add(79)

        for (keyCode in 40..44) {
            keyCodes.add(keyCode)
        }

        keyCodes.add(57)

        for (keyCode in 224..226) {
            keyCodes.add(keyCode)
        }

        for (keyCode in 228..230) {
            keyCodes.add(keyCode)
        }

        for (keyCode in 58..69) {
            keyCodes.add(keyCode)
        }

        return keyCodes
    }

    /**
     * Maps an angle from angleOf to one of eight 45-degree sectors and presses its keys. Adding
     * 22.5 centres sector 0 on straight up. Even sectors press slot direction/2; odd sectors press
     * that slot and the next, wrapping 3 to 0. Angle 45 gives 67.5/45 = 1, slots 0 and 1; angle
     * 350 gives 372.5, wrapped to 12.5, sector 0; angle 315 gives 7, slots 3 and 0. A NaN angle
     * converts to sector 0.
     */
    private fun selectDirection(angle: Float): Int {
        val shifted = (angle + 22.5f).let { if (it > 360) it - 360 else it }
        val direction = (shifted / 45).toInt()
        val diagonal = direction % 2
        val index = direction / 2
        // Key-downs go out on every call, so each joystick ACTION_MOVE sends them again even while
        // the sector stays the same.
        sendKey(buttons[currentIndex].data.comm[index])

        if (diagonal == 1) {
            val next = (index + 1).let { if (it > 3) 0 else it }
            sendKey(buttons[currentIndex].data.comm[next])
        }

        return direction
    }

    /**
     * Sends key-ups for the slots selectDirection pressed for this sector; sector 5 releases slots
     * 2 and 3, sector 6 only slot 3.
     */
    private fun releaseDirection(direction: Int) {
        val index = direction / 2
        val diagonal = direction % 2
        sendKeyUp(buttons[currentIndex].data.comm[index])

        if (diagonal == 1) {
            val next = (index + 1).let { if (it > 3) 0 else it }
            sendKeyUp(buttons[currentIndex].data.comm[next])
        }
    }

    /**
     * Grab offsets of the four labels of a pad or joystick, captured at ACTION_DOWN; the four
     * entries match addArrowLabels.
     */
    private val labelOffsetX = floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f)
    private val labelOffsetY = floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f)

    /**
     * Adds a square key at the screen centre for an icon index and key name, saves it as a shape-1
     * row at scale 1, and lists it with its label and delete icon.
     */
    private fun addKeyButton(icon: Int, value: String) {
        context?.let { ctx ->
            val index = buttons.size
            // index is the list size before the add, which becomes this button's slot in its
            // listener and delete icon; centring a 120 px key on a 2000 px wide screen gives x
            // 940.
            val x = (screenWidth - bSize) / 2
            val y = (screenHeight - bSize) / 2
            val button = SimpleDraweeView(ctx)
            val params = FrameLayout.LayoutParams(bSize, bSize)
            params.setMargins(x, y, 0, 0)
            button.layoutParams = params
            button.setOnTouchListener(squareButtonTouchListener(index))
            requireView().findViewById<FrameLayout>(layer1).addView(button)

            // The row goes in with id -1 and the id that db.insert returns replaces it; deleteById
            // and update later use that id. An unknown name stores code 0.
            val custom = CustomUiParam(-1, value, intArrayOf(keyCodeOf(value)), 1, icon, x, y, 1f).also {
                it.id = db.insert(profile, it)
            }

            val textViews = addSingleLabel(ctx, params, value)
            val delete = addSquareDeleteIcon(ctx, x, y, bSize, 1f, index)

            buttons.add(VirtualButton(button, textViews, delete, custom))
            // A new button takes the current edit mode state at once.
            buttons[index].updateState(editMode)
        }
    }

    /**
     * Adds a pad, or a joystick when shape is 3, at the screen centre with four slots, codes
     * looked up from four label names, and four matching labels.
     */
    private fun addDpadButton(icon: Int, shape: Int) {
        context?.let { ctx ->
            val index = buttons.size
            val l = (screenWidth - jSize) / 2
            val t = (screenHeight - jSize) / 2
            val button = SimpleDraweeView(ctx)
            val params = FrameLayout.LayoutParams(jSize, jSize)
            params.setMargins(l, t, 0, 0)
            button.layoutParams = params
            button.setOnTouchListener(if (shape == 3) joystickTouchListener(index) else dpadTouchListener(index))
            requireView().findViewById<FrameLayout>(layer1).addView(button)

            val code = intArrayOf(keyCodeOf("\u2191"), keyCodeOf("\u2192"), keyCodeOf("\u2193"), keyCodeOf("\u2190"))
            // The stored value is the four slot names joined by commas in slot order; loadButtons
            // and the picker split it back into these four parts.
            val custom = CustomUiParam(-1, "\u2191,\u2192,\u2193,\u2190", code, shape, icon, l, t, 1f).also {
                it.id = db.insert(profile, it)
            }

            val textViews = addArrowLabels(ctx, l, t, jSize, 1f, arrayOf("\u2191", "\u2192", "\u2193", "\u2190"))
            val delete = addSquareDeleteIcon(ctx, l, t, jSize, 1f, index)

            buttons.add(VirtualButton(button, textViews, delete, custom))
            buttons[index].updateState(editMode)
        }
    }

    /**
     * Like addKeyButton but rWidth by rHeight, with the rectangle delete icon; shape is stored as
     * given, while the listener is always the rectangle one.
     */
    private fun addWideButton(icon: Int, value: String, shape: Int) {
        context?.let { ctx ->
            val index = buttons.size
            val l = (screenWidth - rWidth) / 2
            val t = (screenHeight - rHeight) / 2
            val button = SimpleDraweeView(ctx)
            val params = FrameLayout.LayoutParams(rWidth, rHeight)
            params.setMargins(l, t, 0, 0)
            button.layoutParams = params
            button.setOnTouchListener(rectButtonTouchListener(index))
            requireView().findViewById<FrameLayout>(layer1).addView(button)

            val custom = CustomUiParam(-1, value, intArrayOf(keyCodeOf(value)), shape, icon, l, t, 1f).also {
                it.id = db.insert(profile, it)
            }

            val textViews = addSingleLabel(ctx, params, value)
            val delete = addRectDeleteIcon(ctx, l, t, rWidth, rHeight, 1f, index)

            buttons.add(VirtualButton(button, textViews, delete, custom))
            buttons[index].updateState(editMode)
        }
    }

    /**
     * Rebuilds the current profile from its database rows. Each row's position in the returned
     * list becomes its index for listeners and delete icons. Visibility is left to the caller,
     * which sets it from editMode.
     */
    private fun loadButtons() {
        context?.let { ctx ->
            val customUiParams = db.loadProfile(profile)

            for (index in customUiParams.indices) {
                val button = SimpleDraweeView(ctx)
                // Box size by shape: 0 and 2 rectangles, 1 square keys, 3 and 4 pads and
                // joysticks, any other value a square key.
                val params: FrameLayout.LayoutParams = when (customUiParams[index].shape) {
                    0, 2 -> // rect button
                        FrameLayout.LayoutParams(rWidth, rHeight)

                    1 -> // key button
                        FrameLayout.LayoutParams(bSize, bSize)

                    3, 4 -> // 钻石键,摇杆
                        FrameLayout.LayoutParams(jSize, jSize)

                    else -> FrameLayout.LayoutParams(bSize, bSize)
                }
                params.setMargins(customUiParams[index].x, customUiParams[index].y, 0, 0)
                button.layoutParams = params
                // icon indexes ControllerIcons.getButtonIcons(); a value outside that array's
                // range throws here.
                button.setImageURI(Uri.Builder().scheme("res")
                        .path(ControllerIcons.getButtonIcons()[customUiParams[index].icon].toString())
                        .build().toString())
                // The saved scale is applied about the view's centre, and the delete icon and
                // labels below are placed for that same scale.
                button.scaleX = customUiParams[index].scale
                button.scaleY = customUiParams[index].scale
                requireView().findViewById<FrameLayout>(layer1).addView(button)

                val virtualButton: VirtualButton = when (customUiParams[index].shape) {
                    0, 2 -> {
                        button.setOnTouchListener(rectButtonTouchListener(index))
                        // The code is recomputed from the stored name with the current keyCodes
                        // map, overwriting whatever the row held in comm.
                        customUiParams[index].comm[0] = keyCodeOf(customUiParams[index].value)
                        val textViews = addSingleLabel(ctx, params, customUiParams[index].value)
                        val delete = addRectDeleteIcon(ctx, customUiParams[index].x, customUiParams[index].y,
                                rWidth, rHeight, customUiParams[index].scale, index)
                        VirtualButton(button, textViews, delete, customUiParams[index])
                    }
                    1 -> {
                        button.setOnTouchListener(squareButtonTouchListener(index))
                        customUiParams[index].comm[0] = keyCodeOf(customUiParams[index].value)
                        val textViews = addSingleLabel(ctx, params, customUiParams[index].value)
                        val delete = addSquareDeleteIcon(ctx, customUiParams[index].x, customUiParams[index].y,
                                bSize, customUiParams[index].scale, index)
                        VirtualButton(button, textViews, delete, customUiParams[index])
                    }
                    3, 4 -> {
                        button.setOnTouchListener(if (customUiParams[index].shape == 3) joystickTouchListener(index) else dpadTouchListener(index))
                        // Each comma-separated name sets the slot at its position; comm needs at
                        // least as many slots as there are names, and names missing from the map
                        // give 0.
                        val values = customUiParams[index].value.split(",").toTypedArray()
                        values.indices.forEach {
                            customUiParams[index].comm[it] = keyCodeOf(values[it])
                        }
                        val textViews = addArrowLabels(ctx, customUiParams[index].x, customUiParams[index].y,
                                jSize, customUiParams[index].scale, values)
                        val delete = addSquareDeleteIcon(ctx, customUiParams[index].x, customUiParams[index].y,
                                jSize, customUiParams[index].scale, index)
                        VirtualButton(button, textViews, delete, customUiParams[index])
                    }
                    else -> {
                        button.setOnTouchListener(squareButtonTouchListener(index))
                        customUiParams[index].comm[0] = keyCodeOf(customUiParams[index].value)
                        val textViews = addSingleLabel(ctx, params, customUiParams[index].value)
                        val delete = addSquareDeleteIcon(ctx, customUiParams[index].x, customUiParams[index].y,
                                bSize, customUiParams[index].scale, index)
                        VirtualButton(button, textViews, delete, customUiParams[index])
                    }
                }
                buttons.add(virtualButton)
            }
        }
    }

    /**
     * Creates eight default buttons for a new or reset profile. Their positions come from
     * dimension resources scaled by scaleRatio, measured inside a background of vc_bg_width by
     * vc_bg_height centred on the screen. Each gets a database row, and the final count is stored
     * in profile<n>.
     */
    private fun addDefaultButtons() {
        context?.let { ctx ->
            val w = (screenWidth - ctx.resources.getDimension(R.dimen.vc_bg_width) * scaleRatio) / 2.0f
            // Left edge of the centred background, clamped at 0; a 2000 px screen with a 1600 px
            // background at ratio 1.0 gives (2000 - 1600)/2 = 200.
            val ml = w.let { if (it < 0) 0f else it }.toInt()
            val h = (screenHeight - ctx.resources.getDimension(R.dimen.vc_bg_height) * scaleRatio) / 2.0f
            val mt = h.let { if (it < 0) 0f else it }.toInt()

            Log.d("ccc3", "ml = $ml, mt = $mt")

            // The rectangle margin is measured from the background's left edge but from the top of
            // the screen.
            val rml = (ml + ctx.resources.getDimension(R.dimen.vc_r_margin_l) * scaleRatio).toInt()
            val rmt = (ctx.resources.getDimension(R.dimen.vc_r_margin_t) * scaleRatio).toInt()
            // Counts buttons as they are added; each delete-icon call takes the value and then
            // advances it, so every icon and listener gets its own button's slot.
            var index = 0
            var x = 0
            var y = 0

            // L1
            var button = SimpleDraweeView(ctx)
            var params = FrameLayout.LayoutParams(rWidth, rHeight)
            params.setMargins(rml, rmt, 0, 0)
            button.layoutParams = params
            button.setImageURI(Uri.Builder().scheme("res")
                    .path(R.drawable.vc_l1.toString())
                    .build().toString())
            button.setOnTouchListener(rectButtonTouchListener(index))
            requireView().findViewById<FrameLayout>(layer1).addView(button)
            val lKey = keyCodeOf("L")
            val left = CustomUiParam(-1, "L", intArrayOf(lKey), 0, 14, rml, rmt, 1f).also {
                it.id = db.insert(profile, it)
            }
            var textViews = addSingleLabel(ctx, params, "L")
            var delete = addRectDeleteIcon(ctx, rml, rmt, rWidth, rHeight, 1f, index++)
            buttons.add(VirtualButton(button, textViews, delete, left))

            // R1
            button = SimpleDraweeView(ctx)
            params = FrameLayout.LayoutParams(rWidth, rHeight)
            // R mirrors L across the screen: a 2000 px screen, rml 260 and rWidth 200 put it at x
            // 1540.
            x = screenWidth - rml - rWidth
            params.setMargins(x, rmt, 0, 0)
            button.layoutParams = params
            button.setImageURI(Uri.Builder().scheme("res")
                    .path(R.drawable.vc_r1.toString())
                    .build().toString())
            button.setOnTouchListener(rectButtonTouchListener(index))
            requireView().findViewById<FrameLayout>(layer1).addView(button)
            val rKey = keyCodeOf("R")
            val right = CustomUiParam(-1, "R", intArrayOf(rKey), 2, 16, x, rmt, 1f).also {
                it.id = db.insert(profile, it)
            }
            textViews = addSingleLabel(ctx, params, "R")
            delete = addRectDeleteIcon(ctx, params.leftMargin, rmt, rWidth, rHeight, 1f, index++)
            buttons.add(VirtualButton(button, textViews, delete, right))

            // Y
            button = SimpleDraweeView(ctx)
            params = FrameLayout.LayoutParams(bSize, bSize)
            // Y and A share this column; Y's top is its scaled margin.
            x = (ml + ctx.resources.getDimension(R.dimen.vc_y_margin_l) * scaleRatio).toInt()
            y = (ctx.resources.getDimension(R.dimen.vc_y_margin_t) * scaleRatio).toInt()
            params.setMargins(x, y, 0, 0)
            button.layoutParams = params
            button.setImageURI(Uri.Builder().scheme("res")
                    .path(R.drawable.vc_y.toString())
                    .build().toString())
            button.setOnTouchListener(squareButtonTouchListener(index))
            requireView().findViewById<FrameLayout>(layer1).addView(button)
            val yKey = keyCodeOf("Y")
            val yUi = CustomUiParam(-1, "Y", intArrayOf(yKey), 1, 2, x, y, 1f).also {
                it.id = db.insert(profile, it)
            }
            textViews = addSingleLabel(ctx, params, "Y")
            delete = addSquareDeleteIcon(ctx, x, y, bSize, 1f, index++)
            buttons.add(VirtualButton(button, textViews, delete, yUi))

            // A
            button = SimpleDraweeView(ctx)
            params = FrameLayout.LayoutParams(bSize, bSize)
            // A's top is its scaled margin plus two key sizes.
            y = ((ctx.resources.getDimension(R.dimen.vc_a_margin_t) * scaleRatio) + bSize + bSize).toInt()
            params.setMargins(x, y, 0, 0)
            button.layoutParams = params
            button.setImageURI(Uri.Builder().scheme("res")
                    .path(R.drawable.vc_a.toString())
                    .build().toString())
            button.setOnTouchListener(squareButtonTouchListener(index))
            requireView().findViewById<FrameLayout>(layer1).addView(button)
            val aKey = keyCodeOf("A")
            val aUi = CustomUiParam(-1, "A", intArrayOf(aKey), 1, 4, x, y, 1f).also {
                it.id = db.insert(profile, it)
            }
            textViews = addSingleLabel(ctx, params, "A")
            delete = addSquareDeleteIcon(ctx, x, y, bSize, 1f, index++)
            buttons.add(VirtualButton(button, textViews, delete, aUi))

            // X
            button = SimpleDraweeView(ctx)
            params = FrameLayout.LayoutParams(bSize, bSize)
            // X sits one key size left of its scaled margin and one key size below its top margin.
            x = ((ctx.resources.getDimension(R.dimen.vc_x_margin_l) * scaleRatio) + ml - bSize).toInt()
            y = ((ctx.resources.getDimension(R.dimen.vc_x_margin_t) * scaleRatio) + bSize).toInt()
            params.setMargins(x, y, 0, 0)
            button.layoutParams = params
            button.setImageURI(Uri.Builder().scheme("res")
                    .path(R.drawable.vc_x.toString())
                    .build().toString())
            button.setOnTouchListener(squareButtonTouchListener(index))
            requireView().findViewById<FrameLayout>(layer1).addView(button)
            val xKey = keyCodeOf("X")
            val xUi = CustomUiParam(-1, "X", intArrayOf(xKey), 1, 3, x, y, 1f).also {
                it.id = db.insert(profile, it)
            }
            textViews = addSingleLabel(ctx, params, "X")
            delete = addSquareDeleteIcon(ctx, x, y, bSize, 1f, index++)
            buttons.add(VirtualButton(button, textViews, delete, xUi))

            // B
            button = SimpleDraweeView(ctx)
            params = FrameLayout.LayoutParams(bSize, bSize)
            // B is one key size right of its margin and reuses X's y, so the two share a row.
            x = (ml + ctx.resources.getDimension(R.dimen.vc_b_margin_l) * scaleRatio + bSize).toInt()
            params.setMargins(x, y, 0, 0)
            button.layoutParams = params
            button.setImageURI(Uri.Builder().scheme("res")
                    .path(R.drawable.vc_b.toString())
                    .build().toString())
            button.setOnTouchListener(squareButtonTouchListener(index))
            requireView().findViewById<FrameLayout>(layer1).addView(button)
            val bKey = keyCodeOf("B")
            val bUi = CustomUiParam(-1, "B", intArrayOf(bKey), 1, 5, x, y, 1f).also {
                it.id = db.insert(profile, it)
            }
            textViews = addSingleLabel(ctx, params, "B")
            delete = addSquareDeleteIcon(ctx, x, y, bSize, 1f, index++)
            buttons.add(VirtualButton(button, textViews, delete, bUi))

            // Enter
            button = SimpleDraweeView(ctx)
            params = FrameLayout.LayoutParams(bSize, bSize)
            // Enter is centred horizontally.
            x = ((screenWidth - bSize) / 2)
            y = (ctx.resources.getDimension(R.dimen.vc_t_margin_t) * scaleRatio).toInt()
            params.setMargins(x, y, 0, 0)
            button.layoutParams = params
            button.setImageURI(Uri.Builder().scheme("res")
                    .path(R.drawable.vc_tt.toString())
                    .build().toString())
            button.setOnTouchListener(squareButtonTouchListener(index))
            requireView().findViewById<FrameLayout>(layer1).addView(button)
            val enterKey = keyCodeOf("Enter")
            val tUi = CustomUiParam(-1, "Enter", intArrayOf(enterKey), 1, 13, x, y, 1f).also {
                it.id = db.insert(profile, it)
            }
            textViews = addSingleLabel(ctx, params, "Enter")
            delete = addSquareDeleteIcon(ctx, x, y, bSize, 1f, index++)
            buttons.add(VirtualButton(button, textViews, delete, tUi))

            // joystick
            button = SimpleDraweeView(ctx)
            params = FrameLayout.LayoutParams(jSize, jSize)
            // The joystick's left edge mirrors B's right edge, which lies at ml + B's margin + 2
            // bSize.
            x = screenWidth - (ml + ctx.resources.getDimension(R.dimen.vc_b_margin_l) * scaleRatio + bSize + bSize).toInt()
            y = (ctx.resources.getDimension(R.dimen.vc_y_margin_t) * scaleRatio).toInt()
            params.setMargins(x, y, 0, 0)
            button.layoutParams = params
            button.setImageURI(Uri.Builder().scheme("res")
                    .path(R.drawable.vc_joy.toString())
                    .build().toString())
            button.setOnTouchListener(joystickTouchListener(index))
            requireView().findViewById<FrameLayout>(layer1).addView(button)
            val code = intArrayOf(keyCodeOf("\u2191"), keyCodeOf("\u2192"), keyCodeOf("\u2193"), keyCodeOf("\u2190"))
            // Icon 0 and shape 3 make this a joystick with the same four slot names as a new pad.
            val joyUi = CustomUiParam(-1, "\u2191,\u2192,\u2193,\u2190", code, 3, 0, x, y, 1f).also {
                it.id = db.insert(profile, it)
            }
            textViews = addArrowLabels(ctx, x, y, jSize, 1f, arrayOf("\u2191", "\u2192", "\u2193", "\u2190"))
            delete = addSquareDeleteIcon(ctx, x, y, jSize, 1f, index++)
            buttons.add(VirtualButton(button, textViews, delete, joyUi))

            // A count other than -1 marks the profile as built, so the spinner loads its rows
            // instead of adding defaults.
            preferences.edit().putInt("profile$profile", buttons.size).apply()
        }
    }

    /**
     * Creates the hidden delete icon for a round button whose box starts at (x, y) with side size,
     * drawn at scale sc. The icon is centred where the scaled circle crosses the 45-degree line up
     * and left of the centre, the same spot arcOffset gives during a pinch.
     */
    private fun addSquareDeleteIcon(ctx: Context, x: Int, y: Int, size: Int, sc: Float, index: Int): SimpleDraweeView {
        val delete = SimpleDraweeView(ctx)
        delete.setImageURI(deleteIconUri)
        delete.setOnClickListener(object : View.OnClickListener {
            // Removes the icon, the button and its labels, sets exist to false and deletes the row
            // by id, leaving the list slot in place so the other buttons' captured indices still
            // match.
            override fun onClick(view: View?) {
                requireView().findViewById<FrameLayout>(layer2).removeView(view)
                requireView().findViewById<FrameLayout>(layer1).removeView(buttons[index].button)
                buttons[index].text.forEach {
                    requireView().findViewById<FrameLayout>(layer1).removeView(it)
                }
                buttons[index].exist = false
                db.deleteById(buttons[index].data.id)
            }
        })
        val params = FrameLayout.LayoutParams(dSize, dSize)
        val m = size / 2
        // m/√2, how far in from the box centre the circle's 45-degree point lies on each axis.
        val h1 = sqrt(m * m / 2f)
        // How far the scaled circle reaches beyond the unscaled one along that diagonal; squaring
        // loses the sign, so the next steps give it back for sc below 1.
        var h2 = (((sc * size) - size) / 2)
        h2 = sqrt(h2 * h2 / 2f)
        h2 *= if (sc < 1) -1 else 1
        // For size 200, sc 1 and dSize 40: m 100, h1 70.7, h2 0, so the icon's left is x - 20 +
        // 29.3 and its centre sits about 29 px in from the corner.
        params.setMargins(((x - dSize / 2) + m - h1 - h2).toInt(), ((y - dSize / 2) + m - h1 - h2).toInt(), 0, 0)
        delete.layoutParams = params
        delete.visibility = View.GONE
        requireView().findViewById<FrameLayout>(layer2).addView(delete)
        return delete
    }

    /**
     * Centres the delete icon on the top-left corner of a w by h button scaled by sc about its
     * centre; that corner moves in by (w - w*sc)/2, which is 75 px for w 300 and sc 0.5.
     */
    private fun addRectDeleteIcon(ctx: Context, x: Int, y: Int, w: Int, h: Int, sc: Float, index: Int): SimpleDraweeView {
        val delete = SimpleDraweeView(ctx)
        delete.setImageURI(deleteIconUri)
        delete.setOnClickListener {
            requireView().findViewById<FrameLayout>(layer2).removeView(it)
            requireView().findViewById<FrameLayout>(layer1).removeView(buttons[index].button)
            buttons[index].text.forEach {
                requireView().findViewById<FrameLayout>(layer1).removeView(it)
            }
            buttons[index].exist = false
            db.deleteById(buttons[index].data.id)
        }
        val nw = w * 1F
        val nh = h * 1F
        val params = FrameLayout.LayoutParams(dSize, dSize)
        params.setMargins((x - dSize / 2) + ((nw - nw * sc) / 2).toInt(), (y - dSize / 2) + ((nh - nh * sc) / 2).toInt(), 0, 0)
        delete.layoutParams = params
        delete.visibility = View.GONE
        requireView().findViewById<FrameLayout>(layer2).addView(delete)
        return delete
    }

    /**
     * Offset from a round button's margins to its delete icon's margins, equal to what
     * addSquareDeleteIcon adds to x and y. Size 200, sc 2 and dSize 40 give 100 - 70.7 - 20 -
     * 70.7, about -61.
     */
    private fun arcOffset(size: Int, sc: Float): Float {
        val m = size / 2
        val h1 = sqrt(m * m / 2f)
        var h2 = (((sc * size) - size) / 2)
        h2 = sqrt(h2 * h2 / 2f)
        h2 *= if (sc < 1) -1 else 1
        return m - h1 - (dSize / 2) - h2
    }

    /**
     * Straight-line distance from (x, y) to (ox, oy); the listeners use it for the circular hit
     * test.
     */
    private fun distance(x: Float, y: Float, ox: Float, oy: Float): Float {
        return sqrt(((ox - x) * (ox - x)) + ((oy - y) * (oy - y)))
    }

    /**
     * Only switches the mode and each button's state; the data is saved by onOptionsItemSelected
     * when edit mode ends.
     */
    private fun toggleEditMode() {
        editMode = !editMode
        buttons.forEach {
            it.updateState(editMode)
        }
    }

    /**
     * Builds the two-level picker: options_name gives the group titles and options_1 to options_3
     * the names in each group. The same names, taken in that order, are paired with buildKeyCodes
     * to fill keyCodes. It runs in onCreate, before any button asks for a code.
     */
    private fun setupValuePicker() {
        val noArrows = resources.getStringArray(R.array.options_name).toList()
        val names = ArrayList<String>(noArrows)
        val arrows = ArrayList(resources.getStringArray(R.array.options_1).toList())
        val standards = ArrayList(resources.getStringArray(R.array.options_2).toList())
        val expands = ArrayList(resources.getStringArray(R.array.options_3).toList())
        val values = ArrayList<List<String>>()
        values.add(arrows)
        values.add(standards)
        values.add(expands)

        // The three arrays together may hold at most 91 names, the size of the code list, or
        // codes[index++] throws. A name that appears twice keeps the later code.
        val codes = buildKeyCodes()
        var index = 0
        arrows.forEach {
            keyCodes[it] = codes[index++]
        }
        standards.forEach {
            keyCodes[it] = codes[index++]
        }
        expands.forEach {
            keyCodes[it] = codes[index++]
        }

        // `group` selects the group and `item` the name within it, matching `values`.
        valuePicker = OptionsPickerBuilder(context, OnOptionsSelectListener { group, item, _, _ ->
            val button = buttons[currentIndex]
            // Edits the button at currentIndex at slot selectedDirection; each listener sets that
            // slot before it shows the picker.
            val custom = button.data
            if (custom.shape == 3 || custom.shape == 4) {
                val vals = custom.value.split(",").toTypedArray()
                // The chosen slot is replaced and the four parts joined again: value A,B,C,D with
                // E picked for slot 1 becomes A,E,C,D. The value must have four parts.
                vals[selectedDirection] = values[group][item]
                custom.value = "${vals[0]},${vals[1]},${vals[2]},${vals[3]}"
            } else {
                // A single-key button stores just the picked name, and its slot is 0.
                custom.value = values[group][item]
            }

            // The code and the label of the same slot change only in memory; the row is written
            // when edit mode ends.
            button.data.comm[selectedDirection] = keyCodeOf(values[group][item])
            button.text[selectedDirection].text = values[group][item]
        }).setSubCalSize(18)
                .setTitleSize(20)
                .isDialog(false)
                .setContentTextSize(18)
                .setLayoutRes(R.layout.layout_opv_device, object : CustomListener {
                    override fun customLayout(v: View) {
                        v.findViewById<TextView>(R.id.tv_ok).setOnClickListener {
                            // returnData passes the wheel's current selection to the listener
                            // above before the picker closes.
                            valuePicker.returnData()
                            valuePicker.dismiss()
                        }
                        v.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
                            valuePicker.dismiss()
                        }
                    }
                })
                .build()

        // names are the first column and values the linked second column, so group indexes values.
        valuePicker.setPicker(names, values)
    }

    /**
     * Touch handling for the square key at list slot index. In play mode ACTION_DOWN buzzes and
     * presses comm[0], and ACTION_UP releases it. In edit mode the key is dragged or pinch-scaled,
     * and a release within 200 ms of touch-down opens the picker for slot 0. Every event is
     * consumed.
     */
    private fun squareButtonTouchListener(index: Int): View.OnTouchListener {
        return View.OnTouchListener { view, event ->
            if (!dragging) currentIndex = index
            // Unless an edit drag on another button is running, this key has just claimed
            // currentIndex; during such a drag its events fall through here and are still
            // consumed.
            if (currentIndex == index) {
                rawX = event.rawX
                rawY = event.rawY

                if (editMode) {
                    // The detector sees every edit event; ScaleListener changes data.scale and
                    // this listener clamps and applies it on the next move.
                    scaleDetector.onTouchEvent(event)
                    val xParams = view.layoutParams as FrameLayout.LayoutParams
                    val button = buttons[currentIndex]
                    val dParams = button.delete.layoutParams as FrameLayout.LayoutParams

                    when (event.action and MotionEvent.ACTION_MASK) {
                        MotionEvent.ACTION_DOWN -> {
                            dragging = true
                            touchTime = System.currentTimeMillis()
                            // A margin of 100 touched at raw x 130 gives an offset of 30, so a
                            // finger later at 180 puts the margin at 150.
                            viewOffsetX = rawX - xParams.leftMargin
                            viewOffsetY = rawY - xParams.topMargin
                            iconOffsetX = rawX - dParams.leftMargin
                            iconOffsetY = rawY - dParams.topMargin
                        }
                        MotionEvent.ACTION_MOVE -> {
                            // Moves within 200 ms of touch-down are ignored, so a tap does not
                            // shift the button.
                            if (!isWithinTapWindow(touchTime)) {
                                if (scaling) {
                                    // Square keys are held between 0.5 and 2.5.
                                    if (button.data.scale < 0.5f) button.data.scale = 0.5f
                                    if (button.data.scale > 2.5f) button.data.scale = 2.5f

                                    view.scaleX = button.data.scale
                                    view.scaleY = button.data.scale
                                    val arc = arcOffset(bSize, button.data.scale)

                                    dParams.leftMargin = (xParams.leftMargin + arc).toInt()
                                    dParams.topMargin = (xParams.topMargin + arc).toInt()
                                    button.delete.layoutParams = dParams
                                } else {
                                    xParams.leftMargin = (rawX - viewOffsetX).toInt()
                                    xParams.topMargin = (rawY - viewOffsetY).toInt()
                                    view.layoutParams = xParams

                                    dParams.leftMargin = (rawX - iconOffsetX).toInt()
                                    dParams.topMargin = (rawY - iconOffsetY).toInt()
                                    button.delete.layoutParams = dParams
                                    // Only the new margins go into data; they reach the database
                                    // when edit mode ends.
                                    button.data.x = xParams.leftMargin
                                    button.data.y = xParams.topMargin
                                }
                            }
                        }
                        MotionEvent.ACTION_POINTER_DOWN -> {
                            // A second finger turns the rest of this gesture into scaling.
                            scaling = true
                        }
                        MotionEvent.ACTION_UP -> {
                            scaling = false
                            dragging = false
                            if (isWithinTapWindow(touchTime)) {
                                selectedDirection = 0
                                valuePicker.show()
                            }
                        }
                    }
                } else {
                    // Play mode compares the action without masking, so only the first finger's
                    // DOWN and UP match here.
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            vibrate()
                            sendKey(buttons[currentIndex].data.comm[0])
                        }
                        MotionEvent.ACTION_UP -> {
                            sendKeyUp(buttons[currentIndex].data.comm[0])
                        }
                    }
                }
            }

            true
        }
    }

    /**
     * Touch handling for a four-way pad. The view is a circle for hit testing and a 3 by 3 grid
     * whose edge-middle cells are the four slots. Play mode presses the slot under the finger at
     * touch-down and releases that slot at touch-up. Edit mode moves or scales the pad along with
     * its labels and delete icon, and a quick tap on a slot cell opens the picker for that slot.
     */
    private fun dpadTouchListener(index: Int): View.OnTouchListener {
        return View.OnTouchListener { view, event ->
            if (!dragging) currentIndex = index
            if (currentIndex == index) {
                rawX = event.rawX
                rawY = event.rawY
                val radius = view.width / 2f
                // Distance of the touch from the view's centre, in view coordinates.
                val reach = distance(event.x, event.y, radius, radius)
                // Touches that start outside that circle return false so the view does not take
                // them; a finger that slides out keeps its gesture, so the release still comes.
                if (reach > radius && event.action == MotionEvent.ACTION_DOWN) return@OnTouchListener false

                if (editMode) {
                    scaleDetector.onTouchEvent(event)
                    val xParams = view.layoutParams as FrameLayout.LayoutParams
                    val button = buttons[currentIndex]
                    val dParams = button.delete.layoutParams as FrameLayout.LayoutParams

                    when (event.action and MotionEvent.ACTION_MASK) {
                        MotionEvent.ACTION_DOWN -> {
                            dragging = true
                            touchTime = System.currentTimeMillis()
                            viewOffsetX = rawX - xParams.leftMargin
                            viewOffsetY = rawY - xParams.topMargin
                            iconOffsetX = rawX - dParams.leftMargin
                            iconOffsetY = rawY - dParams.topMargin

                            // Each label's offset is stored too, so the labels move with the pad.
                            for (i in button.text.indices) {
                                val lParams = button.text[i].layoutParams as FrameLayout.LayoutParams
                                labelOffsetX[i] = rawX - lParams.leftMargin
                                labelOffsetY[i] = rawY - lParams.topMargin
                            }
                        }
                        MotionEvent.ACTION_MOVE -> {
                            if (!isWithinTapWindow(touchTime)) {
                                if (scaling) {
                                    // Pads and joysticks are held between 0.75 and 2.
                                    if (button.data.scale < 0.75f) button.data.scale = 0.75f
                                    if (button.data.scale > 2f) button.data.scale = 2f

                                    view.scaleX = button.data.scale
                                    view.scaleY = button.data.scale
                                    val arc = arcOffset(jSize, button.data.scale)

                                    dParams.leftMargin = (xParams.leftMargin + arc).toInt()
                                    dParams.topMargin = (xParams.topMargin + arc).toInt()
                                    button.delete.layoutParams = dParams

                                    val xx = xParams.leftMargin
                                    val yy = xParams.topMargin
                                    // The same grid as addArrowLabels at the new scale, laid out
                                    // from the pad's current margins; jSize 300 at scale 1.5 gives
                                    // dx 150 and dh 75.
                                    val dx = ((jSize * button.data.scale) / 3).toInt()
                                    val dh = (((jSize * button.data.scale) - jSize) / 2).toInt()
                                    val ls = intArrayOf(xx + dx - dh, xx + dx * 2 - dh, xx + dx - dh, xx - dh)
                                    val ts = intArrayOf(yy - dh, yy + dx - dh, yy + dx * 2 - dh, yy + dx - dh)

                                    for (i in button.text.indices) {
                                        val params = FrameLayout.LayoutParams(dx, dx)
                                        params.setMargins(ls[i], ts[i], 0, 0)
                                        button.text[i].layoutParams = params
                                    }
                                } else {
                                    xParams.leftMargin = (rawX - viewOffsetX).toInt()
                                    xParams.topMargin = (rawY - viewOffsetY).toInt()
                                    view.layoutParams = xParams

                                    dParams.leftMargin = (rawX - iconOffsetX).toInt()
                                    dParams.topMargin = (rawY - iconOffsetY).toInt()
                                    button.delete.layoutParams = dParams

                                    for (i in button.text.indices) {
                                        val textView = button.text[i]
                                        val tParams = textView.layoutParams as FrameLayout.LayoutParams
                                        tParams.leftMargin = (rawX - labelOffsetX[i]).toInt()
                                        tParams.topMargin = (rawY - labelOffsetY[i]).toInt()
                                        textView.layoutParams = tParams
                                    }

                                    button.data.x = xParams.leftMargin
                                    button.data.y = xParams.topMargin
                                }
                            }
                        }
                        MotionEvent.ACTION_POINTER_DOWN -> {
                            scaling = true
                        }
                        MotionEvent.ACTION_UP -> {
                            scaling = false
                            dragging = false

                            if (isWithinTapWindow(touchTime)) {
                                // A tap on the centre or a corner cell gives -1 and opens nothing.
                                val quadrant = quadrantAt(event.x, event.y, view.width)
                                if (quadrant != -1) {
                                    selectedDirection = quadrant
                                    valuePicker.show()
                                }
                            }
                        }
                    }
                } else {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            val quadrant = quadrantAt(event.x, event.y, view.width)
                            selectedDirection = quadrant
                            // A touch-down on the centre or a corner sends nothing, and the -1
                            // kept in selectedDirection makes the matching touch-up send nothing
                            // as well.
                            if (quadrant == -1) return@OnTouchListener true

                            vibrate()
                            sendKey(buttons[currentIndex].data.comm[quadrant])
                        }
                        MotionEvent.ACTION_UP -> {
                            // Releases the cell pressed on ACTION_DOWN, wherever the finger lifts.
                            val quadrant = selectedDirection
                            if (quadrant == -1) return@OnTouchListener true

                            sendKeyUp(buttons[currentIndex].data.comm[quadrant])
                        }
                    }
                }
            }

            true
        }
    }

    /**
     * Touch handling for a joystick. Hit testing and edit mode work as for the pad, but play mode
     * turns the finger's angle around the centre into eight sectors, so a diagonal presses two
     * slots at once.
     */
    private fun joystickTouchListener(index: Int): View.OnTouchListener {
        return View.OnTouchListener { view, event ->
            if (!dragging) currentIndex = index
            if (currentIndex == index) {
                rawX = event.rawX
                rawY = event.rawY
                val radius = view.width / 2.0f
                val reach = distance(event.x, event.y, radius, radius)
                // Same circular test as the pad; currentIndex was already taken by the time a
                // touch is turned away.
                if (reach > radius && event.action == MotionEvent.ACTION_DOWN) return@OnTouchListener false

                if (editMode) {
                    scaleDetector.onTouchEvent(event)
                    val xParams = view.layoutParams as FrameLayout.LayoutParams
                    val button = buttons[currentIndex]
                    val dParams = button.delete.layoutParams as FrameLayout.LayoutParams

                    when (event.action and MotionEvent.ACTION_MASK) {
                        MotionEvent.ACTION_DOWN -> {
                            dragging = true
                            touchTime = System.currentTimeMillis()
                            viewOffsetX = rawX - xParams.leftMargin
                            viewOffsetY = rawY - xParams.topMargin
                            iconOffsetX = rawX - dParams.leftMargin
                            iconOffsetY = rawY - dParams.topMargin

                            for (i in button.text.indices) {
                                val lParams = button.text[i].layoutParams as FrameLayout.LayoutParams
                                labelOffsetX[i] = rawX - lParams.leftMargin
                                labelOffsetY[i] = rawY - lParams.topMargin
                            }
                        }
                        MotionEvent.ACTION_MOVE -> {
                            if (!isWithinTapWindow(touchTime)) {
                                if (scaling) {
                                    if (button.data.scale < 0.75f) button.data.scale = 0.75f
                                    if (button.data.scale > 2f) button.data.scale = 2f

                                    view.scaleX = button.data.scale
                                    view.scaleY = button.data.scale
                                    val arc = arcOffset(jSize, button.data.scale)

                                    dParams.leftMargin = (xParams.leftMargin + arc).toInt()
                                    dParams.topMargin = (xParams.topMargin + arc).toInt()
                                    button.delete.layoutParams = dParams

                                    val xx = xParams.leftMargin
                                    val yy = xParams.topMargin
                                    val dx = ((jSize * button.data.scale) / 3).toInt()
                                    val dh = (((jSize * button.data.scale) - jSize) / 2).toInt()
                                    val ls = intArrayOf(xx + dx - dh, xx + dx * 2 - dh, xx + dx - dh, xx - dh)
                                    val ts = intArrayOf(yy - dh, yy + dx - dh, yy + dx * 2 - dh, yy + dx - dh)

                                    for (i in button.text.indices) {
                                        val params = FrameLayout.LayoutParams(dx, dx)
                                        params.setMargins(ls[i], ts[i], 0, 0)
                                        button.text[i].layoutParams = params
                                    }
                                } else {
                                    xParams.leftMargin = (rawX - viewOffsetX).toInt()
                                    xParams.topMargin = (rawY - viewOffsetY).toInt()
                                    view.layoutParams = xParams

                                    dParams.leftMargin = (rawX - iconOffsetX).toInt()
                                    dParams.topMargin = (rawY - iconOffsetY).toInt()
                                    button.delete.layoutParams = dParams

                                    for (i in button.text.indices) {
                                        val textView = button.text[i]
                                        val tParams = textView.layoutParams as FrameLayout.LayoutParams
                                        tParams.leftMargin = (rawX - labelOffsetX[i]).toInt()
                                        tParams.topMargin = (rawY - labelOffsetY[i]).toInt()
                                        textView.layoutParams = tParams
                                    }

                                    button.data.x = xParams.leftMargin
                                    button.data.y = xParams.topMargin
                                }
                            }
                        }
                        MotionEvent.ACTION_POINTER_DOWN -> {
                            scaling = true
                        }
                        MotionEvent.ACTION_UP -> {
                            scaling = false
                            dragging = false

                            if (isWithinTapWindow(touchTime)) {
                                val quadrant = quadrantAt(event.x, event.y, view.width)
                                if (quadrant != -1) {
                                    selectedDirection = quadrant
                                    valuePicker.show()
                                }
                            }
                        }
                    }
                } else {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            // Touch-down presses the sector's keys and keeps the sector.
                            val angle = angleOf(event.x, event.y, view.width / 2f, view.height / 2f)
                            selectedDirection = selectDirection(angle)
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val angle = angleOf(event.x, event.y, view.width / 2f, view.height / 2f)
                            // Each move presses the current sector again; when it differs from the
                            // kept one, the old sector is released after the new keys went down.
                            // Moving from sector 0 to 2 sends slot 1 down, then slot 0 up.
                            val direction = selectDirection(angle)

                            if (selectedDirection != direction) {
                                releaseDirection(selectedDirection)

                                selectedDirection = direction
                            }
                        }
                        MotionEvent.ACTION_UP -> {
                            // Releases whichever sector was kept last, wherever the finger lifts.
                            releaseDirection(selectedDirection)
                        }
                    }
                }
            }

            true
        }
    }

    /**
     * Touch handling for rectangular buttons: as for the square key, but with a 0.5 to 2 clamp and
     * the delete icon kept on the scaled top-left corner.
     */
    private fun rectButtonTouchListener(index: Int): View.OnTouchListener {
        return View.OnTouchListener { view, event ->
            if (!dragging) currentIndex = index
            if (currentIndex == index) {
                rawX = event.rawX
                rawY = event.rawY

                if (editMode) {
                    scaleDetector.onTouchEvent(event)
                    val xParams = view.layoutParams as FrameLayout.LayoutParams
                    val button = buttons[currentIndex]
                    val dParams = button.delete.layoutParams as FrameLayout.LayoutParams

                    when (event.action and MotionEvent.ACTION_MASK) {
                        MotionEvent.ACTION_DOWN -> {
                            dragging = true
                            touchTime = System.currentTimeMillis()
                            viewOffsetX = rawX - xParams.leftMargin
                            viewOffsetY = rawY - xParams.topMargin
                            iconOffsetX = rawX - dParams.leftMargin
                            iconOffsetY = rawY - dParams.topMargin
                        }
                        MotionEvent.ACTION_MOVE -> {
                            if (!isWithinTapWindow(touchTime)) {
                                if (scaling) {
                                    if (button.data.scale < 0.5f) button.data.scale = 0.5f
                                    if (button.data.scale > 2f) button.data.scale = 2f

                                    view.scaleX = button.data.scale
                                    view.scaleY = button.data.scale
                                    // Scaling about the centre moves the top-left corner in by
                                    // (rWidth - rWidth*scale)/2; rWidth 200 at scale 1.5 gives
                                    // -50, so the icon follows the corner 50 px left.
                                    val ws = (rWidth - rWidth * button.data.scale) / 2
                                    val hs = ((rHeight - rHeight * button.data.scale) / 2).toInt()

                                    dParams.leftMargin = xParams.leftMargin - dSize / 2 + ws.toInt()
                                    dParams.topMargin = xParams.topMargin - dSize / 2 + hs
                                    button.delete.layoutParams = dParams
                                } else {
                                    xParams.leftMargin = (rawX - viewOffsetX).toInt()
                                    xParams.topMargin = (rawY - viewOffsetY).toInt()
                                    view.layoutParams = xParams

                                    dParams.leftMargin = (rawX - iconOffsetX).toInt()
                                    dParams.topMargin = (rawY - iconOffsetY).toInt()
                                    button.delete.layoutParams = dParams
                                    button.data.x = xParams.leftMargin
                                    button.data.y = xParams.topMargin
                                }
                            }
                        }
                        MotionEvent.ACTION_POINTER_DOWN -> {
                            scaling = true
                        }
                        MotionEvent.ACTION_UP -> {
                            scaling = false
                            dragging = false

                            // A quick tap opens the picker for this button's single key, which is
                            // slot 0, as for square keys.
                            if (isWithinTapWindow(touchTime)) {
                                selectedDirection = 0
                                valuePicker.show()
                            }
                        }
                    }
                } else {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            vibrate()
                            sendKey(buttons[currentIndex].data.comm[0])
                        }
                        MotionEvent.ACTION_UP -> {
                            sendKeyUp(buttons[currentIndex].data.comm[0])
                        }
                    }
                }
            }

            true
        }
    }

    /**
     * Scales the button at currentIndex during a pinch; clamping is left to the touch listeners'
     * next move.
     */
    inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val offset = abs(detector.currentSpan - detector.previousSpan)
            // Only span changes between 8 and 24 px since the last event count, so small jitter
            // and sudden jumps leave the scale as it is.
            if (offset > 8 && offset < 24) {
                val button = buttons[currentIndex]
                button.data.scale *= detector.scaleFactor
            }
            // Returning true tells the detector the event was used, so the next factor is measured
            // from this event.
            return true
        }
    }

    /**
     * Centred, hidden label that shares the button's own LayoutParams object, so the margins
     * changed while dragging the button are also the label's; it is returned as a one-element
     * array so every button exposes its labels the same way.
     */
    private fun addSingleLabel(ctx: Context, params: FrameLayout.LayoutParams, value: String): Array<TextView> {
        val tv = TextView(ctx)
        tv.setTextColor(Color.BLACK)
        tv.layoutParams = params
        tv.gravity = Gravity.CENTER
        tv.text = value
        tv.visibility = View.GONE

        requireView().findViewById<FrameLayout>(layer1).addView(tv)

        return arrayOf(tv)
    }

    /**
     * The edit item switches edit mode, swaps its icon and shows or hides the add button; leaving
     * edit mode writes the data of every entry in buttons back to the database.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_edit -> {
                toggleEditMode()

                if (editMode) {
                    item.setIcon(R.drawable.ic_confirm)
                    requireView().findViewById<SimpleDraweeView>(addButton).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<SimpleDraweeView>(addButton).visibility = View.GONE
                    item.setIcon(R.drawable.ic_edit)
                    buttons.forEach {
                        db.update(it.data)
                    }
                }
            }
            R.id.nav_set -> {
                // The settings popup opens only outside edit mode.
                if (!editMode) {
                    settingWindow.showAtLocation(requireView().findViewById<FrameLayout>(layer1), Gravity.BOTTOM, 0, 0)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Portrait is requested when the page pauses, and landscape again when it resumes.
     */
    override fun onPause() {
        super.onPause()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Gets the vibrator, requests landscape and records bar heights and screen size from
     * CommonUtils; each resume overwrites screenWidth and screenHeight with fresh values.
     */
    override fun onResume() {
        super.onResume()

        activity?.apply {
            vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

            context?.let { context ->
                actionBarHeight = CommonUtils.getActionBarHeight(context)
                statusBarHeight = CommonUtils.getStatusBarHeight(context)
                navigationBarHeight = CommonUtils.getNavigationBarHeight(context)
                screenWidth = CommonUtils.getScreenWidth(context)
                screenHeight = CommonUtils.getScreenHeight(context)

                Log.d("ccc1", "a = $actionBarHeight, s = $statusBarHeight, n = $navigationBarHeight, w = ${CommonUtils.getScreenHeight(context)}, h = ${CommonUtils.getScreenWidth(context)}")
            }
        }
    }

    /**
     * Posts the size setup to layer1 so it runs after layout, when layer1's height is known, and
     * sets the background and add-button images.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<FrameLayout>(layer1).post {
            // When actionBarHeight + statusBarHeight + the layer height fits within screenWidth,
            // both values are taken off the usable height.
            if (actionBarHeight + statusBarHeight + requireView().findViewById<FrameLayout>(layer1).height <= screenWidth) {
                screenHeight -= actionBarHeight + statusBarHeight
            }

            // The smaller ratio makes the whole background fit: 2000 by 1000 against 1600 by 900
            // gives min(1.25, 1.11) = 1.11. If screenWidth and screenHeight are still 0 here,
            // every size below comes out 0.
            scaleRatio = resources.getDimension(R.dimen.vc_bg_width).let {
                (screenWidth * 1.0f) / it
            }.coerceAtMost(resources.getDimension(R.dimen.vc_bg_height).let { (screenHeight * 1.0f) / it })
            // Button sizes follow the ratio; the delete icon keeps its plain dimension.
            rHeight = (resources.getDimension(R.dimen.vc_r_height) * scaleRatio).toInt()
            rWidth = (resources.getDimension(R.dimen.vc_r_width) * scaleRatio).toInt()
            bSize = (resources.getDimension(R.dimen.vc_b_size) * scaleRatio).toInt()
            jSize = (resources.getDimension(R.dimen.vc_j_size) * scaleRatio).toInt()
            dSize = resources.getDimension(R.dimen.vc_d_size).toInt()

            Log.d("ccc2", "ratio = $scaleRatio, h = $screenHeight, w = $screenWidth, w = ${requireView().findViewById<FrameLayout>(layer1).height}, w = ${requireView().findViewById<FrameLayout>(layer1).width}")
        }

        requireView().findViewById<SimpleDraweeView>(bgIcon).setImageURI(Uri.Builder().scheme("res")
                .path(R.drawable.vc_bg.toString())
                .build().toString())
        requireView().findViewById<SimpleDraweeView>(addButton).setImageURI(Uri.Builder().scheme("res")
                .path(R.drawable.vc_add.toString())
                .build().toString())
        // Opens the full-screen add popup built in setupPopups.
        requireView().findViewById<SimpleDraweeView>(addButton).setOnClickListener {
            customsWindow.showAtLocation(requireView().findViewById<FrameLayout>(layer1), Gravity.BOTTOM, 0, 0)
        }
    }

    /**
     * setupValuePicker comes first so keyCodes is full before any button loads; db, scaleDetector,
     * preferences and the vibrate flag are set only when a context is present.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupValuePicker()

        context?.let { ctx ->
            db = ControllerDbHelper(ctx)

            scaleDetector = ScaleGestureDetector(ctx, ScaleListener())

            preferences = ctx.getSharedPreferences(ctx.getString(R.string.app_name), Context.MODE_PRIVATE)
            vibrateEnabled = preferences.getBoolean("vibrate", true)
        }
    }

    /**
     * Inflates the menu with a profile spinner in the action bar. Choosing a profile clears both
     * layers and the list, then builds the defaults or loads the saved rows, and brings every
     * button to the current edit mode.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.controller, menu)
        val spinner = menu.findItem(R.id.nav_spinner).setActionView(R.layout.layout_bar_spinner)
                .actionView.findViewById<View>(R.id.spinner) as Spinner
        profileSpinner = spinner
        context?.let { ctx ->
            val adapter = ArrayAdapter(ctx, R.layout.layout_spn_item, resources.getStringArray(R.array.profiles))
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = adapter
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    profile = pos
                    requireView().findViewById<FrameLayout>(layer1).removeAllViews()
                    requireView().findViewById<FrameLayout>(layer2).removeAllViews()
                    buttons.clear()

                    // An unset key reads as -1, so the first visit to a profile builds its
                    // defaults.
                    if (preferences.getInt("profile$pos", -1) == -1)
                        addDefaultButtons()
                    else loadButtons()
                    // The new buttons are brought into line with the current edit mode.
                    buttons.forEach { it.updateState(editMode) }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Turns on the options menu, builds the popups, sends the init command and inflates the
     * layout; the popups use their own views and reach the fragment view only from later click
     * handlers.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        setupPopups()

        sendInit()

        return inflater.inflate(R.layout.fragment_controller, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
