/*
 * Keeps four macro slots in lists that are rebuilt from the preferences each time the view is
 * created, and sends a tap on a slot icon either to a run command or to the add dialog. The add
 * dialog asks the device for a name. The reply reaches onData, which writes it into nameView while
 * the dialog is open. Confirming copies the title, name and chosen type into the slot, rebinds its
 * holder and saves it. preferences is set in onCreate and must be set before onViewCreated loads
 * any slot.
 */
package com.t788.firstheadandroid.thermaltake

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.facebook.drawee.view.SimpleDraweeView
import com.t788.firstheadandroid.BaseFragment
import com.t788.firstheadandroid.R
import com.t788.firstheadandroid.d.Command
import lib.common.app.ui.dialog.DialogHelper
import org.json.JSONException
import org.json.JSONObject

/**
 * Four macro slots. An empty slot opens a dialog that takes an icon type, a title and the name
 * the device gives; a filled slot runs its macro on the PC, and a long press empties it. Slots
 * are kept in the preferences as Macro JSON.
 */
@SuppressLint("ClickableViewAccessibility")
class MacroFragment : BaseFragment() {
    companion object {
        // Asks the device for the name of the macro it records; it answers with "Macro_name"
        const val MACRO_NAME_REQUEST = 50
        // Runs the macro named by "macro_name"
        const val MACRO_RUN = 51

        fun newInstance(): MacroFragment {
            return MacroFragment()
        }
    }

    /**
     * View ids for each slot, read by slot index 0 to 3; typeIcons holds the nine type choices in
     * the dialog, read by type position.
     */
    private val slotIcons = intArrayOf(R.id.marcoIcon1, R.id.marcoIcon2, R.id.marcoIcon3, R.id.marcoIcon4)
    private val slotTitles = intArrayOf(R.id.title1, R.id.title2, R.id.title3, R.id.title4)
    private val slotNames = intArrayOf(R.id.name1, R.id.name2, R.id.name3, R.id.name4)
    private val typeIcons = intArrayOf(R.id.typeIcon1, R.id.typeIcon2, R.id.typeIcon3, R.id.typeIcon4,
            R.id.typeIcon5, R.id.typeIcon6, R.id.typeIcon7, R.id.typeIcon8, R.id.typeIcon9)

    /**
     * Filled in step by onViewCreated so that list position equals slot index, which every
     * listener and save rely on.
     */
    private val macros = ArrayList<Macro>()
    private val holders = ArrayList<MacroViewHolder>()
    private lateinit var preferences: SharedPreferences
    private var dialog: AlertDialog? = null
    /**
     * Non-null only while the add dialog is open, so a name that arrives after the dialog is
     * dismissed is dropped.
     */
    private var nameView: TextView? = null

    /**
     * A name is set only when one is given, so the name request carries none and the run command
     * carries the slot's name.
     */
    private fun sendMacroCommand(command: Int, name: String? = null) {
        dispatchCommand(Command.CommandBuilder().apply {
            setCommand(command)
            name?.let { setMacroName(it) }
        }.build())
    }

    private fun save(index: Int) {
        preferences.edit().putString("macro$index", macros[index].toString()).apply()
    }

    /**
     * A missing key, text that is not JSON, or a missing title, name or type field gives an empty
     * slot with type -1, which every type >= 0 check treats as empty.
     */
    private fun load(index: Int): Macro {
        val json = preferences.getString("macro$index", null) ?: return Macro("", "", -1)
        return try {
            JSONObject(json).let { Macro(it.getString("title"), it.getString("name"), it.getInt("type")) }
        } catch (e: JSONException) {
            Macro("", "", -1)
        }
    }

    private fun showAddDialog(index: Int) {
        // A detached fragment has no context, so no dialog opens and no request is sent.
        val ctx = context ?: return
        val view = View.inflate(ctx, R.layout.layout_dlg_macro, null)
        val titleEdit = view.findViewById<EditText>(R.id.macroTitle)
        val icons = typeIcons.map { view.findViewById<SimpleDraweeView>(it) }
        // Type 0 stays chosen if no icon is touched.
        var type = 0
        // The chosen type shows its touched icon, the others their resting one
        val showTypes = {
            MacroIcons.getMacroIndices().forEach {
                val icon = MacroIcons.getDialogMacroIcons()[it]
                icons[it].setImageURI(if (it == type) icon.pressed else icon.release)
            }
        }
        // The choice is made on ACTION_DOWN, and returning true consumes every touch on a type
        // icon.
        MacroIcons.getMacroIndices().forEach { position ->
            icons[position].setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    type = position
                    showTypes()
                }
                true
            }
        }
        showTypes()
        // Set before the request is sent so the device's reply has a view to land in.
        nameView = view.findViewById(R.id.macroName)
        dialog = DialogHelper.createCustomDialog(ctx, R.string.str_m1) {
            setView(view)
            setPositiveButton(R.string.str_s10) { _, _ ->
                val title = titleEdit.text.toString()
                val name = nameView?.text?.toString() ?: ""
                // Without a title or a name from the device nothing is stored
                if (title.isNotEmpty() && name.isNotEmpty()) {
                    macros[index].setTitle(title)
                    macros[index].setName(name)
                    macros[index].setType(type)
                    holders[index].bind()
                    save(index)
                }
            }
            setNegativeButton(R.string.str_s11, null)
            // Clearing nameView on every dismissal stops later replies from writing into a view
            // that is no longer shown.
            setOnDismissListener { nameView = null }
        }.also { it.show() }
        // Sent after the dialog is shown; the answer comes back through onData with type 2.
        sendMacroCommand(MACRO_NAME_REQUEST)
    }

    /**
     * Only type 2 is taken as the macro name; with no activity or no open dialog the value is
     * dropped.
     */
    override fun onData(type: Int, data: String) {
        // Arrives on the socket thread
        if (type == 2) activity?.runOnUiThread { nameView?.text = data }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A single private preferences file, named after the app_name string, holds all four slots
        // under keys such as "macro2".
        preferences = requireContext().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_macro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recreated view must not append to the lists of the previous view, or slot indices
        // would point at old holders.
        macros.clear()
        holders.clear()
        // getDialogIndices must yield 0 to 3 in order, since the lists are appended to here and
        // later read by index.
        MacroIcons.getDialogIndices().forEach { index ->
            val macro = load(index)
            val holder = MacroViewHolder(macro, view.findViewById(slotTitles[index]), view.findViewById(slotNames[index]),
                    view.findViewById(slotIcons[index]))
            macros.add(macro)
            holders.add(holder)
            if (macro.type >= 0) holder.bind() else holder.clear()

            // Only filled slots swap images on touch; returning false lets the click and
            // long-click listeners still fire.
            holder.icon.setOnTouchListener { _, event ->
                if (macros[index].type >= 0) {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> holder.showPrimaryImage()
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> holder.showSecondaryImage()
                    }
                }
                false
            }
            holder.icon.setOnClickListener {
                if (macros[index].type >= 0) sendMacroCommand(MACRO_RUN, macros[index].name) else showAddDialog(index)
            }
            // Returning true consumes the long press, so no click follows it to run the macro or
            // open the dialog.
            holder.icon.setOnLongClickListener {
                if (macros[index].type >= 0) {
                    holder.clear()
                    save(index)
                }
                true
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dismisses an open add dialog so it does not outlive the view it edits.
        dialog?.dismiss()
    }
}
