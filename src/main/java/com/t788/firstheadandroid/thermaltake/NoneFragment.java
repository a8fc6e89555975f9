/*
 * Shows a fixed layout, fragment_none, with no data or listeners; a caller creates it through
 * Companion.newInstance.
 */
package com.t788.firstheadandroid.thermaltake;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.t788.firstheadandroid.BaseFragment;
import com.t788.firstheadandroid.R;

import java.util.HashMap;

public final class NoneFragment extends BaseFragment {
    public static final Companion Companion = new Companion();
    // cache of looked-up child views
    private HashMap viewCache;

    @Override
    public void clearViewCache() {
        // The null check makes clearing harmless when no cache map has been created.
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {

        // Marks the fragment as having an options menu, so the host activity includes it when
        // building the menu.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_none, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super.onDestroyView so that no cached view references outlive the destroyed
        // view.
        clearViewCache();
    }

    public static final class Companion {
        private Companion() {}

        public final NoneFragment newInstance() {
            return new NoneFragment();
        }
    }
}
