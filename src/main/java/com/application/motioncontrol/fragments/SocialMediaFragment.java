/*
 * Three image views each open a web address through Utils.openBrowser. One address is written
 * inline and the other two are read from Constants.
 */
package com.application.motioncontrol.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.application.motioncontrol.Constants;
import com.application.motioncontrol.R;
import com.application.motioncontrol.Utils;

public class SocialMediaFragment extends Fragment {

    public SocialMediaFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_social_media, container, false);

        // The three images differ only in which address they pass. Each uses the same click
        // handling.
        ImageView instagramImage = view.findViewById(R.id.instagram_image), youtubeImage = view.findViewById(R.id.youtube_image), twitterImage = view.findViewById(R.id.twitter_image);

        instagramImage.setOnClickListener(v -> {
            // Clicks delivered after the fragment detaches are ignored, because openBrowser needs
            // the activity.
            if (getActivity() != null)
                Utils.openBrowser("https://www.instagram.com/example_account/", getActivity());
        });

        youtubeImage.setOnClickListener(v -> {
            if (getActivity() != null)
                Utils.openBrowser(Constants.YOUTUBE_LINK, getActivity());
        });

        twitterImage.setOnClickListener(v -> {
            if (getActivity() != null)
                Utils.openBrowser(Constants.TWITTER_LINK, getActivity());
        });

        return view;
    }
}
