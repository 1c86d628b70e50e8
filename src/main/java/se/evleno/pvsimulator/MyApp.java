/*
 * Application subclass holding one Volley request queue, created on the first
 * getVolleyRequestQueue call and then reused for the process.
 */
package se.evleno.pvsimulator;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class MyApp extends Application {
    private RequestQueue requestQueue = null;

    public RequestQueue getVolleyRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }
}
