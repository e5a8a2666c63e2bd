/*
 * Holds the shared-preferences file name and the navigation-bar toggle key that the accessibility
 * service reads, plus three social-profile URL strings.
 */
package com.application.motioncontrol;

public class Constants {
    public static final String NAVIGATION_BAR = "nav_bar";
    public static final String SHARED_PREF = "shared_pref";
    public static final String INSTAGRAM_LINK = "https://www.instagram.com/sample_profile/";
    public static final String TWITTER_LINK = "https://www.twitter.com/";
    public static final String YOUTUBE_LINK = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID";
}
