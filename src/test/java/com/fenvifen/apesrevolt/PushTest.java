/*
 * Robolectric tests of GCMIntentService and of how MainActivity gets and keeps the GCM token.
 * deliver() runs the service's onHandleIntent on the test thread, so GCMBaseIntentService
 * dispatches to the app's callbacks and their effects are visible as soon as it returns.
 * Registration requests from GCMRegistrar.register show up as started services and are taken, one
 * per call, by sentRegistration. Results are read from the shadow application (started services,
 * activities and broadcasts), from the notification manager, and from the requests recorded by
 * StandInServer.
 */
package com.fenvifen.apesrevolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tap4fun.platformsdk.UnityTGTSActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private Application app;

    @Before
    public void freshInstall() {
        app = RuntimeEnvironment.getApplication();
        // These statics are reset so that one test's token or server URL does not reach the next;
        // the stored preferences are left alone.
        GCMIntentService.regID = "";
        GCMIntentService.serverURL = "";
    }

    /** Starts GCMIntentService with the intent, as Android would. */
    private static void deliver(Intent intent) {
        // create() and then handleIntent() call onHandleIntent directly, with no worker thread.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    /** The registration that GCMRegistrar.register sent to GCMIntentService. */
    private Intent sentRegistration() {
        // This takes the entry off the queue, so a later getNextStartedService returns the next
        // one or null.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(REGISTRATION, intent.getAction());
        // The register method builds the component as package name plus ".GCMIntentService".
        assertEquals("com.fenvifen.apesrevolt.GCMIntentService", intent.getComponent().getClassName());
        return intent;
    }

    private static Intent message(String body) {
        // The message body is a JSON string in this extra.
        return new Intent(RECEIVE).putExtra("gcm.notification.body", body);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void registrationIdBecomesTokenAndLaterInitReadsItAtOnce() {
        UnityTGTSActivity game = Robolectric.buildActivity(UnityTGTSActivity.class).setup().get();
        MainActivity.init(game);
        // With no stored id, init must answer "" at once and send a registration.
        assertEquals("", MainActivity.getGCMRegistrationToken());
        Intent registration = sentRegistration();
        // GCMRegistrar.register puts a random UUID here.
        String id = registration.getStringExtra("registration_id");
        assertTrue(!id.isEmpty());

        // Delivering it stores the id in preferences and calls onRegistered, which must set the
        // token.
        deliver(registration);
        assertEquals(id, MainActivity.getGCMRegistrationToken());

        // Only the static field is cleared; the stored id remains, so init must read it at once
        // and must not register again.
        GCMIntentService.regID = "";
        MainActivity.init(game);
        assertEquals(id, MainActivity.getGCMRegistrationToken());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void messagePostsNotificationTwoAndNewerOneReplacesIt() {
        // Both messages are expected under notification id 2, so the second replaces the first,
        // leaving one notification with its fields.
        deliver(message("{\"ticker\":\"New ticker\",\"title\":\"First\",\"txt\":\"first text\"}"));
        deliver(message("{\"ticker\":\"Guild war\",\"title\":\"Apes\",\"txt\":\"The war begins\"}"));

        assertEquals(1, notifications().size());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        assertEquals("Apes", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The war begins", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Guild war", notification.tickerText.toString());
        assertEquals(android.R.drawable.ic_dialog_email, notification.getSmallIcon().getResId());
        // A tap sends a broadcast with action SEND and extra act=launchapp, rather than starting
        // an activity.
        assertTrue(shadowOf(notification.contentIntent).isBroadcastIntent());
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.fenvifen.apesrevolt.GCMIntentService.action.SEND", content.getAction());
        assertEquals("launchapp", content.getStringExtra("act"));
    }

    @Test
    public void malformedMessagePostsNothing() {
        // Three cases: no body, a body that is not JSON, and JSON without "txt"; none may post a
        // notification or throw.
        deliver(new Intent(RECEIVE));
        deliver(message("not json"));
        deliver(message("{\"ticker\":\"t\",\"title\":\"only title\"}"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void deletedMessagesOpenTheApp() {
        // The total arrives as the string "3"; the app is expected to open the launcher splash
        // activity and post nothing.
        deliver(new Intent(RECEIVE).putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.green.sdk.MainActivity", opened.getComponent().getClassName());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void errorIsBroadcastAndRecoverableOneRegistersAgain() {
        // ACCOUNT_MISSING goes to onError: one DISPLAY_MESSAGE broadcast with "gcm_error", and no
        // new registration.
        deliver(new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals("com.fenvifen.apesrevolt.DISPLAY_MESSAGE", broadcasts.get(0).getAction());
        assertEquals("gcm_error", broadcasts.get(0).getStringExtra("message"));
        assertNull(shadowOf(app).getNextStartedService());

        // SERVICE_NOT_AVAILABLE goes to onRecoverableError instead; no broadcast is added, a log
        // line is written, and a new registration is sent.
        deliver(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertTrue(BridgeTest.messages("GCMIntentService").contains("Received recoverable error: SERVICE_NOT_AVAILABLE"));
        assertNotNull(sentRegistration().getStringExtra("registration_id"));
    }

    @Test
    public void unregistrationTellsGameServerOnceGcmDataIsSet() throws Exception {
        StandInServer server = new StandInServer();
        try {
            Intent unregistered = new Intent(REGISTRATION).putExtra("unregistered", "com.fenvifen.apesrevolt");
            // The server URL is still "", so the unregistration must send nothing; 200 ms is
            // allowed for a request to appear.
            deliver(new Intent(REGISTRATION).putExtra("registration_id", "reg-1"));
            deliver(unregistered);
            assertNull(server.requests.poll(200, TimeUnit.MILLISECONDS));

            // Registered again, since the unregistration stored "" as the id.
            deliver(new Intent(REGISTRATION).putExtra("registration_id", "reg-2"));
            MainActivity.setGCMData(server.url(""), "zone7", "uid42");
            deliver(unregistered);
            // The query carries type=unreg, UID and zoneID from setGCMData; the trailing space is
            // the empty body.
            assertEquals("GET /RegID?type=unreg&UID=uid42&zoneID=zone7 ", server.requests.poll(5, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally frees the port even when an assert fails.
            server.stop();
        }
    }
}
