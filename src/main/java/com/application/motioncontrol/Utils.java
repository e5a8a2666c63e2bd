package com.application.motioncontrol;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Utils {
    /**
     * Opens the link in whichever app handles web pages, usually a browser.
     */
    public static void openBrowser(String url, Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
