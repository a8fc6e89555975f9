package com.t788.firstheadandroid.thermaltake

import android.content.Context
import android.view.View
import com.t788.firstheadandroid.R
import framework.app.android.common.util.CommonUtils

internal class AddPresetClickListener(private val context: Context, private val index: Int, private val controllerPage: ControllerPage) :
	View.OnClickListener {
	override fun onClick(view: View) {
		// Same 25-item cap; index must be a valid position in getButtonLabels(), or the lookup throws.
		if (ControllerPage.getItems(controllerPage).size < 25) {
			ControllerPage.addPresetItem(controllerPage, index, ControllerIcons.getButtonLabels()[index])
		} else {
			CommonUtils.showToast(context, R.string.str_c11)
		}
	}
}
