/*
 * Base fragment that insists its host implements OnInteractionListener, stores that host in
 * listener, and sends commands through the host cast to MainActivity; subclasses may override
 * onData and clearViewCache.
 */
package com.t788.firstheadandroid

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.t788.firstheadandroid.d.Command

abstract class BaseFragment: Fragment() {
	private var viewCache: HashMap<Int, View>? = null
	protected lateinit var listener: OnInteractionListener

	interface OnInteractionListener {
		fun onInteraction(action: Int, vararg params: Any?)
	}

	open fun clearViewCache() {
		viewCache?.clear()
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// A host without the interface throws at once, so listener is set whenever onAttach
		// returns normally.
		if (context is OnInteractionListener) {
			listener = context
		} else {
			throw RuntimeException("This context must implements OnInteractionListener")
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
		clearViewCache()
	}

	open fun dispatchCommand(command: Command) {
		(activity as MainActivity).dispatchCommand(command)
	}

	open fun onData(type: Int, data: String) {

	}
}
