/*
 * Runs the whole app under Robolectric on a 360 by 640 dp screen at xhdpi, which is 720 by 1280
 * pixels, and reports what the home screen shows. AppTestSupport does the start-up, the wait for
 * the store list, the text scan and the drawing.
 */
package com.ixririx.imerchant;

import static org.junit.Assert.assertFalse;

import com.ixririx.imerchant.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The README's start command (not one of the tests): starts the stub server and the app from its
 * launcher, prints the visible texts of the home screen it reaches and saves a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        MainActivity main = AppTestSupport.startApp();
        // Printed after startApp, which has already started the server and pointed the app at it.
        System.out.println("Stub server: " + AppTestSupport.server().getBaseUrl());
        // Waits for the first stores, so the texts and the picture include the list and not an
        // empty screen.
        AppTestSupport.homeStores(main);
        List<String> texts = AppTestSupport.visibleTexts(main.getWindow().getDecorView());
        System.out.println("Screen reached: " + main.getClass().getSimpleName() + " (home)");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        AppTestSupport.screenshot(main, "target/home.png");
        System.out.println("Picture saved: target/home.png");
        // A screen with no visible text fails the run.
        assertFalse(texts.isEmpty());
    }
}
