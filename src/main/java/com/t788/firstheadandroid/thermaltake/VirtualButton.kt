/*
 * Binds a CustomUiParam to the image, label and delete views that show it, and switches their look
 * between edit and normal mode. updateState does nothing once exist is false. In edit mode it
 * picks an image by shape and shows the labels and delete view. Otherwise it loads the icon chosen
 * by data.icon as a res: URI and hides them. Equality uses only button, the label contents and
 * data.
 */
package com.t788.firstheadandroid.thermaltake

import android.net.Uri
import android.view.View
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView

class VirtualButton(
        val button: SimpleDraweeView,
        val text: Array<TextView>,
        val delete: SimpleDraweeView,
        val data: CustomUiParam,
        var exist: Boolean = true
) {
    fun updateState(editMode: Boolean) {
        if (exist) {
            if (editMode) {
                // Shapes 3 and 4 share one image. Any other shape leaves the previous image in
                // place, but the delete and label views are still shown.
                when (data.shape) {
                    0 -> button.setImageURI(ControllerIcons.getLeftIconUri())
                    1 -> button.setImageURI(ControllerIcons.getBackgroundUri())
                    2 -> button.setImageURI(ControllerIcons.getRightIconUri())
                    3 -> button.setImageURI(ControllerIcons.getBackgroundAltUri())
                    4 -> button.setImageURI(ControllerIcons.getBackgroundAltUri())
                }
                delete.visibility = View.VISIBLE
                text.forEach { it.visibility = View.VISIBLE }
            } else {
                // data.icon indexes the getButtonIcons() result, so it must be within its range,
                // and that element's string form becomes the URI path.
                button.setImageURI(
                        Uri.Builder()
                                .scheme("res")
                                .path("${ControllerIcons.getButtonIcons()[data.icon]}")
                                .build()
                                .toString()
                )
                delete.visibility = View.GONE
                text.indices.forEach { text[it].visibility = View.GONE }
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as VirtualButton

        if (button != other.button) return false
        if (!text.contentEquals(other.text)) return false
        if (data != other.data) return false

        return true
    }

    /**
     * Uses the same three fields as equals, leaving out delete and exist. Because data has mutable
     * fields, editing data changes this hash.
     */
    override fun hashCode(): Int {
        var result = button.hashCode()
        result = 31 * result + text.contentHashCode()
        result = 31 * result + data.hashCode()
        return result
    }

    override fun toString(): String =
            "VirtualButton(button=$button, text=${text.contentToString()}, delete=$delete, data=$data, exist=$exist)"
}
