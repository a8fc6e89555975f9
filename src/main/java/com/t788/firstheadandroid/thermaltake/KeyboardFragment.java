/*
 * Shows a keyboard screen. Creating the view sends a command through dispatchCommand and inflates
 * the layout, then onViewCreated sets up the editor field and, after a short delay, attaches a
 * KeyboardInputHandler to the custom keyboard view and that editor. Views are found through a
 * per-fragment cache keyed by id, which onDestroyView empties so a recreated hierarchy is not
 * served old views.
 */
package com.t788.firstheadandroid.thermaltake;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.t788.firstheadandroid.BaseFragment;
import com.t788.firstheadandroid.R;
import com.t788.firstheadandroid.ViewIds;
import com.t788.firstheadandroid.d.Command;

import java.util.HashMap;

public final class KeyboardFragment extends BaseFragment {
    private KeyboardInputHandler inputHandler;
	/**
	 * Raw map from Integer id to View, created lazily on the first lookup.
	 */
	private HashMap views;

	/**
	 * Finds a view under the root from getView() and remembers it by id. If getView() returns null,
	 * nothing is cached. A null from findViewById is stored but still reads as a miss, so that
	 * lookup repeats.
	 */
	public View findViewCached(final int id) {
        View view;
        if (this.views == null) {
            this.views = new HashMap();
        }

        View cached = (View)this.views.get(id);
        if (cached == null) {
            view = this.getView();
            if (view == null) {
                cached = null;
            } else {
                view = view.findViewById(id);
                this.views.put(id, view);
                cached = view;
            }
        }

        return cached;
    }

	@Override
	public void clearViewCache() {
        if (views != null) {
            views.clear();
        }
    }

    public static final KeyboardFragment.Factory FACTORY = new KeyboardFragment.Factory();

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        // TYPE_NULL gives the editor no input type for the system input method, leaving entry to
        // the custom keyboard.
        super.onViewCreated(view, savedInstanceState);
        ((EditText)findViewCached(ViewIds.editor)).requestFocus();
        ((EditText)this.findViewCached(ViewIds.editor)).setInputType(InputType.TYPE_NULL);
        ((EditText)this.findViewCached(ViewIds.editor)).setSingleLine(false);
        ((EditText)this.findViewCached(ViewIds.editor)).setHorizontallyScrolling(false);
        (new android.os.Handler()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                KeyboardFragment.this.inputHandler = new KeyboardInputHandler((CustomKeyboardView)KeyboardFragment.this.findViewCached(ViewIds.customKeyboard), (EditText)KeyboardFragment.this.findViewCached(ViewIds.editor), KeyboardFragment.this);
            }
        }, 128);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The command is sent before inflating, on every view creation including recreations.
        Command.CommandBuilder command = new Command.CommandBuilder();
        command.setCommand(76);
        dispatchCommand(command.build());
        return inflater.inflate(R.layout.fragment_keyboard, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptying the cache here stops later lookups from returning views of the destroyed
        // hierarchy.
        clearViewCache();
    }
    public static final class Factory {
        public final KeyboardFragment newInstance() {
            return new KeyboardFragment();
        }

        private Factory() {
        }
    }
}
