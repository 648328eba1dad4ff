/*
 * Walks one cross-promo through its life in a Robolectric activity: show, click, activity pause
 * and resume, hide, then show again. Each step uses the card from the first show, so the run stops
 * early if no card appears.
 */
package com.quaradex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does Unity's part and no more. Unity hands the plug-in its activity and calls it;
 * here Robolectric hosts that activity. Asserts nothing, prints what happens.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossPromoExample {

    @Test
    public void run() throws Exception {
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = game.get();
        UnityPlayer.currentActivity = activity;
        // Pass -DadUnitId to try another unit; mopub.ads is not set here, so the MoPubNative stub
        // reads stubs/ads.json from the working directory.
        String adUnitId = System.getProperty("adUnitId", "cross-promo");

        QuaraDexController controller = QuaraDexController.create(activity);
        // In the tests, (540, -960) on a 1080 by 1920 reference lands at half the screen's width
        // and height, so y is given negated.
        controller.showCrossPromo(120f, -300f, 1080, 1920, adUnitId, 50);
        RelativeLayout card = printCard(activity);
        if (card == null) {
            return;
        }

        card.performClick();
        // Robolectric records started activities instead of launching them; the tests expect
        // ACTION_VIEW with the ad's clk URL.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        System.out.println("click started: " + started.getAction() + " " + started.getDataString());

        VideoView video = (VideoView) card.getChildAt(0);
        game.pause();
        System.out.println("activity paused, video playing: " + video.isPlaying());
        game.resume();
        System.out.println("activity resumed, video playing: " + video.isPlaying());

        controller.hiedCrossPromo();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("hidden, views in the overlay: " + overlay(activity).getChildCount());

        System.out.println("showing again, now from the cache");
        // In the tests a second show sends no new video request, so this card plays the cached
        // file.
        controller.showCrossPromo(120f, -300f, 1080, 1920, adUnitId, 50);
        printCard(activity);
    }

    private static FrameLayout overlay(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    private static RelativeLayout printCard(Activity activity) throws InterruptedException {
        FrameLayout overlay = overlay(activity);
        // Up to 100 rounds of 50 ms: idling runs work posted to the main looper, and the sleep
        // gives work on other threads time.
        for (int i = 0; i < 100 && overlay.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (overlay.getChildCount() == 0) {
            System.out.println("no card appeared");
            return null;
        }
        RelativeLayout card = (RelativeLayout) overlay.getChildAt(0);
        // The card's children are, in order, the video, the title and a frame whose second child
        // is the call-to-action text.
        FrameLayout cta = (FrameLayout) card.getChildAt(2);
        FrameLayout.LayoutParams position = (FrameLayout.LayoutParams) card.getLayoutParams();
        System.out.println("card: title '" + ((TextView) card.getChildAt(1)).getText()
                + "', call to action '" + ((TextView) cta.getChildAt(1)).getText()
                + "', video " + shadowOf((VideoView) card.getChildAt(0)).getVideoPath()
                + ", at (" + position.leftMargin + ", " + position.topMargin + ")");
        return card;
    }
}
