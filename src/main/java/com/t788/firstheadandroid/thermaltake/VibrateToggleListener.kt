/*
 * Click handler that flips the page's vibrate setting. When it turns on, it shows str_c1 and
 * vibrates once; when it turns off, it shows str_c2. It then saves the new value under "vibrate"
 * in the page's preferences.
 */
package com.t788.firstheadandroid.thermaltake

import android.content.Context
import android.view.View
import android.widget.TextView
import com.t788.firstheadandroid.R

internal class VibrateToggleListener(private val context: Context, private val textView: TextView, private val controllerPage: ControllerPage) :
	View.OnClickListener {
	override fun onClick(view: View) {
		ControllerPage.setVibrateEnabled(controllerPage, !ControllerPage.isVibrateEnabled(controllerPage))
		if (ControllerPage.isVibrateEnabled(controllerPage)) {
			textView.text = context.getString(R.string.str_c1)
			ControllerPage.vibrate(controllerPage)
		} else {
			textView.text = context.getString(R.string.str_c2)
		}
		// apply() saves the value without blocking the click.
		ControllerPage.getPreferences(controllerPage).edit().putBoolean("vibrate", ControllerPage.isVibrateEnabled(controllerPage)).apply()
	}
}
