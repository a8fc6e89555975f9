/*
 * Lists devices found by a scan of the local Wi-Fi subnet and connects to one, picked either from
 * the list or from a typed address. A Wi-Fi network callback sets networkAvailable, shows or hides
 * the error dialog and starts rescan, whose NetworkScanner callbacks put parsed hosts into the
 * devices list that DeviceAdapter displays. Every connect path fetches the host's banner on a
 * worker thread. Back on the UI thread it then opens MainActivity with the ip, asks for a password
 * first, or rescans. initDialogs has to run before registerNetworkCallback and before any scan,
 * because those callbacks show and dismiss the lateinit dialogs.
 */
package com.t788.firstheadandroid

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.textfield.TextInputLayout

import framework.app.android.common.util.CommonUtils
import lib.common.app.ui.dialog.DialogHelper

class ScanActivity : AppCompatActivity() {
    private lateinit var scanner: NetworkScanner
    private val connectivityManager by lazy { getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager }
    /**
     * The adapter shares this list by reference, and it is added to and cleared only inside
     * runOnUiThread blocks, so that changes and notifyDataSetChanged happen on the UI thread.
     */
    private val devices = ArrayList<ScannedDevice>()
    private val adapter = DeviceAdapter(devices)
    /**
     * onScanStarted sets this and onScanFinished clears it, and rescan ignores requests while it
     * is true, so only one scan runs at a time.
     */
    private var scanning = false
    /**
     * Written only by the network callback; it starts false, so a rescan before the first
     * onAvailable only shows the error dialog and empties the list.
     */
    private var networkAvailable = false
    private lateinit var netErrorDialog: AlertDialog
    private lateinit var progressDialog: AlertDialog
    private lateinit var passwordDialog: AlertDialog
    private lateinit var networkCallback: ConnectivityManager.NetworkCallback
    /**
     * The preferences file is named after the app_name string; here it holds only "saved_ip".
     */
    private val prefs by lazy { getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE) }

    // 处理密码弹窗
    private lateinit var passwordLayout: TextInputLayout
    private lateinit var passwordEdit: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        supportActionBar?.hide()

        // Dialogs must exist first, because registerNetworkCallback shows netErrorDialog at once
        // and its callbacks may fire right away.
        initDialogs()
        registerNetworkCallback()

        findViewById<RecyclerView>(R.id.recycler).apply {
            setHasFixedSize(false)
            layoutManager = LinearLayoutManager(this@ScanActivity)
            adapter = this@ScanActivity.adapter
        }

        scanner = object : NetworkScanner() {
            override fun onHostFound(ip: String, data: String) {
                runOnUiThread {
                    // The banner is split on '!' after every '&' is stripped: "a!1.2!Desk!1234&"
                    // becomes version "1.2", name "Desk", password "1234"; with only three fields
                    // the password is "".
                    val spl = data.replace("&", "").split("!")
                    val version = spl[1]
                    val name = spl[2]
                    val pwd = if (spl.size > 3 && spl[3] != "&") spl[3] else ""
                    devices.add(ScannedDevice(ip, name, pwd, version))
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onScanFinished() {
                scanning = false

                DialogHelper.dismissDialog(this@ScanActivity, progressDialog)
            }

            override fun onScanStarted() {
                scanning = true
                DialogHelper.showDialog(this@ScanActivity, progressDialog)
            }
        }

        findViewById<Button>(R.id.rescan).setOnClickListener { rescan() }

        // Fills in the last address that gave a non-empty banner.
        findViewById<EditText>(R.id.address).setText(prefs.getString("saved_ip", ""))

        findViewById<Button>(R.id.connect).setOnClickListener {
            val ip = findViewById<EditText>(R.id.address).text.toString()
            Thread {
                // An empty result counts as no answer: a toast is shown and the address is not
                // saved.
                val data = scanner.fetchBanner(ip, 5499)
                runOnUiThread {
                    if (data == "") {
                        CommonUtils.showToast(this@ScanActivity, R.string.str_s14)
                        return@runOnUiThread
                    }
                    prefs.edit().putString("saved_ip", ip).apply()

                    val spl = data.replace("&", "").split("!")
                    val version = spl[1]
                    val name = spl[2]
                    val pwd = if (spl.size > 3 && spl[3] != "&") spl[3] else ""
                    // connectDevice fetches the banner again and decides whether a password is
                    // needed.
                    connectDevice(ScannedDevice(ip, name, pwd, version))
                }
            }.start()
        }

        // A "res" scheme URI with the drawable id as its path is the form Fresco's
        // SimpleDraweeView uses to load a local resource.
        findViewById<SimpleDraweeView>(R.id.background).setImageURI(Uri.Builder().scheme("res").path(R.drawable.bg.toString()).build().toString())

        findViewById<Button>(R.id.guideButton).setOnClickListener { startActivity(Intent(this, GuideActivity::class.java)) }
    }

    private fun initDialogs() {
        netErrorDialog = DialogHelper.createAlertDialog(this, R.string.str_t31, R.string.str_s13)

        val progressLayout = View.inflate(this, R.layout.layout_dlg_progress, null)
        // Not cancelable, and shown for the length of a scan by onScanStarted and onScanFinished.
        progressDialog = DialogHelper.createCustomDialog(this, R.string.str_s6, {
            setView(progressLayout)
            setCancelable(false)
        })

        DialogHelper.createMessageDialog(this, R.string.str_s16, R.string.str_s17, {
            setCancelable(false)
            setPositiveButton(R.string.str_s10) { _, _ ->
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                } catch (e: android.content.ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                }
            }
            setNegativeButton(R.string.str_s11, DismissListener)
        })


        val passwordLayout = View.inflate(this, R.layout.layout_dlg_password, null)
        passwordEdit = passwordLayout.findViewById(R.id.et_password)
        passwordEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (p0 == null)
                    return

                // the password has exactly 4 characters
                passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = p0.length == 4
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })
        val deviceName = passwordLayout.findViewById<TextView>(R.id.deviceName)
        this.passwordLayout = passwordLayout.findViewById(R.id.til_hint)
        // A null positive listener keeps the builder from wiring its auto-dismiss, and
        // showPasswordDialog sets the real listener on the button so a wrong password leaves the
        // dialog open.
        passwordDialog = AlertDialog.Builder(this).apply {
            setView(passwordLayout)
            setCancelable(false)
            // will manually set listener later.
            setPositiveButton(R.string.str_s10, null)
            setNegativeButton(R.string.str_s11, CancelListener)
        }.create()

        DialogHelper.createCustomDialog(this, R.string.str_s15) {
            setCancelable(false)
            setPositiveButton(R.string.str_s10, NoopClickListener)
        }
    }

    private fun registerNetworkCallback() {
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            // rescan posts itself to the UI thread, so it can be called from this callback thread.
            override fun onAvailable(network: Network) {
                networkAvailable = true

                DialogHelper.dismissDialog(this@ScanActivity, netErrorDialog)

                rescan()
            }

            override fun onLost(network: Network) {
                networkAvailable = false

                DialogHelper.showDialog(this@ScanActivity, netErrorDialog)
            }
        }

        // Shown up front and dismissed by the first onAvailable, which arrives soon after
        // registration when Wi-Fi is already up.
        DialogHelper.showDialog(this, netErrorDialog)
        // Only the Wi-Fi transport is requested, so a mobile data connection alone leaves
        // networkAvailable false.
        val networkRequest = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate; unregistering stops callbacks from reaching a
        // destroyed activity.
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    /**
     * Both branches clear the list, so hosts from an earlier scan are never left on screen.
     */
    private fun rescan() {
        runOnUiThread {
            if (isFinishing || isDestroyed || scanning)
                return@runOnUiThread

            if (networkAvailable) {
                devices.clear()
                adapter.notifyDataSetChanged()
                scanner.scanSubnet(5499)
            } else {
                DialogHelper.showDialog(this@ScanActivity, netErrorDialog)

                devices.clear()
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun connectDevice(device: ScannedDevice) {
        Thread {
            // Fetches a fresh banner, so the password check uses the device's current state rather
            // than what the scan saw.
            val data = scanner.fetchBanner(device.ip, 5499)
            Log.d("confirm scan ip", device.ip)
            runOnUiThread {
                if (data != "") {
                    val spl = data.replace("&", "").split("!")
                    val pwd = if (spl.size > 3 && spl[3] != "&") spl[3] else ""
                    // A non-empty password opens the dialog, an empty one launches directly, and
                    // no reply falls through to rescan.
                    if (pwd != "" && pwd != "&") {
                        // require password, show password dialog.
                        showPasswordDialog(device)
                        return@runOnUiThread
                    } else if (pwd == "") {
                        launchMain(device.ip)
                        return@runOnUiThread
                    }
                }
                rescan()
            }
        }.start()
    }

    /**
     * Dismissing here closes the password dialog when launch came from it.
     */
    private fun launchMain(ip: String) {
        DialogHelper.dismissDialog(this, passwordDialog)

        startActivity(Intent(this, MainActivity::class.java).apply {
            putExtra("ip", ip)
        })
    }

    private fun showPasswordDialog(device: ScannedDevice) {
        // Shows the password dialog for this device and wires its OK button.
        runOnUiThread {
            if (isDestroyed || isFinishing)
                return@runOnUiThread

            passwordDialog.apply {
                // show() must come before getButton, since the dialog's buttons only exist once it
                // has been shown.
                show()

                passwordEdit.setText("")
                // Starts disabled after clearing the field; the TextWatcher enables it once four
                // characters are typed.
                getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                // Setting the listener on each show replaces the previous one, so it always
                // targets the latest device.
                getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { view ->
                    Thread {
                        // Each OK press fetches the banner again, so a password changed on the
                        // device takes effect immediately.
                        val data = scanner.fetchBanner(device.ip, 5499)
                        runOnUiThread {
                            if (data == "") {
                                rescan()
                                return@runOnUiThread
                            }
                            val spl = data.replace("&", "").split("!")
                            val password = if (spl.size > 3 && spl[3] != "&") spl[3] else ""
                            // A mismatch sets the error and keeps the dialog open; a match, or a
                            // device that no longer reports a password, launches MainActivity.
                            if (passwordEdit.text.toString() != password && password != "")
                                passwordLayout.error = getString(R.string.str_s12)
                            else
                                launchMain(device.ip)
                        }
                    }.start()
                }
            }
        }
    }

    /**
     * Shows name and ip for each entry of the shared list; tapping a row connects to that device.
     */
    inner class DeviceAdapter(private val devices: ArrayList<ScannedDevice>) : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            return DeviceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_rv_item, parent, false)).apply {
                this.nameView = itemView.findViewById(R.id.name)
                this.ipView = itemView.findViewById(R.id.ip)
            }
        }

        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            // When the list is empty the holder is left unbound and a full refresh is requested
            // instead.
            if (devices.size > 0) {
                try {
                    holder.ipView.text = devices[position].ip
                    holder.nameView.text = devices[position].name
                    holder.itemView.setOnClickListener {
                        // Uses the position captured at bind time, so it reads the list as it
                        // stands when the row is tapped.
                        connectDevice(devices[position])
                    }
                    return
                } catch (e: ArrayIndexOutOfBoundsException) {
                }
            }
            adapter.notifyDataSetChanged()
        }

        override fun getItemCount(): Int = devices.size

        inner class DeviceViewHolder(item: View) : RecyclerView.ViewHolder(item) {
            lateinit var nameView: TextView
            lateinit var ipView: TextView
        }
    }

    /**
     * Closes the dialog; used for the password dialog's negative button.
     */
    private object CancelListener : DialogInterface.OnClickListener {
        override fun onClick(p0: DialogInterface, p1: Int) {
            p0.dismiss()
        }
    }

    /**
     * Closes the dialog; used for the negative button of the store dialog.
     */
    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Does nothing itself; a builder-set button listener still lets AlertDialog dismiss after it
     * runs.
     */
    private object NoopClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
        }
    }

    // item that shows in scanning
    data class ScannedDevice(val ip: String, val name: String, val password: String, val version: String)
}
