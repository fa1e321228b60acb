/*
 * Robolectric tests of the launcher splash com.green.sdk.MainActivity. They check its full-screen
 * layout with a background and a tappable banner, and its JSON report of package, channel and
 * version, posted to statisticsUrl from another thread with the result logged under tag
 * HttpGetData. They also check its move to UnityTGTSActivity 8 seconds after the first resume and
 * how pause, resume, back and banner taps change that move. launch() points statisticsUrl at the
 * local server before create, and launches is counted so that @After can wait for every post to
 * log before the server stops. Time is moved on the paused main looper with idleFor.
 */
package com.green.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private StandInServer server;
    /**
     * Launches in this test, each expecting one HttpGetData log line.
     */
    private int launches;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
    }

    /** Each launch posts once from its own thread; its log line is awaited so no post outlives the test. */
    @After
    public void stopServer() throws InterruptedException {
        // At most 100 × 50 ms, about 5 seconds; the loop stops early once each launch has logged,
        // and the server is stopped either way.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("HttpGetData").size() < launches; i++) {
            Thread.sleep(50);
        }
        server.stop();
    }

    /** Builds the launcher activity with statisticsUrl pointed at url, and resumes it. */
    private ActivityController<MainActivity> launch(String url) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Set on the new instance before create, so the post made at launch uses this URL.
        controller.get().statisticsUrl = url;
        launches++;
        // Not setup(): this resume is the first one, and the 8 seconds are counted from it.
        return controller.create().start().resume();
    }

    /** The view tree that initView sets as content: the background, then the banner. */
    private static RelativeLayout root(MainActivity activity) {
        // The first child of the content frame is the layout set by initView.
        return (RelativeLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String awaitLog(String tag) throws InterruptedException {
        // Waits up to 5 seconds and returns the first message under the tag, or null.
        for (int i = 0; i < 100; i++) {
            if (!ShadowLog.getLogsForTag(tag).isEmpty()) {
                return ShadowLog.getLogsForTag(tag).get(0).msg;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void opensFullScreenWithBackgroundAndBanner() {
        MainActivity activity = launch(server.url("/stats")).get();
        Window window = activity.getWindow();
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        RelativeLayout root = root(activity);
        ImageView background = (ImageView) root.getChildAt(0);
        assertEquals(ImageView.ScaleType.FIT_XY, background.getScaleType());
        assertNotNull(((BitmapDrawable) background.getDrawable()).getBitmap());

        RelativeLayout banner = (RelativeLayout) root.getChildAt(1);
        // Opaque white in ARGB.
        assertEquals(0xffffffff, ((ColorDrawable) banner.getBackground()).getColor());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        // Sizes are compared through dip2px, so the test holds at any screen density.
        assertEquals(activity.dip2px(80), params.height);
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(activity.dip2px(5), params.leftMargin);
        assertEquals(activity.dip2px(5), params.rightMargin);
        assertEquals(activity.dip2px(180), params.bottomMargin);
        // TRUE is the value RelativeLayout stores for a rule that is set.
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertNotNull(((BitmapDrawable) ((ImageView) banner.getChildAt(0)).getDrawable()).getBitmap());
    }

    @Test
    public void reportsPackageChannelAndVersionToStatisticsServer() throws Exception {
        launch(server.url("/stats"));
        // Waits up to 10 seconds; the recorded string is "POST /stats " followed by the body.
        String request = server.requests.poll(10, TimeUnit.SECONDS);
        assertNotNull(request);
        assertTrue(request.startsWith("POST /stats "));
        JSONObject body = new JSONObject(request.substring("POST /stats ".length()));
        // Exactly three keys, no more.
        assertEquals(3, body.length());
        assertEquals("com.fenvifen.apesrevolt", body.getString("package"));
        assertEquals("green4", body.getString("channel"));
        assertEquals("1.0", body.getString("version"));
        // The success line must be the prefix plus the response body, so the server's answer has
        // to equal the recorded request string.
        assertEquals("post成功：" + request, awaitLog("HttpGetData"));
    }

    @Test
    public void logsFailureWhereNoServerListensAndMovesOnAsBefore() throws Exception {
        int closedPort;
        // Binding to port 0 picks a free port, and closing the socket releases it, so a connection
        // there is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        MainActivity activity = launch("http://127.0.0.1:" + closedPort + "/stats").get();
        String failure = awaitLog("HttpGetData");
        assertNotNull(failure);
        // The reason is the exception's toString, which begins with its class name.
        assertTrue(failure, failure.startsWith("post失败：java.net.ConnectException"));
        // A failed post must not stop the move to the game.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void movesOnToGameEightSecondsAfterFirstResume() {
        MainActivity activity = launch(server.url("/stats")).get();
        // At 7999 ms nothing has happened; the extra 1 ms makes exactly 8000 ms since resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7999));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.fenvifen.apesrevolt", "com.tap4fun.platformsdk.UnityTGTSActivity"),
                game.getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerTapCopiesChannelOpensMessengerAndHoldsUntilNextResume() throws Exception {
        ActivityController<MainActivity> controller = launch(server.url("/stats"));
        MainActivity activity = controller.get();
        ComponentName messenger = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(messenger);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(messenger, launcher);
        // With checkActivities(true), starting an intent that no activity resolves throws, so the
        // messenger launch must resolve.
        shadowOf(activity.getApplication()).checkActivities(true);

        // Child 1 is the banner.
        root(activity).getChildAt(1).performClick();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("示例频道", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(messenger, started.getComponent());
        // The messenger must be started in a new task.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertToast("已复制‘示例频道’到粘贴板，请进入微信内搜索公众号");

        // While paused, 8 seconds pass without a start or finish: the timer is held.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        controller.resume();
        // idle() runs only the tasks already due, so the start comes from the resume itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.tap4fun.platformsdk.UnityTGTSActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returnBeforeEightSecondsStartsGameOnceAndBackStartsNothing() {
        ActivityController<MainActivity> returned = launch(server.url("/stats"));
        returned.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        returned.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(returned.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // The earlier 8-second move must not fire as well, so the game starts once.
        assertNull(shadowOf(returned.get()).getNextStartedActivity());

        ActivityController<MainActivity> left = launch(server.url("/stats"));
        // Back, followed by destroy, must cancel the move.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void bannerTapWithoutMessengerSaysSoAndStartsNothing() throws Exception {
        MainActivity activity = launch(server.url("/stats")).get();
        // No messenger is registered here, so any start attempt would throw.
        shadowOf(activity.getApplication()).checkActivities(true);

        root(activity).getChildAt(1).performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertToast("您手机没有安装微信");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // The splash still moves on after the failed tap.
        assertTrue(activity.isFinishing());
    }

    /** The toast is shown from showToast's timer thread. */
    private static void assertToast(String text) throws InterruptedException {
        // Polls up to about 2 seconds, since the toast is shown from another thread.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
