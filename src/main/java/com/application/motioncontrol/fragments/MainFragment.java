/*
 * Shows the main page: a switch whose state is saved in private shared preferences under the
 * navigation-bar key, plus three animated images loaded with Glide.
 */
package com.application.motioncontrol.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.application.motioncontrol.Constants;
import com.application.motioncontrol.R;
import com.bumptech.glide.Glide;

public class MainFragment extends Fragment {
    private SharedPreferences sharedPreferences;

    public MainFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_main, container, false);

        ImageView backGifImageView = view.findViewById(R.id.back_gif_image_view), homeGifImageView = view.findViewById(R.id.home_gif_image_view), recentGifImageView = view.findViewById(R.id.recent_gif_image_view);


        // Without an activity, no preferences are read and the switch keeps its layout default and
        // stays unsaved.
        if (getActivity() != null) {
            sharedPreferences = getActivity().getSharedPreferences(Constants.SHARED_PREF, Context.MODE_PRIVATE);
            SwitchCompat navBarSwitchButton = view.findViewById(R.id.switch_button);

            // The listener is attached before setChecked below. If the stored value, or the
            // default of true when the key is absent, differs from the layout's initial state,
            // that call fires the listener and writes the value back.
            navBarSwitchButton.setOnCheckedChangeListener((buttonView, isChecked) -> sharedPreferences.edit().putBoolean(Constants.NAVIGATION_BAR, isChecked).apply());

            navBarSwitchButton.setChecked(sharedPreferences.getBoolean(Constants.NAVIGATION_BAR, true));
        }

        // Only the first image is forced to decode as a GIF. The other two rely on Glide's own
        // decoding of the resource.
        Glide.with(this).asGif().load(R.drawable.back_gif).into(backGifImageView);
        Glide.with(this).load(R.drawable.home_gif).into(homeGifImageView);
        Glide.with(this).load(R.drawable.recent_gif).into(recentGifImageView);

        return view;
    }
}
