/*
 * Shows a full-screen guide page whose back button closes the activity and whose background is
 * loaded from a bundled drawable through a res URI. Views are found by id once and then kept in a
 * lazily created map, so later lookups of the same id skip findViewById.
 */
package com.t788.firstheadandroid

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.facebook.drawee.view.SimpleDraweeView
import java.util.HashMap

class GuideActivity : AppCompatActivity() {
    private var viewCache: HashMap<Int, View>? = null

    fun getView(id: Int): View? {
        if (viewCache == null) viewCache = HashMap<Int, View>()
        val cache = viewCache!!
        return cache[id] ?: findViewById<View>(id).also { cache[id] = it }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        supportActionBar?.run {
            hide()
        }
        // back
        (getView(ViewIds.backButton) as Button)
            .setOnClickListener{
                finish()
            }
        // bg
        (getView(ViewIds.guideBackground) as SimpleDraweeView)
            .setImageURI(Uri.Builder()
                .scheme("res")
                .path(R.drawable.bg.toString())
                .build().toString())
    }
}
