package lib.common.app.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * Builds the app's dialogs and shows or dismisses them. Callers run on socket and pool threads,
 * so showing and dismissing are posted to the UI thread.
 */
object DialogHelper {
    fun createAlertDialog(context: Context, title: Int, message: Int): AlertDialog =
            createMessageDialog(context, title, message) {}

    fun createCustomDialog(context: Context, title: Int, block: AlertDialog.Builder.() -> Unit): AlertDialog =
            AlertDialog.Builder(context).setTitle(title).apply(block).create()

    fun createMessageDialog(context: Context, title: Int, message: Int, block: AlertDialog.Builder.() -> Unit): AlertDialog =
            createCustomDialog(context, title) {
                setMessage(message)
                block()
            }

    fun showDialog(activity: Activity, dialog: Dialog) {
        activity.runOnUiThread {
            if (!activity.isFinishing && !dialog.isShowing) dialog.show()
        }
    }

    fun dismissDialog(activity: Activity, dialog: Dialog) {
        activity.runOnUiThread {
            if (dialog.isShowing) dialog.dismiss()
        }
    }
}
