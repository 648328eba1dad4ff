/*
 * Shows a cross-promotion native ad as a small floating card over the Unity activity. create
 * registers the controller for activity lifecycle callbacks and adds a full-screen FrameLayout
 * overlay on the UI thread. showCrossPromo requests a native ad and reads its video URL. It plays
 * the cached video, or evicts old files and downloads it first, then builds a card of video, title
 * and call-to-action at Unity coordinates scaled to the device. hiedCrossPromo sets isHideCalled
 * so a pending load or download drops its result, and clears the overlay. The lifecycle callbacks
 * pause and resume the current videoView.
 */
package com.quaradex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.view.ViewCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;
import com.mopub.network.TrackingRequest;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;

public class QuaraDexController implements Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = QuaraDexController.class.getSimpleName();


    // Instance variables
    private Context ctx;
    /**
     * Player of the card most recently built; the lifecycle callbacks pause and resume it, and
     * setUpOverlay adds it to the card.
     */
    private VideoView videoView;
    /**
     * Set by hiedCrossPromo, then checked once the ad loads and again once a download completes;
     * whichever check sees it resets it and drops that promo.
     */
    private boolean isHideCalled;
    private FrameLayout overlay;
    /**
     * Generated once, so every card this controller builds carries the same view id.
     */
    private int overlayId;
    /**
     * Created on first use in setUpCtaButton and reused by later buttons.
     */
    private RequestQueue requestQueue;


    /**
     * Requires UnityPlayer.currentActivity to be set. The overlay is created in a UI-thread
     * runnable, so code that uses it must also run on the UI thread after it.
     */
    private QuaraDexController(final Context context) {
        ctx = context;

        // register lifecycle callbacks
        UnityPlayer.currentActivity.getApplication().registerActivityLifecycleCallbacks(this);

        overlayId =  ViewCompat.generateViewId();

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Full-screen container for the current card, added on top of the activity's
                // existing content.
                overlay = new FrameLayout(context);
                ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );

                UnityPlayer.currentActivity.addContentView(overlay, params);
            }
        });
    }

    /**
     * Each call registers another set of lifecycle callbacks and adds another overlay, so several
     * instances stack several overlays.
     */
    public static QuaraDexController create(Context context) {
        return new QuaraDexController(context);
    }

    /**
     * originX and originY are in a screen of screenW by screenH units and are scaled to device
     * pixels in setUpOverlay. cacheFilesSize is the cache limit in megabytes, used only when the
     * video has to be downloaded.
     */
    public void showCrossPromo(final float originX,
                               final float originY,
                               final int screenW,
                               final int screenH,
                               String adUnitId,
                               final int cacheFilesSize) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Cleared before each request so a hide from an earlier promo does not cancel this
                // one.
                isHideCalled = false; // flag to check if hiedCrossPromo called before promo is ready

                MoPubNative.MoPubNativeNetworkListener listener =
                        //Interface to listen when MoPub sdk has finished preloading the ad
                        new MoPubNative.MoPubNativeNetworkListener() {
                            @Override
                            public void onNativeLoad(final NativeAd nativeAd) {
                                // A hide arrived while the ad was loading, so the ad is discarded
                                // and nothing is tracked.
                                if (isHideCalled) {
                                    // reset
                                    isHideCalled = false;
                                    return;
                                }

                                HashSet<String> impTrackers;
                                HashSet<String> clickTrackers = new HashSet<>();
                                // The impression and click tracker sets are read from the ad's
                                // private fields by reflection, and impressions fire here as soon
                                // as the ad loads, before its video is cached or shown. If a field
                                // is missing, the exception is only printed: no impressions are
                                // sent and clickTrackers stays empty, so later clicks fire
                                // nothing.
                                try {
                                    Field impTrackersField = nativeAd.getClass().getDeclaredField("mImpressionTrackers");
                                    Field clickTrackersField = nativeAd.getClass().getDeclaredField("mClickTrackers");
                                    impTrackersField.setAccessible(true);
                                    clickTrackersField.setAccessible(true);
                                    impTrackers = (HashSet) impTrackersField.get(nativeAd);
                                    clickTrackers = (HashSet) clickTrackersField.get(nativeAd);
                                    TrackingRequest.makeTrackingHttpRequest(impTrackers, ctx);
                                } catch (NoSuchFieldException | IllegalAccessException e) {
                                    e.printStackTrace();
                                }


                                // The cast relies on the static native renderer registered below.
                                final StaticNativeAd staticNativeAd = (StaticNativeAd) nativeAd.getBaseNativeAd();
                                final String url = (String) staticNativeAd.getExtra("videourl");

                                // The URL's last path segment is the cache key, so two URLs ending
                                // in the same segment share one file.
                                final String videoName = FileUtils.getVideoNameFromUrl(url);

                                final File videoFile = new File(FileUtils.getCacheDirectory(ctx), videoName);

                                // A cached video is shown at once, with no download.
                                if (videoFile.exists()) {
                                    Log.i("VideoDownloadTask", videoName + " exists");

                                    final ShapeDrawable shape = setUpVideoPlayer(videoFile.getAbsolutePath());

                                    final TextView title = setUpTitle(staticNativeAd);

                                    FrameLayout ctaButton = setUpCtaButton(staticNativeAd);

                                    setUpOverlay(shape, title, ctaButton,  (int)originX, originY, screenW, screenH, staticNativeAd, clickTrackers);

                                } else {
                                    Log.i("VideoDownloadTask", videoName + " we don't have, downloading...");

                                    // Eviction runs before the download, so the limit is checked
                                    // against the current files, without the new video.
                                    FileUtils.removeEldestFile(ctx, cacheFilesSize);

                                    File cacheDirectory = FileUtils.getCacheDirectory(ctx);

                                    // Effectively-final copy so the listener below can capture the
                                    // tracker set.
                                    final HashSet<String> finalClickTrackers = clickTrackers;
                                    new VideoDownloadTask(cacheDirectory, new VideoDownloadTask.OnVideoCachingCompleteListener() {
                                        @Override
                                        public void onComplete(String videoFilePath) {
                                            // The download may finish after a hide; the video
                                            // stays cached but no card is shown.
                                            if (isHideCalled) {
                                                // reset
                                                isHideCalled = false;
                                                return;
                                            }
                                            final ShapeDrawable shape = setUpVideoPlayer(videoFilePath);

                                            final TextView title = setUpTitle(staticNativeAd);

                                            FrameLayout ctaButton = setUpCtaButton(staticNativeAd);

                                            setUpOverlay(shape, title, ctaButton,  (int)originX, originY, screenW, screenH, staticNativeAd, finalClickTrackers);

                                        }
                                    }).execute(url);
                                }
                            }

                            @Override
                            public void onNativeFail(NativeErrorCode errorCode) {
                                // reset
                                isHideCalled = false;
                            }
                        };

                // A new loader is built for every showCrossPromo call, and the listener above
                // receives its result.
                MoPubNative moPubNative = new MoPubNative(ctx, adUnitId, listener);

                // Create binder and renderer
                ViewBinder viewBinder = new ViewBinder.Builder(0).build();
                MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);

                // Registers a renderer
                moPubNative.registerAdRenderer(adRenderer);
                moPubNative.makeRequest();
            }
        });


    }

    private void setUpOverlay(final ShapeDrawable shape,
                              final TextView title,
                              final FrameLayout ctaButton,
                              final int originX,
                              final float originY,
                              final int modelW,
                              final int modelH,
                              final StaticNativeAd staticNativeAd,
                              final HashSet<String> clickTrackers) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int deviceWidth = displayMetrics.widthPixels;
        int deviceHeight = displayMetrics.heightPixels;

        // The y origin may arrive negative, so its magnitude is used.
        final int y =  (int)Math.abs(originY);

        // Multiplying before dividing keeps precision in integer math: originX 100 on a 1080-wide
        // screen with a 2160-pixel device gives 100 * 2160 / 1080 = 200 px. A zero screenW or
        // screenH throws ArithmeticException.
        int x =  originX * deviceWidth/modelW;
        int yPos =  y * deviceHeight/modelH;


        int padding = convertDpToPixel(6, ctx);

        // setUpVideoPlayer must have run first, because the card takes its player from the
        // videoView field; the title and button place themselves through their own RelativeLayout
        // rules.
        RelativeLayout relativeLayout = new RelativeLayout(UnityPlayer.currentActivity.getApplicationContext());
        relativeLayout.addView(videoView);
        relativeLayout.addView(title);
        relativeLayout.addView(ctaButton);

        relativeLayout.bringToFront();
        relativeLayout.setBackground(shape);
        relativeLayout.setId(overlayId);
        // The bottom padding is 3 px less than the other sides.
        relativeLayout.setPadding(padding, padding, padding, padding - 3);

        // A 160 by 190 dp card: the 150 dp video at the top and the 20 dp title and button along
        // the bottom fit inside it with the 6 dp padding.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                convertDpToPixel(160, ctx),
                convertDpToPixel(190, ctx));

        layoutParams.leftMargin = x;
        layoutParams.topMargin = yPos;

        relativeLayout.setLayoutParams(layoutParams);

        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Click trackers fire before the ad's destination URL is opened by whatever app
                // handles ACTION_VIEW.
                TrackingRequest.makeTrackingHttpRequest(clickTrackers, ctx);
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(staticNativeAd.getClickDestinationUrl())));
            }
        });

        // a new promo takes the place of the one on screen
        overlay.removeAllViews();
        overlay.addView(relativeLayout);
    }

    /**
     * Title label, 20 dp tall, pinned to the card's bottom-left corner.
     */
    private TextView setUpTitle(StaticNativeAd staticNativeAd) {
        TextView title = new TextView(ctx);
        title.setText(staticNativeAd.getTitle());
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                convertDpToPixel(20, ctx)
        );
        textLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        textLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        title.setLayoutParams(textLp);
        return title;
    }

    /**
     * Call-to-action button, 50 by 20 dp, pinned bottom-right: a remotely loaded image with the
     * ad's call-to-action text layered over it.
     */
    private FrameLayout setUpCtaButton(StaticNativeAd staticNativeAd) {
        FrameLayout ctaButton = new FrameLayout(ctx);

        RelativeLayout.LayoutParams btnLp = new RelativeLayout.LayoutParams(
                convertDpToPixel(50, ctx),
                convertDpToPixel(20, ctx)
        );
        btnLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        btnLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        ctaButton.setLayoutParams(btnLp);

        TextView buttonTitle = new TextView(ctx);
        buttonTitle.setText(staticNativeAd.getCallToAction());
        buttonTitle.setTextColor(Color.BLACK);
        buttonTitle.setTextSize(11);
        buttonTitle.setGravity(Gravity.CENTER);

        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Negative top padding nudges the text upward within the button.
        buttonTitle.setPadding(0, -2, 0, 4);
        buttonTitle.setLayoutParams(titleLp);


        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ctx);
        }
        // Each button gets its own ImageLoader, whose in-memory cache holds at most 10 bitmaps,
        // counted by entry because sizeOf is not overridden.
        ImageLoader imageLoader = new ImageLoader(
                requestQueue,
                new ImageLoader.ImageCache() {
                    private final LruCache<String, Bitmap>
                            mCache = new LruCache<>(10);
                    public void putBitmap(String url, Bitmap bitmap) {
                        mCache.put(url, bitmap);
                    }
                    public Bitmap getBitmap(String url) {
                        return mCache.get(url);
                    }
                });


        NetworkImageView networkImage = new NetworkImageView(ctx);
        networkImage.setImageUrl("https://assets.crosspromo.example/cross-promo-assets/crosspromo_play3.png", imageLoader);
        RelativeLayout.LayoutParams nwLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        nwLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        nwLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        networkImage.setLayoutParams(nwLp);

        // The order of addView sets the drawing order, so the text draws over the image.
        ctaButton.addView(networkImage);
        ctaButton.addView(buttonTitle);
        return ctaButton;
    }

    /**
     * Returns the rounded white card background. As a side effect it replaces videoView with a new
     * player for videoPath, which the caller must add to the card.
     */
    private ShapeDrawable setUpVideoPlayer(String videoPath) {
        int radius = convertDpToPixel(3, ctx);
        // Eight values, an x and a y radius for each of the four corners, all 3 dp.
        float[] outerR = {radius, radius, radius, radius, radius, radius, radius, radius};

        RoundRectShape rs = new RoundRectShape(outerR, null, null);

        final ShapeDrawable shape = new ShapeDrawable(rs);
        shape.getPaint().setColor(Color.WHITE);


        videoView = new VideoView(ctx);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                convertDpToPixel(150, ctx),
                convertDpToPixel(150, ctx)
        );
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        videoView.setLayoutParams(lp);
        videoView.setVideoPath(videoPath);
        videoView.start();

        videoView.setBackgroundColor(Color.WHITE);
        // The player's surface is placed above the window so the video shows over the game view.
        // Its white background covers the surface until the video is prepared, then becomes
        // transparent.
        videoView.setZOrderOnTop(true);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.setBackgroundColor(Color.TRANSPARENT);
                // Playback is muted and loops.
                mp.setVolume(0, 0);
                mp.setLooping(true);
            }
        });
        return shape;
    }


    /**
     * The flag is set at once on the caller's thread, so a load or download still in progress is
     * dropped, while the card is removed on the UI thread. With nothing pending, the flag stays
     * set until the next showCrossPromo clears it.
     */
    public void hiedCrossPromo() {
        isHideCalled = true;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlay.removeAllViews();
            }
        });
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline and truncates: 160 dp at 480 dpi is 480 px,
     * and 3 dp at 420 dpi is 7.875, giving 7.
     */
    public static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return (int) px;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Called for every activity of the application, not only the Unity one; there is nothing
        // to do until a card has been built.
        if (videoView == null) {
            return;
        }
        videoView.start();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (videoView == null) {
            return;
        }
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
