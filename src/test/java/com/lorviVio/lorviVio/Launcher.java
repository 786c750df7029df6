package com.lorviVio.lorviVio;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app the way Android would, with Robolectric as the device: README's start command.
 * It does the host's part only, prints the address the page was loaded from, and keeps serving
 * until the command is stopped. Not a test: surefire runs it only when named with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws InterruptedException {
        ShadowEnvironment.addExternalDir(new File("target/storage").getAbsolutePath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().get();
        WebView view = activity.findViewById(R.id.view);
        System.out.println("lorviVio is at " + shadowOf(view).getLastLoadedUrl());
        Thread.sleep(Long.MAX_VALUE);
    }
}
