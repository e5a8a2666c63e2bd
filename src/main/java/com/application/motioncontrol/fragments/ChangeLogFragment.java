/*
 * Shows the change log page by inflating its layout without attaching it, since the fragment
 * manager attaches the returned view itself.
 */
package com.application.motioncontrol.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.application.motioncontrol.R;

/**
 * Lists what changed in each version.
 */
public class ChangeLogFragment extends Fragment {

    /**
     * Fragments are re-created through this no-argument constructor, so it must stay public.
     */
    public ChangeLogFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_log, container, false);
    }
}
