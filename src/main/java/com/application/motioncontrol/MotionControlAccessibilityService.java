/*
 * Draws an overlay bar along a screen edge and turns phone tilts made while the bar is held into
 * back, home and recents global actions. onCreate reads the bar toggle from shared preferences and
 * starts an orientation listener that rebuilds the bar as a portrait or one of two landscape
 * layouts; onServiceConnected builds and shows the first portrait bar and registers the
 * accelerometer. Touching the bar sets isHolding, which gates onSensorChanged: the first usable
 * sample becomes a baseline, and a later one is compared against it by the tilt method for the
 * current orientation. Window-state events hide the bar on the lock screen and switch back to
 * portrait when a launcher package comes to the front.
 */
package com.application.motioncontrol;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.application.motioncontrol.activities.MainActivity;

public class MotionControlAccessibilityService extends AccessibilityService implements SensorEventListener {
    /**
     * Set by the recents action and cleared by back and home; while set, onAccessibilityEvent
     * skips the launcher check, so a landscape bar is not rebuilt when recents opens.
     */
    private boolean isRecentButtonClicked = false;
    /**
     * Set on touch-down on the bar and cleared on release or cancel; onSensorChanged ignores every
     * sample while it is false.
     */
    private boolean isHolding = false;
    private boolean isNavigationEnabled = true;
    /**
     * False while the keyguard restricts input; the orientation listener rebuilds nothing until it
     * is true again.
     */
    private boolean isUnlocked = true;

    /**
     * Together these pick the tilt method: portrait, otherwise right landscape (snapped angle 90)
     * when the second flag is true, or left landscape (270) when it is false.
     */
    private boolean isScreenPortrait = true;
    private boolean isScreenRightLandscape = false;

    /**
     * Each flag allows one action per baseline: all three are set when a baseline is captured, and
     * the matching tilt method clears its own after its first comparison.
     */
    private boolean isResetPortrait = true;
    private boolean isResetRightLandscape = true;
    private boolean isResetLeftLandscape = true;

    /**
     * Last display size and snapped angle seen by the orientation listener, used to tell a real
     * display rotation from a change in the sensor angle alone.
     */
    private int windowWidth = 0;
    private int windowHeight = 0;
    private int lastOrientation = 0;
    /**
     * Time of the last processed accelerometer sample, for the 400 ms throttle.
     */
    private long lastSensorTime = 0;

    /**
     * Baseline of the current hold; all three equal to zero is the marker for "no baseline yet".
     */
    private double startingPositionHorizontalDegree = 0;
    private double startingPositionVerticalDegree = 0;
    private double startingRotation = 0;

    private SensorManager sensorManager;
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;
    private SharedPreferences sharedPreferences;
    private OrientationEventListener orientationEventListener;

    /**
     * Seeded with this app's own package name so the first window event from another app counts as
     * a change.
     */
    private String lastPackageName;

