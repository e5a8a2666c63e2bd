/*
 * Walks MainActivity through its start-up pages as each permission arrives, then connects the
 * service by hand and counts the bar windows it adds. It then waits for the images and saves the
 * activity's window as a picture. One ActivityController drives the activity, so each pause and
 * resume acts on the same instance. print reads whichever fragment sits in the container at that
 * moment.
 */
package com.application.motioncontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.application.motioncontrol.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host, as Android would, and plays the device user's part:
 * it grants the overlay permission, enables the service and lets Android connect it. It prints the
 * page shown after each step and writes the screen to target/motion-control.png. Not a test: run it
 * with {@code mvn -q test -Pstart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final Application application = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Test
    public void start() throws Exception {
        // Taking the activity through to visible lays its window out, so the window has a size for
        // the screenshot at the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        activity = controller.get();
        print("Launched");

        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming plays the user returning from the system screen; print then shows
        // the page the activity chose.
        controller.pause().resume();
        print("Overlay permission granted");

        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                application.getPackageName() + "/" + MotionControlAccessibilityService.class.getName());
        controller.pause().resume();
        print("Accessibility service enabled");

        // The sensor has to exist before the service connects, so the service has an accelerometer
        // to listen to.
        shadowOf((SensorManager) application.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MotionControlAccessibilityService service = Robolectric.buildService(MotionControlAccessibilityService.class).create().get();
        service.onServiceConnected();
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // Counts the windows that hold the bar layout, which leaves out the activity's own window.
        long bars = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().stream()
                .filter(window -> window.findViewById(R.id.top_relative) != null).count();
        System.out.println("Service connected: navigation bar overlay " + (bars > 0 ? "added" : "not added"));

        // Glide decodes the demo images on its own threads and hands them to the main looper.
        for (int i = 0; i < 40; i++) {
            // Up to 40 rounds of 50 ms, about two seconds, each letting the main looper run
            // whatever those threads have posted.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size and keeps full colour with ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/motion-control.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/motion-control.png");
    }

    /**
     * Prints which fragment class fills the container after a step; activity must be set before
     * this is called.
     */
    private void print(String step) {
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        System.out.println(step + ": " + page.getClass().getSimpleName() + " shows");
    }
}
