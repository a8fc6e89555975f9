/*
 * Click handler that adds an item named after the button label at index, passing 0 below index 16
 * and 2 otherwise; like the other add listeners it stops at 25 items.
 */
package com.t788.firstheadandroid.thermaltake

import android.content.Context
import android.view.View
import com.t788.firstheadandroid.R
import framework.app.android.common.util.CommonUtils

internal class AddNamedClickListener(private val context: Context, private val index: Int, private val controllerPage: ControllerPage) :
	View.OnClickListener {
	override fun onClick(view: View) {
		if (ControllerPage.getItems(controllerPage).size < 25) {
			val names = ControllerIcons.getButtonLabels()
			ControllerPage.addNamedItem(controllerPage, index, names[index], if (index < 16) 0 else 2)
		} else {
			CommonUtils.showToast(context, R.string.str_c11)
		}
	}
}