    /**
     * Each create method replaces these three, so removeView must run before a rebuild; otherwise
     * the old overlay stays attached with nothing left pointing at it.
     */
    private FrameLayout overlayLayout;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    /**
     * onCreate has already run by now, so isNavigationEnabled already holds the stored toggle when
     * the first bar is shown.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // A start from a service context has no activity task, so the new-task flag is needed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        createPortraitNavigationBar();
        if (isNavigationEnabled) showView();

        startSensor();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sharedPreferences = getSharedPreferences(Constants.SHARED_PREF, Context.MODE_PRIVATE);
        // Only the navigation-bar key matters here; a change shows or removes the overlay that is
        // current at that moment.
        onSharedPreferenceChangeListener = (sharedPreferences, changedKey) -> {
            if (changedKey.equals(Constants.NAVIGATION_BAR)) {
                isNavigationEnabled = sharedPreferences.getBoolean(changedKey, true);
                if (isNavigationEnabled) showView();
                else removeView();
            }
        };

        lastPackageName = getPackageName();
        isNavigationEnabled = sharedPreferences.getBoolean(Constants.NAVIGATION_BAR, true);
        sharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

        // The listener works at normal sensor rate and only records and rebuilds; touch and
        // accelerometer handling stay separate.
        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Negative values are ORIENTATION_UNKNOWN, reported when the device lies flat; the
                // saved state is left unchanged.
                if (orientation < 0) return;

                // Snap the orientation to the nearest multiple of 90 degrees
                int roundOrientation = Math.round(((float) orientation / 90)) * 90;
                // For example 350 / 90 = 3.89 rounds to 4, giving 360, which is folded to 0; 44
                // gives 0 and 46 gives 90.
                if (roundOrientation == 360) roundOrientation = 0;

                // The display metrics reflect the display's current rotation, not the sensor
                // angle, so the two are checked against each other below.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;

                // While locked or disabled nothing is rebuilt, but size and angle are still stored
                // below so the next comparison starts from current values.
                if (isUnlocked && isNavigationEnabled) {
                    // Both dimensions changing means the display itself rotated; the bar is
                    // rebuilt only when the snapped angle fits the new aspect, e.g. angle 90 needs
                    // width >= height, and angle 180 leaves the bar as it is.
                    if (windowWidth != width && windowHeight != height) {
                        if (roundOrientation == 0) {
                            if (width <= height) {
                                isScreenPortrait = true;
                                removeView();
                                createPortraitNavigationBar();
                                showView();
                            }
                        } else if (roundOrientation == 90) {
                            if (width >= height) {
                                isScreenPortrait = false;
                                isScreenRightLandscape = true;
                                removeView();
                                createLandscapeNavigationBar(true);
                                showView();
                            }
                        } else if (roundOrientation == 270) {
                            if (width >= height) {
                                isScreenPortrait = false;
                                isScreenRightLandscape = false;
                                removeView();
                                createLandscapeNavigationBar(false);
                                showView();
                            }
                        }
                    } else if (lastOrientation != roundOrientation) {
                        if (width >= height) {
                            if (roundOrientation == 90) {
                                isScreenPortrait = false;
                                isScreenRightLandscape = true;
                                removeView();
                                createLandscapeNavigationBar(true);
                                showView();
                            } else if (roundOrientation == 270) {
                                isScreenPortrait = false;
                                isScreenRightLandscape = false;
                                removeView();
                                createLandscapeNavigationBar(false);
                                showView();
                            }
                        }
                    }
                }

                // Stored on every callback, whether or not anything was rebuilt.
                windowWidth = width;
                windowHeight = height;
                lastOrientation = roundOrientation;
            }
        };
        // On devices that cannot detect orientation the listener is never enabled and the bar
        // keeps its first portrait layout.
        if (orientationEventListener.canDetectOrientation()) orientationEventListener.enable();
    }

    private void startSensor() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // This service is the listener, so readings arrive in onSensorChanged, where isHolding
        // filters them.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (sensorManager != null) sensorManager.unregisterListener(this);
        if (orientationEventListener != null) orientationEventListener.disable();
        if (onSharedPreferenceChangeListener != null && sharedPreferences != null)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        removeView();
    }

    /**
     * Builds a new overlay and its parameters but does not attach them; showView has to follow.
     */
    private void createPortraitNavigationBar() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        overlayLayout = new FrameLayout(this);

        layoutParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O the accessibility overlay type is used; older versions get
            // TYPE_PHONE.
            layoutParams.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // Not focusable, so key input stays with the app below; no layout limits lets the negative
        // offset below move the window past the screen edge.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.BOTTOM;

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // With gravity BOTTOM, a negative y moves the bar down; with a 126 px system navigation
        // bar, y = -126 moves it down by that height, over the system bar area.
        if (hasSoftNavBar(getResources())) {
            layoutParams.y = -getDefaultNavigationBarHeight();
            layoutParams.x = 0;

            layoutInflater.inflate(R.layout.portrait_navigation_bar_layout_for_devices_with_soft_keys, overlayLayout);
        } else {
            layoutInflater.inflate(R.layout.portrait_navigation_bar_layout_for_devices_without_soft_keys, overlayLayout);
        }

