/*
 * Robolectric tests of the static bridge methods of com.fenvifen.apesrevolt.MainActivity, which a
 * UnityTGTSActivity game calls. Each test starts from a game activity that @Before builds fresh,
 * calls one or more bridge methods, and then checks what the game heard back: the log lines under
 * tag "Unity", read in order by messages(). Some tests check shadow system services or started
 * intents instead. Results that come from a background thread are polled with awaitMessage, and
 * ShadowLog.clear() drops earlier lines before a second call whose answer has the same prefix.
 */
package com.fenvifen.apesrevolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.View;

import com.tap4fun.platformsdk.UnityTGTSActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Fresh for each test; bridge methods that need an activity or context are handed this one.
     */
    private UnityTGTSActivity game;

    @Before
    public void startGame() {
        // setup() runs create, start, postCreate, resume and visible, so the window and decor view
        // exist before init attaches anything to them.
        game = Robolectric.buildActivity(UnityTGTSActivity.class).setup().get();
    }

    /** What the game heard back, as "GameManager.method: argument". */
    static List<String> messages(String tag) {
        // Keeps only the text of each item, in logged order, so the asserts compare exact text and
        // order; PushTest reuses it with its own tag.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Waits for a message that a background thread sends to the game. */
    private static String awaitMessage(String prefix) throws InterruptedException {
        // At most 200 tries 50 ms apart, about 10 seconds; returning null makes the caller's
        // assertEquals fail with null instead of hanging.
        for (int i = 0; i < 200; i++) {
            // The whole log is rescanned on each pass and the first match is returned, which is
            // why an earlier line with the same prefix must be cleared first.
            for (String message : messages("Unity")) {
                if (message.startsWith(prefix)) {
                    return message;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void initReportsUncoveredHeightOnEveryLayoutPassAndKeepsMemoryService() {
        MainActivity.init(game);
        View root = game.getWindow().getDecorView().getRootView();
        Rect frame = new Rect();
        root.getWindowVisibleDisplayFrame(frame);
        // Two layout passes are dispatched and two identical messages are expected, one per pass.
        // The value is root height minus the visible frame's bottom; for example, height 800 and
        // bottom 800 give "setinputH: 0".
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        String expected = "GameManager.setinputH: " + (root.getHeight() - frame.bottom);
        assertEquals(Arrays.asList(expected, expected), messages("Unity"));

        ActivityManager activityManager = (ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 1536 MiB is 1610612736 bytes; the expected text comes from the same Formatter call, so
        // the test does not depend on how units are spelled.
        memoryInfo.availMem = 1536L * 1024 * 1024;
        shadowOf(activityManager).setMemoryInfo(memoryInfo);
        assertEquals(Formatter.formatFileSize(game, memoryInfo.availMem), MainActivity.getCurPhoneMemInfo(game));
    }

    @Test
    public void pareseUrlSendsAddressOrError() throws Exception {
        MainActivity.PareseURL("localhost");
        assertEquals("GameManager.SetIP: 127.0.0.1", awaitMessage("GameManager.SetIP"));

        // Without this, awaitMessage would find the first SetIP line again.
        ShadowLog.clear();
        MainActivity.PareseURL("no-such-host.invalid");
        assertEquals("GameManager.SetIP: error", awaitMessage("GameManager.SetIP"));
    }

    @Test
    public void appRebootSetsOneShotRelaunchAlarmAndQuits() {
        // The trigger time is bracketed by clock reads taken before and after the call. For
        // example, if before is 1000 and the call takes 3 ms, any trigger from 6000 to 6003
        // passes.
        long before = System.currentTimeMillis();
        MainActivity.appReboot(game);

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 5000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 5000);
        PendingIntent relaunch = alarm.operation;
        assertTrue(shadowOf(relaunch).isActivityIntent());
        // Masked, so other flags may be set alongside FLAG_ONE_SHOT.
        assertEquals(PendingIntent.FLAG_ONE_SHOT, shadowOf(relaunch).getFlags() & PendingIntent.FLAG_ONE_SHOT);
        // The relaunch targets the launcher splash activity, not the game activity.
        assertEquals("com.green.sdk.MainActivity", shadowOf(relaunch).getSavedIntent().getComponent().getClassName());
        // The space after the colon is the empty argument in the "method: argument" format.
        assertEquals(Arrays.asList("GameManager.QuitGame: "), messages("Unity"));
    }

    @Test
    public void showWebviewHandsUrlToViewer() {
        MainActivity.showWebview("https://example.invalid/news", game);
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.invalid/news", view.getDataString());
    }

    @Test
    public void getLanguageGivesLanguageAndCountry() {
        // "en-US" is the language and country of Robolectric's default locale, joined by a hyphen.
        assertEquals("en-US", MainActivity.getLanguage(game));
    }

    @Test
    public void clipboardTextGoesAndComesBack() {
        // Clearing the static field must give "" and a log line, not an exception.
        MainActivity.clipboard = null;
        assertEquals("", MainActivity.getClipBoardText());
        assertEquals(Arrays.asList("GameManager.AndroidLog: clipboard is null"), messages("Unity"));

        ShadowLog.clear();
        // getClipBoardText takes no context, so it works again here only because the set call gave
        // it a clipboard.
        MainActivity.setClipBoardText(game, "guild-42");
        assertEquals(Arrays.asList("GameManager.SetClipResult: OK"), messages("Unity"));
        assertEquals("guild-42", MainActivity.getClipBoardText());
        ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newRawUri("link", Uri.parse("content://guild/42")));
        // A clip whose only item is a URI gives "", not the URI's text.
        assertEquals("", MainActivity.getClipBoardText());

        ShadowLog.clear();
        ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        assertEquals("", MainActivity.getClipBoardText());
        assertEquals(Arrays.asList("GameManager.AndroidLog: clipboard hasPrimaryClip is fail"), messages("Unity"));
    }

    @Test
    public void startsInstalledAppsLauncherAndIgnoresMissingOne() throws Exception {
        ComponentName launcher = new ComponentName("com.example.other", "com.example.other.Home");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager packageManager = game.getPackageManager();
        // A MAIN/LAUNCHER filter is registered so that the package manager can find a launcher
        // activity for the package.
        shadowOf(packageManager).addActivityIfNotPresent(launcher);
        shadowOf(packageManager).addIntentFilterForActivity(launcher, filter);

        MainActivity.doStartApplicationWithPackageName(game, "com.example.other");
        assertEquals(launcher, shadowOf(game).getNextStartedActivity().getComponent());

        MainActivity.doStartApplicationWithPackageName(game, "com.example.missing");
        // An unknown package must start nothing and throw nothing out of the call.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void trackingCallsPassArgumentsUnchanged() {
        MainActivity.InitFJSDK(game, "app-key", "green4");
        MainActivity.RegisterWithAccountID("account-1");
        MainActivity.setLoginSuccessBusiness("account-1");
        MainActivity.BeginPay("order-9", "card", "USD", 4.99f);
        MainActivity.PaySucces("order-9", "card", "USD", 4.99f);
        MainActivity.SetEvent("level_up");
        MainActivity.ExitSDK();
        // One line per call under tag ReYunTrack, with the arguments space-separated in call
        // order; 4.99f prints as "4.99" by Float.toString.
        assertEquals(Arrays.asList(
                "initWithKeyAndChannelId app-key green4",
                "setRegisterWithAccountID account-1",
                "setLoginSuccessBusiness account-1",
                "setPaymentStart order-9 card USD 4.99",
                "setPayment order-9 card USD 4.99",
                "setEvent level_up",
                "exitSdk"), messages("ReYunTrack"));
    }
}
