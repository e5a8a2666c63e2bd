package com.application.motioncontrol.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.application.motioncontrol.R;

/**
 * Shown while the app may not draw overlays. Its button sends the user to the system screen that
 * grants this package that permission.
 */
public class DrawOverlayPermissionFragment extends Fragment {

    public DrawOverlayPermissionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_draw_overlay_permission, container, false);

        Button goToSettingsButton = view.findViewById(R.id.go_to_settings_button);

        goToSettingsButton.setOnClickListener(v -> {
            // Clicks after detach have no activity to launch from and do nothing.
            if (getActivity() != null) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getActivity().getPackageName()));
                startActivity(intent);
            }
        });

        return view;
    }
}
