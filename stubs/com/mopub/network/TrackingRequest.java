// Stand-in for MoPub's TrackingRequest (an ad service, not rebuilt): sends a GET to each tracker URL.
package com.mopub.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class TrackingRequest {

    private static RequestQueue queue;

    public static synchronized void makeTrackingHttpRequest(Iterable<String> urls, Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        Response.Listener<String> ignored = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        };
        for (String url : urls) {
            queue.add(new StringRequest(Request.Method.GET, url, ignored, null));
        }
    }
}
