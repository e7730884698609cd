package com.pelmebex.badgermap.volley;

import com.android.volley.VolleyError;

/**
 * Callback of the VolleyUtils requests. On an error both onError methods are called: first the
 * readable message (the server's own message when its reply carries one), then the VolleyError
 * with its networkResponse.
 */
public interface VolleyResponseListener extends ResponseListner {

    void onError(String message);
}
