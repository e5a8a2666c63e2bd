package com.application.motioncontrol.activities;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.application.motioncontrol.R;
import com.application.motioncontrol.fragments.DrawOverlayPermissionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheOverlayPermissionPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(page instanceof DrawOverlayPermissionFragment);
    }
}
