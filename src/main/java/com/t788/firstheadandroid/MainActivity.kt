/*
 * Connects over a socket to the address given in the launch intent, shows a progress dialog while
 * the connection changes and an error dialog that ends the activity on disconnect, and swaps
 * fragments into the content area as drawer entries are picked. Incoming messages drive the flow:
 * a message that is not Base64 sets the current device kind from the factory and starts the
 * session; a Base64 JSON reply with a pattern count stops the session and shows the light page or
 * an empty page; a macro name goes to the macro fragment. Views are looked up once and kept in a
 * cache, and analytics events record page views and mode choices.
 */
package com.t788.firstheadandroid

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.facebook.common.util.UriUtil
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.t788.firstheadandroid.d.Command
import com.t788.firstheadandroid.d.SocketClient
import com.t788.firstheadandroid.d.SocketListener
import com.t788.firstheadandroid.thermaltake.ControllerPage
import com.t788.firstheadandroid.thermaltake.EffectKind
import com.t788.firstheadandroid.thermaltake.EffectKindFactory
import com.t788.firstheadandroid.thermaltake.EffectRepository
import com.t788.firstheadandroid.thermaltake.KeyboardFragment
import com.t788.firstheadandroid.thermaltake.LightEffectFragment
import com.t788.firstheadandroid.thermaltake.MacroFragment
import com.t788.firstheadandroid.thermaltake.NoneFragment
import com.t788.firstheadandroid.thermaltake.VoiceSearchFragment

import framework.app.android.common.util.CommonUtils
import framework.app.android.common.util.EncodingType
import lib.common.app.ui.dialog.DialogHelper

import org.json.JSONException
import org.json.JSONObject

/**
 * Serves as listener for socket events, drawer item choices and fragment interactions, so each
 * override below is called from one of those three sources.
 */
