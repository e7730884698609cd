package com.pelmebex.badgermap.volley;

import com.android.volley.VolleyError;

/**
 * Callback of VolleyUtils.PATCH_METHOD. The response is the JSON text of the reply (its
 * toString() is parsed with Gson); an error carries the server's networkResponse when there is one.
 */
public interface ResponseListner {

    void onResponse(Object response);

    void onError(VolleyError error);
}
