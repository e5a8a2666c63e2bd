/*
 * Hosts a slide-out menu beside one fragment container and swaps pages into that container. Each
 * of the four menu rows highlights itself and replaces the page, and the highlight lives only in
 * the rows' backgrounds. On every resume, and on demand from the menu or the app name, a
 * permission chain runs: first the overlay permission on API 23 and later, then whether this app's
 * accessibility service is enabled. The chain shows the page for the first missing step, or the
 * main page when both are granted. Each branch of that chain replaces the page and clears all
 * highlights, so returning to the activity always drops whatever menu page was open.
 */
package com.application.motioncontrol.activities;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.application.motioncontrol.MotionControlAccessibilityService;
import com.application.motioncontrol.R;
import com.application.motioncontrol.fragments.AboutUsFragment;
import com.application.motioncontrol.fragments.AccessibilityServicePermissionFragment;
import com.application.motioncontrol.fragments.ChangeLogFragment;
import com.application.motioncontrol.fragments.DrawOverlayPermissionFragment;
import com.application.motioncontrol.fragments.MainFragment;
import com.application.motioncontrol.fragments.ShareFragment;
import com.application.motioncontrol.fragments.SocialMediaFragment;
import com.jkb.slidemenu.SlideMenuLayout;

public class MainActivity extends AppCompatActivity {
    /**
     * Kept as a field because the click lambdas below toggle it after onCreate has returned.
     */
    private SlideMenuLayout slideMenuLayout;
    /**
     * The four selectable menu rows, kept as fields so the highlight helpers can restyle them at
     * any later click.
     */
    private RelativeLayout socialMediaRelative, changeLogRelative, shareRelative, aboutUsRelative;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ImageView menuOpenerImage = findViewById(R.id.slide_menu_opener), closeButton = findViewById(R.id.close_button);
        TextView appNameTextView = findViewById(R.id.app_name_text_activity_content);

        socialMediaRelative = findViewById(R.id.social_media_relative_layout);
        changeLogRelative = findViewById(R.id.change_log_relative_layout);
        shareRelative = findViewById(R.id.share_relative_layout);
        aboutUsRelative = findViewById(R.id.about_us_relative_layout);
        RelativeLayout checkPermissionRelative = findViewById(R.id.check_permission_relative_layout);

        slideMenuLayout = findViewById(R.id.slide_menu_root);
        slideMenuLayout.setParallaxSwitch(false);

        menuOpenerImage.setOnClickListener(v -> slideMenuLayout.toggleLeftSlide());

        closeButton.setOnClickListener(v -> slideMenuLayout.toggleLeftSlide());

        socialMediaRelative.setOnClickListener(v -> {
            // The Handler is bound to the main thread's looper, so the menu closes 100 ms later.
            // The highlight and page swap on the next two lines run at once.
            new Handler().postDelayed(() -> slideMenuLayout.toggleLeftSlide(), 100);
            // Indices 0 to 2 map to their own switch cases, and 3 falls into the default case that
            // highlights the last row.
            changeSideBarItemsSelectedColor(0);
            setFragment(new SocialMediaFragment());
        });

        changeLogRelative.setOnClickListener(v -> {
            new Handler().postDelayed(() -> slideMenuLayout.toggleLeftSlide(), 100);
            changeSideBarItemsSelectedColor(1);
            setFragment(new ChangeLogFragment());
        });

        shareRelative.setOnClickListener(v -> {
            new Handler().postDelayed(() -> slideMenuLayout.toggleLeftSlide(), 100);
            changeSideBarItemsSelectedColor(2);
            setFragment(new ShareFragment());
        });

        aboutUsRelative.setOnClickListener(v -> {
            new Handler().postDelayed(() -> slideMenuLayout.toggleLeftSlide(), 100);
            changeSideBarItemsSelectedColor(3);
            setFragment(new AboutUsFragment());
        });

        // No row is highlighted here, because the permission chain resets every row. Passing true
        // makes the chain toast when nothing is missing.
        checkPermissionRelative.setOnClickListener(v -> {
            new Handler().postDelayed(() -> slideMenuLayout.toggleLeftSlide(), 100);
            drawOverlayPermission(true);
        });

