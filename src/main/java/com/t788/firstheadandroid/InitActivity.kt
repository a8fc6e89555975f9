/*
 * Shows a splash logo for about a second, then opens ScanActivity and finishes itself. Meanwhile
 * it stores two pixel sizes in private shared preferences named after the app label: a height
 * scaled from the logo's laid-out height minus the action bar height, and the system navigation
 * bar height on each resume.
 */
package com.t788.firstheadandroid

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.facebook.drawee.view.SimpleDraweeView
import java.util.HashMap
import kotlin.math.roundToInt

class InitActivity : AppCompatActivity() {
    private val prefs by lazy { getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE) }

    private var viewCache: HashMap<Int, View>? = null

    fun getView(id: Int): View? {
        if (viewCache == null) viewCache = HashMap<Int, View>()
        val cache = viewCache!!
        return cache[id] ?: findViewById<View>(id).also { cache[id] = it }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_init)
        supportActionBar?.run {
            hide()
        }
        // logo
        Uri.Builder()
            .scheme("res")
            .path(R.drawable.logo.toString())
            .build().let { uri ->
                (getView(ViewIds.logo) as SimpleDraweeView)
                    .setImageURI(uri.toString())
            }
        // Once laid out, store a height derived from the logo minus the action bar
        (getView(ViewIds.logo) as SimpleDraweeView).post {
            val tv = TypedValue()
            // If the theme does not resolve actionBarSize, no opv_height is written.
            if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                // Example: a 1200 px logo and a 168 px action bar give (1200 - 168) / 11 * 4.5 =
                // 422.18, stored as 422.
                val actionBarHeight =
                    TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
                // height
                prefs.edit()
                    .putInt(
                        "opv_height",
                        (((getView(ViewIds.logo) as SimpleDraweeView).height - actionBarHeight).toFloat() / 11.0f * 4.5f).roundToInt()
                    )
                    .apply()
            }
        }
        // delay
        Handler().postDelayed(
            {
                // Runs about 1000 ms after onCreate; finish keeps the splash off the back stack.
                startActivity(Intent(this@InitActivity, ScanActivity::class.java))
                finish()
            },
            1000
        )
    }

    override fun onResume() {
        super.onResume()
        // getIdentifier returns 0 when the platform defines no such dimen, so "nav" is only
        // written when it exists.
        val nbIdentifier = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (nbIdentifier > 0) {
            prefs.edit().putInt("nav", resources.getDimensionPixelSize(nbIdentifier)).apply()
        }
    }
}