class MainActivity : AppCompatActivity(), SocketListener, NavigationView.OnNavigationItemSelectedListener,
        BaseFragment.OnInteractionListener {
    /**
     * Both dialogs are built in setupDialogs, which onCreate runs before connecting, so the
     * connection callbacks find them initialized.
     */
    private lateinit var progressDialog: AlertDialog
    private lateinit var netErrorDialog: AlertDialog

    /**
     * Gets this activity as listener in onCreate and is shut down in onDestroy.
     */
    private val connection = SocketClient()

    private val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }

    private val effectKindFactory = EffectKindFactory()
    /**
     * Stays null until a message that is not Base64 arrives; while null, the voice entry does
     * nothing and a pattern-count reply shows the empty page.
     */
    var currentDevice: EffectKind? = null
        private set

    /**
     * Maps drawer item ids to toolbar titles; ids missing from it, such as logout, leave the title
     * unchanged.
     */
    private val navTitles = hashMapOf<Int, String>()

    /**
     * The file is named after the app name string.
     */
    private val localDataStore by lazy { getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE) }

    /**
     * Built on first access, with this activity passed in.
     */
    val effectRepository by lazy { EffectRepository(this) }
    /**
     * Starts at 5 and is replaced by the device's Pattern_count value; other classes can read it
     * but only this class writes it.
     */
    var patternCount = 5
        private set
    /**
     * Comes from the intent extra "ip"; when it is absent, no connection is attempted.
     */
    private var serverIp: String? = null

    /**
     * Sends the same name as both item id and item name, with content type "mode"; called for
     * interaction action 1.
     */
    private fun logSelectContent(itemName: String) {
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, itemName)
            putString(FirebaseAnalytics.Param.ITEM_NAME, itemName)
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, "mode")
        }
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
    }

    private fun logScreenView(screenName: String) {
        val params = Bundle().apply {
            // Analytics 17.4.0 predates the SCREEN_NAME, SCREEN_CLASS and SCREEN_VIEW constants:
            // these are their values.
            putString("screen_name", screenName)
            putString("screen_class", screenName)
        }
        firebaseAnalytics.logEvent("screen_view", params)
    }

    private fun setupDialogs() {
        val progressLayout = View.inflate(this, R.layout.layout_dlg_progress, null)
        // The progress dialog shows the custom progress layout as its body.
        progressDialog = DialogHelper.createCustomDialog(this, R.string.str_s6) { setView(progressLayout) }
        netErrorDialog = DialogHelper.createMessageDialog(this, R.string.str_t31, R.string.str_t30) {
            // Not cancelable, so the only way out is the button, which dismisses the dialog and
            // finishes the activity.
            setCancelable(false)
            setPositiveButton(R.string.str_s10, { di, _ ->
                di.dismiss()
                finish()
            })
        }
    }

    private fun setupNavigationDrawer() {
        val toggle =
            ActionBarDrawerToggle(
                this,
                findViewCached(ViewIds.drawerLayout) as DrawerLayout,
                findViewCached(ViewIds.toolbar) as Toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )
        (findViewCached(ViewIds.drawerLayout) as DrawerLayout).addDrawerListener(toggle)
        // Syncs the toolbar's drawer icon with whether the drawer is currently open.
        toggle.syncState()
        (findViewCached(ViewIds.navigation) as NavigationView).setNavigationItemSelectedListener(this)

        navTitles[R.id.nav_light] = getString(R.string.nav1)
        navTitles[R.id.nav_marco] = getString(R.string.nav2)
        navTitles[R.id.nav_controller] = getString(R.string.nav3)
        navTitles[R.id.nav_voice] = getString(R.string.nav4)
        navTitles[R.id.nav_keyboard] = getString(R.string.nav5)

        // Starts with the light page's title, since that page is what a pattern-count reply shows.
        supportActionBar?.title = getString(R.string.nav1)
    }

    private fun updateNavigationVisibility(kind: EffectKind) {
        // Runs the menu changes through runOnUiThread, so callers on any thread can use it.
        runOnUiThread {
            val nav = (findViewCached(ViewIds.navigation) as NavigationView)
            nav.menu.findItem(R.id.nav_voice).isVisible = true
            // The device's pattern count decides which pages it supports
            when (kind.count) {
                // Example: count 5 shows voice and macro; 15 shows all four entries; any other
                // count, say 10, shows voice only.
                5 -> {
                    nav.menu.findItem(R.id.nav_marco).isVisible = true
                    nav.menu.findItem(R.id.nav_controller).isVisible = false
                    nav.menu.findItem(R.id.nav_keyboard).isVisible = false
                }
                15 -> {
                    nav.menu.findItem(R.id.nav_marco).isVisible = true
                    nav.menu.findItem(R.id.nav_controller).isVisible = true
                    nav.menu.findItem(R.id.nav_keyboard).isVisible = true
                }
                else -> {
                    nav.menu.findItem(R.id.nav_marco).isVisible = false
                    nav.menu.findItem(R.id.nav_controller).isVisible = false
                    nav.menu.findItem(R.id.nav_keyboard).isVisible = false
                }
            }
        }
    }

    private val viewCache = hashMapOf<Int, View?>()

    /**
     * getOrPut treats a stored null as absent, so an id whose lookup returned null is looked up
     * again on each call.
     */
    fun findViewCached(id: Int): View? {
        return viewCache.getOrPut(id) { findViewById<View>(id) }
    }

    fun dispatchCommand(command: Command) {
        // Sends the command's encoded form unchanged through the socket.
        connection.sendCommand(command.encoded)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar?)

        setupDialogs()
        setupNavigationDrawer()

        (findViewCached(ViewIds.background) as SimpleDraweeView).setImageURI(Uri.Builder()
                .scheme(UriUtil.LOCAL_RESOURCE_SCHEME)
                .path(R.drawable.bg.toString())
                .build().toString())

        // Read before the listener is set and the connection opened below.
        serverIp=intent.getStringExtra("ip")
        Log.d("ccc","$serverIp")

        connection.setListener(this)

        // Port 5499 is fixed; with no address, the activity stays on its initial layout and no
        // socket callbacks fire.
        serverIp?.let { connection.connect(it, 5499) }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returns true without inflating anything, so the options menu has no items.
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        navTitles[item.itemId]?.let { supportActionBar?.title = it }
        when (item.itemId) {
            R.id.nav_light -> {
                // Does not swap fragments itself; starting the session again leads to a
                // pattern-count reply, and onMessage then shows the light page.
                connection.startSession()
            }
            R.id.nav_marco -> {
                // The tags given here ("macro", "voice") are what onMessage and
                // onRequestPermissionsResult later look fragments up by.
                supportFragmentManager.beginTransaction()
                        .replace(R.id.fragment, MacroFragment.newInstance(), "macro")
                        .commit()
                logScreenView("X1RGB_X1_Marco")
            }
            R.id.nav_controller -> {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.fragment, ControllerPage.create(), "controller")
                        .commit()
                logScreenView("X1RGB_X1_VisualController")
            }
            R.id.nav_voice -> {
                // With no device kind yet, nothing is replaced, but the title still changes and
                // the drawer still closes.
                currentDevice?.let {
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.fragment, VoiceSearchFragment.create(it), "voice")
                            .commit()
                    logScreenView("X1RGB_X1_VoiceControl")
                }
            }
            R.id.nav_keyboard -> {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.fragment, KeyboardFragment.FACTORY.newInstance(), "keyboard")
                        .commit()
                logScreenView("X1RGB_X1_VisualKeyboard")
            }
            R.id.nav_logout -> {
                finish()
            }
        }

        (findViewCached(ViewIds.drawerLayout) as DrawerLayout).closeDrawer(GravityCompat.START)
        // Returning true marks the tapped item as selected.
        return true
    }

    override fun onMessage(message: String) {
        Log.d("onStreamReceived", message)
        // Every "&" is stripped before the Base64 check and decoding.
        val finalMessage = message.replace("&", "")
        if (CommonUtils.isEncoded(finalMessage, EncodingType.BASE64)) {
            try {
                val data = JSONObject(CommonUtils.decode(finalMessage, EncodingType.BASE64)).getJSONObject("Data")
                if (!data.isNull("Pattern_count")) {
                    // Pattern count ends the session's repeated requests.
                    connection.stopSession()

                    // The reply's "Data" object must hold an integer here, or the JSONException
                    // handler below swallows it after the session was already stopped.
                    patternCount = data.getInt("Pattern_count")
                    // The light fragment's tag is the device kind's string form, not a fixed name.
                    currentDevice?.let {
                        supportFragmentManager.beginTransaction()
                                .replace(R.id.fragment, LightEffectFragment.factory.create(), it.toString())
                                .commit()
                        updateNavigationVisibility(it)
                        logScreenView("X1RGB_X1_Light")
                    } ?: run {
                        supportFragmentManager.beginTransaction()
                                .replace(R.id.fragment, (NoneFragment.Companion as NoneFragment.Companion).newInstance(), "none")
                                .commit()
                        // Hides every page entry except light and logout, since there is no device
                        // kind to drive them.
                        runOnUiThread {
                            (findViewCached(ViewIds.navigation) as NavigationView).let {
                                it.menu.findItem(R.id.nav_marco).isVisible = false
                                it.menu.findItem(R.id.nav_controller).isVisible = false
                                it.menu.findItem(R.id.nav_keyboard).isVisible = false
                                it.menu.findItem(R.id.nav_voice).isVisible = false
                            }
                        }
                    }
                } else if (!data.isNull("Macro_name")) {
                    (supportFragmentManager.findFragmentByTag("macro") as? BaseFragment)?.let {
                        val macroName = data.getString("Macro_name")
                        // Action code 2 is what the fragment's onData receives for a macro name.
                        it.onData(2, macroName)
                    }
                }
            } catch (e: JSONException) {
                // Malformed JSON, including a missing "Data" object, is logged and otherwise
                // ignored.
                Log.d("ccc", e.toString())
            }
        } else {
            // A message that is not Base64 is taken as the device's first contact: it fixes the
            // device kind and starts the session that asks for the pattern count.
            currentDevice = effectKindFactory.getEffectKind(0)
            connection.startSession()
        }
    }

    override fun onDisconnected() {
        // Dismisses the progress dialog first so only the error dialog remains; its button
        // finishes the activity.
        DialogHelper.dismissDialog(this, progressDialog)
        DialogHelper.showDialog(this, netErrorDialog)

        // The session stops on disconnect as well as on receiving a pattern count.
        connection.stopSession()
    }

    override fun onConnectionChanged(inProgress: Boolean) {
        if (inProgress) {
            // True while a connection attempt is under way, false once it settles.
            DialogHelper.showDialog(this, progressDialog)
        } else {
            DialogHelper.dismissDialog(this, progressDialog)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Closes the socket when the activity is destroyed.
        connection.shutdown()
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and only leaves the activity when the drawer is shut.
        if ((findViewCached(ViewIds.drawerLayout) as DrawerLayout).isDrawerOpen(GravityCompat.START)) {
            (findViewCached(ViewIds.drawerLayout) as DrawerLayout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only request code 1008 is forwarded, and only to a fragment tagged "voice"; results
            // for other codes go just to the superclass.
            1008 -> {
                (supportFragmentManager.findFragmentByTag("voice") as? BaseFragment)?.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun onInteraction(action: Int, vararg params: Any?) {
        when (action) {
            1 -> {
                // params must hold at least one element, whose string form is logged as the chosen
                // mode.
                logSelectContent(params[0].toString())
            }
        }
    }
}
