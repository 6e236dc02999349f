package com.tellanor.droid.smoke;

import static org.junit.Assert.assertNotNull;

import com.tellanor.droid.controller.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void mainStarts() {
        assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get());
    }
}