        // Must run after inflating, because it looks up the bar view inside the new layout.
        initializeLayoutInteraction();
    }

    /**
     * The snapped angle 90 passes true and puts the bar at the START edge, while 270 passes false
     * and puts it at END; the bar spans the full height, and a negative x moves it by the
     * navigation-bar height.
     */
    private void createLandscapeNavigationBar(boolean isRightSoftKey) {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        overlayLayout = new FrameLayout(this);

        layoutParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        if (isRightSoftKey) layoutParams.gravity = Gravity.START;
        else layoutParams.gravity = Gravity.END;

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        if (hasSoftNavBar(getResources())) {
            layoutParams.y = 0;
            layoutParams.x = -getDefaultNavigationBarHeight();

            layoutInflater.inflate(R.layout.landscape_navigation_bar_layout_for_devices_with_soft_keys, overlayLayout);
        } else {
            layoutInflater.inflate(R.layout.landscape_navigation_bar_layout_for_devices_without_soft_keys, overlayLayout);
        }

        initializeLayoutInteraction();
    }

    /**
     * Looks up the platform bool config_showNavigationBar by name; an identifier of 0 means not
     * found and gives false.
     */
    private boolean hasSoftNavBar(Resources resources) {
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    /**
     * Returns 0 when the platform dimension is not found, so the overlay offset is then 0.
     */
    private int getDefaultNavigationBarHeight() {
        int defaultHeight = 0;

        Resources resources = getApplicationContext().getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            defaultHeight = resources.getDimensionPixelSize(resourceId);
        }

        return defaultHeight;
    }

    /**
     * Detaches only an attached overlay (parent not null), and logs rather than throws, so callers
     * can call it at any time.
     */
    private void removeView() {
        try {
            if (overlayLayout != null && windowManager != null && overlayLayout.getParent() != null) {
                windowManager.removeView(overlayLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches only when detached, so repeated calls from the listeners never add the overlay
     * twice.
     */
    private void showView() {
        try {
            if (overlayLayout != null && layoutParams != null && windowManager != null &&
                    overlayLayout.getParent() == null)
                windowManager.addView(overlayLayout, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds to the overlay just inflated; down, up and cancel are consumed, and other actions such
     * as moves return false.
     */
    private void initializeLayoutInteraction() {
        RelativeLayout navigationBar = overlayLayout.findViewById(R.id.top_relative);
        // Tilt gestures are only tracked while the bar is held down
        @SuppressLint("ClickableViewAccessibility") View.OnTouchListener navigationBarTouchListener = (view, motionEvent) -> {
            // From here on, accelerometer samples are processed.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                isHolding = true;
                return true;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                // Releasing, or a cancel such as removing the held bar, clears the baseline so the
                // next hold starts afresh.
                clearStartPositions();
                isHolding = false;
                return true;
            }
            return false;
        };
        navigationBar.setOnTouchListener(navigationBarTouchListener);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        // Events with no source return early, so the lock-state check below runs only for events
        // that have one.
        if (accessibilityEvent.getSource() == null) {
            return;
        }

        if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            String currentPackageName = accessibilityEvent.getPackageName().toString();
            // In landscape, unless recents was the last action, a switch to a different package
            // whose name contains "launcher" rebuilds the bar as portrait and drops the hold.
            if (!isScreenPortrait) {
                if (!isRecentButtonClicked) {
                    if (!lastPackageName.equals(currentPackageName) && currentPackageName.contains("launcher")) {
                        isHolding = false;

                        isScreenPortrait = true;
                        removeView();
                        createPortraitNavigationBar();
                        showView();
                    }
                }
            }
            // Recorded in every orientation, so the next comparison is always against the latest
            // window.
            lastPackageName = currentPackageName;

            KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);
            // On the lock screen the bar is hidden and marked locked; the first unlocked window
            // event afterwards shows it again if it is enabled.
            if (keyguardManager.inKeyguardRestrictedInputMode()) {
                removeView();
                isUnlocked = false;
            } else if (!isUnlocked) {
                isUnlocked = true;
                if (isNavigationEnabled) showView();
            }
        }
    }

    @Override
    public void onInterrupt() {

    }

    /**
     * Each action first sets isRecentButtonClicked, which onAccessibilityEvent reads, and then
     * performs the global action.
     */
    private void performBackButton() {
        isRecentButtonClicked = false;
        performGlobalAction(GLOBAL_ACTION_BACK);
    }

    private void performHomeButton() {
        isRecentButtonClicked = false;
        performGlobalAction(GLOBAL_ACTION_HOME);
    }

    private void performRecentButton() {
        isRecentButtonClicked = true;
        performGlobalAction(GLOBAL_ACTION_RECENTS);
    }

    /**
     * Restores the all-zero marker, so the next usable sample becomes a fresh baseline.
     */
    private void clearStartPositions() {
        startingPositionHorizontalDegree = 0;
        startingPositionVerticalDegree = 0;
        startingRotation = 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (isHolding) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Normalise the gravity vector
                float[] values = sensorEvent.values.clone();
                double normOfG = Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
                values[0] = (float) (values[0] / normOfG);
                values[1] = (float) (values[1] / normOfG);
                values[2] = (float) (values[2] / normOfG);

                // This is the angle between gravity and the screen normal: 0 lying face up, 90
                // upright, 180 face down. Samples outside 15..175 are dropped, so a flat phone
                // never triggers an action.
                int inclinationDegree = (int) Math.round(Math.toDegrees(Math.acos(values[2])));
                if (inclinationDegree >= 15 && inclinationDegree <= 175) {
                    // lastSensorTime is updated only for samples that pass here, so at most one
                    // sample counts per 400 ms.
                    if (System.currentTimeMillis() - lastSensorTime >= 400) {
                        // Rotation is the in-plane angle atan2(x, y) rounded to whole degrees; the
                        // two other formulas equal a radians-to-degrees conversion, range
                        // -180..180, e.g. x equal to z gives horizontal 45.
                        int rotationDegree = (int) Math.round(Math.toDegrees(Math.atan2(values[0], values[1])));
                        double horizontalDegree = ((Math.atan2(values[0], values[2]) / 2) / Math.PI) * 360;
                        double verticalDegree = ((Math.atan2(values[1], values[2]) / 2) / Math.PI) * 360;

                        // The first sample of a hold becomes the baseline and re-arms all three
                        // flags; only a later sample, at least 400 ms on, is compared.
                        if (startingPositionHorizontalDegree == 0 && startingPositionVerticalDegree == 0 && startingRotation == 0) {
                            startingPositionHorizontalDegree = horizontalDegree;
                            startingPositionVerticalDegree = verticalDegree;
                            startingRotation = rotationDegree;

                            isResetPortrait = true;
                            isResetRightLandscape = true;
                            isResetLeftLandscape = true;
                        } else {
                            if (isScreenPortrait) {
                                portraitTiltCalculation(rotationDegree, horizontalDegree, verticalDegree);
                            } else if (isScreenRightLandscape) {
                                rightLandscapeTiltCalculation(rotationDegree, horizontalDegree, verticalDegree);
                            } else leftLandscapeTiltCalculation(rotationDegree, horizontalDegree, verticalDegree);
                        }

                        lastSensorTime = System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * With rotation within 8 and horizontal within 15 of the baseline, vertical 4..40 below it
     * gives home and 4..40 above gives recents; otherwise back needs all three above the baseline.
     * Example: baseline vertical 30 and sample 20 is 10 below, so home.
     */
    private void portraitTiltCalculation(int rotation, double horizontal, double vertical) {
        if (isResetPortrait) {
            if ((rotation >= startingRotation - 8 && rotation <= startingRotation + 8) &&
                    (horizontal >= startingPositionHorizontalDegree - 15 && horizontal <= startingPositionHorizontalDegree + 15)) {
                if (vertical >= startingPositionVerticalDegree - 40 && vertical <= startingPositionVerticalDegree - 4) {
                    performHomeButton();
                } else if (vertical <= startingPositionVerticalDegree + 40 && vertical >= startingPositionVerticalDegree + 4)
                    performRecentButton();
            } else if (rotation > startingRotation && horizontal > startingPositionHorizontalDegree && vertical > startingPositionVerticalDegree)
                performBackButton();
            // Cleared whatever the outcome, so a hold gives at most one comparison until release
            // resets the baseline.
            isResetPortrait = false;
        }
    }

    /**
     * With rotation within 8 and vertical within 15, horizontal 5..50 below the baseline gives
     * recents and 5..50 above gives home; back needs rotation and vertical above the baseline with
     * horizontal within 15.
     */
    private void rightLandscapeTiltCalculation(int rotation, double horizontal, double vertical) {
        if (isResetRightLandscape) {
            if ((rotation >= startingRotation - 8 && rotation <= startingRotation + 8) &&
                    (vertical >= startingPositionVerticalDegree - 15 && vertical <= startingPositionVerticalDegree + 15)) {
                if (horizontal >= startingPositionHorizontalDegree - 50 && horizontal <= startingPositionHorizontalDegree - 5) {
                    performRecentButton();
                } else if (horizontal <= startingPositionHorizontalDegree + 50 && horizontal >= startingPositionHorizontalDegree + 5)
                    performHomeButton();
            } else if (rotation > startingRotation && (horizontal >= startingPositionHorizontalDegree - 15 &&
                    horizontal <= startingPositionHorizontalDegree + 15) && vertical > startingPositionVerticalDegree)
                performBackButton();
            isResetRightLandscape = false;
        }
    }

    /**
     * Mirrors the right-landscape rules with home and recents swapped, and back needs vertical
     * below the baseline instead of above.
     */
    private void leftLandscapeTiltCalculation(int rotation, double horizontal, double vertical) {
        if (isResetLeftLandscape) {
            if ((rotation >= startingRotation - 8 && rotation <= startingRotation + 8) &&
                    (vertical >= startingPositionVerticalDegree - 15 && vertical <= startingPositionVerticalDegree + 15)) {
                if (horizontal >= startingPositionHorizontalDegree - 50 && horizontal <= startingPositionHorizontalDegree - 5) {
                    performHomeButton();
                } else if (horizontal <= startingPositionHorizontalDegree + 50 && horizontal >= startingPositionHorizontalDegree + 5)
                    performRecentButton();
            } else if (rotation > startingRotation && (horizontal >= startingPositionHorizontalDegree - 15 &&
                    horizontal <= startingPositionHorizontalDegree + 15) && vertical < startingPositionVerticalDegree)
                performBackButton();
            isResetLeftLandscape = false;
        }
    }
}
