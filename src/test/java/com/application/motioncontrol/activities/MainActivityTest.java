/*
 * Drives MainActivity in Robolectric through its permission gate, its slide menu and the pages
 * behind the menu. It checks the intents each button starts, the fragment in the container and the
 * toasts shown. Permissions are set on the shadows before start, since the page shown first
 * depends on them. click idles the main looper afterwards, so slides and fragment changes finish
 * before the checks.
 */
package com.application.motioncontrol.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.application.motioncontrol.R;
import com.application.motioncontrol.fragments.AboutUsFragment;
import com.application.motioncontrol.fragments.AccessibilityServicePermissionFragment;
import com.application.motioncontrol.fragments.ChangeLogFragment;
import com.application.motioncontrol.fragments.DrawOverlayPermissionFragment;
import com.application.motioncontrol.fragments.MainFragment;
import com.application.motioncontrol.fragments.ShareFragment;
import com.application.motioncontrol.fragments.SocialMediaFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    /**
     * setup takes the activity through create, start, resume and visible.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void grantOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    private void enableService() {
        Context context = RuntimeEnvironment.getApplication();
        // The setting is a colon-separated list; another service comes first, so this package's
        // entry has to be found among others.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.example.other/.Service:" + context.getPackageName() + "/.MotionControlAccessibilityService");
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Advances the main looper by 400 ms, longer than the menu's 250 ms slide, so the
        // animation and any posted work end before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private boolean isMenuOpen() {
        // The content, the slide menu's second child, moves aside to show the menu.
        return ((ViewGroup) activity.findViewById(R.id.slide_menu_root)).getChildAt(1).getTranslationX() > 0;
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void withoutOverlayPermissionItsPageOpensTheSystemScreenForThisPackage() {
        start();
        // With nothing granted, the overlay page comes first.
        assertTrue(page() instanceof DrawOverlayPermissionFragment);

        click(R.id.go_to_settings_button);
        Intent intent = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // The data names this app's package, so the system screen opens on this app's entry.
        assertEquals("package:com.application.motioncontrol", intent.getDataString());
    }

    @Test
    public void withoutTheServiceItsPageOpensAccessibilitySettingsAndFinishes() {
        grantOverlay();
        start();
        assertTrue(page() instanceof AccessibilityServicePermissionFragment);

        click(R.id.go_to_settings_button);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        // Besides opening settings, the activity finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withBothGrantedTheMainPageStoresTheSwitchAndLoadsTheDemos() throws InterruptedException {
        grantOverlay();
        enableService();
        start();
        assertTrue(page() instanceof MainFragment);

        SwitchCompat navBarSwitch = activity.findViewById(R.id.switch_button);
        // The switch starts on; one click stores false under nav_bar in shared_pref.
        assertTrue(navBarSwitch.isChecked());
        navBarSwitch.performClick();
        assertFalse(activity.getSharedPreferences("shared_pref", Context.MODE_PRIVATE).getBoolean("nav_bar", true));

        int[] demos = {R.id.back_gif_image_view, R.id.home_gif_image_view, R.id.recent_gif_image_view};
        // Waits at most 100 rounds of 50 ms for the last demo image to arrive, then requires all
        // three images to have a drawable.
        for (int attempt = 0; attempt < 100 && ((ImageView) activity.findViewById(demos[2])).getDrawable() == null; attempt++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int demo : demos) assertNotNull(((ImageView) activity.findViewById(demo)).getDrawable());
    }

    @Test
    public void checkingPermissionsReRunsTheGate() {
        start();
        click(R.id.check_permission_relative_layout);
        // With nothing granted, a check keeps the overlay page and shows no toast.
        assertTrue(page() instanceof DrawOverlayPermissionFragment);
        assertEquals(0, ShadowToast.shownToastCount());

        grantOverlay();
        enableService();
        click(R.id.check_permission_relative_layout);
        assertTrue(page() instanceof MainFragment);
        // Once both permissions are granted, the check moves to the main page and shows a toast.
        assertEquals("All Permissions have been granted", ShadowToast.getTextOfLatestToast());

        click(R.id.app_name_text_activity_content);
        // A click on the app name also raises a toast, making two in all.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void menuOpenerAndCloseButtonOpenAndCloseTheMenu() {
        start();
        click(R.id.slide_menu_opener);
        assertTrue(isMenuOpen());

        click(R.id.close_button);
        assertFalse(isMenuOpen());
    }

    @Test
    public void menuItemsShowTheirPagesAndCloseTheMenu() {
        start();
        // items and pages pair up by index.
        int[] items = {R.id.social_media_relative_layout, R.id.change_log_relative_layout, R.id.share_relative_layout, R.id.about_us_relative_layout};
        Class<?>[] pages = {SocialMediaFragment.class, ChangeLogFragment.class, ShareFragment.class, AboutUsFragment.class};
        for (int i = 0; i < items.length; i++) {
            // The menu is opened before each item, since choosing an item closes it.
            click(R.id.slide_menu_opener);
            click(items[i]);
            assertTrue(pages[i].isInstance(page()));
            assertFalse(isMenuOpen());
            for (int item : items) {
                // Only the chosen item has a plain colour background, the grey highlight; every
                // other item must not.
                boolean isGrey = activity.findViewById(item).getBackground() instanceof ColorDrawable;
                assertEquals(item == items[i], isGrey);
            }
        }
        // The loop ends on the About page, whose first child's text names the app.
        assertTrue(((TextView) ((ViewGroup) page().getView()).getChildAt(0)).getText().toString().contains("Motion Control"));
    }

    @Test
    public void socialMediaIconsOpenTheirPagesInABrowser() {
        start();
        click(R.id.social_media_relative_layout);
        // icons and hosts pair up by index; each click must start a view intent for that host.
        int[] icons = {R.id.instagram_image, R.id.youtube_image, R.id.twitter_image};
        String[] hosts = {"www.instagram.com", "www.youtube.com", "www.twitter.com"};
        for (int i = 0; i < icons.length; i++) {
            click(icons[i]);
            Intent intent = nextStarted();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(hosts[i], intent.getData().getHost());
        }
    }

    @Test
    public void shareSendsTheAppsNameAndStorePage() {
        start();
        click(R.id.share_relative_layout);
        click(R.id.share_button);

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The message must carry the app's name and the store link's id for this package; the text
        // itself is the failure message.
        assertTrue(text, text.contains("Motion Control") && text.contains("id=com.application.motioncontrol"));
    }
}
