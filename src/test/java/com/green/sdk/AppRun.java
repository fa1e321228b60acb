package com.green.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * Starts the app with Robolectric as its host: `mvn -q test -Dtest=AppRun`. It plays the parts of
 * Android, Unity and GCM; what the app does shows on standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        StandInServer server = new StandInServer();
        try {
            // Android starts the launcher activity named in the manifest.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("com.fenvifen.apesrevolt");
            ActivityController<Activity> splash = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
            ((MainActivity) splash.get()).statisticsUrl = server.url("/index.php/index/Index/app_msg");
            splash.setup();
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));

            // The splash has moved on to the game activity; the game calls the bridge.
            Intent gameIntent = shadowOf(splash.get()).getNextStartedActivity();
            System.out.println("splash finishing: " + splash.get().isFinishing() + ", started " + gameIntent);
            Activity game = Robolectric.buildActivity(
                    Class.forName(gameIntent.getComponent().getClassName()).asSubclass(Activity.class), gameIntent)
                    .setup().get();
            com.fenvifen.apesrevolt.MainActivity.init(game);
            System.out.println("language: " + com.fenvifen.apesrevolt.MainActivity.getLanguage(game));
            System.out.println("memory: " + com.fenvifen.apesrevolt.MainActivity.getCurPhoneMemInfo(game));
            com.fenvifen.apesrevolt.MainActivity.PareseURL("localhost");
            com.fenvifen.apesrevolt.MainActivity.setClipBoardText(game, "guild-42");
            System.out.println("clipboard: " + com.fenvifen.apesrevolt.MainActivity.getClipBoardText());
            com.fenvifen.apesrevolt.MainActivity.InitFJSDK(game, "app-key", "green4");
            com.fenvifen.apesrevolt.MainActivity.setGCMData(server.url(""), "1", "1001");

            // GCM delivers the registration that GCMRegistrar.register sent to GCMIntentService.
            Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Robolectric.buildIntentService(com.fenvifen.apesrevolt.GCMIntentService.class, registration)
                    .create().handleIntent();
            System.out.println("GCM token: " + com.fenvifen.apesrevolt.MainActivity.getGCMRegistrationToken());
            Thread.sleep(1000);
        } finally {
            server.stop();
        }
    }
}
