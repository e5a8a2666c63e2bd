/*
 * Drives the accessibility service in Robolectric against a shadow accelerometer and checks what
 * it does: the activity it opens on connect, the bar window it adds and where that window sits,
 * and the global actions that tilts give while the bar is held. The helpers play the user's part:
 * touchBar presses or releases the bar, tilt feeds a spaced reading, gesture wraps a baseline and
 * a tilt in one hold, turn changes the display shape and tells the orientation listener, and
 * windowOf reports a new foreground window. Each test calls connect first, because the service and
 * its window exist only after it.
 */
package com.application.motioncontrol;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_RECENTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.appcompat.widget.SwitchCompat;

import com.application.motioncontrol.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MotionControlAccessibilityServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private ShadowSensorManager sensorManager;
    private Sensor accelerometer;
    private MotionControlAccessibilityService service;

    /**
     * Runs before each test, so the service that connect creates finds an accelerometer to
     * register with.
     */
    @Before
    public void giveTheDeviceAnAccelerometer() {
        sensorManager = shadowOf((SensorManager) application.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensorManager.addSensor(accelerometer);
    }

    /**
     * Creates the service through its lifecycle and then calls onServiceConnected by hand, as the
     * system would once the user enables it; the helpers below read the field this sets.
     */
    private void connect() {
        service = Robolectric.buildService(MotionControlAccessibilityService.class).create().get();
        service.onServiceConnected();
    }

    /** The windows that hold the bar, leaving out any activity's window. */
    private List<View> overlays() {
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        return windows.stream().filter(window -> window.findViewById(R.id.top_relative) != null).collect(Collectors.toList());
    }

    /**
     * Fails unless exactly one bar window is present, so a turn that adds a new bar without
     * removing the old one fails here; otherwise returns the gravity that window was added with.
     */
    private int barGravity() {
        assertEquals(1, overlays().size());
        return ((WindowManager.LayoutParams) overlays().get(0).getLayoutParams()).gravity;
    }

    /**
     * Sends a touch at the bar's origin with zero times and no meta state; the tests vary only the
     * action.
     */
    private void touchBar(int action) {
        View bar = overlays().get(0).findViewById(R.id.top_relative);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Feeds an accelerometer reading to the service; the service times readings by the wall clock. */
    private void tilt(float x, float y, float z) throws InterruptedException {
        // The pause puts wall-clock time between this reading and the one before; a reading sent
        // without it, as in the too-soon test, gives no action.
        Thread.sleep(410);
        service.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, z}).build());
    }

    /** One hold: a baseline reading, then the tilted one. */
    private void gesture(float x, float y, float z, float baseX, float baseY) throws InterruptedException {
        touchBar(MotionEvent.ACTION_DOWN);
        tilt(baseX, baseY, 5);
        tilt(x, y, z);
        touchBar(MotionEvent.ACTION_UP);
    }

    /** Turns the device: the display takes the shape, then the service's orientation listener reads gravity. */
    private void turn(String qualifiers, float gravityX, float gravityY) {
        // The qualifiers change the configuration the service sees. The reading then goes to every
        // listener except the service itself, which leaves its orientation listener. For example,
        // x of -9.8 is the landscape that puts the bar at START.
        RuntimeEnvironment.setQualifiers(qualifiers);
        for (SensorEventListener listener : sensorManager.getListeners()) {
            if (listener != service)
                listener.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[]{gravityX, gravityY, 0}).build());
        }
    }

    private List<Integer> actions() {
        // Returns the shadow's list itself, which the tests clear between orientations.
        return shadowOf(service).getGlobalActionsPerformed();
    }

    private void windowOf(String packageName) {
        // Reports a window change from the given package, as if that app had come to the front.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(AccessibilityNodeInfo.obtain());
        service.onAccessibilityEvent(event);
    }

    @Test
    public void connectOpensTheAppAddsThePortraitBarAndListens() {
        connect();

        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The service is not an activity, so its launch needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Portrait puts the bar along the bottom.
        assertEquals(Gravity.BOTTOM, barGravity());
        assertTrue(sensorManager.hasListener(service, accelerometer));
    }

    @Test
    public void connectWithTheBarSwitchedOffAddsNoOverlay() {
        // commit writes the switch off synchronously, before connect reads it.
        application.getSharedPreferences(Constants.SHARED_PREF, Context.MODE_PRIVATE).edit().putBoolean(Constants.NAVIGATION_BAR, false).commit();
        connect();

        assertTrue(overlays().isEmpty());
    }

    @Test
    public void mainPageSwitchRemovesAndAddsTheBarAtOnce() {
        // Both permissions are set first so MainActivity shows the main page, whose switch this
        // test clicks.
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                application.getPackageName() + "/.MotionControlAccessibilityService");
        connect();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwitchCompat navBarSwitch = activity.findViewById(R.id.switch_button);

        // Each click removes or re-adds the overlay straight away, without reconnecting the
        // service.
        navBarSwitch.performClick();
        assertTrue(overlays().isEmpty());

        navBarSwitch.performClick();
        assertEquals(1, overlays().size());
    }

    @Test
    public void tiltsWhileHoldingGiveBackHomeAndRecentsInEachOrientation() throws InterruptedException {
        connect();
        // Portrait, baseline y of 5: y falling to 3 gives home, y rising to 7 gives recents, and x
        // rising from 0 to 3 gives back.
        gesture(0, 3, 5, 0, 5);
        gesture(0, 7, 5, 0, 5);
        gesture(3, 6, 5, 0, 5);
        assertEquals(Arrays.asList(GLOBAL_ACTION_HOME, GLOBAL_ACTION_RECENTS, GLOBAL_ACTION_BACK), actions());

        // Landscape with gravity along -x, baseline x of 5: x rising to 7 gives home and x falling
        // to 3 gives recents.
        turn("w470dp-h320dp-land", -9.8f, 0);
        // Clearing keeps each block's assertion to its own gestures.
        actions().clear();
        gesture(7, 0, 5, 5, 0);
        gesture(3, 0, 5, 5, 0);
        assertEquals(Arrays.asList(GLOBAL_ACTION_HOME, GLOBAL_ACTION_RECENTS), actions());

        // The opposite landscape swaps the two: x of 7 gives recents and x of 3 gives home.
        turn("w470dp-h320dp-land", 9.8f, 0);
        actions().clear();
        gesture(7, 0, 5, 5, 0);
        gesture(3, 0, 5, 5, 0);
        assertEquals(Arrays.asList(GLOBAL_ACTION_RECENTS, GLOBAL_ACTION_HOME), actions());
    }

    @Test
    public void readingsTooSoonNearFlatOrAfterLettingGoGiveNothing() throws InterruptedException {
        connect();
        // Without a press this tilt gives nothing.
        tilt(0, 3, 5);
        touchBar(MotionEvent.ACTION_DOWN);
        tilt(0, 5, 5);
        // Sent straight after the baseline, without tilt's pause, so it comes too soon.
        service.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 3, 5}).build());
        // A reading close to lying flat gives nothing even while the bar is held.
        tilt(0, 0.5f, 10);
        touchBar(MotionEvent.ACTION_UP);
        touchBar(MotionEvent.ACTION_DOWN);
        tilt(0, 3, 5);
        assertTrue(actions().isEmpty());

        // Letting go cleared the first baseline, so this hold measures from the last reading.
        tilt(0, 2, 5);
        // y going from 3 to 2 gives home.
        assertEquals(Arrays.asList(GLOBAL_ACTION_HOME), actions());
    }

    @Test
    public void turningTheDeviceRebuildsTheBarForItsSide() {
        connect();
        turn("w470dp-h320dp-land", -9.8f, 0);
        // Gravity toward -x puts the bar at START, +x puts it at END, and +y in portrait puts it
        // back at the bottom; each check also requires a single bar.
        assertEquals(Gravity.START, barGravity());

        turn("w470dp-h320dp-land", 9.8f, 0);
        assertEquals(Gravity.END, barGravity());

        turn("w320dp-h470dp-port", 0, 9.8f);
        assertEquals(Gravity.BOTTOM, barGravity());
    }

    @Test
    public void turningWhileHoldingEndsTheHoldAndItsBaseline() throws InterruptedException {
        connect();
        // Runs the work posted to the main looper before the bar window is touched.
        shadowOf(Looper.getMainLooper()).idle();
        // Presses the bar window directly, inside its bounds, and keeps it held while the device
        // turns.
        overlays().get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tilt(0, 5, 5);
        turn("w470dp-h320dp-land", -9.8f, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The single home shows that the new hold measures from (5, 0) alone, not from the
        // portrait baseline taken before the turn.
        gesture(7, 0, 5, 5, 0);
        assertEquals(Arrays.asList(GLOBAL_ACTION_HOME), actions());
    }

    @Test
    public void destroyingTheServiceStopsTheOrientationListener() {
        connect();
        service.onDestroy();
        // Once the service is destroyed, no listener is left: neither the service nor its
        // orientation listener.
        assertTrue(sensorManager.getListeners().isEmpty());
    }

    @Test
    public void launcherInLandscapeResetsTheBarUnlessRecentsCameLast() throws InterruptedException {
        connect();
        turn("w470dp-h320dp-land", -9.8f, 0);
        // After recents in this landscape, the launcher coming to the front leaves the bar at
        // START.
        gesture(3, 0, 5, 5, 0);
        windowOf("com.android.launcher3");
        assertEquals(Gravity.START, barGravity());

        gesture(7, 0, 5, 5, 0);
        windowOf("com.example.app");
        windowOf("com.android.launcher3");
        // After home and then another app, the launcher moves the bar back to the bottom.
        assertEquals(Gravity.BOTTOM, barGravity());
    }

    @Test
    public void lockScreenHidesTheBarAndUnlockingShowsIt() {
        connect();
        KeyguardManager keyguardManager = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);

        // With the keyguard restricting input, a system UI window event takes the bar away.
        shadowOf(keyguardManager).setinRestrictedInputMode(true);
        windowOf("com.android.systemui");
        assertTrue(overlays().isEmpty());

        // Once input is free again, another app's window brings the bar back.
        shadowOf(keyguardManager).setinRestrictedInputMode(false);
        windowOf("com.example.app");
        assertEquals(1, overlays().size());
    }
}
