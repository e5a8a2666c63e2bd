/*
 * Shows the share page. Its button builds a plain-text send intent and offers it through the
 * system chooser, titled with the share string. The intent uses the app's name as the subject, and
 * its message holds that name and this package's store page.
 */
package com.application.motioncontrol.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.application.motioncontrol.R;

/**
 * Its button shares the app's name and store page as plain text through the system chooser.
 */
public class ShareFragment extends Fragment {

    public ShareFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share, container, false);

        Button shareButton = view.findViewById(R.id.share_button);

        shareButton.setOnClickListener(v -> {
            // A click after the fragment has left its activity does nothing.
            if (getActivity() != null) {
                // For this app the link ends in id=com.application.motioncontrol, which
                // MainActivityTest checks.
                String storeLink = "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName();

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                // share_message takes the app name and the link as its two format arguments.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message, getString(R.string.app_name), storeLink));
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
            }
        });

        return view;
    }
}
