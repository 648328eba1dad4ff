package com.draratix.android.sdk.tracking

import com.draratix.android.sdk.analytics.EventController
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.webtraffic.LoadTimeRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

/**
 * Object that tracks when a page is loading and when it is on screen.  Each loading session and on
 * screen session is both tracked in background and foreground states.
 */
internal class PageTrackingSession(
    private val url: String,
    private val loadingRecorder: LoadTimeRecorder,
    private val loadingInBackgroundRecorder: LoadTimeRecorder,
    private val onPageRecorder: LoadTimeRecorder,
    private val onPageBackgroundRecorder: LoadTimeRecorder,
    private val eventController: EventController,
    private val scope: CoroutineScope,
) : TrackingListener, CoroutineScope by scope {

    private var loadingActive = false

    private var onPageActive = false

    /**
     * The reason stays "loaded" unless finishTracking replaces it.
     */
    private var trackingData: MutableMap<String, Any> = mutableMapOf("reason" to "loaded")

    /**
     * Stops page load measurement and collects the tracking data.
     * @param reason the reason the page stopped loading
     *
     */
    override fun finishTracking(reason: TrackingListener.Reason) {
        // Only a running load records a reason, so repeated calls keep the first reason. If
        // loading never started, the reason stays "loaded".
        if (loadingActive) {
            loadingActive = false
            collectData()["reason"] = reason.value
            loadingInBackgroundRecorder.pause()
            loadingRecorder.pause()
        }
    }

    /**
     * Send the web traffic event.
     */
    override fun sendEvent() {
        DraraTixLog.d(JSONObject(collectData()).toString())
        launch {
            // collectData() runs again inside the coroutine, so the sent times are read when it
            // executes and can be later than the logged ones.
            eventController.trackEvent(url, JSONObject(collectData()))
        }
    }

    /**
     * Starts tracking page load time.
     */
    override fun startLoading(isAppForegrounded: Boolean) {
        loadingActive = true
        switchRecorders(isAppForegrounded, loadingRecorder, loadingInBackgroundRecorder)
    }

    /**
     * Exactly one recorder of the pair runs at a time. Their foreground and background times add
     * up to the whole active span without overlap.
     */
    private fun switchRecorders(isAppForegrounded: Boolean, foregroundRecorder: LoadTimeRecorder, backgroundRecorder: LoadTimeRecorder) {
        if (isAppForegrounded) {
            foregroundRecorder.resume()
            backgroundRecorder.pause()
        } else {
            foregroundRecorder.pause()
            backgroundRecorder.resume()
        }
    }

    /**
     * Stops the timer of how long the web page was on screen
     */
    override fun stopOnPage() {
        onPageActive = false
        onPageRecorder.pause()
        onPageBackgroundRecorder.pause()
    }

    /**
     * Starts timer on how long the web page was on screen
     */
    override fun startOnPage(isAppForegrounded: Boolean) {
        onPageActive = true
        switchRecorders(isAppForegrounded, onPageRecorder, onPageBackgroundRecorder)
    }

    // Stores the recorded times, converted from milliseconds to seconds, in the tracking data.
    private fun collectData(): MutableMap<String, Any> {
        // Times are converted to seconds, so 2500 ms is stored as 2.5.
        trackingData["page_load_time"] = mapOf(
            "foreground" to (loadingRecorder.elapsedTime() / 1000.0),
            "background" to (loadingInBackgroundRecorder.elapsedTime() / 1000.0)
        )
        trackingData["time_on_page"] = mapOf(
            "foreground" to (onPageRecorder.elapsedTime() / 1000.0),
            "background" to (onPageBackgroundRecorder.elapsedTime() / 1000.0)
        )

        return trackingData
    }

    /**
     * Updates the recorders when we tell it that the application was brought to or from foreground.
     * @param isAppForegrounded whether the app is foregrounded or not.
     */
    override fun updateRecorders(isAppForegrounded: Boolean) {
        // Only running sessions are switched, so a foreground change never restarts a recorder
        // that was already stopped.
        if (loadingActive) {
            switchRecorders(isAppForegrounded, loadingRecorder, loadingInBackgroundRecorder)
        }
        if (onPageActive) {
            switchRecorders(isAppForegrounded, onPageRecorder, onPageBackgroundRecorder)
        }
    }
}
