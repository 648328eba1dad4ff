/*
 * Tests the controller against a loopback HTTP server that serves the videos and tracker URLs and
 * records each request path. setUp writes a temporary ads file whose units point at that server
 * and names it in mopub.ads, which the MoPubNative stub reads on every request, then builds the
 * activity and controller. Tests drive the controller, pump the main looper with await or settle,
 * and check the overlay, the cache directory and the recorded requests.
 */
package com.quaradex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuaraDexControllerTest {

    /**
     * Ten thousand zero bytes: /promo.mp4 serves all of them, so a fully cached file has this
     * length, and /cut.mp4 sends only the first 100.
     */
    private static final byte[] VIDEO = new byte[10000];

    /**
     * The server's handler thread adds paths while the test thread reads them, hence a thread-safe
     * list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ActivityController<Activity> game;
    private Activity activity;
    private QuaraDexController controller;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            if (path.equals("/cut.mp4")) {
                // A length of 0 means a chunked body of any size; throwing after 100 bytes drops
                // the connection, so the client gets a truncated video.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(VIDEO, 0, 100);
                exchange.getResponseBody().flush();
                throw new IOException("connection lost mid-download");
            }
            byte[] body = path.equals("/promo.mp4") ? VIDEO : new byte[0];
            // A length of -1 sends no body, as for the tracker and store paths; /gone.mp4 also
            // gets a 404.
            exchange.sendResponseHeaders(path.equals("/gone.mp4") ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        // The JSON is left open after the server address so each unit appends its video path and
        // closes it; appending /promo.mp4, a quote and a brace gives a videourl on this server.
        String ad = "{\"title\":\"Quara Run\",\"ctatext\":\"Play\",\"clk\":\"" + host + "/store\","
                + "\"imptracker\":[\"" + host + "/imp\"],\"clktracker\":[\"" + host + "/clk\"],\"videourl\":\"" + host;
        File ads = File.createTempFile("ads", ".json");
        ads.deleteOnExit();
        Files.write(ads.toPath(), ("{\"cross-promo\":" + ad + "/promo.mp4\"},\"broken\":" + ad + "/gone.mp4\"},\"cut\":" + ad + "/cut.mp4\"}}")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty("mopub.ads", ads.getPath());

        game = Robolectric.buildActivity(Activity.class).setup();
        activity = game.get();
        UnityPlayer.currentActivity = activity;
        controller = QuaraDexController.create(activity);
    }

    @After
    public void tearDown() {
        // Clearing the property sends later runs of the stub back to its default stubs/ads.json.
        server.stop(0);
        System.clearProperty("mopub.ads");
    }

    @Test
    public void showsCardWithCachedVideoAtScaledPosition() {
        // 540 of 1080 and -960 of 1920 must land at half the screen's width and height, so y is
        // taken negated.
        controller.showCrossPromo(540f, -960f, 1080, 1920, "cross-promo", 50);
        RelativeLayout card = awaitCard();

        assertEquals("Quara Run", ((TextView) card.getChildAt(1)).getText().toString());
        assertEquals("Play", ((TextView) ((FrameLayout) card.getChildAt(2)).getChildAt(1)).getText().toString());
        File video = new File(FileUtils.getCacheDirectory(activity), "promo.mp4");
        assertEquals(video.getAbsolutePath(), shadowOf((VideoView) card.getChildAt(0)).getVideoPath());
        assertEquals(VIDEO.length, video.length());
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        FrameLayout.LayoutParams position = (FrameLayout.LayoutParams) card.getLayoutParams();
        assertEquals(metrics.widthPixels / 2, position.leftMargin);
        assertEquals(metrics.heightPixels / 2, position.topMargin);
        // The impression tracker request must reach the server after the card shows.
        await(() -> requests.contains("/imp"));
        // Counting Volley threads before and after the second show checks that tracking reuses its
        // request queue instead of starting new threads.
        long volleyThreads = volleyThreads();

        controller.hiedCrossPromo();
        controller.showCrossPromo(540f, -960f, 1080, 1920, "cross-promo", 50);
        awaitCard();
        // One download for two shows: the second show uses the cached promo.mp4.
        assertEquals(1, requests.stream().filter("/promo.mp4"::equals).count());
        assertEquals(volleyThreads, volleyThreads());
    }

    @Test
    public void clickSendsTrackerAndOpensDestination() {
        controller.showCrossPromo(0f, 0f, 1080, 1920, "cross-promo", 50);
        assertTrue(awaitCard().performClick());

        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.getDataString().endsWith("/store"));
        await(() -> requests.contains("/clk"));
    }

    @Test
    public void hideRemovesCardAndDropsPendingOne() {
        controller.showCrossPromo(0f, 0f, 1080, 1920, "cross-promo", 50);
        awaitCard();
        controller.hiedCrossPromo();
        assertEquals(0, overlay().getChildCount());

        // Deleting the cached video forces a second download, so the show below is still pending
        // when it is hidden.
        new File(FileUtils.getCacheDirectory(activity), "promo.mp4").delete();
        controller.showCrossPromo(0f, 0f, 1080, 1920, "cross-promo", 50);
        // Idling lets the ad load that the stub posts to the main looper run before the hide.
        shadowOf(Looper.getMainLooper()).idle();
        controller.hiedCrossPromo();
        // Waiting for the second download and then settling gives a late card every chance to
        // appear; the overlay must stay empty.
        await(() -> requests.stream().filter("/promo.mp4"::equals).count() == 2);
        settle();
        assertEquals(0, overlay().getChildCount());
    }

    @Test
    public void videoFollowsActivityPauseAndResume() {
        controller.showCrossPromo(0f, 0f, 1080, 1920, "cross-promo", 50);
        VideoView video = (VideoView) awaitCard().getChildAt(0);
        assertTrue(video.isPlaying());

        game.pause();
        assertFalse(video.isPlaying());
        game.resume();
        assertTrue(video.isPlaying());
    }

    @Test
    public void removeEldestFileDeletesOldestUntilWithinLimit() throws Exception {
        File cache = FileUtils.getCacheDirectory(activity);
        cache.mkdirs();
        File[] files = new File[3];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(cache, "video" + i + ".mp4");
            Files.write(files[i].toPath(), new byte[1024 * 1024]);
            files[i].setLastModified(1_000_000L * (i + 1));
        }

        // Three 1 MiB files aged 1,000,000, 2,000,000 and 3,000,000 ms: with a limit of 2, only
        // video0, the oldest, goes, and a second call leaves the other two.
        FileUtils.removeEldestFile(activity, 2);
        assertFalse(files[0].exists());
        assertTrue(files[1].exists() && files[2].exists());

        FileUtils.removeEldestFile(activity, 2);
        assertTrue(files[1].exists() && files[2].exists());
    }

    @Test
    public void videoErrorOrMissingAdShowsNoCard() {
        controller.showCrossPromo(0f, 0f, 1080, 1920, "broken", 50);
        await(() -> requests.contains("/gone.mp4"));
        settle();
        // A 404 and a download cut off after 100 bytes must each leave no file in the cache and no
        // card.
        assertFalse(new File(FileUtils.getCacheDirectory(activity), "gone.mp4").exists());
        assertEquals(0, overlay().getChildCount());

        controller.showCrossPromo(0f, 0f, 1080, 1920, "cut", 50);
        await(() -> requests.contains("/cut.mp4"));
        settle();
        assertFalse(new File(FileUtils.getCacheDirectory(activity), "cut.mp4").exists());
        assertEquals(0, overlay().getChildCount());

        // An unknown unit makes the stub report NETWORK_NO_FILL, which must also show nothing.
        controller.showCrossPromo(0f, 0f, 1080, 1920, "no-such-unit", 50);
        settle();
        assertEquals(0, overlay().getChildCount());
    }

    private static long volleyThreads() {
        // Volley's network threads are NetworkDispatcher instances, so this counts the threads of
        // all live request queues.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private FrameLayout overlay() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Takes the overlay to be the content view's last child; the card is its first child.
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    private RelativeLayout awaitCard() {
        await(() -> overlay().getChildCount() > 0);
        return (RelativeLayout) overlay().getChildAt(0);
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    private static void await(BooleanSupplier condition) {
        // Stops at the first step where the condition holds; the assert after the loop fails the
        // test if it never did.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            step();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Gives what is under way half a second to reach the main looper. */
    private static void settle() {
        // Used where a test checks that nothing appears, since there is no event to wait for.
        for (int i = 0; i < 10; i++) {
            step();
        }
    }

    private static void step() {
        // Idling runs every task now queued on the main looper; the sleep gives the server and
        // other threads time.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
