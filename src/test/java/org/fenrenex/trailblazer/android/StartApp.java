package org.fenrenex.trailblazer.android;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app in Robolectric, its host here, with the local servers, lets it run a few seconds
 * and writes the screen to target/screen.png: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.startApp().get();
        AppHost.idle(Duration.ofSeconds(3));
        File screen = new File("target/screen.png");
        AppHost.screenshot(activity, screen);
        System.out.println("The screen is in " + screen.getAbsolutePath());
    }
}
