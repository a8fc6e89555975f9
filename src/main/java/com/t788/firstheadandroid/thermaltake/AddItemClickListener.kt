/*
 * Click handler that adds an item to the page, passing 3 for index 0 and 4 otherwise, unless the
 * page already holds 25 items, in which case it shows a toast.
 */
package com.t788.firstheadandroid.thermaltake

import android.content.Context
import android.view.View
import com.t788.firstheadandroid.R
import framework.app.android.common.util.CommonUtils

internal class AddItemClickListener(private val context: Context, private val index: Int, private val controllerPage: ControllerPage) :
	View.OnClickListener {
	override fun onClick(view: View) {
		if (ControllerPage.getItems(controllerPage).size < 25) {
			ControllerPage.addItem(controllerPage, index, if (index == 0) 3 else 4)
		} else {
			CommonUtils.showToast(context, R.string.str_c11)
		}
	}
}
