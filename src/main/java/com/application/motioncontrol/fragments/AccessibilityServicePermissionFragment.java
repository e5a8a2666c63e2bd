/*
 * Shown while the accessibility service is disabled. Its single button opens the system
 * accessibility settings as a new task and finishes the host activity, so the permission check
 * runs again only when the activity is next created and resumed.
 */
package com.application.motioncontrol.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.application.motioncontrol.R;

public class AccessibilityServicePermissionFragment extends Fragment {


    public AccessibilityServicePermissionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accessibility_service_permission, container, false);

        Button goToSettingsButton = view.findViewById(R.id.go_to_settings_button);

        goToSettingsButton.setOnClickListener(v -> {
            // The click can arrive after the fragment has detached, and then it does nothing.
            if (getActivity() != null && getContext() != null) {
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                getActivity().finish();
            }
        });

        return view;
    }

}