        // Runs the same check as the menu row but leaves the menu as it is.
        appNameTextView.setOnClickListener(v -> drawOverlayPermission(true));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluates permissions each time the activity returns, for example from a settings
        // screen. Passing false suppresses the success toast.
        drawOverlayPermission(false);
    }

    private void setFragment(Fragment fragment) {
        // Replace removes whatever page is in the container. The transaction is not added to the
        // back stack, so Back does not restore the previous page.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    /**
     * Settings.canDrawOverlays exists only from API 23, so older devices skip straight to the
     * accessibility check.
     */
    private void drawOverlayPermission(boolean isFromMenu) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(MainActivity.this)) {
                changeAllTheSlideMenuItemsColor();
                setFragment(new DrawOverlayPermissionFragment());
            } else
                accessibilityServicePermission(isFromMenu);

        } else
            accessibilityServicePermission(isFromMenu);
    }

    /**
     * isFromMenu only decides whether the success toast appears. Either branch clears the
     * highlights and sets a page.
     */
    private void accessibilityServicePermission(boolean isFromMenu) {
        if (!isAccessibilityServiceEnabled(getApplicationContext())) {
            changeAllTheSlideMenuItemsColor();
            setFragment(new AccessibilityServicePermissionFragment());
        } else {
            if (isFromMenu)
                Toast.makeText(getApplicationContext(), "All Permissions have been granted", Toast.LENGTH_LONG).show();
            changeAllTheSlideMenuItemsColor();
            setFragment(new MainFragment());
        }
    }

    /**
     * The secure setting holds a colon-separated list of flattened component names. Each entry is
     * unflattened and compared with this app's service by package and class. A short entry like
     * pkg/.Svc is expanded to pkg/pkg.Svc before the comparison. A null setting, or an entry that
     * cannot be parsed and yields null, counts as not enabled.
     */
    private boolean isAccessibilityServiceEnabled(Context context) {
        ComponentName expectedComponentName = new ComponentName(context, MotionControlAccessibilityService.class);

        String enabledServicesSetting = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServicesSetting == null)
            return false;

        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        colonSplitter.setString(enabledServicesSetting);

        while (colonSplitter.hasNext()) {
            String componentNameString = colonSplitter.next();
            ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);
            if (enabledService != null && enabledService.equals(expectedComponentName))
                return true;
        }

        return false;
    }

    /**
     * Paints the chosen row with the grey colour and resets the other three to the shape drawable.
     * Any position other than 0, 1 or 2 selects the last row.
     */
    private void changeSideBarItemsSelectedColor(int position) {
        switch (position) {
            case 0:
                socialMediaRelative.setBackground(null);
                socialMediaRelative.setBackgroundColor(getResources().getColor(R.color.grey));

                changeLogRelative.setBackgroundResource(R.drawable.button_color_change_shape);
                shareRelative.setBackgroundResource(R.drawable.button_color_change_shape);
                aboutUsRelative.setBackgroundResource(R.drawable.button_color_change_shape);
                break;

            case 1:
                changeLogRelative.setBackground(null);
                changeLogRelative.setBackgroundColor(getResources().getColor(R.color.grey));

                socialMediaRelative.setBackgroundResource(R.drawable.button_color_change_shape);
                shareRelative.setBackgroundResource(R.drawable.button_color_change_shape);
                aboutUsRelative.setBackgroundResource(R.drawable.button_color_change_shape);
                break;

            case 2:
                shareRelative.setBackground(null);
                shareRelative.setBackgroundColor(getResources().getColor(R.color.grey));

                changeLogRelative.setBackgroundResource(R.drawable.button_color_change_shape);
                socialMediaRelative.setBackgroundResource(R.drawable.button_color_change_shape);
                aboutUsRelative.setBackgroundResource(R.drawable.button_color_change_shape);
                break;

            default:
                aboutUsRelative.setBackground(null);
                aboutUsRelative.setBackgroundColor(getResources().getColor(R.color.grey));

                changeLogRelative.setBackgroundResource(R.drawable.button_color_change_shape);
                shareRelative.setBackgroundResource(R.drawable.button_color_change_shape);
                socialMediaRelative.setBackgroundResource(R.drawable.button_color_change_shape);
                break;
        }
    }

    /**
     * Used whenever a permission page or the main page is shown, since none of those pages matches
     * a menu row.
     */
    private void changeAllTheSlideMenuItemsColor() {
        socialMediaRelative.setBackgroundResource(R.drawable.button_color_change_shape);
        changeLogRelative.setBackgroundResource(R.drawable.button_color_change_shape);
        shareRelative.setBackgroundResource(R.drawable.button_color_change_shape);
        aboutUsRelative.setBackgroundResource(R.drawable.button_color_change_shape);
    }
}
